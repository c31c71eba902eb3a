/*
 * Runs a vehicle shop carousel that places one actor per vehicle, 700 px apart, starting at
 * carousel.posX. On each onRecycle call, carousel.posX slides toward targetScrollX and every actor
 * is laid out again. moveSelection is reached from arrow presses and onKey. It changes
 * selectedIndex, sets a target that centres the chosen vehicle, and refreshes the price, the
 * buy-button image and the arrows. The buy button either applies an owned vehicle and dispatches
 * event 500, or opens a yes/no dialog whose answer reaches purchaseVehicle through onCommandArgs.
 * A tracked pointer measures drag distance, so a drag is not taken as a press.
 */
package app.menu.levelselect;

import app.data.DownloadFilter;
import app.data.EventListener;
import app.data.PlatformService;
import app.data.StoreManager;
import app.data.Texture;
import app.effects.AssetCache;
import app.effects.InputStage;
import app.effects.VehicleRegistry;
import app.game.Actor;
import app.game.BitmapFont;
import app.game.Component;
import app.game.GameInit;
import app.game.GameManager;
import app.game.GeometryUtils;
import app.game.Vector3;
import app.gameplay.scene.GameSettings;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class ShopScreen extends Component implements EventListener,
		DownloadFilter {

	public Actor backButton;
	public Actor buyButton;
	public Actor selectedVehicle;
	public Actor nextButton;
	public Actor prevButton;

	// Fonts
	public BitmapFont textFont;

	// Images
	public Texture backgroundImage;
	public String priceText;
	public float priceWidth;
	public Actor[] vehicleButtons;

	/**
	 * posX is where vehicle 0 is placed and moves while scrolling; posY is the shared y of every
	 * vehicle.
	 */
	public Vector3 carousel;

	/**
	 * -999 means no pointer is tracked; onRelease claims the first pointer it sees and onPress
	 * releases it.
	 */
	public int pointerId = -999;
	public float dragSpeed = 0;
	public int lastDragX;
	public int dragDistance;
	public int selectedIndex = 0;
	public float targetScrollX;

	{
		layer = 525;
		AssetCache.loadGuiFonts();
		AssetCache.loadCarSelect();
		textFont = AssetCache.guiFontSet;
		backgroundImage = AssetCache.carSelectBackground;

		// UI Actors.
		backButton = Actor.create(113, GameManager.screenWidth * 0.07f,
				GameManager.screenHeight * 0.9f, AssetCache.carSelectBackButton);
		buyButton = Actor.create(114, GameManager.screenWidth * 0.9f,
				GameManager.screenHeight * 0.9f, AssetCache.carSelectPlayButton);
		prevButton = Actor.create(115, GameManager.screenWidth * 0.03f,
				GameManager.screenHeight * 0.5f, AssetCache.carSelectLeftArrow);
		nextButton = Actor.create(116, GameManager.screenWidth * 0.97f,
				GameManager.screenHeight * 0.5f, AssetCache.carSelectRightArrow);

		// The nine explicit assignments and the loop below need vehicleCount to equal nine: a
		// smaller count throws on assignment, and a larger one leaves null entries that the loop
		// dereferences.
		vehicleButtons = new Actor[VehicleRegistry.vehicleCount];

		carousel = new Vector3(GameManager.screenWidth * 0.5f, GameManager.screenHeight * 0.55f);
		// Car Buttons.
		vehicleButtons[0] = Actor.createVehicleActor(0, "Jeep",
				(int) carousel.posX + 200, (int) carousel.posY,
				AssetCache.jeepTexture, 300, 300);
		vehicleButtons[1] = Actor.createVehicleActor(1, "War Bug",
				(int) carousel.posX + 200,
				(int) (GameManager.screenHeight * 0.4f), AssetCache.warBugTexture, 300, 300);
		vehicleButtons[2] = Actor.createVehicleActor(2, "Desert Drill",
				(int) carousel.posX + 200,
				(int) (GameManager.screenHeight * 0.7f), AssetCache.desertDrillTexture, 300, 300);
		vehicleButtons[3] = Actor.createVehicleActor(3, "Dune Buggy",
				(int) carousel.posX + 200,
				(int) (GameManager.screenHeight * 0.8f), AssetCache.duneBuggyTexture, 300, 300);
		vehicleButtons[4] = Actor.createVehicleActor(4, "Rickshaw",
				(int) carousel.posX + 200,
				(int) (GameManager.screenHeight * 0.6f), AssetCache.rickshawTexture, 300, 300);
		vehicleButtons[5] = Actor.createVehicleActor(5, "Tractor",
				(int) carousel.posX + 200,
				(int) (GameManager.screenHeight * 0.7f), AssetCache.tractorTexture, 300, 300);
		vehicleButtons[6] = Actor.createVehicleActor(6, "Monster Truck",
				(int) carousel.posX + 200,
				(int) (GameManager.screenHeight * 0.5f), AssetCache.monsterTruckTexture, 300, 300);
		vehicleButtons[7] = Actor.createVehicleActor(7, "Scooter",
				(int) carousel.posX + 200,
				(int) (GameManager.screenHeight * 0.4f), AssetCache.scooterTexture, 300, 300);

		vehicleButtons[8] = Actor.createVehicleActor(8, "Bus",
				(int) carousel.posX + 200,
				(int) (GameManager.screenHeight * 0.3f), AssetCache.busTexture, 300, 300);

		// Configs.
		for (int i = 0; i < VehicleRegistry.vehicleCount; i++) {
			// Overwrites the y given at creation, so every vehicle ends on carousel.posY, each 700
			// px right of the previous one.
			vehicleButtons[i].body = VehicleRegistry.getVehicle(i);
			vehicleButtons[i].setPosition(carousel.posX + (i * 700.0f),
					carousel.posY);
		}

		// Update the drawn car to the selected one.
		selectedVehicle = vehicleButtons[0];

		// Make the camera transform.
		targetScrollX = GameManager.screenWidth * 0.5f;

		// Update the buy text and button if car is bought or not.
		priceText = "" + selectedVehicle.body.emptyText;
		priceWidth = (textFont.measureWidth(priceText) * 0.7f);
		// Needs selectedVehicle set first. targetScrollX already equals carousel.posX here, so the
		// carousel starts at rest.
		this.updateBuyButton();

		// Focus inputs.
		InputStage.clearTargets();
		// Focus order is buy, back, previous, next, with buy focused first; the previous arrow
		// starts hidden because index 0 is selected.
		InputStage.addTarget(buyButton);
		InputStage.addTarget(backButton);
		InputStage.addTarget(prevButton);
		InputStage.addTarget(nextButton);
		InputStage.selectTarget(buyButton);
		prevButton.visible = false;

		PlatformService.initializeInput();

		VehicleRegistry.refreshPurchases();
	}

	@Override
	public void init() {
		Texture.disposeAtlases();
		dispose();
		GameInit.release();
		AssetCache.discardPlayAssetReferences();
		AssetCache.discardAssetReferences();
	}

	@Override
	public void onRecycle() {
		// Every vehicle is placed again from the new posX on each call, so the whole row moves
		// together.
		carousel.posX = GeometryUtils.moveTowards(carousel.posX, targetScrollX,
				25.f);
		for (int i = 0; i < vehicleButtons.length; i++) {
			vehicleButtons[i].setPosition(carousel.posX + (i * 700.0f),
					carousel.posY);
		}
		// Refreshing on every call lets the button switch to the play image once the vehicle is
		// marked purchased, even without a selection change.
		updateBuyButton();
	}

	@Override
	public void onCommandArgs(int dialogId, int option, String[] options) {
		// Dialog 1 is the one confirmPurchase opens, and option 0 is its first entry, YES.
		if (dialogId == 1 && option == 0) {
			purchaseVehicle();
		}
	}

	public final void returnToMenu() {
		app.effects.GameManager.dispatchEvent(508);
		app.effects.GameManager.showBanner();
	}

	public final void drawCoinHud(PolygonSpriteBatch batch) {
		Texture.drawScaled(batch, AssetCache.carSelectCoinTexture, GameManager.screenWidth * 0.01f,
				GameManager.screenHeight * 0.01f, 0, 0, 0, 1, 1);
		AssetCache.guiFontSet.drawTintedXY("" + GameSettings.getCoins(), batch,
				GameManager.screenWidth * 0.01f + 60, GameManager.screenHeight * 0.03f, 255, 255, 255,
				255, 0.7f, 0.7f);
	}

	public final void purchaseVehicle() {
		System.out.println("-----INSIDE PURCHASE METHOD------");
		// Coins are spent directly only when showHints is set and storeAvailable is not; otherwise
		// a store purchase is requested by the vehicle's iconPath.
		if (app.effects.GameManager.showHints && !app.effects.GameManager.storeAvailable) {
			GameSettings.purchaseWithCoins(selectedVehicle.body);
		} else {
			StoreManager.requestPurchase(selectedVehicle.body.iconPath, "");
			updateBuyButton();
		}
	}

	public final void confirmPurchase() {
		// rankScore acts as the price, here and in the price label; having exactly that many coins
		// is enough.
		if (selectedVehicle.body.rankScore <= GameSettings.getCoins()) {
			app.effects.GameManager.showBanner();
			PlatformService.showOptionsDialog(1, "Purchase "
							+ selectedVehicle.body.displayName,
					"Would You Like To Purchase ? ", new String[] {
							"| YES", "~ NO" });
		}
		else {
			PlatformService.showAlert("Insufficient Coins.",
					"Race to earn more coins.");
		}
	}

	public void handleDrag(int x, int y) {
		// Blends the previous speed toward this event's x change with factor 0.5, and then records
		// x for the next event.
		dragSpeed = GeometryUtils.lerp(dragSpeed,
			(x - lastDragX) , 0.5f);
		lastDragX = x;
		 // Only speeds above 100 skip accumulation; a leftward speed of -150 passes this test and
		 // adds 150.
		 if(dragSpeed > 100) {
			   return;
		   }
		dragDistance += (int) Math.abs(dragSpeed);
	}

	public final void moveSelection(String actionCommand) {
		switch (actionCommand) {
		// At either end the method returns before anything is refreshed; an unknown command skips
		// the switch and applies the current index again.
		case "leftPressed":
			if (selectedIndex == 0)
				return;
			selectedIndex -= 1;

			break;
		case "rightPressed":
			if (selectedIndex == vehicleButtons.length - 1)
				return;
			selectedIndex += 1;

			break;
		}

		// Update the drawn car.
		selectedVehicle = vehicleButtons[selectedIndex];

		// Example: with width 1000 and carousel.posX 500, moving to index 1 puts that vehicle at
		// 1200. The offset is then -700 and the target -200, where vehicle 1 lands at -200 + 700 =
		// 500, the centre.
		float offset = (GameManager.screenWidth * 0.5f) - selectedVehicle.getPosX();
		targetScrollX = carousel.posX + offset;

		// Update the buy text and button if car is bought or not.
		priceText = Integer.toString((int) selectedVehicle.body.rankScore);
		priceWidth = (textFont.measureWidth(priceText) * 0.7f);
		updateBuyButton();
		app.effects.GameManager.showBanner();

		// An arrow is hidden only at its own end, and both are shown again in the middle; at an
		// end, focus moves to the opposite arrow.
		if (selectedIndex == 0) {
			prevButton.visible = false;
			InputStage.selectTarget(nextButton);
		} else if (selectedIndex == vehicleButtons.length - 1) {
			nextButton.visible = false;
			InputStage.selectTarget(prevButton);
		} else {
			prevButton.visible = true;
			nextButton.visible = true;
		}

	}

	public void updateBuyButton() {
		if (selectedVehicle.body.purchased) {
			buyButton.frames[0] = AssetCache.carSelectPlayButton;
		} else {
			buyButton.frames[0] = AssetCache.carSelectPurchaseButton;
		}
	}

	@Override
	public void onKey(int keyCode) {
		// Key code 119 moves left, and every other key moves right.
		if (keyCode == 119) {
			moveSelection("leftPressed");
		} else {
			moveSelection("rightPressed");
		}
	}

	public void hide() {

	}

	@Override
	public void render(PolygonSpriteBatch batch, float delta) {

	}

	@Override
	public void onUpdate() {

	}

	@Override
	public void onResume() {
		returnToMenu();

	}

	@Override
	public void onAction(int id) {

	}

	@Override
	public void onEvent(int type, float value, String id) {
	}

	@Override
	public void onStatus(int eventId) {
	}

	public void screen_onEvent(int eventId) {
	}

	@Override
	public boolean accepts(Actor actor) {
		return false;
	}

	@Override
	public boolean rejects(Actor actor) {
		return false;
	}

	@Override
	public void renderOverlay(PolygonSpriteBatch batch) {

		// Draw the background.
		Texture.drawScaled(batch, this.backgroundImage, GameManager.screenWidth * 0.5f
				- this.backgroundImage.getWidth() * 0.5f, GameManager.screenHeight * 0.5f
				- this.backgroundImage.getHeight() * 0.5f, 0, 0, 0, 1, 1);
		String text = selectedVehicle.body.displayName;
		float textWidth = textFont.measureWidth(text);
		textFont.drawTintedXY(
				text,
				batch,
				GameManager.screenWidth / 2.0f - textWidth / 2.0f,
				GameManager.screenHeight * 0.07f - (textFont.getCapHeight() / 2.0f),
				247,
				120,
				47,
				255,1,1);

		drawCoinHud(batch);

		for (int i = 0; i < vehicleButtons.length; i++) {
			vehicleButtons[i].draw(batch);
		}

		backButton.draw(batch);
		buyButton.draw(batch);
		prevButton.draw(batch);
		nextButton.draw(batch);

		// Price and coin icon show only for unowned vehicles. The width is recomputed from
		// rankScore every frame, whatever priceText holds.
		if (!selectedVehicle.body.purchased) {

			// Set the price
			priceWidth = (textFont.measureWidth(Integer
					.toString((int) selectedVehicle.body.rankScore)) * 0.7f);
			textFont.drawScaled(
					batch,
					Integer.toString((int) selectedVehicle.body.rankScore),
					buyButton.getPosX() - (priceWidth / 2.0f),
					buyButton.getPosY() - ((textFont.getCapHeight() * 0.7f) * 0.5f),
					0.7f);

			// Set the price texture.
			float offset = priceWidth * 1.2f;
			// The coin icon sits 1.2 price widths left of the button centre, beside the price
			// drawn at 0.7 scale.
			float x = buyButton.getPosX() - offset;
			float y = buyButton.getPosY() - (textFont.getCapHeight() * 0.7f);
			Texture.drawScaled(batch, AssetCache.carSelectCoinTexture, x, y, 0, 0, 0,
					1, 1);

		}

	}

	@Override
	public void onDrag(int pointer, int x, int y) {
		if (pointerId == pointer) {
			handleDrag(x, y);
		}
	}

	@Override
	public void onRelease(int pointer, int x, int y) {
		// Only claims a pointer while none is tracked; its x seeds lastDragX, and the distance
		// restarts at 0.
		if(pointerId == -999) {
			pointerId = pointer;
			lastDragX = x;
			dragDistance = 0;
		}
	}

	@Override
	public void onPress(int pointer, int x, int y) {
		// Releases the tracked pointer; if it travelled more than 10 px in total, the press is
		// swallowed.
		if(pointerId == pointer) {
			pointerId = -999;
			// a drag ends without pressing anything
			if(dragDistance > 10){
				return;
			}
		}
		if (buyButton.containsPoint(x, y)) {

			// Both branches record the vehicle as selected and apply its config first; an owned
			// vehicle then dispatches 500, and an unowned one goes to the coin check and dialog.
			if (selectedVehicle.body.purchased) {
				VehicleRegistry.setSelected(selectedVehicle.body);
				app.effects.GameManager.showBanner();
				selectedVehicle.body.applyConfig();
				app.effects.GameManager.dispatchEvent(500);
			} else {
				VehicleRegistry.setSelected(selectedVehicle.body);
				selectedVehicle.body.applyConfig();
				confirmPurchase();
			}
		}

		else if (backButton.containsPoint(x, y)) {
			returnToMenu();
		}

		// The arrow checks sit outside the buy/back chain, so they run even after one of those
		// fired.
		if (prevButton.containsPoint(x, y)) {
			moveSelection("leftPressed");
		} else if (nextButton.containsPoint(x, y)) {
			moveSelection("rightPressed");
		}
	}

	public void onInput() {
	}

	public void screen_onEventUnused() {
	}

	@Override
	public void onTouch(int direction, int duration) {
	}

	@Override
	public void onEnd() {
	}
}
