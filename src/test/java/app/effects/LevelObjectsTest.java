// Tests the level objects of the shipped levels on the desktop start's race: water, switches and what they drive (waves from spawn points, the ray blast, the storm, the wave spawner), grid vehicles, paths carrying a moving platform and a collision box, the lane switch, the switch button, the warning sign, and a lever standing on the ground's collider shape.
package app.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.game.GameEntity;
import app.game.PhysicsActor2;
import app.ui.group.CollisionManager;
import app.game.GameManager;
import app.game.SwitchActor;
import app.menu.levelselect.GameplayScreen;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.utils.Array;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testsupport.HeadlessGame;

// One game for the class; by name the tests ride level 1 (a*), level 3 (b*) and level 2 (c*), each from its start.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelObjectsTest {
    /**
     * One headless game is shared by the whole class. Tests run in name order, so the level
     * changes twice: 1, then 3, then 2.
     */
    static HeadlessGame game;
    /**
     * -1 means no level has been started. race() compares against this to skip reloading the level
     * already running.
     */
    static int level = -1;

    @BeforeClass
    public static void start() throws Exception {
        game = HeadlessGame.start();
    }

    @AfterClass
    public static void exit() {
        game.exit();
    }

    /** The level's race as the level select starts it, once per level. */
    static void race(int number) throws Exception {
        // A test on the level already running continues that ride, with whatever state the earlier
        // tests left.
        if (level == number)
            return;
        // The current screen is remembered, so the wait below needs a new GameplayScreen, not the
        // one from the previous level.
        final Object before = GameManager.currentScreen;
        game.run(() -> {
            LevelManager.selectLevel(number);
            app.effects.GameManager.dispatchEvent(500);
        });
        // Loading is given 30 seconds. It also requires the player to exist and no activeScreen to
        // be shown.
        assertTrue("level " + number + " starts", game.waitFor(() -> GameManager.currentScreen instanceof GameplayScreen
                && GameManager.currentScreen != before && GameplayScreen.player != null && GameplayScreen.activeScreen == null, 30000));
        level = number;
    }

    /**
     * Returns null for a name the map does not hold.
     */
    static GameEntity entity(String name) {
        return app.game.LevelManager.sceneEntities.get(name);
    }

    /** Puts the bike just left of x, on the ground, and lets the race run for the given time. */
    static void rideTo(float x, long millis) throws Exception {
        // The bike is placed 60 units left of the target at y 900. No key is pressed, so the test
        // sleeps while the race moves it.
        game.run(() -> GameplayScreen.player.setPosition(x - 60, 900));
        Thread.sleep(millis);
    }

    /**
     * Runs the callable on the game's thread and hands its result back through a one-element
     * array. Checked exceptions come back wrapped in a RuntimeException.
     */
    static <T> T onGame(java.util.concurrent.Callable<T> c) throws Exception {
        final Object[] out = new Object[1];
        game.run(() -> {
            try {
                out[0] = c.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The cast is unchecked; a wrong type only fails where the caller uses the value.
        @SuppressWarnings("unchecked")
        T t = (T) out[0];
        return t;
    }

    static Body body(String name) throws Exception {
        // The body is looked up by entity name in the level's physics container, on the game's
        // thread.
        return onGame(() -> app.game.LevelManager.getInstance().physicsContainer.getBodies().get(name).body);
    }

    @Test
    public void aTheWaterSurfaceWavesAndCarriesItsParticleBodies() throws Exception {
        race(1);
        // water.1: a surface 380 wide at y 925 from x 4060, a body per point 20 apart, held 85 below it
        rideTo(4000, 300);
        float[] before = onGame(() -> waterBodyHeights());
        // The surface spans x 4060 to 4440 with a point every 20 units: 19 gaps give the 20
        // bodies.
        assertEquals("water bodies; player at " + GameplayScreen.player.position + " level " + LevelManager.getCurrentLevel().getLevelNumber() + " bodies " + GameplayScreen.instanceGetter().world.getBodyCount(), 20, before.length);
        Thread.sleep(1500);
        float[] after = onGame(() -> waterBodyHeights());
        boolean moved = false;
        // One body moving more than 0.01 in height within 1.5 seconds is enough to pass.
        for (int i = 0; i < before.length; i++)
            moved |= Math.abs(before[i] - after[i]) > 0.01f;
        assertTrue("the waves move the surface's bodies", moved);
    }

    static float[] waterBodyHeights() {
        Array<Body> all = new Array<>();
        GameplayScreen.instanceGetter().world.getBodies(all);
        java.util.TreeMap<Float, Float> heights = new java.util.TreeMap<>();
        // Physics units are map units divided by 100 with y negated, as the crate's y 850 becoming
        // -8.5 below shows. So x 4060 to 4440 becomes 40.6 to 44.4, and the bodies at 925 + 85 =
        // 1010 sit near -10.1, within 0.8 of -9.8.
        for (Body b : all)
            if (b.getPosition().x >= 40.55f && b.getPosition().x <= 44.45f && Math.abs(b.getPosition().y + 9.8f) < 0.8f)
                heights.put(b.getPosition().x, b.getPosition().y);
        float[] out = new float[heights.size()];
        int i = 0;
        for (float h : heights.values())
            out[i++] = h;
        return out;
    }

    @Test
    public void caGridVehiclesWakeOnlyWhenTheBikeComesNear() throws Exception {
        race(2);
        Body crate = body("car.1");
        // The crate must be inactive while the bike is still at the level start.
        assertFalse("asleep far from the bike", onGame(() -> crate.isActive()));
        Thread.sleep(500);
        float y = onGame(() -> crate.getPosition().y);
        // After 500 ms the crate's y must still be within 0.02 of -8.5.
        assertEquals("and still where the map puts it (y 850), not sinking into the ground", -8.5f, y, 0.02f);
        // After a second with the bike near x 3300, the crate's body must be active.
        rideTo(3300, 1000);
        assertTrue("awake near it", onGame(() -> crate.isActive()));
    }

    @Test
    public void cbASwitchTurnsOnWhenTheBikeRidesOntoItAndItsWaveManagerSpawnsTheWaveAtTheSpawnPoints() throws Exception {
        race(2);
        SwitchActor waveSwitch = (SwitchActor) entity("switch.wave");
        assertFalse(waveSwitch.active);
        // The bike gets 4 seconds from x 2000, which covers reaching the switch and the wave
        // spawning.
        rideTo(2000, 4000);
        assertTrue("the bike turned the switch on", waveSwitch.active);
        assertTrue(((WaveManager) entity("waveManager.1")).activated);
        assertSpawned(4);
    }

    /**
     * The coins are named coin.wave0, coin.wave1 and so on. Each x must equal one spawn point's x
     * exactly, with no tolerance.
     */
    static void assertSpawned(int coins) {
        GameEntity spawn1 = entity("spawn.1"), spawn2 = entity("spawn.2");
        for (int i = 0; i < coins; i++) {
            GameEntity coin = entity("coin.wave" + i);
            float x = coin.position.posX;
            assertTrue("coin " + i + " at a spawn point: " + x, x == spawn1.position.posX || x == spawn2.position.posX);
        }
    }

    @Test
    public void ccTheExplosionSwitchBlowsTheCratesAway() throws Exception {
        race(2);
        Body crate = body("car.1");
        // Near x 3450 the blast switch turns on. The crate then has to move faster than 0.5
        // physics units per second.
        rideTo(3450, 1500);
        assertTrue(((SwitchActor) entity("switch.blast")).active);
        float speed = onGame(() -> crate.getLinearVelocity().len());
        assertTrue("the crate flies: " + speed, speed > 0.5f);
    }

    @Test
    public void cdTheStormSwitchStartsRainAndWindAndTheEndSwitchStopsThem() throws Exception {
        race(2);
        StormLevel storm = (StormLevel) entity("weatherEffectManager.1");
        // Storm on near x 4500, then off again near x 5900.
        rideTo(4500, 1000);
        assertTrue(storm.rainSystem.enabled);
        assertTrue(storm.stormPlaying);
        rideTo(5900, 1000);
        assertFalse(storm.rainSystem.enabled);
        assertFalse(storm.stormPlaying);
    }

    @Test
    public void ceThePathCarriesTheMovingPlatformAndTheCollisionBox() throws Exception {
        race(2);
        rideTo(4750, 300);
        GameEntity platform = entity("platform.1"), box = entity("emptyObject.1");
        // The starting positions are taken after 300 ms near x 4750. Both must then move more than
        // 10 units within a second.
        float p0 = platform.position.posX, b0 = box.position.posX;
        Thread.sleep(1000);
        // the platform starts when the bike comes near, the box (alwaysUpdate) rides from the start
        assertTrue("the platform moves along path.1", Math.abs(platform.position.posX - p0) > 10);
        assertTrue("the box moves along path.1", Math.abs(box.position.posX - b0) > 10);
    }

    @Test
    public void cfTheLaneSwitchFadesTheSignTheSwitchButtonMeetsTheBikeAndTheWarningSignFollowsIt() throws Exception {
        race(2);
        rideTo(5200, 1500);
        assertTrue(((app.entity.bone.MovingPlatform) entity("sign.fade")).fadeActive);
        rideTo(6000, 200);
        PhysicsActor2 button = (PhysicsActor2) entity("offsetNode.1");
        // The button's layer must be the "switch" collision layer.
        assertEquals(CollisionManager.getLayerIndex("switch"), button.display.getLayerIndex());
        // The pair key is built from the two ids by unorderedPairIndex. The test passes when the
        // collision manager holds that key.
        assertTrue("the bike is tested against the button", onGame(() -> CollisionManager.collisionPairs.containsKey(
                app.game.GeometryUtils.unorderedPairIndex(button.id, GameplayScreen.player.id))));
        rideTo(6350, 1000);
        // After a second near x 6350, the sign's x must be within 30 units of the bike's.
        assertEquals(GameplayScreen.player.position.posX, entity("warningSign.1").position.posX, 30);
    }

    @Test
    public void cgTheRestartButtonPutsTheBikeBackOnTheRoadAtTheLastCheckpoint() throws Exception {
        race(2);
        rideTo(4400, 300);
        // Passing x 4400 stores the checkpoint's name in the player's driver.name.
        assertEquals("checkPoint.1", GameplayScreen.player.driver.name);
        game.run(() -> GameplayScreen.instanceGetter().restartLevel());
        Thread.sleep(200);
        // The restart puts the bike back within 20 units of x 4300.
        assertEquals(4300, GameplayScreen.player.position.posX, 20);
        // Holding A for one second must take the bike past x 4350, so it rides on from the
        // checkpoint.
        game.run(() -> game.game.keyDown(com.badlogic.gdx.Input.Keys.A));
        Thread.sleep(1000);
        game.run(() -> game.game.keyUp(com.badlogic.gdx.Input.Keys.A));
        assertTrue("it rides on from there: " + GameplayScreen.player.position.posX, GameplayScreen.player.position.posX > 4350);
    }

    @Test
    public void baTheWaveTakesItsDefaultsFromItsCsv() throws Exception {
        race(3);
        // level 3's wave and wave manager records name no interval, loop or order
        Wave wave = (Wave) app.game.LevelManager.waveMap.get("wave.1");
        assertTrue("Wave.csv: isSequence true", wave.isSequence);
        assertFalse("WaveManager.csv: isLoop false", ((WaveManager) entity("waveManager.1")).isLoop);
        // Six seconds near x 5950 must be enough for three coins to spawn at the spawn points.
        rideTo(5950, 6000);
        assertSpawned(3);
    }

    @Test
    public void bcATimerSwitchRaisesTheCoinAndTurnsOffAfterItsTime() throws Exception {
        race(3);
        SwitchActor timer = (SwitchActor) entity("switch.timer");
        GameEntity coin = entity("coin.top.3050");
        rideTo(2700, 300);
        // The switch is on 300 ms after the bike reaches x 2700.
        assertTrue(timer.active);
        // the coin bobs a little about the y the switch gives it
        assertEquals("its on value", 700, coin.position.posY, 25);
        // After 1.5 seconds more the timer has run out and the coin is back near y 775.
        Thread.sleep(1500);
        assertFalse("off after timerSec", timer.active);
        assertEquals("its off value", 775, coin.position.posY, 25);
    }

    @Test
    public void bdTheLeverStandsOnTheGroundColliderAndEachRideThroughFlipsIt() throws Exception {
        race(3);
        // lever.1 starts 20 above the flat ground at y 1000; without the ground's Collider shape it falls through
        SwitchActor lever = (SwitchActor) entity("lever.1");
        GameEntity coin = entity("multiCoin.1");
        // The lever starts off.
        assertFalse(lever.active);
        rideTo(3400, 500);
        assertTrue("riding through turned the lever on", lever.active);
        assertEquals("it stands on the ground", 1000, lever.position.posY, 1);
        assertEquals("the lever lifts the coin", 640, coin.position.posY, 25);
        // The bike is moved back to x 3000 and then through x 3400 again, so it passes the lever a
        // second time.
        rideTo(3000, 200);
        rideTo(3400, 500);
        assertFalse("the next ride through turns it off", lever.active);
        assertEquals("the coin is back", 760, coin.position.posY, 25);
        assertEquals(1000, lever.position.posY, 1);
    }

    @Test
    public void bbTheWaveSpawnerRewardsWhenItsBasketIsEmpty() throws Exception {
        race(3);
        SwitchActor reward = (SwitchActor) entity("switch.basket");
        GameEntity fuel = entity("fuel.basket");
        assertFalse(reward.active);
        // Arriving near x 2150 turns the release switch on, which empties the basket and turns the
        // reward switch on.
        rideTo(2150, 600);
        assertTrue("the release switch emptied the basket", ((SwitchActor) entity("switch.release")).active);
        assertTrue("the spawner turned its switch on", reward.active);
        // The fuel rests within one unit of y 955.
        assertEquals("the fuel dropped to the road", 955, fuel.position.posY, 1);
        int ignore = CollisionManager.getLayerIndex("ignoreCollisions");
        assertEquals("not collectable at once", ignore, ((PhysicsActor2) fuel).display.getLayerIndex());
        // After 1.5 seconds the fuel has left the ignoreCollisions layer.
        Thread.sleep(1500);
        assertNotEquals("collectable after ignoreCollisionsTime", ignore, ((PhysicsActor2) fuel).display.getLayerIndex());
    }
}
