/*
 * Builds a level-select screen in the instance initializer from the screen size and font metrics:
 * thirty numbered level buttons, fifteen key-node buttons, three bot buttons and five labelled
 * controls. Presses set the chosen level locally. The key-node, bot and spawn choices are written
 * into static fields on Logger, and render reads those fields back to draw green highlights.
 * START, or action 168, loads the level, saves the level and key node to Storage, clears the fade
 * and dispatches event 525. TEST, or action 169, selects level 0 and dispatches 525, and MENU
 * dispatches 508.
 */
package app.menu.levelselect;

import app.data.Storage;
import app.data.Texture;
import app.editor.Logger;
import app.effects.FadeController;
import app.effects.LevelManager;
import app.game.Actor;
import app.game.Component;
import app.game.GameManager;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class LevelSelectScreen2 extends Component {

	// Level buttons
	public Actor[] levelButtons;
	// keynode buttons
	public Actor[] keyNodeButtons;
	// Bot buttons
	public Actor[] botButtons;
	// UI actors
	public Actor startButton;
	public Actor testButton;
	public Actor clearButton;
	public Actor menuButton;
	public Actor spawnButton;

	/**
	 * Render highlights button index level - 1, so 0, which CLEAR sets, highlights nothing; it is
	 * read from Storage key lastLoadedLevel and written back on START.
	 */
	public int level;
	/**
	 * Only shown as text in render; the live selection and its highlight use Logger.keyNodeIndex
	 * instead.
	 */
	public int selectedKeyNode;
	/**
	 * Starts at 40% of the screen height. The initializer moves it by a further 8% of the height
	 * each time the buttons wrap, so afterwards it holds the last row's y, which render uses for
	 * the "Level" label.
	 */
	public int levelRowY = (int) (GameManager.screenHeight * 0.4f);
	{
		layer = 522;
		app.effects.GameManager.isInitialized = true;
		GameManager.resources.setZoom(1.0f);
		startButton = Actor.createLayerButton(layer, "START (S)", GameManager.screenWidth / 2,
				(int) (GameManager.screenHeight * 0.9f),
				Texture.font.measureWidth("START (S)") + 10,
				Texture.font.getCapHeight() + 10);
		clearButton = Actor.createLayerButton(layer, "CLEAR",
				(int) (GameManager.screenWidth * 0.3f), (int) (GameManager.screenHeight * 0.9f),
				Texture.font.measureWidth("CLEAR") + 10,
				Texture.font.getCapHeight() + 10);

		testButton = Actor.createLayerButton(layer, "TEST (T)",
				(int) (GameManager.screenWidth * 0.1f), (int) (GameManager.screenHeight * 0.1f),
				Texture.font.measureWidth("TEST (T)") + 10,
				Texture.font.getCapHeight() + 10);
		menuButton = Actor.createLayerButton(layer, "MENU",
				(int) (GameManager.screenWidth * 0.2f), (int) (GameManager.screenHeight * 0.1f),
				Texture.font.measureWidth("MENU") + 10,
				Texture.font.getCapHeight() + 10);
		spawnButton = Actor.createLayerButton(layer, "SPAWN BOTS",
				(int) (GameManager.screenWidth * 0.09f), (int) (GameManager.screenHeight * 0.65f),
				Texture.font.measureWidth("SPAWN BOTS") + 10,
				Texture.font.getCapHeight() + 10);

		levelButtons = new Actor[30];
		// All 30 level buttons share one width, measured from a two-character sample plus 10 px of
		// padding; h also sizes the key-node and bot rows.
		float w = Texture.font.measureWidth("4'") + 10;
		float h = Texture.font.getCapHeight() + 10;
		float x = 0;

		int col = 0;
		for (int i = 0; i < levelButtons.length; i++) {
			// wrap to the next row once the previous button passed the right edge
			if (x > GameManager.screenWidth * 0.9f) {
				// Both products are truncated before subtracting; a height of 1000 gives 480 - 400
				// = 80 px per wrap.
				levelRowY += (int) (GameManager.screenHeight * 0.48f)
						- (int) (GameManager.screenHeight * 0.4f);
				col = 0;
			}

			String text = "" + (i + 1);
			x = (GameManager.screenWidth*0.15f) + (col * (w + 40));

			levelButtons[i] = Actor.createLayerButton(i + 1, text, (int) x, levelRowY,
					(int) w, (int) h);
			col++;
		}

		// Index 0 is the OFF entry and indices 1 to 14 are numbered; onPress stores the index
		// itself in Logger.keyNodeIndex.
		keyNodeButtons = new Actor[15];
		for (int i = 0; i < keyNodeButtons.length; i++) {
			String text = i == 0 ? "OFF" : "" + i;
			// These widths carry no padding: OFF is sized to its own text and the rest to a
			// two-digit sample, and the spacing is a fixed 50 px whatever w is.
			w = i == 0 ? Texture.font.measureWidth(text) : Texture.font.measureWidth("44");
			x = (GameManager.screenWidth*0.15f) + (i * 50);
			keyNodeButtons[i] = Actor.createLayerButton(i + 1, text, (int) x,
					(int) (GameManager.screenHeight * 0.75f), (int) w, (int) h);
		}
		botButtons = new Actor[3];
		for (int i = 0; i < botButtons.length; i++) {
			String text = "" + (i + 1);
			// w still holds the last key-node width from the loop above, so the bot buttons are
			// spaced by that width plus 40 px.
			x = (GameManager.screenWidth*0.25f) + (i * (w + 40));
			botButtons[i] = Actor.createLayerButton(i + 1, text, (int) x,
					(int) (GameManager.screenHeight * 0.65f),
					(int) w, (int) h);
		}

		// parseInt throws NumberFormatException if a stored value is not a plain integer; the
		// defaults give level 1 and key node 0 when nothing is stored.
		level = Integer.parseInt(Storage.getString("lastLoadedLevel", "1"));
		selectedKeyNode = Integer.parseInt(Storage.getString(
				"lastSelectedKeyNode", "0"));
	}

	public LevelSelectScreen2() {
	}

	@Override
	public void init() {
	}

	@Override
	public void onRecycle() {
	}

	@Override
	public void render(PolygonSpriteBatch batch, float delta) {
		Texture.clearScreen();

		for (int i = 0; i < levelButtons.length; i++) {
			// The green rectangle is centred on the button and drawn first, so the button's own
			// draw lands on top of it.
			if (i == level - 1) {
				Texture.drawPixelRect(
						batch,
						levelButtons[i].getPosX() - levelButtons[i].baseWidth
								/ 2,
						levelButtons[i].getPosY() - levelButtons[i].baseHeight
								/ 2, levelButtons[i].baseWidth,
						levelButtons[i].baseHeight, 0, 255, 0, 255);
			}
			levelButtons[i].draw(batch);
		}

		for (int i = 0; i < keyNodeButtons.length; i++) {
			if (i == Logger.keyNodeIndex) {
				Texture.drawPixelRect(batch, keyNodeButtons[i].getPosX()
						- keyNodeButtons[i].baseWidth / 2, keyNodeButtons[i]
						.getPosY() - keyNodeButtons[i].baseHeight / 2,
						keyNodeButtons[i].baseWidth,
						keyNodeButtons[i].baseHeight, 0, 255, 0, 255);
			}

			keyNodeButtons[i].draw(batch);
		}

		// The bot row and its highlight appear only while spawning is enabled; the SPAWN BOTS
		// button is always drawn and gets the green backing when enabled.
		if (Logger.spawnEnabled) {
			for (int i = 0; i < botButtons.length; i++) {
				if (i == Logger.botIndex) {
					Texture.drawPixelRect(batch,
							botButtons[i].getPosX() - botButtons[i].baseWidth
									/ 2,
							botButtons[i].getPosY() - botButtons[i].baseHeight
									/ 2, botButtons[i].baseWidth,
							botButtons[i].baseHeight, 0, 255, 0, 255);
				}

				botButtons[i].draw(batch);
			}
		}
		Texture.drawText(batch, "Previous KeyNode : " + selectedKeyNode, GameManager.screenWidth * 0.78f,
				GameManager.screenHeight * 0.80f - Texture.font.getCapHeight() * 2);

		// levelRowY holds the last row's y after the initializer's wraps, so the label sits beside
		// that row.
		Texture.drawText(batch, "Level", GameManager.screenWidth*0.02f,
				levelRowY - Texture.font.getCapHeight() / 2);
		Texture.drawText(batch, "Record : ",  GameManager.screenWidth*0.02f,
				GameManager.screenHeight*0.75f - Texture.font.getCapHeight() * 0.5f);

		startButton.draw(batch);
		testButton.draw(batch);
		clearButton.draw(batch);
		menuButton.draw(batch);
		if(Logger.spawnEnabled) {

			Texture.drawPixelRect(batch,
					spawnButton.getPosX() - spawnButton.baseWidth / 2,
					spawnButton.getPosY() - spawnButton.baseHeight / 2,
					spawnButton.baseWidth,
					spawnButton.baseHeight, 0, 255, 0, 255);
		}

		spawnButton.draw(batch);
	}

	@Override
	public void onUpdate() {
	}

	@Override
	public void onResume() {
	}

	public void hide() {
	}

	@Override
	public void onCommandArgs(int dialogId, int option, String[] options) {
	}

	public void onCommand(String command) {
	}

	public void onMessage(String message) {
	}

	@Override
	public void onKey(int keyCode) {
	}

	public void screen_onEvent(int eventId) {
	}

	@Override
	public void onDrag(int pointer, int x, int y) {
	}

	@Override
	public void onRelease(int pointer, int x, int y) {
	}

	@Override
	public void onAction(int id) {
		switch (id) {
		// Same steps as pressing START in onPress, with Storage written before the event is
		// dispatched.
		case 168:
			LevelManager.selectLevelByName("" + level);
			Storage.putString("lastLoadedLevel", "" + level);
			Storage.putString("lastSelectedKeyNode",
					"" + Logger.keyNodeIndex);
			FadeController.clearFade();
			app.effects.GameManager.dispatchEvent(525);
			break;
		case 169:
			LevelManager.selectLevel(0);
			app.effects.GameManager.dispatchEvent(525);
			break;
		}
	}

	@Override
	public void renderOverlay(PolygonSpriteBatch batch) {
	}

	@Override
	public void onPress(int pointer, int x, int y) {

		// The loop does not stop at a hit, so where buttons overlap, the last one containing the
		// point wins.
		for (int i = 0; i < levelButtons.length; i++) {
			if (levelButtons[i].containsPoint(x, y)) {
				level = levelButtons[i].getId();
			}
		}

		// Each check below is a separate if, so one press acts on every control whose bounds
		// contain it, and START sees a level already picked by the loop above.
		if (clearButton.containsPoint(x,y)) {
			// 0 matches no level button, so a START after CLEAR passes the name "0" to
			// selectLevelByName.
			level = 0;
		}
		if (startButton.containsPoint(x, y)) {
			LevelManager.selectLevelByName("" + level);
			Storage.putString("lastLoadedLevel", "" + level);
			Storage.putString("lastSelectedKeyNode",
					"" + Logger.keyNodeIndex);
			FadeController.clearFade();
			app.effects.GameManager.dispatchEvent(525);
		}

		if (testButton.containsPoint(x, y)) {
			LevelManager.selectLevel(0);
			app.effects.GameManager.dispatchEvent(525);
		}

		if (menuButton.containsPoint(x, y)) {
			app.effects.GameManager.dispatchEvent(508);
		}

		for (int i = 0; i < keyNodeButtons.length; i++) {
			if (keyNodeButtons[i].containsPoint(x, y)) {
				Logger.keyNodeIndex = i;
			}
		}

		for (int j = 0; j < botButtons.length; j++) {
			if (botButtons[j].containsPoint(x, y)) {
				Logger.botIndex = j;
			}

		}
		if (spawnButton.containsPoint(x,y)) {
			// Each press flips the flag, which also shows or hides the bot row in render.
			Logger.spawnEnabled = !Logger.spawnEnabled;

		}
	}

	@Override
	public void onTouch(int direction, int duration) {
	}

	@Override
	public void onEnd() {
	}
}
