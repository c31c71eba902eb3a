/*
 * Loads a Spine skeleton, binary or JSON, with its texture atlas from one folder and prepares its
 * event timelines for playback. load normalizes the folder path, reads the atlas and skeleton
 * data, records whether any slot blends additively, then calls buildEventIndices. That method
 * rewrites sound events in place, preloads their sounds and particle effects, and fills
 * indexLists. The atlas, data and index lists stay in public fields until dispose or
 * releaseResources clears them.
 */
package app.entity.bone;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.utils.Array;
import com.esotericsoftware.spine.Animation;
import com.esotericsoftware.spine.BlendMode;
import com.esotericsoftware.spine.Event;
import com.esotericsoftware.spine.SkeletonBinary;
import com.esotericsoftware.spine.SkeletonData;
import com.esotericsoftware.spine.SkeletonJson;
import com.esotericsoftware.spine.SlotData;
import app.data.SafeMap;
import app.data.Texture;
import app.editor.ErrorReporter;
import app.effects.EffectCache;
import app.effects.GameManager;
import app.effects.SoundManager;
import app.game.BundleManager;
import app.game.GeometryUtils;

public class SkeletonAnimation {
    public TextureAtlas atlas;
    /**
     * Key 1 holds sound ids of looping events in stopOnAnimChange mode, and key 2 holds those in
     * continuePlaying mode.
     */
    public SafeMap<Integer, int[]> indexLists;
    public String name;
    public SkeletonData skeleton;
    public boolean disposing = false;
    /**
     * Set by load; SkeletonParticleEffect sends skeletons with this flag to AdditiveObjectManager.
     */
    public boolean hasAdditive;

    public SkeletonAnimation(String path, float scale) {
        load(path, scale, false);
    }

    public SkeletonAnimation(String path, float scale, boolean isJson) {
        load(path, scale, isJson);
    }

    public SkeletonAnimation() {
    }

    public void dispose() {
        // Guards against a nested call disposing the atlas twice while disposal is in progress.
        if (this.disposing) {
            return;
        }
        this.disposing = true;
        TextureAtlas currentAtlas = this.atlas;
        if (currentAtlas != null) {
            currentAtlas.dispose();
        }
        this.atlas = null;
        this.skeleton = null;
        this.indexLists = null;
        this.disposing = false;
    }

    /**
     * Gives the index list key for a mode string: "stopOnAnimChange" is 1, "continuePlaying" is 2,
     * and anything else is -1, which puts the id in neither list.
     */
    public final int eventCode(String str) {
        str.hashCode();
        if (str.equals("continuePlaying")) {
            return 2;
        }
        return !str.equals("stopOnAnimChange") ? -1 : 1;
    }

    /**
     * Requires skeleton to be set. A processed 555 event keeps a packed float that no longer
     * equals 555.
     */
    public final void buildEventIndices() {
        this.indexLists = new SafeMap<>();
        // Arrays grow by one per match, so a sound used by several looping events is listed once
        // per event.
        int[] stopOnChangeIds = new int[0];
        int[] continueIds = new int[0];
        Array<Animation> animations = this.skeleton.getAnimations();
        for (int i = 0; i < animations.size; i++) {
            Array<Animation.Timeline> timelines = animations.get(i).getTimelines();
            for (int i2 = 0; i2 < timelines.size; i2++) {
                if (timelines.get(i2) instanceof Animation.EventTimeline) {
                    Animation.EventTimeline eventTimeline = (Animation.EventTimeline) timelines.get(i2);
                    for (int i3 = 0; i3 < eventTimeline.getEvents().length; i3++) {
                        Event event = eventTimeline.getEvents()[i3];
                        if (event.getFloat() == 555.0f) {
                            // Sound event data: "name|loopCount|mode|volume"
                            String[] splitString = GeometryUtils.splitString(event.getString(), "|");
                            // Spaces become underscores: a first field of "big hit " gives
                            // big_hit.
                            String soundName = splitString[0].trim().replace(" ", "_");
                            // The count is optional and defaults to 1; a non-numeric count makes
                            // parseInt throw.
                            int loopCount = splitString.length > 1 ? Integer.parseInt(splitString[1].trim()) : 1;
                            int soundIdForPath = SoundManager.soundIdForPath(soundName);
                            SoundManager.preloadSound(soundIdForPath);
                            event.setInt(soundIdForPath);
                            // A count of -1 marks a looping sound and requires a third field
                            // giving the mode.
                            if (loopCount == -1) {
                                event.setFloat(557.0f);
                                int eventCode = eventCode(splitString[2].trim());
                                if (eventCode == 1) {
                                    stopOnChangeIds = GeometryUtils.growIntArray(stopOnChangeIds, 1);
                                    stopOnChangeIds[stopOnChangeIds.length - 1] = soundIdForPath;
                                } else if (eventCode == 2) {
                                    continueIds = GeometryUtils.growIntArray(continueIds, 1);
                                    continueIds[continueIds.length - 1] = soundIdForPath;
                                }
                            }
                            // For example, 555 with volume 0.5 becomes (555 << 4) | 5 = 8885; a
                            // looping event starts from 557 instead.
                            event.setFloat(packEventData((int) event.getFloat(), splitString));
                        } else if (event.getFloat() == 556.0f) {
                            // A 556 event holds only a sound name and is not packed.
                            int soundIdForPath2 = SoundManager.soundIdForPath(event.getString().trim().replace(" ", "_"));
                            SoundManager.preloadSound(soundIdForPath2);
                            event.setInt(soundIdForPath2);
                        } else if (event.getInt() == 6000 && GameManager.gameReady) {
                            // Example: "sparks\big,2" becomes
                            // "Images/GameObjects/particleEffects/sparks/big/".
                            String effectPath = ("Images/GameObjects/particleEffects/" + event.getString().split(",")[0]).replace("\\", "/");
                            if (effectPath.startsWith("/")) {
                                effectPath = effectPath.substring(1);
                            }
                            if (!effectPath.endsWith("/")) {
                                effectPath = effectPath + "/";
                            }
                            EffectCache.getInstance().preload(effectPath);
                        }
                    }
                }
            }
        }
        this.indexLists.put(1, stopOnChangeIds);
        this.indexLists.put(2, continueIds);
    }

