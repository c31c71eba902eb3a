/*
 * Holds one vehicle's tuning, assets and shop data. The constructor stores typeKey and calls
 * applyConfig. For the nine known keys, applyConfig overwrites the field defaults with physics
 * values, a body file path, a display name, two sound IDs from SoundManager, a StoreManager icon
 * ID and a rankScore derived from VehicleRegistry's price table. VehicleRegistry builds one
 * instance per key after filling its price map, and later sets purchased. A key that matches no
 * case keeps every default, with bodyPath still null.
 */
package app.effects;

import app.data.StoreManager;

public class VehicleConfig {

    //wheels
    public String typeKey;
    /**
     * These defaults survive only for fields a case leaves unset; scooter and jeep set no weight,
     * so both keep 25.
     */
    public float wheelSize = 80.0f;

    //Suspension
    public float suspensionLength = 200.0f;
    public float suspensionRest = 200.0f;


    /**
     * Filled by VehicleRegistry.refreshPurchases from Storage.
     */
    public boolean purchased;
    public int price = 2500;
    public float topSpeed = 200.0f;
    public float maxSpeed = 50.0f;
    public float reverseSpeed = 60.0f;
    public float weight = 25.0f;
    public float brakeForce = 0.0f, turnSpeed = 35.0f;
    public float engineForce = 200.0f;
    public float steerAngle = 60.0f;
    public float cameraDistance = 80.0f;

    public static String emptyText = "";

    public String bodyPath;
    /**
     * applyConfig never touches friction or maxFuel, so they stay at 0.4 and 120.
     */
    public float friction = 0.4f;
    public float maxFuel = 120.0f;
    public float nitroMultiplier = 1.5f;

    /**
     * Both are looked up from audio file paths by SoundManager.soundIdForPath during applyConfig.
     */
    public int idleSoundId, accelSoundId;

    /**
     * Set to roundScaled of the vehicle's price from VehicleRegistry.
     */
    public float rankScore;

    /**
     * Multiplies by 500 and rounds up to a whole-number float: 1.5 gives 750, and 0.0031 gives
     * ceil(1.55) = 2.
     */
    public static float roundScaled(float i) {
        return (float) Math.ceil(i * 500);
    }

    /**
     * VehicleRegistry.findByName matches vehicles on this field, not on typeKey.
     */
    public String iconPath = "";

    public String displayName = "";

