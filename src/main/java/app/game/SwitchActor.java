/*
 * Switch that writes values into the attributes of named entities. setup parses the properties
 * into ToggleSetting entries, trigger kinds and an animation kind, builds the shape, then resolves
 * the entity names. activate applies each entry's on value, or one random entry's, deactivate
 * applies the off values, and active records which was applied last. Contacts, messages 603 to
 * 608, player use, a timer, texture load and release, and cinematic events trigger these according
 * to activationKind and deactivationKind. Animated switches also fall, land on ground colliders
 * and play lever or button skeleton states.
 */
package app.game;

import app.data.AnimationPlayer;
import app.data.PlatformService;
import app.data.SafeMap;
import app.editor.ErrorReporter;
import app.effects.LevelObjectData;
import app.effects.VehicleStates;
import app.effects.WaveSpawner;
import app.entity.bone.SkeletonAnimation;
import app.menu.levelselect.GameplayScreen;
import game.cinematic.Cinematic;
import app.ui.group.Collider;
import app.ui.group.PolygonShape2;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

/**
*   Main controller for switches in the game, e.g. levers and buttons.
*   Sets new values into the attributes of the linked actors.
*/
public class SwitchActor extends PhysicsActor2 {

    private static final int ON = 1;
    private static final int COLLISION_ENTER = 1;
    private static final int USE = 2;
    /**
     * JOIN and TIME share the value 3 but are stored in different fields, activationKind and
     * deactivationKind.
     */
    static final int JOIN = 3;
    private static final int TIME = 3;
    private static final int COLLISION_EXIT = 4;
    private static final int BULLET = 5;
    private static final int SWITCH = 6;
    private static final int AUTOMATIC = 7;
    private static final int BUTTON = 8;
    private static final int COLLISION_STAY = 9;
    private static final int COLLIDER = 10;
    private static final int SMASH = 11;
    private static final int LEVER = 1;
    private static final int NO_ANIMATION = 2;
    private static final int BUTTON_ANIMATION = 3;
    /**
     * Set by any contact and cleared on each update unless trackTarget sees the contact again.
     */
    public boolean touching;
    /**
     * Stays true from a contact until finishDeactivate sees that contact end, so one lasting
     * contact runs handleState only once.
     */
    public boolean pendingActivate;

    /*--vars---------------------------------------------*/

    public boolean ignoreCollisions;

    public int animationKind;
    public boolean randomPick;
    /**
     * Drawn on every activate; deactivate reuses it, so with randomPick the same entry is switched
     * back.
     */
    public int currentIndex;
    public int activationKind;
    public GameEntity target;
    public int deactivationKind;
    public ToggleSetting[] actorDefs;

    /**
     * Spawn position, rotation and properties kept by storeConfig so that loadAttributes can parse
     * them again later.
     */
    public float posX;
    public float posY;
    public float rotation;
    public SafeMap<String, String> properties;
    public float[] extraValues;

    /**
     * Created only for the timer deactivation type.
     */
    public FrameTimer timer;

    public boolean active;
    public boolean collideWithBot;
    public boolean dontRotateWithParent;
    // The skeleton folder of an animated switch (lever, button): worldType, default "forest".
    public String worldType;


    public SwitchActor(LevelObjectData level1) {
        super(9992, level1);

        LevelObjectData level = level1;
        this.storeConfig(level.position[0], level.position[1], level.rotation[2], level.properties, level.bounds);
        // Only the presence of the key matters; its value is ignored.
        dontRotateWithParent = level.properties.containsKey("dontRotateWithParent");

    }

    @Override
    public boolean canLink(PhysicsActor2 body) {
        // A non-animated switch, or any body not in a special vehicle state, treats a solid body
        // or type 1111 as a contact.
        if(animationKind == NO_ANIMATION || !VehicleStates.isSpecialState(body.typeId)) {
            if (body.solid || body.typeId == 1111) {
                collisionEnter();
            }
        }else{
           // An animated switch meeting a special-state body rests on it. Example: body min Y 200,
           // switch posY 180 and max Y 210 give posY 200 - 30 + 3 = 173, so the max Y ends at 203.
           float local = display.getMaxY();
            if(local > body.display.getMinY()){
                if(!body.blocked) {
                    this.velocity.posY = 0;
                    blocked = true;
                    this.position.posY = body.display.getMinY() - (local - position.posY) + 3;
                }
            }
        }
        // Always returns false, after any side effects above.
        return false;
    }

