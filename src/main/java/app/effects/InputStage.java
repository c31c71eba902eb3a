/*
 * Keeps a shared static set of focusable controls and moves a key focus among them. Screens fill
 * the set through add and its aliases, or through addBoxes for the bounding boxes of a skeleton.
 * onKeyDown picks a first focus or moves it with nearest, update repeats a held key and re-centres
 * the pointer, and renderInput draws the frame. focus is the one place that also moves
 * GameManager's key pointer. Because all state is static, reset at a screen's start and clear or
 * clearButtons between overlays keep old controls out of navigation, and beginFrame should run
 * before onKeyDown so that a hidden focus is dropped first.
 */
package app.effects;

import app.data.ItemList;
import app.data.PeekIterator;
import app.data.Texture;
import app.game.GameManager;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.Slot;
import com.esotericsoftware.spine.attachments.BoundingBoxAttachment;

/**
 * Screens register their buttons here (actors, dialog notices, or the bounding boxes of a UI
 * skeleton). The direction keys move the focus to the nearest control in that direction, and the
 * focus moves the key pointer (GameManager.viewport) to the control's centre, so the centre, enter
 * and start keys press the focused control through GameManager's pointer events. A frame is drawn
 * around the focused control once a key has been used.
 *
 * EffectControl gives a control's centre as getLeft/getTop, its width as getAlpha, its height as
 * getScale, and isReady is true while it is hidden; hidden controls are skipped.
 */
public class InputStage {
    /**
     * Order of registration matters: firstVisible, restoreButtons and setEnabled pick controls by
     * index, so the earliest visible control added is the default.
     */
    public static ItemList<EffectControl> controls = new ItemList<EffectControl>();
    // The controls put aside by clearButtons, for restoreButtons.
    public static ItemList<EffectControl> savedButtons;
    /**
     * move is only reached while this is non-null, because nearest reads its centre without a null
     * check.
     */
    public static EffectControl focused;
    // Focused when a key is used while nothing has the focus.
    public static EffectControl backButton;
    public static boolean locked;
    // Set once a key is pressed; the focus frame is drawn only then.
    public static boolean active;
    // The direction key held down, and when its focus move repeats next (auto-repeat).
    public static int heldKey = -1;
    /**
     * A System.currentTimeMillis time; it only counts while heldKey is not -1.
     */
    public static long nextRepeatMs;
    /**
     * A held key waits 400 ms for its first repeat and then repeats every 150 ms. Pressed at 0 and
     * held for 1 s, the focus moves at 0, 400, 550, 700, 850 and 1000 ms.
     */
    public static final long REPEAT_DELAY_MS = 400, REPEAT_INTERVAL_MS = 150;

    /**
     * Key navigation is in use: MainGame calls this on every key press.
     */
    public static void init() {
        active = true;
    }

    /**
     * A screen starts: nothing is focused, no back button, nothing locked or put aside.
     */
    public static void reset() {
        focused = null;
        backButton = null;
        locked = false;
        savedButtons = null;
        // Dropping heldKey stops update from repeating an old key's move into the new screen's
        // controls.
        heldKey = -1;
    }

    /**
     * Drops the controls and the held key (gameplay resumes without an overlay).
     */
    public static void flush() {
        clear();
        heldKey = -1;
    }

    public static void clear() {
        // backButton and savedButtons survive this; only reset drops them.
        controls.clear();
        focused = null;
    }

    public static void clearInput() {
        clear();
    }

    public static void clearTargets() {
        clear();
    }

    /**
     * Puts the current controls aside (see restoreButtons) and starts an empty set.
     */
    public static void clearButtons() {
        // A new list on every call, so a second clearButtons before restoreButtons replaces the
        // first saved set with whatever controls were current by then.
        savedButtons = new ItemList<EffectControl>();
        PeekIterator<EffectControl> it = controls.iterator();
        while (it.moveNext()) {
            savedButtons.add(it.getCurrent());
        }
        // clear also drops the focus, so the next key press focuses backButton or the first
        // visible control.
        clear();
    }

    /**
     * Replaces the controls with the given ones and focuses the first of them.
     */
    public static void restoreButtons(ItemList<EffectControl> buttons) {
        // Entries are copied through add, so nulls and repeats in buttons are skipped. If buttons
        // is savedButtons itself, it is read in full before savedButtons is nulled below.
        clear();
        PeekIterator<EffectControl> it = buttons.iterator();
        while (it.moveNext()) {
            add(it.getCurrent());
        }
        if (controls.size() > 0) {
            focus(controls.get(0));
        }
        savedButtons = null;
    }

