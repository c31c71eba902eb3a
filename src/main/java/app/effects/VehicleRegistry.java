/*
 * Keeps the global list of vehicle configs, the price table from jsonFiles/vehicle.json and the
 * selected vehicle. initVehicles clears the cached JSON and price map and loads prices first,
 * because each config reads its price while constructing. It then builds the nine configs in a
 * fixed order and selects index 0, the jeep.
 */
package app.effects;

import app.data.PlatformService;
import app.data.SafeMap;
import app.data.Storage;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

public class VehicleRegistry {
    public static JsonValue vehicleJson;
    public static SafeMap<String, Float> priceMap;

    public static VehicleConfig[] vehicles;
    public static VehicleConfig selectedVehicle;
    /**
     * Must match the number of slots filled in initVehicles.
     */
    public static int vehicleCount = 9;

    public static VehicleConfig getSelected() {
        return selectedVehicle;
    }

    public static VehicleConfig getVehicle(int index) {
        return vehicles[index];
    }

    /**
     * Compares iconPath, not typeKey; returns null when nothing matches.
     */
    public static VehicleConfig findByName(String typeKey) {
        for (VehicleConfig v : vehicles) {
            if (v.iconPath.equals(typeKey)) return v;
        }
        return null;
    }

    public static void loadPrices() {
        if (vehicleJson == null) {
            vehicleJson = new JsonReader().parse(Gdx.files.internal("jsonFiles/vehicle.json"));
        }

        JsonValue cNode = vehicleJson.child;
        // Walks the children through next links, reading title and a string price parsed to float
        // ("2500" becomes 2500.0); a bad price throws out to initVehicles, and entries already
        // stored remain.
        for (int i = 0; i < vehicleJson.size; i++) {
            String title = cNode.getString("title");
            Float price = Float.parseFloat(cNode.getString("price"));
            priceMap.put(title, price);
            cNode = cNode.next;
        }
    }

    public static float getPrice(String skuId) {
        return priceMap.get(skuId);
    }

    public static VehicleConfig[] getVehicles() {
        return vehicles;
    }

    public static void initVehicles() {
        vehicles = new VehicleConfig[vehicleCount];

        vehicleJson = null;
        priceMap = new SafeMap<String, Float>();
        // A failed price load is printed, and construction goes on with whatever prices were read.
        try {
            loadPrices();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        vehicles[0] = new VehicleConfig(0, "jeep");
        vehicles[1] = new VehicleConfig(1, "warbug");
        vehicles[2] = new VehicleConfig(2, "desertdrill");
        vehicles[3] = new VehicleConfig(3, "duneBuggy");
        vehicles[4] = new VehicleConfig(4, "rickshaw");
        vehicles[5] = new VehicleConfig(5, "tractor");
        vehicles[6] = new VehicleConfig(6, "monsterTruck");
        vehicles[7] = new VehicleConfig(7, "scooter");

        vehicles[8] = new VehicleConfig(8, "bus");

        setSelected(vehicles[0]);
    }

    public static void setSelected(VehicleConfig selected) {
        selectedVehicle = selected;
    }

    public static void refreshPurchases() {

        for (int i = 0; i < getVehicles().length - 1; i++) {
            // Reads "<typeKey>_PURCHASED" from Storage with "false" as default; desktop builds and
            // the jeep are then forced to true.
            getVehicles()[i].purchased = Boolean.parseBoolean(Storage.getString(getVehicles()[i].typeKey + "_PURCHASED", "false"));
            if (PlatformService.isDesktop()) {
                getVehicles()[i].purchased = true;
            } else if (getVehicles()[i].typeKey.equals("jeep")) {
                getVehicles()[i].purchased = true;
            }
        }

    }
}
