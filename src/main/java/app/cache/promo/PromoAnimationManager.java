/*
 * Loads a stored promotion description and prepares its placements and animation events, keeping
 * all state in static fields shared across calls. reset() creates the log and error lists and sets
 * running, so it has to run before start(). start() then waits up to ten seconds for running to be
 * cleared, for example by registerAction(). It reads the promotion JSON from preferences and gives
 * up when that is missing or the saved notification's launch count is used up. It loads spots only
 * from JSON already flagged as registered and registers it otherwise, then loads animation events
 * and calls the callback.
 */
package app.cache.promo;

import android.content.Context;
import android.graphics.Color;

import app.AppContext;
import app.editor.Logger;
import app.util.ParamMap;
import app.util.Utils2;

import app.push.PushMessageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromoAnimationManager {
    /**
     * When set, failures and an expired launch count are also recorded in errors or log; Logger
     * output does not depend on it.
     */
    public static boolean debug = false;
    /**
     * Notified once start() has loaded animation events; it is not called on any early return or
     * caught exception.
     */
    public interface Callback {
        void onFinished();
    }
    public static Callback callback;    // Current callback
    /**
     * Cleared by registerAction() or setRunning(false) to end start()'s initial wait early;
     * reset() sets it again.
     */
    public static boolean running = true;

    /**
     * Maps each event name to its action array and is rebuilt by every loadAnimationEvents() call;
     * a repeated name keeps the later array.
     */
    public static HashMap<String, JSONArray> animationEvents;
    /**
     * Path of the private promoAnim directory, set by start(); PromoSpot.prepareFiles() computes
     * the same path itself while this is still null.
     */
    public static String animDir;

    /**
     * Created only by reset(); start() and registerAction() add to log without a debug check, so
     * reset() must have run first.
     */
    public static ArrayList<String> log,errors;
    // Spot named in error reports while loading spots
    public static PromoSpot currentSpot;
    /**
     * Replaced wholesale on each loadSpots() call, so spots from a previous load are dropped.
     */
    public static PromoSpot[] spots;		// Spots for each placement after load

    /**
     * Prefixes each message with the class file name before passing it to Logger.
     */
    public static void logMessage(String message)
    {
        Logger.log("PromoAnimationManager.java >>> "+message);
    }

    /**
     * Android's Context.getDir creates the named private directory if needed and returns it;
     * AppContext.context must hold a Context.
     */
    public static String getAnimDir(String file_id) {
        Context context = (Context) AppContext.context;
        String path = context.getDir(file_id, Context.MODE_PRIVATE).getPath();
        return(path);
    }
    /**
     * Blocks the calling thread for up to ten seconds and then does all loading synchronously;
     * exceptions are caught and logged, so the callback runs only when every step succeeds.
     */
    public static void start(){
        try{
            int timeCount = 10000;
            int timeInterval = 1000;
            // Wait up to ten seconds while running stays set
            while(running && timeCount > 0) {
                // Decrementing before each one-second sleep gives at most ten sleeps (10000, 9000,
                // ... down to 0), and a cleared flag is noticed within one second.
                timeCount -= timeInterval;
                Utils2.sleep(timeInterval);
            }
            // The default text null marks a missing preference, so a stored value that is
            // literally null is treated the same way.
            if(Utils2.getPref("promo_action_json","null").equals("null")){
                if(debug){
                    errors.add("PROMO JSON NULL");
                }
                logMessage("PROMO_ACTION_JSON is null");
                return;
            }

            log.add("PROMO JSON-> "+ AppContext.promoInfo);
            JSONObject promoAction=new JSONObject(Utils2.getPref("promo_action_json",null));
            // The launch-count check parses the saved push notification afresh; a true result
            // stops before any directory or spot work.
            if(PushMessageManager.isLaunchCountExhausted( new JSONObject(PushMessageManager.getSavedNotification()),false)){
                if(debug) {
                    log.add("LAUNCH COUNT EXPIRED");
                }
                logMessage("launch count is expired");
                return;
            }
            // Sets the shared directory that PromoSpot.prepareFiles() resolves spot folders under.
            animDir=getAnimDir("promoAnim");
            JSONArray actions;
            // Only JSON already flagged as registered loads spots. On a first pass the flag is
            // absent, the registration below wipes the animation directory, and spots load on a
            // later start().
            if(promoAction.has("promo_action_isregistered")) {
                loadSpots(promoAction);
            }

            // registerAction() adds the flag to this same object, so one pass normally ends the
            // loop.
            while (promoAction.has("promo_action_isregistered") == false){
                logMessage("Promo action not registered");
                registerAction(promoAction);
                Utils2.sleep(500);
            }
            actions=promoAction.getJSONArray("actions");
                // Events load after registration whether or not spots were loaded.
                loadAnimationEvents(promoAction);


            callback.onFinished();
        }
        catch (Exception e){
            log.add("PromoAnimationManager->Exception occured"+e.getStackTrace().toString());
            logMessage("Some exception occured while initializing");
            e.printStackTrace();
        }



    }

    /**
     * Always replaces animationEvents with a new map first, so a promotion without
     * promo_animation_events leaves it empty rather than stale. Each entry's actions go to
     * PushMessageManager.doActions2 with true before being stored. An exception stops the loop but
     * keeps the entries already added.
     */
    public static void loadAnimationEvents(JSONObject promoAction) {
        animationEvents=new HashMap<>();
        if(promoAction.has("promo_animation_events")==false)
            return;
        try {
            JSONArray animationList;
            animationList = promoAction.getJSONArray("promo_animation_events");
            for (int i = 0; i < animationList.length(); i++) {
                JSONObject current = animationList.getJSONObject(i);
                JSONArray currentAction = current.getJSONArray("actions");
                PushMessageManager.doActions2(currentAction, true);
                animationEvents.put(current.getString("eventName"), currentAction);
            }
        }
        catch(Exception e)
        {
            if(debug){
                errors.add("Exception in animationEvents"+e.getStackTrace().toString());
            }
            e.printStackTrace();
        }
    }
    /**
     * Rebuilds spots as ten placeholders named by placement, then applies each JSON entry to the
     * placeholder with the same name; names without a placeholder are ignored. A malformed entry
     * is caught and skipped, but a prepareFiles() failure returns at once and leaves later entries
     * unapplied. A missing spots array is rethrown.
     */
    public static void loadSpots(JSONObject promoAction) {
    JSONArray jsonSpots;
    try {
        jsonSpots = promoAction.getJSONArray("spots");
        // Placeholders start at scale 1,1 with a null folder name, which must be replaced before
        // prepareFiles() builds a path from it.
        spots= new PromoSpot[]{
                new PromoSpot("menu",false,null,0,0,0,1,1,null,0,0,0,0,0,null),
                new PromoSpot("level_select",false,null,0,0,0,1,1,null,0,0,0,0,0,null),
                new PromoSpot("character_select",false,null,0,0,0,1,1,null,0,0,0,0,0,null),
                new PromoSpot("level_loading",false,null,0,0,0,1,1,null,0,0,0,0,0,null),
                new PromoSpot("level_pause",false,null,0,0,0,1,1,null,0,0,0,0,0,null),
                new PromoSpot("level_complete",false,null,0,0,0,1,1,null,0,0,0,0,0,null),
                new PromoSpot("level_over",false,null,0,0,0,1,1,null,0,0,0,0,0,null),
                new PromoSpot("help",false,null,0,0,0,1,1,null,0,0,0,0,0,null),
                new PromoSpot("credits",false,null,0,0,0,1,1,null,0,0,0,0,0,null),
                new PromoSpot("gameplay",false,null,0,0,0,1,1,null,0,0,0,0,0,null)
        };
        for (int i = 0; i < jsonSpots.length(); ++i) {
            try {
                JSONObject spotData = jsonSpots.getJSONObject(i);
                String spotId;
                spotId = spotData.getString("name");
                String anim = spotData.getString("animation");
                // Defaults used when a key is absent: zero sizes, rotation and loops, and white
                // text at size 25.
                int width = 0, height = 0, boneRotation = 0, loops = 0, dimensions_width = 0, dimensions_height = 0,
                        fontColor = Color.WHITE, fontSize = 25;
    
                // The close button falls back to the bone name boundingbox2, and files fall back
                // to the promoAnim folder.
                String adBone = null, animationOnClick = null, button_bone = null,
                        close_button_bone = "boundingbox2", fileId = "promoAnim";
                String type = null,promoUrl=null;
                boolean isNativeAd = false;
                JSONArray actions, files;
                float scale;
                ParamMap echoListener=new ParamMap();
                // echoExtensions is a comma list of name:value pairs; for example, "page.html:php"
                // maps page.html to php. A pair without a colon throws, and the whole entry is
                // skipped.
                if (spotData.has("echoExtensions")) {
                    String echoExtensions = spotData.getString("echoExtensions");
                    if (echoExtensions != null && ! echoExtensions.equalsIgnoreCase("null")) {
                        String[] splitting = null;
                        splitting = echoExtensions.split(",");

                        for (String split : splitting) {
                            String[] extension_value = split.split(":");
                            echoListener.put(extension_value[0].trim(), extension_value[1].trim());
                        }
                    }
                }
                // isNativeAd picks a default type, native_ad or promo_anim; an explicit type key
                // below overrides it.
                if (spotData.has("isNativeAd") == true) {
                    isNativeAd = Boolean.parseBoolean(spotData.getString("isNativeAd"));
                    type = isNativeAd ? "native_ad" : "promo_anim";
                }
                
                if (spotData.has("actions") == true) {
                    actions = spotData.getJSONArray("actions");
                } else {
                    actions = null;
                }
    
                if(spotData.has("promo_url")==true){
                    promoUrl=spotData.getString("promo_url");
                }else{
                    promoUrl=null;
                }
                
                if (spotData.has("type") == true) {
                    type = spotData.getString("type");
                }
    
                if (spotData.has("adBone") == true) {
                    adBone = spotData.getString("adBone");
                }
    
                // Numeric fields arrive as strings and go through Integer.parseInt, so a
                // non-numeric value skips the entry.
                if (spotData.has("adBoneRotation") == true) {
                    boneRotation = Integer.parseInt(spotData.getString("adBoneRotation"));
                }
    
    
                // adDimensions uses width,height, so "300,250" sets 300 and 250; an empty string
                // or the text null keeps both at zero.
                if (spotData.has("adDimensions") == true) {
                    String dimensions = spotData.getString("adDimensions");
                    if (dimensions != null && ! dimensions.equalsIgnoreCase("")) {
                        if (! dimensions.equalsIgnoreCase("null")) {
                            dimensions_width = Integer.parseInt(dimensions.split(",")[0]);
                            dimensions_height = Integer.parseInt(dimensions.split(",")[1]);
                        }
                    }
                }
    
                if (spotData.has("adLoops") == true) {
                    loops = Integer.parseInt(spotData.getString("adLoops"));
                }
    
    
                // Uses the same width,height format, for example "120,40"; the values reach
                // buttonParams only when both are nonzero.
                if (spotData.has("buttonDimensions") == true) {
                    String dimensions = spotData.getString("buttonDimensions");
                    if (dimensions != null && ! dimensions.equalsIgnoreCase("null")) {
                        width = Integer.parseInt(dimensions.split(",")[0]);
                        height = Integer.parseInt(dimensions.split(",")[1]);
                    }
                }
    
                if (spotData.has("buttonFontColor") == true) {
                    if (! spotData.getString("buttonFontColor").equalsIgnoreCase("null")) {
                        // Uppercased before Color.parseColor, so "#ff8800" becomes "#FF8800"; an
                        // unparseable color throws and skips the entry.
                        fontColor = Color.parseColor(spotData.getString("buttonFontColor").toUpperCase());
                    }
                }
                if (spotData.has("buttonFontSize") == true) {
                    if (! spotData.getString("buttonFontSize").equalsIgnoreCase("null")) {
                        fontSize = Integer.parseInt(spotData.getString("buttonFontSize"));
    
                    }
                }
    
    
                if (spotData.has("buttonBone") == true) {
                    if (! spotData.getString("buttonBone").equalsIgnoreCase("null")) {
                        button_bone = spotData.getString("buttonBone");
                    }
    
                }
    
    
                if (spotData.has("videoAnimation") == true) {
                    if (! spotData.getString("videoAnimation").equalsIgnoreCase("null")) {
                        animationOnClick = spotData.getString("videoAnimation");
                    }
                }
    
                if (spotData.has("closeButton") == true) {
                    if (! spotData.getString("closeButton").equalsIgnoreCase("null")) {
                        close_button_bone = spotData.getString("closeButton");
                    }
                }
    
                if (spotData.has("file_id") == true) {
                    if (! spotData.getString("file_id").equalsIgnoreCase("null")) {
                        fileId = spotData.getString("file_id");
                    }
                }
    
                // A spot-level import_scale or files overrides the promotion-wide value; when
                // neither is present, getString or getJSONArray throws and the entry is skipped.
                if (spotData.has("import_scale") == true) {
                    scale = Float.parseFloat(spotData.getString("import_scale"));
                } else {
                    scale = Float.parseFloat(promoAction.getString("import_scale"));
                }
                if (spotData.has("files") == true) {
                    files = spotData.getJSONArray("files");
                } else {
                    files = promoAction.getJSONArray("files");
                }
                
                // position, rotation and scale are required; position and scale are x,y pairs, so
                // "40,-20" gives positionX 40 and positionY -20.
                String position = spotData.getString("position");
                int positionX = Integer.parseInt(position.split(",")[0]);
                int positionY = Integer.parseInt(position.split(",")[1]);
                int rotation = Integer.parseInt(spotData.getString("rotation"));
                String scaleString = spotData.getString("scale");
                float scaleX = Float.parseFloat(scaleString.split(",")[0]);
                float scaleY = Float.parseFloat(scaleString.split(",")[1]);
                
                logMessage("Spot to be loaded (" + spotId + "," + anim + ", " + positionX + ", " + positionY + ", " + rotation + ", " + scaleX + ", " + scaleY + ")");
                // The loop variable shadows the static currentSpot field; every placeholder whose
                // name matches is updated.
                for(PromoSpot currentSpot:spots){
                    if(currentSpot.spotId.equals(spotId))
                    {
                        currentSpot.folderName=fileId;
                        // prepareFiles() runs before any other field is copied, so on failure the
                        // matching spot keeps only its new folder name and loading stops.
                        if(currentSpot.prepareFiles(files,type,echoListener)==false)
                            return;
                        currentSpot.echoExtensions=echoListener;
                        currentSpot.actions=actions;
                        currentSpot.importScale=scale;
                        currentSpot.animation=anim;
                        currentSpot.positionX=positionX;
                        currentSpot.positionY=positionY;
                        currentSpot.rotation=rotation;
                        currentSpot.scaleX=scaleX;
                        currentSpot.scaleY=scaleY;
                        currentSpot.isNativeAd=Boolean.parseBoolean(isNativeAd+"");
                        currentSpot.adBone=adBone;
                        currentSpot.adWidth=dimensions_width;
                        currentSpot.adHeight=dimensions_height;
                        currentSpot.adBoneRotation=boneRotation;
                        currentSpot.adLoops=loops;
                        currentSpot.buttonHeight=height;
                        currentSpot.buttonWidth=width;
                        currentSpot.buttonBone=button_bone;
                        currentSpot.videoAnimation=animationOnClick;
                        currentSpot.closeButton=close_button_bone;
                        currentSpot.promoUrl=promoUrl;
                        // Button size goes into buttonParams only when both sides are set, while
                        // font color and size are always stored, defaults included.
                        if(width != 0 && height !=0) {
                            currentSpot.buttonParams.put("buttonWidth", width);
                            currentSpot.buttonParams.put("buttonHeight", height);
                        }
                        currentSpot.buttonParams.put("buttonFontColor",fontColor);
                        currentSpot.buttonParams.put("buttonFontSize",fontSize);
                        // A spot with neither isNativeAd nor type keeps spotType as constructed.
                        // Unknown type names fall back to PROMO_ANIM. popUp maps to WEB_VIEW,
                        // while web_view maps to the transparent variant.
                        if (type != null) {
                            switch (type) {
                                case "native_ad":
                                    currentSpot.spotType = PromoSpot.SpotType.NATIVE_AD;
                                    break;
                                case "promo_anim":
                                    currentSpot.spotType = PromoSpot.SpotType.PROMO_ANIM;
                                    break;
                                case "web_view":
                                    currentSpot.spotType = PromoSpot.SpotType.TRANSPARENT_WEB_VIEW;
                                    currentSpot.transparent = true;
                                    break;
                                case "popUp":
                                    currentSpot.spotType = PromoSpot.SpotType.WEB_VIEW;
                                    break;
                                default:
                                    currentSpot.spotType = PromoSpot.SpotType.PROMO_ANIM;
                                    break;
                            }
                        }
                        logMessage("Spot loaded " + currentSpot);
                    }
                }

            } catch (Exception e) {
                // Errors are recorded only in debug mode and only when the static currentSpot
                // field is set; otherwise the failure is only printed.
                if(debug && currentSpot!=null) {
                    errors.add("Exception in Spot " + currentSpot.spotId+"-->"+e.getStackTrace().toString());
                }
                e.printStackTrace();
            }
        }
    } catch (Exception e) {
        // Passed on unchecked to the caller, which reports it
        throw rethrow(e);
    }
}
    /**
     * Prepares state for a new start(): it sets running so the wait applies again, drops loaded
     * spots and creates fresh log and error lists.
     */
    public static void reset(){
        setRunning(true);
        spots=null;
        currentSpot=null;
        log=new ArrayList<>();
        errors=new ArrayList<>();
    }

    /**
     * Wipes the animation directory and stored JSON first, then stores the JSON again with
     * promo_action_isregistered set to the text true. It also clears running, so any start() still
     * in its wait loop ends it.
     */
    public static void registerAction(JSONObject promoAction) {
        clearRegistration(promoAction);

        logMessage("Registering promoAction "+promoAction);
        try{
            promoAction.put("promo_action_isregistered","true");
            Utils2.setPref("promo_action_json",promoAction.toString());
            running=false;
            log.add("PROMO JSON REGISTERED");
        }
        catch(Exception e){
            if(debug) {
                errors.add("<<PromoAnimationManager>> Exception while Registering" + e.getStackTrace().toString());
            }
            e.printStackTrace();
        }
    }

    /**
     * Lets another thread end start()'s wait early or re-arm it.
     */
    public static void setRunning(boolean running) {
        PromoAnimationManager.running = running;
    }

    /**
     * Deletes the whole promoAnim directory, including every spot's fetched files, and removes the
     * stored promotion JSON; failures are caught and printed.
     */
    public static void clearRegistration(JSONObject promoAction) {
        try {
            File dir = new File(getAnimDir("promoAnim"));
            Utils2.deleteDir(dir);
            Utils2.removePref("promo_action_json");
        } catch (Exception e) {
            if(debug) {
                errors.add("<<PromoAnimationManager>> Exception while Registering" + e.getStackTrace().toString());
            }
            e.printStackTrace();
        }

    }

    /**
     * The cast to T is unchecked, and T is inferred as RuntimeException at the call site, so a
     * checked exception escapes without being declared; the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
