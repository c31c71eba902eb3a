/*
 * A menu component that draws a centered background and a back-arrow actor and reacts when the
 * arrow is released. The constructor builds the widgets before setupInput, which registers
 * backButton with InputStage. onRelease only sets backPressed; the next onRecycle clears it and
 * calls app.effects.GameManager.createState(508).
 */
package game.menu;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import app.data.Texture;
import app.effects.InputStage;
import app.game.Actor;
import app.game.Component;
import app.game.GameManager;

public class CarSelectMenu extends Component {
    public Actor backButton;
    public boolean backPressed;
    public Texture background;
    public Texture leftArrow;

    public CarSelectMenu(){
        layer = 30000;
        createWidgets();
        setupInput();
    }

    @Override
    public void onRecycle(){
        // Clearing the flag first means each press triggers createState once.
        if(backPressed){
            backPressed = false;
            playSelectSound();
        }
    }

    public final void playSelectSound(){
        app.effects.GameManager.createState(508);
    }

    public final void createWidgets(){
        background = new Texture("Images/GUI/MenuView/backGround.png");
        leftArrow = new Texture("Images/GUI/carSelect/left_arrow.png", true);

        int w = GameManager.screenWidth;
        int h = GameManager.screenHeight;

        // Placed at 7% of screen width and 8% of screen height, e.g. (56, 38.4) on an 800x480
        // screen.
        backButton = Actor.create(0, GameManager.screenWidth * 0.07f, GameManager.screenHeight * 0.08f, leftArrow);
    }

    public void setupInput(){
        // Clears actors registered by earlier screens so only this back button is on the stage.
        InputStage.clear();

        InputStage.addActor(backButton);
    }

    @Override
    public void onResume(){
        // Setting the flag here makes the next onRecycle fire the back action as if the arrow had
        // been released.
        backPressed = true;
    }

    @Override
    public void init(){}

    @Override
    public void render(PolygonSpriteBatch batch, float zoom){
        // Centers the background: on an 800-wide screen a 1024-wide image starts at x = -112.
        Texture.draw(batch, background, GameManager.screenWidth / 2f - background.getWidth() / 2f, GameManager.screenHeight / 2f - background.getHeight() / 2f);

        backButton.draw(batch);
    }

    @Override
    public void renderOverlay(PolygonSpriteBatch batch){

    }

    @Override
    public void onUpdate(){
    }

    @Override
    public void onTouch(int eventId, int value){

    }

    @Override
    public void onPress(int id, int pointX, int pointY){

    }

    @Override
    public void onDrag(int id, int pointX, int pointY){

    }

    @Override
    public void onRelease(int id, int pointX, int pointY){
        // Only a release inside the arrow counts; presses and drags are ignored.
        if(backButton.containsPoint(pointX, pointY)){
            backPressed = true;
        }
    }

    @Override
    public void onAction(int actionID){

    }

    @Override
    public void onKey(int  keyCode){}

    @Override
    public void onCommandArgs(int command, int argCount, String[] args) {

    }

    @Override
    public void onEnd(){

    }

    @Override
    public void setLabel(String label){}

    @Override
    public void setTag(String tag){
    }
}
