// Stand-in for the maker's SDK class com.game.engine.services.firebase.setup.FirebaseSetup (Firebase start-up;
// no registry serves it): it only logs, no Firebase SDK is started.
package com.game.engine.services.firebase.setup;

public class FirebaseSetup {
    public static void init() {
        System.out.println("[stand-in Firebase] init: no Firebase SDK, nothing is sent");
    }
}
