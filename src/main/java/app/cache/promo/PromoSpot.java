/*
 * Describes one placement of a promotion, whose position, scale, ad, button and web-view settings
 * are copied in by PromoAnimationManager.loadSpots(). prepareFiles() makes sure the spot's files
 * exist under the shared promotion directory. It copies bundled assets, downloads remote files or,
 * for web views, stores POST responses. It rejects any folder or file name whose canonical path
 * leaves that directory. Spot folders resolve from folderName, so it must be set before
 * prepareFiles() runs.
 */
package app.cache.promo;

import app.editor.Logger;
import app.util.ParamMap;
import app.util.Utils2;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONArray;

public class PromoSpot {
    public enum SkeletonFormat { JSON, BINARY }
    public enum SpotType { PROMO_ANIM, TRANSPARENT_WEB_VIEW, WEB_VIEW, NATIVE_AD }

    public boolean isNativeAd;

    public float importScale;
    /**
     * Button settings keyed buttonWidth, buttonHeight, buttonFontColor and buttonFontSize, filled
     * by loadSpots().
     */
    public ParamMap buttonParams;
    public String spotId;
    public String animation;
    public int positionX, positionY, rotation;
    public float scaleX, scaleY;
    /**
     * Ad size, rotation and loop count parsed from the spot JSON; zero when not given.
     */
    public int adWidth, adHeight, adBoneRotation, adLoops;

    public String buttonBone;

    public String videoAnimation, closeButton;
    /**
     * Skeleton files expected in the spot folder for types other than web_view, set by
     * prepareFiles(), which accepts either the json or the skel form.
     */
    public File atlasFile, jsonFile, skelFile;
    /**
     * One File per entry of the files array, in the same order.
     */
    public File[] spotFiles;
    public JSONArray actions;
    public ParamMap echoExtensions;

    public int buttonWidth, buttonHeight;
    /**
     * Set only for the web_view type, alongside TRANSPARENT_WEB_VIEW.
     */
    public boolean transparent;
    public SpotType spotType;

    /**
     * Subfolder of the promotion directory that holds this spot's files; a value resolving outside
     * it, such as "../x", is refused.
     */
    public String folderName;
    public String adBone;
    public String promoUrl;

    public final void logMessage(String message)
    {
        Logger.log("<<Promo Spot>> " + message);
    }