    @Override
    public void setup(){
        // Inside loadAttributes, parseTriggers must set animationKind and worldType before
        // createSprite uses them; linkActors then needs the freshly parsed actorDefs.
        loadAttributes();
        linkActors();
    }

    public void activate() {

        if (actor != null) playOff();
        if (timer != null) {
            timer.start();
        }
        currentIndex = PlatformService.randomInt(actorDefs.length);
        if (randomPick) {
            fireEnter(actorDefs[currentIndex]);
        } else {
            for (ToggleSetting def : actorDefs) {
                fireEnter(def);
            }
        }
        active = true;
    }

    public final void checkCollisionStay() {
        if(activationKind == COLLISION_STAY && touching && !ignoreCollisions) {
            activate();
        }
    }

    public void applyFall() {
        if(blocked) return;
        // Fall speed grows by one per update, 0, 1, 2 up to 8, and then stays at 8 until blocked
        // is set by snapToGround or canLink.
        if (++velocity.posY > 8) {
            velocity.posY = 8;
        }
        position.posY += velocity.posY;
    }

    public void trackTarget() {
        target.clearQueue();

        boolean accepted = (target.accepts(display));
        if (accepted) {
            collisionEnter();
        }else {
            touching = false;
        }
        // A solid target with no hit points left that is not skipping updates counts as a contact
        // exit, which deactivates only under COLLISION_EXIT.
        if(target.solid && target.hitPoints <= 0 && !target.isSkipUpdate()){
            deactivateIfTimer();
        }
    }

    public void finishDeactivate() {
        // Runs at the start of update, before trackTarget, so touching still holds the previous
        // result. Example: contact in update N, no contact in N+1 clears touching, and the exit
        // fires in N+2.
        if(pendingActivate && !touching) {
            // With ignoreCollisions the exit is dropped, but pendingActivate is still cleared.
            if (!ignoreCollisions) {
                deactivateIfTimer();
            }
            pendingActivate = false;
        }
    }

    public final void attachToGroup(String value) {
        GameEntity g = LevelManager.sceneEntities.get(value);
        // Only an entity with typeId 1113 is joined, and it is cast to WaveSpawner.
        if(g!=null && g.typeId == 1113){
            WaveSpawner rewards = (WaveSpawner) g;
            positionChildren(rewards);
            activationKind = JOIN;
        }
    }

    public final void positionChildren(WaveSpawner rewards) {
        rewards.spawner = this;
        for (ToggleSetting actorDef : actorDefs) {
            // Entries named positionX or positionY copy their on value into the spawner position;
            // the Y value is negated.
            if(actorDef.getAttribute().equalsIgnoreCase("positionX")) {
                rewards.position4.posX = actorDef.getOnValue();
            }
            if(actorDef.getAttribute().equalsIgnoreCase("positionY")) {
                rewards.position4.posY = - actorDef.getOnValue();
            }
        }
    }

    public void deactivate() {
        if (actor != null) playOn();
        if (randomPick) {
            fireEvent(actorDefs[currentIndex]);
        } else {
            for (ToggleSetting def : actorDefs) {
                fireEvent(def);
            }
        }
        active = false;
    }

    public void fireEvent(ToggleSetting def) {
        // -999 marks an entry with no off value; parseActors stores it for DONT_CARE or ---.
        if (def.getOffValue() == -999) {
            return;
        }
        GameEntity actor1 = def.getEntity();
        if(actor1!= null) {
            // An entity with typeId 11 is replaced by the current player.
            if(actor1.typeId == 11) {
                actor1 = GameplayScreen.player;
            }
               // A null label means a numeric entry; a label of --- means a string entry with
               // nothing to apply when switching off.
               if (def.getLabel() == null) {
                actor1.applyFloatSwitch(this, def, def.getAttribute(), def.getOffValue());
            } else {
                if(!def.getLabel().equalsIgnoreCase("---")) {
                    actor1.applyStringSwitch(this,def, def.getAttribute(), def.getLabel());
                }
            }
        }
    }