    public static void add(EffectControl control) {
        // The contains check means registering the same control again, even every frame, keeps a
        // single entry in its first position.
        if (control != null && !controls.contains(control)) {
            controls.add(control);
        }
    }

    public static void addButton(EffectControl control) {
        add(control);
    }

    public static void addTarget(EffectControl control) {
        add(control);
    }

    public static void addActor(EffectControl control) {
        add(control);
    }

    public static void showPanel(EffectControl control) {
        add(control);
    }

    public static void addControl(EffectControl control, boolean focus) {
        add(control);
        if (focus) {
            focus(control);
        }
    }

    /**
     * Takes a control out of the navigation (for a button the screen hides).
     */
    public static void drawControl(EffectControl control) {
        controls.remove(control);
        // Without this the removed control would stay focused until beginFrame drops it.
        if (focused == control) {
            focused = null;
        }
    }

    public static void setVisible(EffectControl control, boolean visible) {
        if (visible) {
            add(control);
        } else {
            drawControl(control);
        }
    }

    public static void setBackButton(EffectControl control) {
        // The back button is also registered so navigation can reach it. A null only clears
        // backButton, because add skips null.
        backButton = control;
        add(control);
    }

    /**
     * Focuses the control and puts the key pointer on its centre.
     */
    public static void focus(EffectControl control) {
        focused = control;
        // The focus is recorded even when there is no viewport yet; only the pointer move is
        // skipped.
        if (control != null && GameManager.instance != null && GameManager.instance.viewport != null) {
            GameManager.moveViewport(control.getLeft(), control.getTop());
        }
    }

    public static void selectTarget(EffectControl control) {
        focus(control);
    }

    public static void resetFocus() {
        focused = null;
    }

    /**
     * Focuses the control and locks it: a dialog closing over it only unlocks (DialogBox.hideAll).
     */
    public static void showPrompt(EffectControl control, boolean lock) {
        add(control);
        focus(control);
        locked = lock;
    }

    public static void unlock() {
        locked = false;
    }

    /**
     * Adds every bounding box of the skeleton as a control and focuses the one named.
     */
    public static void focusNamed(Skeleton skeleton, String boxName) {
        EffectControl named = addBoxes(skeleton, boxName);
        if (named != null) {
            focus(named);
        }
    }

    public static void register(Skeleton skeleton, String boxName) {
        focusNamed(skeleton, boxName);
    }

    /**
     * Adds every bounding box of the skeleton; with focusFirst the first one gets the focus.
     */
    public static void setEnabled(Skeleton skeleton, boolean focusFirst) {
        // Index where new boxes will start. If every box was already registered, the size does not
        // grow and the focus stays where it was.
        int first = controls.size();
        addBoxes(skeleton, null);
        if (focusFirst && controls.size() > first) {
            focus(controls.get(first));
        }
    }

    public static void enableInput(Skeleton skeleton) {
        setEnabled(skeleton, true);
    }

    /**
     * Returns the control made for the box called boxName, or null.
     */
    public static EffectControl addBoxes(Skeleton skeleton, String boxName) {
        EffectControl named = null;
        if (skeleton == null) {
            return null;
        }
        for (Slot slot : skeleton.getSlots()) {
            if (slot.getAttachment() instanceof BoundingBoxAttachment) {
                BoundingBoxAttachment box = (BoundingBoxAttachment) slot.getAttachment();
                AttachmentBounds control = new AttachmentBounds(box, skeleton);
                add(control);
                // boxName may be null (setEnabled), and equals is then false, so no control is
                // named. When several boxes share the name, the last one wins.
                if (box.getName().equals(boxName)) {
                    named = control;
                }
            }
        }
        return named;
    }

    /**
     * Before a key is handled: a focus left on a hidden or removed control is dropped.
     */
    public static void beginFrame() {
        // Running this before onKeyDown keeps nearest from measuring from a control that is hidden
        // or gone.
        if (focused != null && (focused.isReady() || !controls.contains(focused))) {
            focused = null;
        }
    }