    /**
     * Returns true as soon as a complete skeleton set already exists; otherwise it fetches each
     * listed file and returns true only if all of them exist afterwards. An empty files list
     * therefore yields true. Any exception, including one from a null type, yields false.
     */
    public boolean prepareFiles(JSONArray files,String type,ParamMap echoList) {
        try {
            String path = PromoAnimationManager.animDir;
            // Computes the directory path itself when start() has not set animDir yet.
            if (path == null) path = PromoAnimationManager.getAnimDir("promoAnim");
            File dir = new File(path);
            File spotDir = new File(dir, folderName);
            if (! isWithin(dir, spotDir)) {
                logMessage("Invalid folder name " + folderName);
                return (false);
            }
    
            // web_view spots skip the skeleton check and never set the skeleton fields.
            if (! type.equalsIgnoreCase("web_view")) {
    
                atlasFile = new File(spotDir, "skeleton.atlas");
                jsonFile = new File(spotDir, "skeleton.json");
                skelFile = new File(spotDir, "skeleton.skel");
                File skeletonFile = new File(spotDir, "skeleton.png");
                // A cached set needs the atlas, the png and either the json or the skel file; when
                // these are present it returns true without reading the files list, leaving
                // spotFiles unset.
                if (atlasFile.exists() && skeletonFile.exists() && (jsonFile.exists() || skelFile.exists())) {
                    if (skelFile.exists()) {
                        SkeletonFormat format = SkeletonFormat.BINARY;
                    } else {
                        SkeletonFormat format = SkeletonFormat.JSON;
                    }
                    return (true);
                }
            }
            spotFiles = new File[files.length()];
            for (int i = 0; i < files.length(); i++) {
                String url = files.getString(i);
                // The name is the text after the last slash, so "assets/promo/skeleton.atlas"
                // gives "skeleton.atlas"; web_view files go straight into the promotion directory,
                // others into the spot folder.
                String fileName = url.substring(url.lastIndexOf('/') + 1);
                String filePath;
                if (type.equalsIgnoreCase("web_view")) {
                    filePath = path + "/" + fileName;
                    // Only file names listed in echoExtensions are fetched by POST; other files
                    // follow the normal copy or download path below.
                    if (echoList.get(fileName) != null) {
                        // Fetch the file with a POST request and store it under a spot-specific name
                        fileName = fileName.replace(fileName.split("\\.")[1], "" + echoList.get(fileName));
                        // The text after the first dot is replaced, so "page.html" with echo value
                        // php becomes "page.php", stored as "menu_page.php" for spot menu.
                        filePath = path + "/" + spotId + "_" + fileName;
    
                        // The POST body is the device parameters as a query string followed by
                        // spotID, for example ending "&spotID=menu".
                        String requestParams = Utils2.toQueryString(Utils2.getDeviceParams(false)) + "&spotID=" + spotId;
                        String response = Utils2.httpRequest(url, requestParams, "POST");
                        FileWriter file = null;
                        BufferedWriter writer = null;
                        File ffile = new File(filePath);
                        if (! isWithin(dir, ffile)) {
                            logMessage("Invalid file name " + fileName);
                            return (false);
                        }
                        // A null response writes nothing, so the final existence check fails
                        // unless a file from an earlier call is still there.
                        if (response != null) {
                            try {
                                file = new FileWriter(ffile);
                                writer = new BufferedWriter(file);
                                writer.write(response);
    
                                writer.close();
    
                            } catch (Exception e) {
    
                                // A failed write deletes the partial file so it cannot pass the
                                // existence check.
                                ffile.delete();
                                try {
                                    if (file != null) {
                                        file.close();
                                    }
                                    if (writer != null) {
                                        writer.close();
                                    }
                                } catch (Exception ignored) {
                                    e.printStackTrace();
                                }
    
                            }
                        }
                        spotFiles[i] = ffile;
                        // POST files are fetched again on every call and skip the copy or download
                        // step below.
                        continue;
                    }
                } else {
                    filePath = spotDir.getPath() + "/" + fileName;
                }
    
                File file = new File(filePath);
                if (! isWithin(dir, file)) {
                    logMessage("Invalid file name " + fileName);
                    return (false);
                }
                spotFiles[i] = file;
                // Existing files are reused without fetching them again. Names starting with
                // assets/ are copied from bundled assets, anything else is downloaded, and a
                // failure returns false at once.
                if (! file.exists()) {
                    if (url.startsWith("assets/")) {
                        if (Utils2.copyAsset(url, filePath) == false) {
                            logMessage("Failed to copy file " + url);
                            return (false);
                        }
                    } else {
                        if (Utils2.downloadFile(url, filePath) == false) {
                            logMessage("Failed to download file " + url);
                            return (false);
                        }
                    }
                }
            }
    
            //find skeleton and atlas files
            if (! type.equalsIgnoreCase("web_view")) {
                if (skelFile.exists()) {
                    SkeletonFormat format = SkeletonFormat.BINARY;
                } else if (jsonFile.exists()) {
                    SkeletonFormat format = SkeletonFormat.JSON;
                }
            }
    
    
            // Every listed file must exist; one missing file makes the result false.
            boolean retval = true;
            for (File f : spotFiles) {
                if (! f.exists()) {
                    retval = false;
                }
            }
    
    
            return (retval);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Canonical paths resolve .. and symbolic links before comparing, and the added separator
     * keeps a sibling such as promoX from passing as inside promo.
     */
    private static boolean isWithin(File base, File file) throws IOException {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
    }

    /**
     * Lists only the id, animation, geometry and isNativeAd; used in loadSpots() log lines.
     */
    @Override
    public String toString() {
        return "PromoSpot{" +
                "spotID='" + spotId + '\'' +
                ", animation='" + animation + '\'' +
                ", positionX=" + positionX +
                ", positionY=" + positionY +
                ", rotation=" + rotation +
                ", scaleX=" + scaleX +
                ", scaleY=" + scaleY +
                ", isNativeAd=" + isNativeAd +
                '}';
    }

    /**
     * Stores the spot id, animation, geometry, ad values and folder name, and creates an empty
     * buttonParams; spotType stays unset until loadSpots() maps a type.
     */
    public PromoSpot(String spotID, boolean isNativeAd, String animation, int positionX, int positionY, int rotation, float scaleX, float scaleY, String clickURL, int adWidth, int adHeight, int adDegrees, int loops, int width, String folderName) {
        this.isNativeAd = isNativeAd;

        this.buttonParams = new ParamMap();
        SkeletonFormat skeletonFormat = SkeletonFormat.JSON;

        this.spotId = spotID;
        this.animation = animation;
        this.positionX = positionX;
        this.positionY = positionY;
        this.rotation = rotation;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.adWidth = adWidth;
        this.adHeight = adHeight;
        this.adBoneRotation = adDegrees;
        this.adLoops = loops;
        this.folderName = folderName;
        new ParamMap();
        SpotType defaultType = SpotType.PROMO_ANIM;


    }
}
