/*
 * A five-star rating dialog drawn on top of gameplay. Tapping a star sets the rating and swaps
 * star images so that every star up to it shows as selected. Tapping submit resumes the gameplay
 * screen, restores the saved input buttons, and either shows a thank-you or opens the store page.
 * It then logs the rating and stores that the app was rated.
 */
package app.effects;

import app.data.AnalyticsClient;
import app.data.PlatformService;
import app.data.Storage;
import app.data.Texture;
import app.game.Actor;
import app.game.BaseScreen;
import app.game.GameManager;
import app.data.MainGame;
import app.game.Vector3;
import app.menu.levelselect.GameplayScreen;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class RateMeDialog {
    public Texture baseImage = new Texture("Images/GUI/RateMe/base.png");
    public Texture selectedStarImage = new Texture("Images/GUI/RateMe/selectedStar.png");
    public Texture starImage = new Texture("Images/GUI/RateMe/star.png");
    public Texture submitImage = new Texture("Images/GUI/RateMe/submit.png");
    /**
     * This is the left edge of the star row: the screen-centred base image shifted right by 16,
     * with y 100 greater than the base's centre at 45% of the screen height.
     */
    public Vector3 position = new Vector3(GameManager.screenWidth / 2.0f - baseImage.getWidth() / 2.0f + 15 + 1, GameManager.screenHeight * 0.45f + 100);
    public Actor[] starButtons = new Actor[5];
    public Actor submitButton;
    public int rating;
    public boolean isShowing;


    public RateMeDialog() {
        for (int i = 0; i < starButtons.length; i++) {
            // Stars sit one star width plus 15 apart. For example, with 60-pixel stars, star 0 is
            // at posX+30 and star 1 at posX+105.
            float x = position.posX + starImage.getWidth() / 2.0f + i * (starImage.getWidth() + 15.0f);
            float y = position.posY;
            // Button ids 1 to 5 match the rating each star gives.
            starButtons[i] = Actor.create(i + 1, x, y, starImage);
        }

        submitButton = Actor.create(123, GameManager.screenWidth / 2.0f, GameManager.screenHeight / 2.0f + 200, submitImage);
        rating = 0;
        isShowing = false;
    }

    public void handleTouch(int x1, int y1, BaseScreen screen) {

        for (int index = 0; index < starButtons.length; index++) {
            if (starButtons[index].containsPoint(x1, y1)) {
                this.rating = index + 1;
                for (int i = 0; i < starButtons.length; i++) {
                    if (i < rating) {
                        starButtons[i].frames[0] = selectedStarImage;
                    } else {
                        starButtons[i].frames[0] = starImage;
                    }
                }
            }
        }

        if (submitButton.containsPoint(x1, y1)) {
            if (GameplayScreen.instanceGetter() != null)
                GameplayScreen.instanceGetter().onResume2();
            if (InputStage.savedButtons != null) {
                InputStage.restoreButtons(InputStage.savedButtons);
            }
            // Only a rating of 5 opens the store page. Any lower rating, including 0 when no star
            // was tapped, shows the thank-you dialog.
            if (rating < 5) {
                PlatformService.showTypedDialog(553, "OffRoad Racing", "Thank you for rating.");
            } else {
                // Platform.openStorePage opens this app's page in the store.
                MainGame.instance.platform.openStorePage();
            }
            this.isShowing = false;
            AnalyticsClient.logRateApp(rating);
            // The stored flag records that the dialog was answered.
            Storage.putString("rateApp", "rated");
        }

    }

    public void render(PolygonSpriteBatch batch) {
        Texture.draw(batch, baseImage, GameManager.screenWidth / 2.0f - baseImage.getWidth() / 2.0f, GameManager.screenHeight * 0.45f - baseImage.getHeight() / 2.0f);

        for (int i = 0; i < starButtons.length; i++) {
            starButtons[i].draw(batch);
        }

        submitButton.draw(batch);
    }

    public void dispose() {
        // This replaces the input stage's buttons with the five stars and the submit button.
        InputStage.clearButtons();
        for (int i = 0; i < starButtons.length; i++) {
            InputStage.addButton(starButtons[i]);
        }
        InputStage.addButton(submitButton);
    }


}
