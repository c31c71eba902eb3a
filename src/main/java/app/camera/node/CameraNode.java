/*
 * Builds one camera region from level properties and drives the shared camera while that region is
 * in control. The constructor parses an activation area relative to `origin`, builds a
 * `CameraConfig` and turns the `activateBy` string into an int code that `overlaps` tests. Control
 * passes from node to node through `handoff`, which calls `release` on the outgoing node and
 * `attachTo` on this one; `attachTo` copies this node's settings into the shared
 * `CameraManager.minimap` and can start a blend from the current camera rect. Each frame `update`
 * first binds the shared `CameraManager` rects, config and target position into fields, then runs
 * the selected scroll function. It then blends, eases or holds the view, and finally applies
 * scroll locks and edge anchoring. `draw` and `drawAnchorLabel` only render debug overlays.
 */
package app.camera.node;

import app.data.SafeMap;
import app.data.Texture;
import app.editor.ErrorReporter;
import app.editor.Log2;
import app.editor.Logger;
import app.effects.LevelObjectData;
import app.game.Bounds;
import app.game.GameManager;
import app.game.GeometryUtils;
import app.game.LevelManager;
import app.game.Vector3;
import app.gameplay.scene.PlayScene;
import app.menu.levelselect.GameplayScreen;
import app.ui.group.Collider;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class CameraNode {
    /**
     * Shared by every node: `setStartView` resets it to 0, and `lerpToTarget` moves it toward 1 by
     * `camState.lerp` per call, ending the snap once it is within 0.02 of 1.
     */
    public static float blendFactor;
    /**
     * Index order matches the `scrollFunction` codes dispatched in `applyScrollFunction`: 0
     * ground, 1 always, 2 outside limits, 3 centred with ground.
     */
    public static final String[] scrollModes = {"scrollOnGround", "scrollAlways", "scrollOutSideLimits", "centerCamWithGround"};
    /**
     * Computed once when the class loads; the float cast keeps the width-over-height division from
     * truncating.
     */
    public static final float aspectRatio = ((float) GameManager.screenWidth) / GameManager.screenHeight;
    public Collider belongsTo;
    /**
     * The shared `CameraManager.minimap` config, bound by `update`, whereas `camConfig` is this
     * node's own settings, which `attachTo` copies into the shared one.
     */
    public CameraConfig camState;
    public boolean active;
    public Bounds targetView;
    public Bounds camView;
    public Vector3 playerPoint;
    /**
     * While true, `update` blends from `startView` through `lerpToTarget` and skips its lock and
     * anchor steps.
     */
    public boolean needsSnap;
    public boolean queued;
    public Bounds startView;
    public float zoom;
    public float markerSize;
    public float offsetX;
    public float offsetY;
    public float topBand;
    public float bottomBand;
    public float topDistance;
    public float bottomDistance;
    /**
     * Easing rate for `offsetX`; halved for the target types that look behind.
     */
    public float lerpStep = 0.02f;
    /**
     * Counts `attachTo` calls; `handoff` and `release` compare it against `maxActivation` to cap
     * how often this node can take over.
     */
    public int frameCount = 0;
    /**
     * -1 means not anchored. 0 means the player neared the top and the bottom edge is pinned. 1
     * means the player neared the left and the right edge is pinned. 2 means the player neared the
     * bottom and the top edge is pinned. 3 means the player neared the right and the left edge is
     * pinned.
     */
    public int anchorState;
    public Vector3 drawPos;
    public Bounds area;
    public SafeMap<String, String> properties;
    public CameraConfig camConfig;
    public float lerpAmount;
    public int activateBy;
    public Vector3 origin;
    public Vector3 targetPos;
    public String nodeName;

    /**
     * `properties` supplies the bounds and the config, while `properties2` is kept as
     * `this.properties` and is read for `activateBy` here and for `belongsTo` in `linkOwner`.
     */
    public CameraNode(String nodeName, Vector3 origin, SafeMap<String, String> properties, SafeMap<String, String> properties2, LevelObjectData levelObjectData) {
        this.anchorState = -1;
        this.drawPos = new Vector3();
        // Reads the four values as left, bottom, right and top offsets from `origin`. For example,
        // `[0, 0, 100, 50]` with an origin of (10, 20) gives `Bounds(10, 20, 100, 50)`.
        float[] rectangle = GeometryUtils.parseFloatArray(properties.get("bounds"));
        // The sums are truncated to int, so fractional area edges are dropped.
        int left = (int) (rectangle[0] + origin.posX);
        int bottom = (int) (rectangle[1] + origin.posY);
        int right = (int) (rectangle[2] + origin.posX);
        int top = (int) (rectangle[3] + origin.posY);
        this.area = new Bounds(left, bottom, right - left, top - bottom);
        this.properties = properties2;
        CameraConfig cameraConfig = new CameraConfig(properties, properties2, origin);
        this.camConfig = cameraConfig;
        // The camera position is cleared right after the config is built, so `validate` and
        // `needsSnap` in `attachTo` depend on it being set again before this node is attached.
        cameraConfig.camPosition = null;
        this.lerpAmount = cameraConfig.lerp;
        String activateByValue = properties2.getOrDefault("activateBy", "playerCollision");
        switch (activateByValue) {
            case "cameraCollision":
                this.activateBy = 0;
                break;
            case "cameraLeftCollision":
                this.activateBy = 2;
                break;
            case "playerAction":
                this.activateBy = 6;
                break;
            case "cameraRightCollision":
                this.activateBy = 3;
                break;
            case "cameraTopCollision":
                this.activateBy = 4;
                break;
            case "playerCollision":
                this.activateBy = 1;
                break;
            case "cameraBottomCollision":
                this.activateBy = 5;
                break;
            // An unrecognised value leaves `activateBy` at its default of 0, which `overlaps`
            // treats as the camera-box test.
            default:
                break;
        }
        this.origin = origin;
        this.targetPos = new Vector3();
        this.nodeName = nodeName;
    }

    // follows the belongsTo collider at the player's x while it stays inside the level's camera limits
    public final void applyVerticalOffset() {
        // Of the collider's intersection heights at the player's x, uses the one closest to the
        // player's y. For example, ground at 100 with a bottom offset of 0.25 and a camera height
        // of 400 gives a target y of 200, which puts the ground a quarter of the way up the view.
        // Outside the level limits the target keeps the view centre set by `applyScrollFunction`.
        float groundY = GeometryUtils.closestValue(this.belongsTo.findIntersectionPoints(this.playerPoint.posX), this.playerPoint.posY);
        Bounds limits = LevelManager.getInstance().getLevelBounds();
        if (groundY > limits.minY && groundY < limits.maxY) {
            this.targetPos.posY = (float) (groundY + (0.5 - this.camState.getCamOffsetYBottom()) * CameraManager.getCamHeight());
        }
    }

    public void deactivate() {
        this.active = false;
    }

    public boolean canHandoff() {
        return true;
    }

    /**
     * Marks this node active before any check, so a node at its activation limit stays active but
     * no longer takes control.
     */
    public void handoff(CameraNode cameraNode) {
        this.active = true;
        // Nothing happens when the node is handed to itself or when the outgoing node refuses to
        // hand off.
        if (cameraNode.equals(this) || !cameraNode.canHandoff()) {
            return;
        }
        // A `maxActivation` of -999 means unlimited; otherwise no takeover happens once
        // `frameCount` has reached the cap.
        int i = this.camConfig.maxActivation;
        if (i != -999 && this.frameCount >= i) {
            return;
        }
        // The outgoing node is released before this one attaches, so its removal and its
        // `lerpAmount` reset happen before the shared config is overwritten.
        cameraNode.release(this);
        attachTo(cameraNode);
    }

    /**
     * Called on the outgoing node. It removes itself from the manager only when its activation cap
     * is used up and `keepAlive` is false.
     */
    public void release(CameraNode cameraNode) {
        CameraConfig cameraConfig = this.camConfig;
        int i = cameraConfig.maxActivation;
        if (i != -999 && this.frameCount >= i && !cameraConfig.keepAlive) {
            CameraManager.removeNode(this);
        }
        // Zeroing the easing means that, on a later takeover, `attachTo` restores it from the
        // config.
        this.lerpAmount = 0.0f;
    }

    public void attachTo(CameraNode cameraNode) {
        // A null previous node marks the first, prime node. Missing fields are only reported, and
        // the camera rect below still reads `camPosition`, so the prime node needs it set.
        if (cameraNode == null) {
            if (!validate()) {
                ErrorReporter.error(this.nodeName + " should be primeNode!!!");
            }
            // Uses a fresh copy, so per-frame changes to the shared config, such as the
            // `lockDelay` countdown, do not alter this node's own settings.
            CameraManager.minimap = new CameraConfig(this.camConfig);
            CameraConfig cameraConfig = CameraManager.minimap;
            float f = GameManager.screenWidth;
            float f2 = CameraManager.minimap.camScale;
            // The rect size is the screen divided by the scale; for example, a 1280-wide screen at
            // scale 2 gives a view 640 wide.
            CameraManager.camRect = new Bounds(cameraConfig.camPosition.posX, CameraManager.minimap.camPosition.posY, f / f2, GameManager.screenHeight / f2);
            this.needsSnap = this.camConfig.camPosition != null;
        } else {
            // Later nodes overlay their settings on the existing shared config and inherit zoom,
            // `targetView` and look-ahead offsets, so the view continues smoothly instead of
            // jumping.
            CameraManager.minimap.applyConfig(this.camConfig);
            this.zoom = cameraNode.zoom;
            CameraManager.setCurrentNode(this);
            this.needsSnap = this.camConfig.camPosition != null;
            this.targetView = cameraNode.targetView;
            Logger.log("Name " + this.nodeName);
            Logger.log("prevCamera " + cameraNode.targetView);
            Logger.log("Camera Controller prevCamera " + CameraManager.savedRect);
            this.offsetX = cameraNode.offsetX;
            this.offsetY = cameraNode.offsetY;
        }
        this.lerpAmount = this.camConfig.lerp;
        // Cloning snapshots where the camera is now, because `camRect` is mutated every frame and
        // the blend needs a fixed starting point.
        if (this.needsSnap || this.queued) {
            setStartView(CameraManager.camRect.clone());
        }
        applyFlags();
        this.frameCount++;
    }

    public void setStartView(Bounds bounds) {
        this.needsSnap = true;
        blendFactor = 0.0f;
        this.startView = bounds;
    }

    /**
     * A missing field is shown by -999 for numbers and the scroll function, by null for the
     * position, and by 0 for the lock flags, whose set values are 1 and -1.
     */
    public boolean validate() {
        String str = "";
        if (this.camConfig.camPosition == null) {
            str = "" + "[*]Cam Rect is missing\n";
        }
        if (this.camConfig.camOffsetX == -999.0f) {
            str = str + "[*]offsetX is missing\n";
        }
        if (this.camConfig.camOffsetY == -999.0f) {
            str = str + "[*]offsetY is missing\n";
        }
        if (this.camConfig.lockScrollX == 0) {
            str = str + "[*]lockScrollX is missing\n";
        }
        if (this.camConfig.lockScrollY == 0) {
            str = str + "[*]lockScrollY is missing\n";
        }
        if (this.camConfig.scrollFunction == -999) {
            str = str + "[*]scrollFunction is missing\n";
        }
        if (this.camConfig.lerp == -999.0f) {
            str = str + "[*]lerp is missing\n";
        }
        boolean z = this.camConfig.ignoreLimits;
        if (str.equals("")) {
            return true;
        }
        Logger.log("CamNode " + this.nodeName + " is not primeNode for following reasons\n" + str);
        return false;
    }

    /**
     * Must run before a node using scroll function 3 updates, because `applyVerticalOffset`
     * dereferences `belongsTo`.
     */
    public void linkOwner() {
        String belongsToName = this.properties.get("belongsTo");
        this.belongsTo = (Collider) LevelManager.sceneEntities.get(belongsToName);
    }

    /**
     * Copies `trapPlayerX` onto the player scene's game-over flag and `trapPlayerY` onto its
     * victory flag; it does nothing when no player scene exists.
     */
    public final void applyFlags() {
        PlayScene playScene = GameplayScreen.player;
        if (playScene == null) {
            return;
        }
        if (this.camConfig.trapPlayerX) {
            playScene.setGameOver(true);
        } else {
            playScene.setGameOver(false);
        }
        if (this.camConfig.trapPlayerY) {
            GameplayScreen.player.setVictory(true);
        } else {
            GameplayScreen.player.setVictory(false);
        }
    }

    /**
     * Code 0 tests whether the given box intersects the area. Every other code, including the side
     * and action codes, tests whether the point lies inside the area.
     */
    public boolean overlaps(Bounds bounds, Vector3 vector3) {
        if (this.activateBy == 0) {
            // The comparisons are strict, so boxes that only touch at an edge do not overlap.
            return bounds.getLeft() < this.area.getRight() && bounds.getRight() > this.area.getLeft() && bounds.getBottom() < this.area.getTop() && bounds.getTop() > this.area.getBottom();
        }
        return vector3.posX > this.area.getLeft() && vector3.posX < this.area.getRight() && vector3.posY > this.area.getBottom() && vector3.posY < this.area.getTop();
    }

    public final void tickLock() {
        int i = this.camState.lockDelay;
        // Counts down once per call; the locks only pin the view after the delay reaches 0. For
        // example, a delay of 120 shows "Locking in 2" in `draw`.
        if (i > 0) {
            this.camState.lockDelay = i - 1;
            return;
        }
        if (this.camState.lockScrollX == 1) {
            this.camView.setX(this.targetView.getScaledX());
        }
        if (this.camState.lockScrollY == 1) {
            this.camView.setY(this.targetView.getScaledY());
        }
    }

    /**
     * The goal rect comes from `camPosition`: its width is the screen width divided by `camScale`,
     * and its height follows from the aspect ratio.
     */
    public void lerpToTarget() {
        float f = GameManager.screenWidth / this.camState.camScale;
        Bounds bounds = new Bounds(this.camState.camPosition.posX, this.camState.camPosition.posY, f, f / aspectRatio);
        // In the alternate mode the player point is moved to the goal centre; since `playerPoint`
        // is the target's own position vector, this moves the target itself.
        if (CameraManager.useAltCamera) {
            this.playerPoint.posX = bounds.getCenterX();
            this.playerPoint.posY = bounds.getCenterY();
        } else {
            // Unlocked axes take the scroll function's current position, so only locked axes are
            // pulled toward `camPosition`.
            if (this.camState.lockScrollX != 1) {
                bounds.setX(this.camView.getScaledX());
            }
            if (this.camState.lockScrollY != 1) {
                bounds.setY(this.camView.getScaledY());
            }
        }
        if (Math.abs(blendFactor - 1.0f) < 0.02f) {
            this.needsSnap = false;
        }
        // A factor of 1.0 moves x straight to the goal, while y, width and height are blended by
        // `blendFactor`.
        this.camView.setX(GeometryUtils.lerp(this.startView.getScaledX(), bounds.getScaledX(), 1.0f));
        this.camView.setY(GeometryUtils.lerp(this.startView.getScaledY(), bounds.getScaledY(), blendFactor));
        this.camView.setWidth(GeometryUtils.lerp(this.startView.getScaledWidth(), bounds.getScaledWidth(), blendFactor));
        this.camView.setHeight(GeometryUtils.lerp(this.startView.getScaledHeight(), bounds.getScaledHeight(), blendFactor));
        blendFactor = GeometryUtils.lerp(blendFactor, 1.0f, this.camState.lerp);
        // Storing the blended view as the target keeps the next `update` easing from this point.
        this.targetView.copyFrom(this.camView);
        this.zoom = this.camState.camScale;
    }

    // widens the view so the player stays 120 units inside a locked edge, as far as scaleMax allows
    public final void anchorToEdges() {
        // Skipped while scale widening is disabled by -999 or a lock is still counting down. For
        // example, with a view from y 0 to top 600 and the player at y 80, the height becomes 640
        // and the bottom moves to -40. On a 1280x720 screen the width becomes about 1137.8, a zoom
        // of 1.125, which is applied only when that exceeds `scaleMax`.
        CameraConfig cameraConfig = this.camState;
        if (cameraConfig.scaleMax == -999.0f || cameraConfig.lockDelay > 0) {
            return;
        }
        Bounds clone = this.camView.clone();
        if (this.camState.lockScrollY == 1) {
            if (this.playerPoint.posY < this.camView.getScaledY() + 120.0f) {
                clone.setHeightRaw((this.camView.getTop() - this.playerPoint.posY) + 120.0f);
                clone.setWidthRaw(aspectRatio * clone.getScaledHeight());
                clone.setYRaw(this.playerPoint.posY - 120.0f);
                this.anchorState = 2;
                this.camView.getTop();
            } else if (this.playerPoint.posY > this.camView.getTop() - 120.0f) {
                clone.setHeightRaw((this.playerPoint.posY + 120.0f) - clone.getBottom());
                clone.setWidthRaw(aspectRatio * clone.getScaledHeight());
                this.anchorState = 0;
                this.camView.getBottom();
            }
        }
        // The x check runs after the y check on the same clone, so when both fire, the x widening
        // replaces the height computed above and its anchor state wins.
        if (this.camState.lockScrollX == 1) {
            if (this.playerPoint.posX < this.camView.getLeft() + 120.0f) {
                clone.setWidthRaw((this.camView.getRight() - this.playerPoint.posX) + 120.0f);
                clone.setHeightRaw(clone.getScaledWidth() / aspectRatio);
                clone.setXRaw(this.playerPoint.posX - 120.0f);
                this.anchorState = 1;
                this.camView.getRight();
            } else if (this.playerPoint.posX > this.camView.getRight() - 120.0f) {
                clone.setWidthRaw((this.playerPoint.posX + 120.0f) - clone.getLeft());
                clone.setHeightRaw(clone.getScaledWidth() / aspectRatio);
                this.anchorState = 3;
                this.camView.getLeft();
            }
        }
        // Widening stops once the zoom would fall to `scaleMax`, which is the lowest zoom allowed.
        if (GameManager.screenWidth / clone.getScaledWidth() > this.camState.scaleMax) {
            this.camView.copyFrom(clone);
        }
        // When the clone still matches the configured scale, no widening happened, so no edge
        // counts as anchored.
        if (Math.abs((GameManager.screenWidth / clone.getScaledWidth()) - this.camState.camScale) < 0.001f) {
            this.anchorState = -1;
        }
        CameraConfig cameraConfig2 = this.camState;
        if (cameraConfig2.lockScrollX == -1 && cameraConfig2.lockScrollY == -1) {
            this.anchorState = -1;
        }
        if (this.camState.scaleMax == -999.0f) {
            this.anchorState = -1;
        }
    }

    /**
     * Reports whether the player is beyond what widening to `scaleMax` can contain, using a margin
     * of 50. For example, at `scaleMax` 0.8 on a 720-high screen the tallest view is 900; anchored
     * at the top (state 2) with the top at 1000 and the player at 60, the gap is 940 + 50 = 990,
     * so the result is true.
     */
    public final boolean isPlayerOutside() {
        if (this.anchorState == -1 || Math.abs(this.camState.scaleMax - this.camState.camScale) < 0.01f) {
            return false;
        }
        if (this.anchorState == 2) {
            if ((this.targetView.getTop() - this.playerPoint.posY) + 50.0f > GameManager.screenHeight / this.camState.scaleMax) {
                return true;
            }
        }
        if (this.anchorState == 0) {
            if ((this.playerPoint.posY - this.targetView.getBottom()) + 50.0f > GameManager.screenHeight / this.camState.scaleMax) {
                return true;
            }
        }
        if (this.anchorState == 1) {
            if ((this.targetView.getRight() - this.playerPoint.posX) + 50.0f > GameManager.screenWidth / this.camState.scaleMax) {
                return true;
            }
        }
        return this.anchorState == 3 && (this.playerPoint.posX - this.targetView.getLeft()) + 50.0f > ((float) GameManager.screenWidth) / this.camState.scaleMax;
    }

    public void update() {
        // Binds the shared manager state first, because every helper below reads these four
        // fields.
        this.camState = CameraManager.minimap;
        this.camView = CameraManager.camRect;
        this.targetView = CameraManager.savedRect;
        this.playerPoint = CameraManager.target.position;
        applyScrollFunction();
        this.camView.updateBounds();
        float f = this.zoom;
        float f2 = this.camState.camScale;
        // The size uses a scale 30% of the way from the current zoom to `camScale`, but `zoom`
        // itself only snaps when within 0.001. Otherwise it is reset at the end from the final
        // view width.
        if (f == f2) {
            this.camView.setWidthRaw(GameManager.screenWidth / f2);
            this.camView.setHeightRaw(GameManager.screenHeight / this.camState.camScale);
            this.camView.updateBounds();
        } else {
            this.camView.setWidthRaw(GameManager.screenWidth / GeometryUtils.lerp(this.zoom, this.camState.camScale, 0.3f));
            this.camView.setHeightRaw(GameManager.screenHeight / GeometryUtils.lerp(this.zoom, this.camState.camScale, 0.3f));
            this.camView.updateBounds();
            float f3 = this.zoom;
            float f4 = this.camState.camScale;
            if (Math.abs(f3 - f4) < 0.001f) {
                f3 = f4;
            }
            this.zoom = f3;
        }
        // The player cannot be contained, so the view is frozen at the last settled rect.
        if (isPlayerOutside()) {
            this.camView.setWidthRaw(this.targetView.getScaledWidth());
            this.camView.setHeightRaw(this.targetView.getScaledHeight());
            this.camView.updateBounds();
            this.camView.copyFrom(this.targetView);
        } else {
            // During a blend the lock and anchor steps are skipped, and the early return keeps
            // `targetView` as `lerpToTarget` set it.
            if (this.needsSnap) {
                lerpToTarget();
                this.camView.updateBounds();
                return;
            }
            // Mode 2 stiffens the vertical follow gradually, starting from 0 after `release`, by
            // 0.005 of the remaining gap per frame.
            if (this.camState.scrollFunction == 2) {
                this.lerpAmount = GeometryUtils.lerp(this.lerpAmount, 1.0f, 0.005f);
            } else {
                this.lerpAmount = this.camState.lerp;
            }
            // X keeps the scroll function's result, while y, width and height ease from last
            // frame's `targetView` toward the new values.
            this.camView.setXRaw(GeometryUtils.lerp(this.targetView.getScaledX(), this.camView.getScaledX(), 1.0f));
            this.camView.setYRaw(GeometryUtils.lerp(this.targetView.getScaledY(), this.camView.getScaledY(), this.lerpAmount));
            this.camView.setWidthRaw(GeometryUtils.lerp(this.targetView.getScaledWidth(), this.camView.getScaledWidth(), this.camState.lerp));
            this.camView.setHeightRaw(GeometryUtils.lerp(this.targetView.getScaledHeight(), this.camView.getScaledHeight(), this.camState.lerp));
            this.camView.updateBounds();
        }
        if (CameraManager.inView) {
            if (this.camState.lockScrollX == 1 || this.camState.lockScrollY == 1) {
                tickLock();
                this.camView.updateBounds();
            }
            // Re-pins the anchored edge to last frame's position, so the view grows away from it.
            // For example, state 2 keeps the top fixed by setting y to the old top minus the new
            // height.
            int i = this.anchorState;
            if (i != -1) {
                if (i == 0) {
                    this.camView.setYRaw(this.targetView.getScaledY());
                } else if (i == 2) {
                    this.camView.setYRaw(this.targetView.getTop() - this.camView.getScaledHeight());
                } else if (i == 1) {
                    this.camView.setXRaw(this.targetView.getRight() - this.camView.getScaledWidth());
                } else if (i == 3) {
                    this.camView.setXRaw(this.targetView.getScaledX());
                }
            }
            anchorToEdges();
            this.camView.updateBounds();
            // Saving the result gives the next frame its easing origin.
            this.targetView.copyFrom(this.camView);
            float scaledWidth = GameManager.screenWidth / this.camView.getScaledWidth();
            this.zoom = scaledWidth;
            // The zoom comes from the final width and is raised to at least `scaleMax`.
            this.zoom = scaledWidth < this.camState.scaleMax ? this.camState.scaleMax : scaledWidth;
        }
    }

    public void applyScrollFunction() {
        // The target starts at the current view centre, so an axis a scroll function leaves
        // untouched stays where it is.
        this.targetPos.posX = GeometryUtils.average(this.camView.getLeft(), this.camView.getRight());
        this.targetPos.posY = GeometryUtils.average(this.camView.getBottom(), this.camView.getTop());
        int i = this.camState.scrollFunction;
        if (i == 0) {
            scrollOnGround();
            return;
        }
        if (i == 1) {
            scrollAlways();
            return;
        }
        if (i == 2) {
            scrollOutSideLimits();
        } else if (i != 3) {
            Log2.warn("CameraController", "Scroll function is absent for CamNode " + this.nodeName);
            Logger.log("Scroll function is absent for CamNode " + this.nodeName);
        } else {
            centerCamWithGround();
        }
    }

    public final void updateOffsetX() {
        // Type 11 leads ahead by `lookAheadScale` times width times (0.5 - `camOffsetX`). For
        // example, a width of 1000, an offset of 0.3 and a scale of 1 give 200, approached by 2%
        // of the gap per call. Types 3001 and 9991 look the other way at half that rate, and all
        // other types centre on the player.
        int i = CameraManager.target.typeId;
        if (i == 11) {
            float scaledWidth = this.camView.getScaledWidth();
            float f = this.camState.camOffsetX;
            float f2 = GameplayScreen.player.lookAheadScale * scaledWidth * (0.5f - f);
            this.offsetX = GeometryUtils.lerp(this.offsetX, f2, this.lerpStep);
        } else if (i == 3001) {
            float f3 = -GameplayScreen.player.lookAheadScale * this.camView.getScaledWidth() * (0.5f - this.camState.camOffsetX);
            this.offsetX = GeometryUtils.lerp(this.offsetX, f3, this.lerpStep / 2.0f);
        } else if (i != 9991) {
            this.offsetX = 0.0f;
        } else {
            float scaledWidth3 = this.camView.getScaledWidth();
            float f4 = this.camState.camOffsetX;
            float f5 = (-GameplayScreen.player.lookAheadScale) * scaledWidth3 * (0.5f - f4);
            this.offsetX = GeometryUtils.lerp(this.offsetX, f5, this.lerpStep / 2.0f);
        }
        this.targetPos.posX = this.playerPoint.posX + this.offsetX;
    }

    public final void updateOffsetY() {
        float scaledHeight = this.camView.getScaledHeight();
        float f = this.camState.camOffsetY;
        // Placing the centre this far above the player puts the player at the `camOffsetY`
        // fraction of the height. For example, a height of 600 and an offset of 0.25 give 150, so
        // the player sits 150 up from the bottom edge.
        this.offsetY = scaledHeight * (0.5f - f);
        int i = CameraManager.target.typeId;
        if (i == 11 || i == 3001) {
            this.targetPos.posY = this.playerPoint.posY + this.offsetY;
        } else if (i != 9991) {
            this.targetPos.posY = this.playerPoint.posY;
        } else {
            this.targetPos.posY = this.playerPoint.posY + this.offsetY;
        }
    }

    public final void scrollOnGround() {
        updateOffsetX();
        // Vertical follow only happens while the player follows the ground; otherwise y keeps the
        // view centre.
        if (GameplayScreen.player.followGround) {
            updateOffsetY();
        }
        // Positions the view so that `targetPos` is its centre.
        this.camView.setX(this.targetPos.posX - (this.camView.getScaledWidth() / 2.0f));
        this.camView.setY(this.targetPos.posY - (this.camView.getScaledHeight() / 2.0f));
    }

    public void scrollAlways() {
        updateOffsetX();
        // With y locked, the vertical target stays at the current view centre.
        if (this.camState.lockScrollY != 1) {
            updateOffsetY();
        }
        this.camView.setX(this.targetPos.posX - (this.camView.getScaledWidth() / 2.0f));
        this.camView.setY(this.targetPos.posY - (this.camView.getScaledHeight() / 2.0f));
    }

    /**
     * Dead-zone scrolling: the bands are the heights allowed above and below the centre before the
     * view moves. For example, a height of 600 and a bottom offset of 0.2 give a 180 band, so a
     * `bottomY` 200 past the centre moves the centre by 20.
     */
    public void scrollOutSideLimits() {
        updateOffsetX();
        float scaledHeight = this.camView.getScaledHeight();
        float fabs = Math.abs(0.5f - this.camState.getCamOffsetYTop());
        this.topBand = scaledHeight * fabs;
        float scaledHeight2 = this.camView.getScaledHeight();
        float fabs2 = Math.abs(0.5f - this.camState.getCamOffsetYBottom());
        this.bottomBand = scaledHeight2 * fabs2;
        Vector3 vector3 = this.targetPos;
        float f = vector3.posY;
        float f2 = f - GameplayScreen.player.z;
        this.topDistance = f2;
        float f3 = GameplayScreen.player.bottomY - f;
        this.bottomDistance = f3;
        float f4 = f2 - this.topBand;
        float f5 = f3 - this.bottomBand;
        // The bottom excess is checked first, so when both bands are exceeded only that side is
        // corrected.
        if (f5 >= 0.0f) {
            vector3.posY = f + f5;
        } else if (f4 >= 0.0f) {
            vector3.posY = f - f4;
        }
        this.camView.setX(this.targetPos.posX - (this.camView.getScaledWidth() / 2.0f));
        this.camView.setY(this.targetPos.posY - (this.camView.getScaledHeight() / 2.0f));
    }

    /**
     * Horizontal look-ahead is combined with a vertical position taken from the owning collider's
     * ground.
     */
    public final void centerCamWithGround() {
        updateOffsetX();
        applyVerticalOffset();
        this.camView.setX(this.targetPos.posX - (this.camView.getScaledWidth() / 2.0f));
        this.camView.setY(this.targetPos.posY - (this.camView.getScaledHeight() / 2.0f));
    }

    /**
     * Debug overlay: only the controlling node draws its band lines and player marker, and it
     * colours its area green instead of grey.
     */
    public void draw(PolygonSpriteBatch batch, Vector3 vector3) {
        try {
            if (CameraManager.currentNode.equals(this)) {
                Texture.drawSegment(batch, CameraManager.getCamLeft(), CameraManager.getCenterY() - this.topBand, 0.0f, this.camView.getScaledWidth(), vector3, 255, 100, 0);
                float camLeft = CameraManager.getCamLeft();
                float centerY = CameraManager.getCenterY();
                Texture.drawSegment(batch, camLeft, centerY + this.bottomBand, 0.0f, this.camView.getScaledWidth(), vector3, 0, 255, 100);
                Texture.drawUnderline(batch, CameraManager.getCamLeft(), CameraManager.getCenterY(), 0.0f, 2500.0f, vector3);
                float centerX = CameraManager.getCenterX();
                float centerY2 = CameraManager.getCenterY();
                Texture.drawSegment(batch, centerX, centerY2, 90.0f, this.topBand, vector3, 255, 100, 0);
                float centerX2 = CameraManager.getCenterX();
                float centerY3 = CameraManager.getCenterY();
                Texture.drawSegment(batch, centerX2, centerY3, 270.0f, this.bottomBand, vector3, 0, 255, 100);
                Texture.drawSegment(batch, GameplayScreen.player.position.posX, CameraManager.getCenterY(), 90.0f, CameraManager.getCenterY() - this.markerSize, vector3, 0, 0, 255);
            }
            if (CameraManager.currentNode.equals(this)) {
                Texture.drawPixelRect(batch, this.area.getScaledX() - vector3.posX, this.area.getScaledY() - vector3.posY, this.area.getScaledWidth(), this.area.getScaledHeight(), 0, 255, 0, 150);
            } else {
                Texture.drawPixelRect(batch, this.area.getScaledX() - vector3.posX, this.area.getScaledY() - vector3.posY, this.area.getScaledWidth(), this.area.getScaledHeight(), 128, 128, 128, 100);
            }
            this.drawPos.posX = this.area.getLeft();
            this.drawPos.posY = this.area.getBottom();
            this.camConfig.drawDebug(batch, vector3, this.drawPos);
            if (CameraManager.currentNode.equals(this)) {
                CameraConfig cameraConfig = this.camState;
                // The countdown shows `lockDelay` divided by 60, truncated to whole units.
                if ((cameraConfig.lockScrollX == 1 || cameraConfig.lockScrollY == 1) && cameraConfig.lockDelay > 0) {
                    Texture.drawTextColored(batch, "Locking in " + (this.camState.lockDelay / 60), this.area.getScaledX() - vector3.posX, this.origin.posY - vector3.posY, 255, 255, 255, 255);
                }
            }
        } catch (Exception exception) {
            Logger.log("Exception in CamNode paint :)");
        }
    }

    /**
     * In debug mode only, draws the label at the screen side of the pinned edge: bottom for state
     * 0, right for 1, top for 2 and left for 3. State -1 draws nothing.
     */
    public void drawAnchorLabel(PolygonSpriteBatch batch) {
        if (!CameraManager.debugMode) {
            return;
        }
        int i = this.anchorState;
        if (i != 0) {
            if (i != 1) {
                if (i != 2) {
                    if (i == 3) {
                        Texture.drawTextWrapped(batch, "ANCHORED", 0.0f, 200.0f, 255, 0, 0, 150, 1.0f, 0.0f, 0.0f, 90.0f);
                        return;
                    }
                    return;
                }
                Texture.drawTextAt(batch, "ANCHORED", 350, 450, 255, 0, 0, 150);
                return;
            }
            Texture.drawTextWrapped(batch, "ANCHORED", 800.0f, 200.0f, 255, 0, 0, 150, 1.0f, 0.0f, 0.0f, 270.0f);
            return;
        }
        Texture.drawTextAt(batch, "ANCHORED", 350, 0, 255, 0, 0, 150);
    }

    public void onDestroy() {
    }

    @Override
    public String toString() {
        // The node name is its text form.
        return this.nodeName;
    }

    public static void initStatics() {
    }
}