    public void fireEnter(ToggleSetting def) {
        if (def.getOnValue() == -999) {
            return;
        }
        GameEntity actor1 = def.getEntity();
        if (actor1 == null) {
            return;
        }
        if(actor1.typeId == 11) {
            actor1 = GameplayScreen.player;
        }
        if (def.getCaption() == null) {
            actor1.applyFloatSwitch(this, def, def.getAttribute(), def.getOnValue());
        } else {
            if(!def.getCaption().equalsIgnoreCase("---")) {
                actor1.applyStringSwitch(this,def, def.getAttribute(), def.getCaption());
            }
        }
    }

    public final void toggle() {
        if (active) {
            deactivate();
        } else {
            activate();
        }
    }

    public final GameEntity findActor(String attr) {
        GameEntity aActor = LevelManager.sceneEntities.get(attr);
        if(aActor == null) {
            // Names missing from sceneEntities fall back to the camera controller if they contain
            // currentCam (case-sensitive match) or joint, body or collider (any case).
            if(attr.contains("currentCam") || attr.toLowerCase().contains("joint") || attr.toLowerCase().contains("body") || attr.toLowerCase().contains("collider")) {
                aActor = CameraController.getInstance(null);
            }
        }

        return aActor;
    }

    public ToggleSetting[] getActorDefs() {
        return actorDefs;
    }