    public static void onKeyDown(int key) {
        // With no controls, not even the back button gets the focus.
        if (controls.size() == 0) {
            return;
        }
        if (focused == null) {
            // The first key only shows where the focus is.
            focus(backButton != null ? backButton : firstVisible());
            return;
        }
        // Only direction keys arm the repeat. The key is armed even when no control lies that way,
        // so holding it against an edge keeps retrying.
        if (move(key)) {
            heldKey = key;
            nextRepeatMs = System.currentTimeMillis() + REPEAT_DELAY_MS;
        }
    }

    /**
     * Moves the focus for a direction key; false for any other key.
     */
    public static boolean move(int key) {
        int dx = 0, dy = 0;
        // dx and dy form a unit step in screen space with y growing downwards, so DPAD_UP gives dy
        // = -1.
        if (key == Input.Keys.DPAD_LEFT) dx = -1;
        else if (key == Input.Keys.DPAD_RIGHT) dx = 1;
        else if (key == Input.Keys.DPAD_UP) dy = -1;
        else if (key == Input.Keys.DPAD_DOWN) dy = 1;
        else return false;
        EffectControl next = nearest(dx, dy);
        if (next != null) {
            focus(next);
        }
        // Returns true even when nothing lies in that direction, so the key still counts as a
        // direction key.
        return true;
    }

    public static void onKeyUp(int key) {
        // Releasing any other key leaves the repeat running.
        if (heldKey == key) {
            heldKey = -1;
        }
    }

    public static EffectControl firstVisible() {
        for (int i = 0; i < controls.size(); i++) {
            if (!controls.get(i).isReady()) {
                return controls.get(i);
            }
        }
        return null;
    }

    /**
     * The visible control closest to the focused one in the direction (dx, dy), screen y pointing
     * down. Distance across the direction counts double, so a control in line wins over a nearer
     * one off to the side.
     */
    public static EffectControl nearest(int dx, int dy) {
        EffectControl best = null;
        float bestScore = Float.MAX_VALUE;
        float x = focused.getLeft();
        float y = focused.getTop();
        for (int i = 0; i < controls.size(); i++) {
            EffectControl c = controls.get(i);
            if (c == focused || c.isReady()) {
                continue;
            }
            // Projection of the offset onto the direction. Controls level with the focus or behind
            // it give 0 or less and are skipped.
            float along = (c.getLeft() - x) * dx + (c.getTop() - y) * dy;
            if (along <= 0) {
                continue;
            }
            float across = Math.abs(dx != 0 ? c.getTop() - y : c.getLeft() - x);
            // Example: focus at (100,100), moving right. A at (200,100) has along 100 and across
            // 0, scoring 100. B at (150,140) has along 50 and across 40, scoring 130. A wins
            // although B is nearer. With equal scores the earlier control stays, because the
            // comparison is strict.
            float score = along + 2 * across;
            if (score < bestScore) {
                bestScore = score;
                best = c;
            }
        }
        return best;
    }

    /**
     * Once per update: repeats the move of a held direction key, and keeps the key pointer on the
     * focused control while it moves (animated buttons).
     */
    public static void update() {
        // No repeat happens while nothing is focused, but heldKey stays set until the key is
        // released.
        if (heldKey != -1 && focused != null && System.currentTimeMillis() >= nextRepeatMs) {
            move(heldKey);
            nextRepeatMs = System.currentTimeMillis() + REPEAT_INTERVAL_MS;
        }
        // Before any key press the pointer is left alone. After one, re-focusing on every update
        // makes the pointer follow a control that moves.
        if (active && focused != null && !focused.isReady()) {
            focus(focused);
        }
    }

    public static void endFrame() {
        update();
    }

    /**
     * Draws the focus frame around the focused control after a key has been used.
     */
    public static void renderInput(PolygonSpriteBatch batch) {
        if (!active || focused == null || focused.isReady()) {
            return;
        }
        float w = focused.getAlpha();
        float h = focused.getScale();
        // The frame lies 4 units outside the control on every side. A 100 by 40 control centred at
        // (200,300) gets a 108 by 48 rectangle starting at (146,276), drawn white at alpha 200.
        Texture.drawRectF(batch, focused.getLeft() - w / 2 - 4, focused.getTop() - h / 2 - 4, w + 8, h + 8, 255, 255, 255, 200, 3);
    }

    public static void render(PolygonSpriteBatch batch) {
        renderInput(batch);
    }

    public static void draw(PolygonSpriteBatch batch) {
        renderInput(batch);
    }
}
