// Tests the vehicle job on the desktop start: the shop lists vehicle.json's vehicles, buys with coins only when there are enough, and an owned vehicle is the one the next race takes.
package app.menu.levelselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.data.Storage;
import app.effects.VehicleConfig;
import app.effects.VehicleRegistry;
import app.game.Actor;
import app.game.GameManager;
import app.gameplay.scene.GameSettings;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.taltavik.newgameproject.desktop.DesktopPlatform;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import testsupport.HeadlessGame;

/**
 * Assigned inside each test; it stays null when HeadlessGame.start throws, which is why exit()
 * checks it first.
 */
public class VehicleShopTest {
    HeadlessGame game;

    @After
    public void exit() {
        if (game != null)
            game.exit();
    }

    /**
     * Sets the coins and dispatches event 525 through game.run, then polls for up to 10 s until a
     * ShopScreen is current; the screen returned is the one every later tap acts on.
     */
    ShopScreen openShop(int coins) throws Exception {
        game.run(() -> {
            GameSettings.coins = coins;
            app.effects.GameManager.dispatchEvent(525);
        });
        assertTrue("the shop opens", game.waitFor(() -> GameManager.currentScreen instanceof ShopScreen, 10000));
        return (ShopScreen) GameManager.currentScreen;
    }

    /**
     * Taps at the actor's position cut down to int, so the tap lands where getPosX and getPosY
     * place the button.
     */
    void tap(Actor button) throws Exception {
        game.tap((int) button.getPosX(), (int) button.getPosY());
    }

    @Test
    public void theShopSellsForCoinsOnlyWhenThereAreEnoughAndTheBoughtVehicleRidesNext() throws Exception {
        game = HeadlessGame.start(new DesktopPlatform(), false, null);
        ShopScreen shop = openShop(100);

        // The shop's vehicles are vehicle.json's, each at its price there (store price x 500 coins)
        JsonValue json = new JsonReader().parse(Gdx.files.internal("jsonFiles/vehicle.json"));
        // One button for each top-level entry of the JSON array, so a vehicle added to or dropped
        // from the file fails here.
        assertEquals(json.size, shop.vehicleButtons.length);
        // Walks the entries through child and next links and matches each one to its button by
        // display name; a title with no button leaves vehicle null, and the next assert then
        // throws.
        for (JsonValue v = json.child; v != null; v = v.next) {
            VehicleConfig vehicle = null;
            for (Actor button : shop.vehicleButtons)
                if (button.body.displayName.equals(v.getString("title")))
                    vehicle = button.body;
            // Compared with zero tolerance and the title as the message: a JSON price of 2.5 must
            // give ceil(1250.0) = 1250 as rankScore.
            assertEquals(v.getString("title"), Math.ceil(Float.parseFloat(v.getString("price")) * 500), vehicle.rankScore, 0);
        }

        // The next vehicle is the WarBug, not owned: 100 coins are not enough, nothing is bought
        tap(shop.nextButton);
        // A single tap on next moves from the first vehicle to this one.
        VehicleConfig warBug = shop.selectedVehicle.body;
        assertEquals("warbug", warBug.typeKey);
        tap(shop.buyButton);
        // The refusal comes as a dialog checked by its title, and answering 0 closes it before the
        // state is checked.
        assertEquals("Race to earn more coins.", game.dialog().title);
        game.answerDialog(0);
        assertFalse(warBug.purchased);
        // The purchase flag is kept in Storage under warbug_PURCHASED, so it must still be absent
        // here.
        assertNull(Storage.getString("warbug_PURCHASED", null));
        assertEquals(100, GameSettings.getCoins());

        // With enough coins the purchase is asked for; yes buys it and pays its price
        game.run(() -> GameSettings.coins = 2000);
        tap(shop.buyButton);
        assertEquals(1, game.dialog().layer);
        game.answerDialog(0);
        assertTrue(warBug.purchased);
        assertEquals("true", Storage.getString("warbug_PURCHASED", null));
        // The price paid is rankScore cut down to int: 2000 minus a price of 1250 leaves 750, and
        // the same number must also be saved as a string under coins.
        assertEquals(2000 - (int) warBug.rankScore, GameSettings.getCoins());
        assertEquals("" + (2000 - (int) warBug.rankScore), Storage.getString("coins", null));

        // Now owned, the button plays: the WarBug is the vehicle of the race that starts
        tap(shop.buyButton);
        assertTrue(game.waitFor(() -> GameManager.currentScreen instanceof GameplayScreen, 10000));
        // An identity check: the registry gives the race the same config object the shop showed.
        assertEquals(warBug, VehicleRegistry.getSelected());
    }

    @Test
    public void aStoredPurchaseIsFoundAndExactlyThePriceIsEnough() throws Exception {
        // A new temporary folder, with a trailing slash added, so each run starts with only the
        // preferences written below.
        String prefs = Files.createTempDirectory("prefs") + "/";
        // vehicles bought in an earlier session
        com.badlogic.gdx.backends.headless.HeadlessPreferences stored = new com.badlogic.gdx.backends.headless.HeadlessPreferences("com.taltavik.game", prefs);
        stored.putString("warbug_PURCHASED", "true");
        stored.putString("bus_PURCHASED", "true");
        // flush writes both flags to the folder before the game is started on that same folder.
        stored.flush();
        game = HeadlessGame.start(new DesktopPlatform(), false, prefs);
        // With zero coins, any purchase seen in the registry can only come from the stored
        // preferences.
        ShopScreen shop = openShop(0);
        assertTrue("a stored purchase is found", VehicleRegistry.getVehicle(1).purchased);
        // The last index in the registry.
        VehicleConfig bus = VehicleRegistry.getVehicle(VehicleRegistry.vehicleCount - 1);
        assertEquals("bus", bus.typeKey);
        assertFalse("the in-app bus, last in the list, is not read back", bus.purchased);

        // The scooter costs exactly what the player has: the purchase is offered
        for (int i = 0; i < 7; i++)
            tap(shop.nextButton);
        VehicleConfig scooter = shop.selectedVehicle.body;
        assertEquals("scooter", scooter.typeKey);
        // The balance is set to exactly the price, the boundary where the coins equal the cost.
        final int price = (int) scooter.rankScore;
        game.run(() -> GameSettings.coins = price);
        tap(shop.buyButton);
        assertEquals(1, game.dialog().layer);
        game.answerDialog(0);
        assertTrue(scooter.purchased);
        // The balance minus an equal price leaves exactly 0.
        assertEquals(0, GameSettings.getCoins());
    }
}
