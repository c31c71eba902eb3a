/*
 * Static holder for at most one Fader, replaced on each fadeIn or fadeOut. Both first finish and
 * dispose any current fader through clearFade, create a new one and leave it stopped; fadeOut also
 * zeroes and resets it, and does nothing for a null name. The other helpers forward to the fader
 * when one exists.
 */
package app.effects;

import app.data.Fader;

public class FadeController {
  public static Fader fader;
  public static String pendingFadeTrack;

  public static boolean isFading() {
    return fader != null && fader.isActive();
  }

  public static void fadeIn(final float value, String name, int type) {
    clearFade();
    fader = createFader(value, name, type);
    stopFade();
  }

  public static void onFadeStart(final float value, String name, int type) {

  }

  public static void fadeOut(final float value, final String name, final int value2) {
    if (name == null) {
      return;
    }
    clearFade();
    fader = createFader(value, name, value2);
    resetFade();
  }

  public static Fader createFader(final float value, final String s, final int n) {
    return new Fader(value, s, n);
  }

  public static void updateFade() {
    if (fader != null) {
      fader.update();
    }
  }

  public static void stopFade() {
    if (fader != null) {
      fader.stop();
    }
  }

  public static void resetFade() {
    // Assumes fader is non-null; fadeOut calls it only right after creating one.
    fader.setValue(0.0f);
    fader.reset();
    fader.stop();
  }

  public static void pauseFade() {
    if (fader != null) {
      fader.pause();
    }
  }

  public static void finishFade() {
    if (fader != null) {
      fader.finish();
    }
  }

  public static void stepFade() {
    // Passes a fixed step of 0.008 to onFadeStep, whose body is empty.
    onFadeStep(0.008f);
  }

  public static void clearFade() {
    if (fader == null) {
      return;
    }
    try {
      // If finish or dispose throws, the trace is printed and fader keeps the old object.
      fader.finish();
      fader.dispose();
      fader = null;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public static void onFadeStep(final float i) {

  }
}
