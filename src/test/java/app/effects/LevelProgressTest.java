// Tests the level progress job on the desktop start: a finished level is kept in the preferences, shown on the level select, and found again with the coins, launch count and device id at the next launch; and the rank the next race is set up with.
package app.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.data.PlatformService;
import app.data.Storage;
import app.game.LevelButton;
import app.gameplay.scene.GameSettings;
import app.gameplay.scene.PlayScene;
import app.menu.levelselect.GameplayScreen;
import app.menu.levelselect.LevelSelectScreen;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.backends.headless.HeadlessPreferences;
import com.taltavik.newgameproject.desktop.DesktopPlatform;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import testsupport.HeadlessGame;

public class LevelProgressTest {
    /**
     * A new game is made in each test and closed by exit(). The progress test also closes one
     * itself before relaunching.
     */
    HeadlessGame game;

    @After
    public void exit() {
        if (game != null)
            game.exit();
    }

    /**
     * Finds which of the three looks the button holds by comparing starThresholds[0] with each
     * name's hash. Returns null if none match.
     */
    static String look(LevelButton button) {
        for (String look : new String[] { "idle", "idle_currentLevel", "idle_lock" })
            if (button.starThresholds[0] == PlatformService.hashString(look))
                return look;
        return null;
    }

    static String medal(LevelButton button) {
        // The medal is the attachment name in the button's "gold" slot, or null when that slot is
        // empty.
        com.esotericsoftware.spine.attachments.Attachment a = button.levelBox.animState.findSlot("gold").getAttachment();
        return a == null ? null : a.getName();
    }

    @Test
    public void aFinishedLevelIsKeptAndShownOnTheMapAtTheNextLaunch() throws Exception {
        // A new preferences directory for each test; the slash is added so it works as a path
        // prefix.
        String prefs = Files.createTempDirectory("prefs") + "/";
        game = HeadlessGame.start(new DesktopPlatform(), false, prefs);
        // A fresh preferences directory starts the launch count at "1".
        assertEquals("1", Storage.getString("launchCount", null));
        // The device id is made from the first inputs and stored once
        for (int i = 0; i < 3; i++)
            game.key(Input.Keys.NUM_1);
        String uuid = Storage.getString("UUID", null);
        assertNotNull(uuid);

        // Level 1 is raced and finished second in 95 s with 30 coins picked up; GameplayScreen.completeStage records it so
        game.run(() -> {
            LevelManager.selectLevel(1);
            GameManager.dispatchEvent(500);
        });
        assertTrue(game.waitFor(() -> app.game.GameManager.currentScreen instanceof GameplayScreen, 10000));
        game.run(() -> {
            // Coins, the result and the unlock are set on the game's thread, as the finished race
            // would set them.
            GameSettings.addCoins(30);
            LevelManager.completeLevel(95, 2);
            LevelManager.unlockNextLevel();
        });
        // The result is stored as time, then place, joined by an underscore: 95 seconds and second
        // place give "95_2".
        assertEquals("95_2", Storage.getString("LEVEL_STATUS_1", null));
        assertEquals("UNLOCKED", Storage.getString("LEVEL_STATUS_2", null));
        assertEquals("2", Storage.getString("lastLevelUnlocked", null));
        assertEquals("30", Storage.getString("coins", null));
        // The first game is closed before the second launch reads the same directory.
        game.exit();

        // The next launch finds all of it
        game = HeadlessGame.start(new DesktopPlatform(), false, prefs);
        // The same directory counts this as the second launch.
        assertEquals("2", Storage.getString("launchCount", null));
        assertEquals(30, GameSettings.getCoins());
        for (int i = 0; i < 3; i++)
            game.key(Input.Keys.NUM_1);
        // The three inputs are repeated, but the stored id stays the one from the first launch.
        assertEquals(uuid, Storage.getString("UUID", null));

        // The level select: level 1 done with its second-place medal, level 2 the current one, level 3 locked
        game.run(() -> GameManager.dispatchEvent(508));
        assertTrue(game.waitFor(() -> app.game.GameManager.currentScreen instanceof LevelSelectScreen, 10000));
        LevelButton[] buttons = ((LevelSelectScreen) app.game.GameManager.currentScreen).menuButtons;
        assertEquals("idle", look(buttons[0]));
        // Second place shows the silver medal.
        assertEquals("silver", medal(buttons[0]));
        assertEquals("idle_currentLevel", look(buttons[1]));
        assertEquals(null, medal(buttons[1]));
        assertEquals("idle_lock", look(buttons[2]));
    }

    @Test
    public void theNextRaceIsRankedFromEveryLevelUpToTheLastOrFromTheLastTwoResults() throws Exception {
        // All 30 levels finished first: 30 of 90 stars, the last of 30 levels unlocked
        String prefs = Files.createTempDirectory("prefs") + "/";
        // The preferences are written straight to the directory, then the game is started on it.
        HeadlessPreferences stored = new HeadlessPreferences("com.taltavik.game", prefs);
        for (int level = 1; level <= 30; level++)
            stored.putString("LEVEL_STATUS_" + level, "60_1");
        stored.flush();
        game = HeadlessGame.start(new DesktopPlatform(), false, prefs);

        game.run(() -> GameManager.logStarsAndRank());
        // Thirty of 30 levels and 30 of 90 stars give (1 + 0.3333) / 2, about 0.6667.
        assertEquals((30 / 30f + 30 / 90f) / 2, PlayScene.cooldown, 1e-5);

        // Once two results are recorded (LevelResultScene.onShow), their places decide: second and third give 5/8
        game.run(() -> {
            LevelManager.selectLevel(1);
            LevelManager.getCurrentLevel().setOrder(2);
            // Each level is given its order and then recorded, so two results exist when the rank
            // is worked out.
            LevelManager.levelIndexes.record(LevelManager.getCurrentLevel().getLevelNumber());
            LevelManager.selectLevel(2);
            LevelManager.getCurrentLevel().setOrder(3);
            LevelManager.levelIndexes.record(LevelManager.getCurrentLevel().getLevelNumber());
            GameManager.logStarsAndRank();
        });
        assertEquals(0.5f, PlayScene.cooldown, 1e-5);
    }
}
