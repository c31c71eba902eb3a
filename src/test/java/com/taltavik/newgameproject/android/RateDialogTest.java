// Tests the rate dialog on the Android start, touched as the result screen passes it the touches: five stars open the store page, fewer thank the player; either way the prompt is marked answered in "rateApp".
package com.taltavik.newgameproject.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.data.Storage;
import app.effects.RateMeDialog;
import app.game.Actor;
import app.game.GameManager;
import app.ui.dialog.DialogBox;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {

    /** The dialog as LevelResultScene opens it (isShowing, then dispose registers its buttons). */
    static RateMeDialog open() {
        // dispose() is called while isShowing is already true, the state in which LevelResultScene
        // calls it.
        RateMeDialog rate = new RateMeDialog();
        rate.isShowing = true;
        rate.dispose();
        return rate;
    }

    static void touch(RateMeDialog rate, Actor button) {
        // Touches at the button's own position, cut to whole pixels, so the dialog's hit test
        // finds that button.
        rate.handleTouch((int) button.getPosX(), (int) button.getPosY(), null);
    }

    @Test
    public void fiveStarsOpenTheStorePageAndFewerThankThePlayer() throws Exception {
        AndroidLauncher launcher = GameHost.startWithConsent();
        // "NA" as the default means the key has not been written yet.
        GameHost.runGame(launcher, 3);
        assertEquals("NA", Storage.getString("rateApp", "NA"));
        // the start's own activities (the permission request) are not the rating's
        while (shadowOf(launcher).getNextStartedActivity() != null)
            ;

        // open() builds the dialog directly, so the "rated" mark left by the first round does not
        // stop the second.
        RateMeDialog rate = open();
        // starButtons is zero-based: index 3 is the fourth star, giving a rating of 4.
        touch(rate, rate.starButtons[3]);
        assertEquals(4, rate.rating);
        touch(rate, rate.submitButton);
        // One more game step lets the submit take effect before the checks.
        GameHost.runGame(launcher, 1);
        assertFalse(rate.isShowing);
        // The thanks box must be the last listener added to the current screen.
        DialogBox thanks = (DialogBox) GameManager.currentScreen.listeners.get(GameManager.currentScreen.listeners.size() - 1);
        assertEquals(553, thanks.layer);
        assertEquals("Thank you for rating.", thanks.title);
        // A rating below five starts no activity.
        assertNull(shadowOf(launcher).getNextStartedActivity());
        // The prompt counts as answered even though the store was not opened.
        assertEquals("rated", Storage.getString("rateApp", null));

        rate = open();
        // Index 4 is the fifth star, which leads to the store page.
        touch(rate, rate.starButtons[4]);
        touch(rate, rate.submitButton);
        GameHost.runGame(launcher, 1);
        // The only activity started is a view intent on the app's store page.
        Intent store = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("amzn://apps/android?p=com.taltavik.offroadracing", store.getDataString());
    }
}