    /**
     * Each case assigns its own set of fields. Anything it skips keeps its current value, which is
     * the initialiser default on the constructor's call but would be an earlier vehicle's value if
     * typeKey were changed and this ran again.
     */
    public void applyConfig() {
        // A null typeKey makes the String switch throw NullPointerException.
        switch (typeKey) {
            case "monsterTruck":
                // rivalAssets is read here, at construction, so changing it later does not swap an
                // existing config's body file.
                if (GameManager.rivalAssets) {
                    bodyPath = "rube/rivalMonsterTruck/monsterTruck.json";
                } else {
                    bodyPath = "rube/monsterTruck/monsterTruck.json";
                }

                this.suspensionLength = 200;
                this.suspensionRest = 200;
                this.wheelSize = 50;
                this.cameraDistance = 50;
                this.brakeForce = 0;
                this.maxSpeed = 5;
                this.turnSpeed = 10;
                this.steerAngle = 20;
                this.reverseSpeed = 10;
                this.engineForce = 500;
                this.topSpeed = 500;
                this.price = 3000;
                this.nitroMultiplier = 2;
                this.weight = 90;

                this.displayName = "Monster Truck";
                // Several vehicles share these two sound files; each construction looks the IDs up
                // again.
                this.idleSoundId = SoundManager.soundIdForPath("audio/Bike/rpmIdle2.ogg");
                this.accelSoundId = SoundManager.soundIdForPath("audio/Bike/rpm0.ogg");
                this.iconPath = StoreManager.monsterTruckId;
                // The price is looked up by displayName, so the name must be set above and must
                // equal a title in vehicle.json; a price of 3 gives 1500.
                this.rankScore = roundScaled(VehicleRegistry.getPrice(this.displayName));
                break;
            // Suspension rest (100) is lower than length (200) here, unlike monsterTruck, where
            // both are 200.
            case "duneBuggy":
                if (GameManager.rivalAssets) {
                    bodyPath = "rube/rivalDuneBuggy/duneBuggy.json";
                } else {
                    bodyPath = "rube/duneBuggy/duneBuggy.json";
                }
                this.brakeForce = 0;
                this.maxSpeed = 5;
                this.turnSpeed = 5;
                this.steerAngle = 25;
                this.reverseSpeed = 15;
                this.engineForce = 50;
                this.topSpeed = 500;
                this.wheelSize = 80;
                this.cameraDistance = 150;
                this.suspensionLength = 200;
                this.suspensionRest = 100;
                this.price = 2500;
                this.nitroMultiplier = 2;
                this.weight = 50;

                this.displayName = "Dune Buggy";
                this.idleSoundId = SoundManager.soundIdForPath("audio/Bike/rpmIdle2.ogg");
                this.accelSoundId = SoundManager.soundIdForPath("audio/Bike/rpm0.ogg");
                this.iconPath = StoreManager.dunBuggyId;
                this.rankScore = roundScaled(VehicleRegistry.getPrice(this.displayName));
                break;
            // Same tuning and sounds as duneBuggy; only the body file, displayName and icon ID
            // differ.
            case "warbug":
                if (GameManager.rivalAssets) {
                    bodyPath = "rube/warbug/warbug.json";
                } else {
                    bodyPath = "rube/warbug/warbug.json";
                }
                this.brakeForce = 0;
                this.maxSpeed = 5;
                this.turnSpeed = 5;
                this.steerAngle = 25;
                this.reverseSpeed = 15;
                this.engineForce = 50;
                this.topSpeed = 500;
                this.wheelSize = 80;
                this.cameraDistance = 150;
                this.suspensionLength = 200;
                this.suspensionRest = 100;
                this.price = 2500;
                this.nitroMultiplier = 2;
                this.weight = 50;

                this.displayName = "WarBug";
                this.idleSoundId = SoundManager.soundIdForPath("audio/Bike/rpmIdle2.ogg");
                this.accelSoundId = SoundManager.soundIdForPath("audio/Bike/rpm0.ogg");
                this.iconPath = StoreManager.warBugId;
                this.rankScore = roundScaled(VehicleRegistry.getPrice(this.displayName));
                break;
            // Also identical to duneBuggy in tuning and sounds, apart from body file, displayName
            // and icon ID.
            case "desertdrill":
                if (GameManager.rivalAssets) {
                    bodyPath = "rube/desertdrill/desertdrill.json";
                } else {
                    bodyPath = "rube/desertdrill/desertdrill.json";
                }
                this.brakeForce = 0;
                this.maxSpeed = 5;
                this.turnSpeed = 5;
                this.steerAngle = 25;
                this.reverseSpeed = 15;
                this.engineForce = 50;
                this.topSpeed = 500;
                this.wheelSize = 80;
                this.cameraDistance = 150;
                this.suspensionLength = 200;
                this.suspensionRest = 100;
                this.price = 2500;
                this.nitroMultiplier = 2;
                this.weight = 50;

                this.displayName = "Desert Drill";
                this.idleSoundId = SoundManager.soundIdForPath("audio/Bike/rpmIdle2.ogg");
                this.accelSoundId = SoundManager.soundIdForPath("audio/Bike/rpm0.ogg");
                this.iconPath = StoreManager.dessertDrillId;
                this.rankScore = roundScaled(VehicleRegistry.getPrice(this.displayName));
                break;
            // The only vehicle with engineForce 10 and its own tractor sound files.
            case "tractor":

                if (GameManager.rivalAssets) {
                    bodyPath = "rube/rivalTractor/tractor.json";
                } else {
                    bodyPath = "rube/tractor/tractor.json";
                }
                this.brakeForce = 0;
                this.maxSpeed = 5;
                this.turnSpeed = 10;
                this.steerAngle = 25;
                this.reverseSpeed = 15;
                this.engineForce = 10;
                this.topSpeed = 600;
                this.wheelSize = 80;
                this.cameraDistance = 150;
                this.suspensionLength = 200;
                this.suspensionRest = 200;
                this.weight = 75;
                this.nitroMultiplier = 2;
                this.price = 3500;
                this.iconPath = StoreManager.tractorId;
                this.displayName = "Tractor";
                this.idleSoundId = SoundManager.soundIdForPath("audio/Bike/tractorIdle.ogg");
                this.accelSoundId = SoundManager.soundIdForPath("audio/Bike/tractorAcc.ogg");
                this.rankScore = roundScaled(VehicleRegistry.getPrice(this.displayName));
                break;

            // Sets no weight, so it keeps the default 25; its nitroMultiplier of 1 is the lowest
            // of the nine.
            case "scooter":
                if (GameManager.rivalAssets) {
                    bodyPath = "rube/rivalScooter/scooter.json";
                } else {
                    bodyPath = "rube/scooter/scooter.json";
                }


                this.suspensionLength = 50;
                this.suspensionRest = 50;
                this.wheelSize = 50;
                this.cameraDistance = 50;
                this.brakeForce = 0;
                this.maxSpeed = 5;
                this.turnSpeed = 10;
                this.steerAngle = 50;
                this.reverseSpeed = 20;
                this.engineForce = 50;
                this.topSpeed = 200;
                this.price = 1500;
                this.nitroMultiplier = 1;
                this.iconPath = StoreManager.scId;
                this.displayName = "Scooter";
                this.idleSoundId = SoundManager.soundIdForPath("audio/Bike/scooterIdle.ogg");
                this.accelSoundId = SoundManager.soundIdForPath("audio/Bike/scooterAcc.ogg");
                this.rankScore = roundScaled(VehicleRegistry.getPrice(this.displayName));
                break;
            // Also sets no weight (keeps 25); this is the vehicle refreshPurchases always marks
            // purchased.
            case "jeep":
                if (GameManager.rivalAssets) {
                    bodyPath = "rube/rivalJeep/rivalJeep.json";
                } else {
                    bodyPath = "rube/jeep/jeep.json";
                }


                this.brakeForce = 0;
                this.maxSpeed = 5;
                this.turnSpeed = 10;
                this.steerAngle = 40;
                this.reverseSpeed = 20;
                this.engineForce = 100;
                this.topSpeed = 650;
                this.wheelSize = 80;
                this.cameraDistance = 150;
                this.suspensionLength = 300;
                this.suspensionRest = 100;
                this.price = 2000;
                this.nitroMultiplier = 1.5f;

                this.displayName = "Jeep";
                this.idleSoundId = SoundManager.soundIdForPath("audio/Bike/jeepIdle.ogg");
                this.accelSoundId = SoundManager.soundIdForPath("audio/Bike/jeepAcc.ogg");
                this.iconPath = StoreManager.jeepId;
                this.rankScore = roundScaled(VehicleRegistry.getPrice(this.displayName));
                break;
            // No rivalAssets check, so the same body file is used either way; wheelSize 250 is
            // shared only with bus.
            case "rickshaw":
                this.bodyPath = "rube/rickshaw/rickshaw.json";
                this.brakeForce = 0;
                this.maxSpeed = 10;
                this.turnSpeed = 5;
                this.steerAngle = 30;
                this.reverseSpeed = 10;
                this.suspensionLength = 100;
                this.suspensionRest = 100;
                this.engineForce = 500;
                this.topSpeed = 500;
                this.weight = 45;
                this.wheelSize = 250;
                this.cameraDistance = 100;
                this.price = 1500;
                this.nitroMultiplier = 2f;

                this.displayName = "Rickshaw";
                this.idleSoundId = SoundManager.soundIdForPath("audio/Bike/rickshawIdle.ogg");
                this.accelSoundId = SoundManager.soundIdForPath("audio/Bike/rickshawAcc.ogg");
                this.iconPath = StoreManager.rickshawId;
                this.rankScore = roundScaled(VehicleRegistry.getPrice(this.displayName));
                break;
            // Also bound to one body file; reuses the jeep idle sound with its own acceleration
            // sound.
            case "bus":
                this.bodyPath = "rube/bus/bus.json";
                this.brakeForce = 0;
                this.maxSpeed = 2;
                this.turnSpeed = 2;
                this.steerAngle = 34;
                this.reverseSpeed = 15;
                this.suspensionLength = 200;
                this.suspensionRest = 100;
                this.engineForce = 100;
                this.topSpeed = 750;
                this.weight = 45;
                this.wheelSize = 250;
                this.cameraDistance = 100;
                this.price = 3000;
                this.nitroMultiplier = 2f;

                this.displayName = "Bus";
                this.idleSoundId = SoundManager.soundIdForPath("audio/Bike/jeepIdle.ogg");
                this.accelSoundId = SoundManager.soundIdForPath("audio/Bike/busAcc.ogg");
                this.iconPath = StoreManager.busId;
                this.rankScore = roundScaled(VehicleRegistry.getPrice(this.displayName));
                break;
        }
    }

    /**
     * applyConfig runs immediately, so VehicleRegistry.priceMap and SoundManager must be ready
     * before any instance is built.
     */
    public VehicleConfig(int type, String typeKey) {
        // Also prefixes the purchase key read by VehicleRegistry.refreshPurchases, such as
        // "jeep_PURCHASED".
        this.typeKey = typeKey;
        applyConfig();
    }
}