    public final void loadAttributes() {
        // A parent typeId of -1 means there is no parent, and only then is the stored spawn
        // position restored.
        if (parent.typeId == -1) {
            position.setXY(posX, posY);
        }
        pendingActivate = touching = blocked =  false;
        this.parseActors(properties);
        this.parseTriggers(properties, rotation);
        createSprite(properties, extraValues);
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void refreshTextures() {
        // Automatic switches turn on when textures are refreshed and, through releaseTextures, off
        // when textures are released.
        if (activationKind == AUTOMATIC && !active) {
            activate();
        }
    }

    public final void handleState() {
        // When both kinds are COLLISION_ENTER, each new contact flips the state; otherwise a
        // contact can only turn the switch on, or only turn it off.
        if (activationKind == COLLISION_ENTER && deactivationKind == COLLISION_ENTER) {
            toggle();
            return;
        }
        if (activationKind == COLLISION_ENTER && !active) {
            activate();
        }
        if(deactivationKind == COLLISION_ENTER ) {
            if(active) {
                deactivate();
            }
        }
    }

    public final void deactivateIfTimer() {
        // Deactivates only for COLLISION_EXIT; timer switches are turned off by checkTimer
        // instead.
        if (deactivationKind == COLLISION_EXIT) {
              deactivate();
        }
    }

    @Override
    public void routeCinematicEvent(String event, String[] value, Cinematic other) {
        switch (event) {
            case "activate":
                this.activate();
                break;
            case "deactivate":
                this.deactivate();
                break;
            case "ignoreCollisions":
                // A value[1] of exactly "1" turns collision handling off, and any other value
                // turns it back on.
                ignoreCollisions = value[1].equals("1");
                break;
        }
    }

    public final void collisionEnter() {
        // Only the first contact of a run reaches handleState; pendingActivate stays set until
        // finishDeactivate sees the contact end.
        if(!pendingActivate && !ignoreCollisions) {
            handleState();
        }
        touching = true;
        pendingActivate = true;
    }

    public final void onButton() {

        // Message 608: the BUTTON kind turns the switch on and off, while COLLIDER can only turn
        // it on.
        if(!active && activationKind == BUTTON) {
            activate();
        }else if(active && deactivationKind == BUTTON) {
            deactivate();
        } else if(!active && activationKind == COLLIDER) {
            activate();
        }
    }

    @Override
    public void onSignal(int msg) {

    }

    @Override
    public void onHit(GameEntity other, float damage) {
    }

    public final void onPlayerAction() {
        if(ignoreCollisions){
            return;
        }
        if(!active && activationKind == USE) {
            activate();
        }else if(active && deactivationKind == USE) {
            deactivate();
        }
    }

    public final void onLinkFired() {
        // Message 603 counts as a contact only when no target is tracked; with a target,
        // trackTarget decides contact.
        if(target == null) {
            collisionEnter();
        }
    }

    public final void parseActors(SafeMap<String, String> properties) {
        // actorAttributes must be present. Entries are split on | and fields on commas: name,
        // attribute, value applied by deactivate, value applied by activate. For example,
        // door,open,0,1 gives offValue 0 and onValue 1.
        final String entries = properties.get("actorAttributes").trim();
        final String[] parts = GeometryUtils.splitString(entries, "|");
        final ToggleSetting[] arr = new ToggleSetting[parts.length];
        for(int i = 0; i < parts.length; ++i) {
            String pair = parts[i];
            final String[] definition= pair.split(",");
            final ToggleSetting toggle = new ToggleSetting();
            toggle.setName(definition[0].trim());
            toggle.setAttribute(definition[1].trim());
            final String onStr = definition[2].trim();
            final String offStr = definition[3].trim();
            try {
                if(onStr.equalsIgnoreCase("DONT_CARE")|| onStr.equalsIgnoreCase("---")) {
                    toggle.setOffValue(-999);
                } else {
                    toggle.setOffValue(Float.parseFloat(onStr));
                }
                if(offStr.equalsIgnoreCase("DONT_CARE")|| offStr.equalsIgnoreCase("---")) {
                    toggle.setOnValue(-999);
                } else {
                    toggle.setOnValue(Float.parseFloat(offStr));
                }
            }catch (final NumberFormatException e) {
                if(onStr.equalsIgnoreCase("DONT_CARE")|| onStr.equalsIgnoreCase("---")) {
                    toggle.setLabel("---");
                } else {
                    toggle.setLabel(onStr);
                }
                if(offStr.equalsIgnoreCase("DONT_CARE") || offStr.equalsIgnoreCase("---")) {
                    toggle.setCaption("---");
                } else {
                    toggle.setCaption(offStr);
                }
            }
            arr[i] =  toggle;
        }
        this.actorDefs = arr;
    }


    public final void storeConfig(float x, float y, float rot, SafeMap<String, String> properties, float[] extraValues) {
        this.posX = x;
        this.posY = y;
        this.rotation = rot;
        this.properties = properties;
        this.extraValues = extraValues;
    }

    public void createSprite(SafeMap<String, String> properties, float[] extraValues) {
        // An animated switch shows its skeleton (on/off for a lever, StuckerIn/StuckerOut for a
        // button), which update, activate and deactivate drive.
        if (animationKind != NO_ANIMATION && actor == null) {
            // Built only once, so later reloads keep the existing skeleton.
            actor = new PhysicsActor(this, new SkeletonAnimation("Images/GameObjects/Switch/" + worldType + "/", 1f));
        }
        // The shape is rebuilt on every loadAttributes; collideWithBot selects the switch layer,
        // otherwise layerCheckpoint is used.
        this.display = new PolygonShape2(this);
        display.update();
        if(collideWithBot) {
            display.setLayerName("switch");
        } else {
            display.setLayerName("layerCheckpoint");
        }
        display.update();

    }

    @Override
    public void onUpdateEnd() {
        // Parses the properties again, which leaves the new actorDefs without entities until
        // linkActors runs again.
        loadAttributes();

    }

    public final void parseTriggers(SafeMap<String, String> properties, float rotation) {
        // Unknown names keep the defaults COLLISION_ENTER and COLLISION_EXIT; lastWave keeps
        // COLLISION_ENTER but ignores collisions.
        final String onTrigger = properties.getOrDefault("activationType", "collisionEnter");
        this.activationKind = COLLISION_ENTER;
        switch(onTrigger){
            case "rewardBasket": activationKind = JOIN; break;
            case "playerAction": activationKind = USE; break;
            case "collisionStay": activationKind = COLLISION_STAY; break;
            case "automatic": activationKind = AUTOMATIC; break;
            case "lastWave": ignoreCollisions=true; break;
            case "collider": activationKind = COLLIDER; break;
            case "button": activationKind = BUTTON; break;
            case "bullet": activationKind = BULLET; break;
            case "playerSmash": activationKind = SMASH; break;
            case "otherSwitch": activationKind = SWITCH; break;
        }
        final String onDeactivate = properties.getOrDefault("deactivationType", "collisionExit");
        this.deactivationKind = COLLISION_EXIT;
        switch(onDeactivate){
            // never maps to BULLET, a kind that none of this class's deactivation checks test for.
            case "never": deactivationKind = BULLET; break;
            case "collisionEnter": deactivationKind = COLLISION_ENTER; break;
            case "playerAction": deactivationKind = USE; break;
            case "timer":
                this.deactivationKind = TIME;
                // timerSec defaults to 1; a non-numeric value throws NumberFormatException.
                final float seconds = Float.parseFloat(properties.getOrDefault("timerSec", "1")) ;
                timer = new FrameTimer(seconds);
                break;
            case "button": deactivationKind = BUTTON; break;
            case "otherSwitch": deactivationKind = SWITCH; break;
            case "automatic": deactivationKind= AUTOMATIC; break;
        }
        String hp = properties.getOrDefault("hp", "0");
        // hp defaults to 0 and sets both the current and the maximum hit points.
        this.maxHitPoints = this.hitPoints = Float.parseFloat(hp);
        this.randomPick = properties.containsKey("isRandom");
        // Only lever and button animate; any other value, including the default, means no
        // skeleton.
        String val = properties.getOrDefault("animationType", "false");
        switch(val){
            case "lever": animationKind = LEVER; break;
            case "button": animationKind = BUTTON_ANIMATION; break;
            default:
                animationKind = NO_ANIMATION;
                break;
        }

        readParentName(properties);
        this.rotation = rotation;
        this.collideWithBot = Boolean.parseBoolean(properties.getOrDefault( "collideWithBot","false"));
        String state = properties.getOrDefault( "worldType","forest");
        worldType = state;
    }

    @Override
    public void onLoaded() {
        this.linkActors();
    }

    @Override
    public boolean isOwned() {
        // Owned whenever the parent is a real entity rather than the -1 placeholder.
        return parent.typeId != -1;
    }


    public final void playOn() {
        // Called from deactivate: a lever shows stateOff, and any other animated kind shows
        // stateStuckerOut.
        if (animationKind == LEVER) {
            actor.setMode(VehicleStates.stateOff, false, ON);
        } else {
            actor.setMode(VehicleStates.stateStuckerOut, false,ON);
        }
    }

    @Override
    public boolean isActiveNear(Bounds r) {
        // A running timer keeps the switch active so that it can still switch itself off.
        return super.isActiveNear(r) || (timer != null && timer.isRunning());
    }

    public final void playOff() {
        if (animationKind == LEVER) {
            actor.setMode(VehicleStates.stateOn, false, ON);
        } else {
            actor.setMode(VehicleStates.stateStuckerIn, false, ON);
        }
    }

   @Override
   public void onExit(){}

    public void snapToGround() {
        // Probes one velocity step below the shape's bottom. On a collider that is not
        // hurtsNoCollision, posY becomes the nearest intersection minus the rounded-up bottom
        // offset (ground 300, offset 12.4 gives 287) and blocked is set; otherwise the switch
        // keeps falling.
        float y = display.getMaxY() + velocity.posY;
        Collider group = LevelManager.getInstance().findEntityAt(position.posX, y);
        if (group != null && !group.hurtsNoCollision) {
            final float mY = GeometryUtils.closestValue(group.findIntersectionPoints(position.posX), y) ;
            float here = (float) (mY - Math.ceil(display.getMaxY() - position.posY)) ;
            position.posY = here;
            blocked = true;
        }else{
            blocked = false;
        }
    }

    public final void linkActors() {
        for (final ToggleSetting def : actorDefs) {
            final String attr = def.getName();
            final GameEntity aActor = findActor(attr);
            // A missing actor is reported, but the null entity is still stored, so fireEnter and
            // fireEvent skip that entry.
            if(aActor == null) {
                ErrorReporter.error(this.name  + " could not find actor: " + attr);
            }
            def.setEntity(aActor);
        }
        final String parentName = properties.get("belongsTo");
        if(parentName!=null ) {
            this.attachToGroup(parentName);
        }
        final String target = "checkCollisionWith";
        if (this.properties.containsKey(target)) {
            final String actorName = properties.get(target);
            this.target = LevelManager.sceneEntities.get(actorName);
        }
        final String defState = "keepDefault";
        // Without keepDefault, every linked entity receives its off value at link time and the
        // skeleton takes the playOn pose.
        if (!this.properties.containsKey(defState)) {
            deactivate();
        }
    }

    public final void checkTimer() {
        if (timer != null && timer.isRunning()) {
            // When tick returns true the countdown ends; the timer stops and the switch
            // deactivates until the next activate restarts the timer.
            if (timer.tick()) {
                timer.stop();
                deactivate();
            }
        }
    }

    @Override
    public void onMessage(int type, GameEntity sender) {
        // Unlisted types, 600 included, are ignored and not passed to the base handler.
        switch (type) {
            case 608: onButton(); break;
            case 603: onLinkFired(); break;
            case 604: activate(); break;
            case 605: onPlayerAction(); break;
        }
    }

    @Override
    public void update() {
        this.saveLastPosition();
        // Order matters: finishDeactivate reads the previous update's touching before trackTarget
        // refreshes it, and checkCollisionStay calls activate again on every update while
        // touching.
        finishDeactivate();
        checkCollisionStay();
        if (target != null) {
            trackTarget();
        } else {
            // Without a target, contacts from canLink or message 603 last only until this update.
            touching = false;
        }
        if (deactivationKind == TIME) {
            checkTimer();
        }
        // Animated switches fall, then snap to the ground, before the skeleton is flushed.
        if(animationKind != NO_ANIMATION) {
            applyFall();
            snapToGround();
            actor.flush();
        }
        display.update();
        propagateMovement();
    }

    @Override
    public void releaseTextures() {
        super.releaseTextures();
        if (deactivationKind == AUTOMATIC) {
            deactivate();
        }
    }

    @Override
    public void onUnhandledFloatSwitch(SwitchActor aThis, ToggleSetting toggleActor, String attribute, float newState) {

        // Any attribute containing activate, deactivate included, lands here: a nonzero value
        // activates and zero deactivates. ignoreCollisions is turned on only by exactly 1.
        if (attribute.contains("activate")) {
            if(newState != 0) {
                activate();
            }else{
                deactivate();
            }
        } else if (attribute.contains("ignoreCollisions")) {
            this.ignoreCollisions = newState == 1.0f;
        }
    }

    @Override
    public void draw(PolygonSpriteBatch batch, Vector3 offset) {
        if(actor != null) {
            AnimationPlayer.renderWithSkin(batch, actor.camera.animState, offset);
        }
    }

    @Override
    public void moveRelative(float dx, float dy, float dr) {
        // With dontRotateWithParent the switch follows its parent's movement but not its rotation.
        super.moveRelative(dx, dy, dontRotateWithParent ? 0 : dr);
    }

    @Override
    public void drawEntity(PolygonSpriteBatch batch, Vector3 offset) {
        super.drawEntity(batch, offset);
        drawDebugLines(batch, offset);



        display.draw(batch, offset);
        // State label, drawn with -50 added to the y position.
        this.drawLabel(batch, active ? "on " : "off ", -50, offset);
    }


    @Override
    public void updateBounds() {
        // x, y, z and bottomY take the shape's min X, max X, min Y and max Y; without a display
        // they keep their old values.
        if(display != null) {
            x = display.getMinX();
            y = display.getMaxX();
            z = display.getMinY();
            bottomY = display.getMaxY();
        }
    }
}