    public void setName(String str) {
        this.name = str;
    }

    public final boolean allowsFlip(String str) {
        return (str.contains("boosters") || str.contains("jackpot") || str.contains("mole") || str.contains("whitemonkey") || str.contains("plant") || str.contains("armadillo") || str.contains("pausescreen") || str.contains("tutorial") || str.contains("menu")) ? false : true;
    }

    /**
     * The marker goes in bits 4 and up and the volume times ten, truncated, in the low bits;
     * without a fourth field the volume is 1.0, so 555 gives 8880 | 10 = 8890.
     */
    public final int packEventData(int i, String[] strArr) {
        return (i << 4) | ((int) ((strArr.length > 3 ? Float.parseFloat(strArr[3]) : 1.0f) * 10.0f));
    }

    public void releaseResources() {
        TextureAtlas currentAtlas = this.atlas;
        if (currentAtlas != null) {
            currentAtlas.dispose();
        }
        this.atlas = null;
        this.skeleton = null;
    }

    /**
     * The atlas is read first because both readers take it to resolve attachments.
     */
    public final void load(String path, float scale, boolean isJson) {
        // Example: "Spine\hero" becomes "Spine/hero/", so files are read from
        // "Spine/hero/skeleton.atlas" and so on.
        String basePath = path.replace("\\", "/");
        if (!basePath.endsWith("/")) {
            basePath = basePath + "/";
        }
        // A zero scale is only reported; loading continues with it.
        if (scale == 0.0f) {
            ErrorReporter.report("Scale is 0 for skeleton :" + basePath, 1);
        }
        String skeletonPath = basePath + "skeleton";
        this.atlas = Texture.loadAtlasRegion(skeletonPath + ".atlas");
        if (isJson) {
            SkeletonJson jsonLoader = new SkeletonJson(this.atlas);
            jsonLoader.setScale(scale);
            // When prepareBundle returns true the method returns early: atlas is set, but skeleton
            // stays null and no indices, additive flag or name are set.
            if (BundleManager.prepareBundle(skeletonPath + ".json")) {
                return;
            }
            this.skeleton = jsonLoader.readSkeletonData(BundleManager.getBundleFile(skeletonPath + ".json"));
        } else {
            SkeletonBinary binaryLoader = new SkeletonBinary(this.atlas);
            binaryLoader.setScale(scale);
            if (BundleManager.prepareBundle(skeletonPath + ".skel")) {
                return;
            }
            this.skeleton = binaryLoader.readSkeletonData(BundleManager.getBundleFile(skeletonPath + ".skel"));
            if (allowsFlip(skeletonPath.toLowerCase())) {
                // The customised runtime prepared flippable data here; the 3.5 Skeleton flips at
                // draw time (setFlipX/setFlipY), so the data needs no preparation.
            }
        }
        this.skeleton.setName(skeletonPath);
        Array<SlotData> slots = this.skeleton.getSlots();
        // Reset first so a reload reflects only the new slots; the scan stops at the first
        // additive slot.
        this.hasAdditive = false;
        for (int i = 0; i < slots.size; i++) {
            if (slots.get(i).getBlendMode() == BlendMode.additive) {
                this.hasAdditive = true;
                break;
            }
        }
        buildEventIndices();
        setName(skeletonPath);
    }
}
