/*
 * Turns an entity's string property map into the public fields the game reads. loadSprite and
 * loadSpriteFiltered parse transform and tint and load textures through LevelManager. loadMesh
 * parses per-slice vertices, triangles, UVs and tints and orders the slices by depth, while
 * loadSimpleSprite keeps only the texture path. Each loader builds fresh arrays and assigns them
 * together at the end. copyFrom writes into arrays and maps the target already owns, so the target
 * needs initDefaults first, as the copy constructor does.
 */
package app.effects;

import app.data.SafeMap;
import app.data.Texture;
import app.game.BitmapFont;
import app.game.GeometryUtils;
import app.game.LevelManager;

/**
 * Data object holding parsed level-entity configuration (sprites, meshes, texts).
 * <p>
 * The raw property map of an entity is converted here into a structured
 * representation: position, attribute maps, vertices/triangles and UVs
 * for meshes, tints and textures.
 */
public class LevelObjectData {
    /**
     * One entry per listed path for sprites. For meshes, either one per listed path or the single
     * texture repeated once per slice.
     */
    public Texture[] textures;
    public BitmapFont font;
    public String name;
    public String texture;
    public String type;
    public float[] position;
    public float[] rotation;
    public float[] bounds;
    public float[] scale; //{x,y,z}
    public float[] tint;
    /**
     * One RGBA array per slice, set only by loadMesh when tintColor is a bracketed list without
     * "),(".
     */
    public float[][] tintColors;
    /**
     * One colour list per slice, set only by loadMesh when tintColor contains "),(".
     */
    public float[][][] tintGradients;
    public SafeMap<String, String> attributes;
    public SafeMap<String, String> properties; //raw property map of the entity
    /**
     * Indexed as slice, then vertex, then coordinate. When there is more than one slice, loadMesh
     * reads coordinate 2 of each slice's first vertex for sorting.
     */
    public float[][][] vertices;
    public int[][] triangles;
    public float[][][] uvs;
    public String mapPath;
    public boolean disposed = false;

    /**
     * Defaults come first because copyFrom copies into the existing position, rotation, bounds,
     * scale and tint arrays. The source arrays must be non-null (bounds and rotation excepted) and no longer
     * than 3, 3, 4, 3 and 4 elements, or arraycopy throws.
     */
    public LevelObjectData(LevelObjectData levelObjectData) {
        initDefaults();
        copyFrom(levelObjectData);
    }

    //loads every texture listed in the comma separated "texture" property
    public Texture[] loadTextures(LevelManager loadMaps, SafeMap<String, String> values) {
        // Paths are used exactly as written between commas, with no trimming, and each is resolved
        // against mapPath, so the caller must set mapPath first, as every loader here does.
        String[] texturePaths = values.get("texture").split(",");
        Texture[] result = new Texture[texturePaths.length];
        for (int i = 0; i < texturePaths.length; i++) {
            result[i] = loadMaps.getOrCreateTexture(texturePaths[i], mapPath);
        }
        return result;
    }

    /**
     * Unlike the other fields, font is assigned only when the "font" key is present, so without it
     * the instance keeps whatever font it already had.
     */
    public void loadSprite(LevelManager loadMaps, SafeMap<String, String> values) {
        String n = values.get("name");
        this.mapPath = values.get("mapPath");
        float[] p = GeometryUtils.parseFloatArray(values.get("position"));

        // rotation stays null when absent, while bounds and scale below get defaults. copyFrom
        // then keeps the target's own rotation.
        float[] r = null;
        if (values.containsKey("rotation")) {
            r = GeometryUtils.parseFloatArray(values.get("rotation"));
        }

        float[] b = {0, 0, 0, 0};
        if (values.containsKey("bounds")) {
            b = GeometryUtils.parseFloatArray(values.get("bounds"));
        }

        float[] s = {1, 1, 1};
        if (values.containsKey("scale")) {
            s = GeometryUtils.parseFloatArray(values.get("scale"));
        }

        // The attributes string is split on ";" into entries, and each entry is split on "=" into
        // a key and value.
        SafeMap<String, String> attrs = GeometryUtils.parseKeyValueMap(GeometryUtils.splitString(values.get("attributes"), ";"), "=");

        float[] cc = {1, 1, 1, 1};
        if (attrs != null && attrs.get("tintColor") != null) {
            cc = GeometryUtils.parseFloatArray(attrs.get("tintColor"));
        }

        Texture[] textureArray = null;
        // Textures load only when attrs is non-null and has no "onDemandLoading" key. Otherwise
        // textures stays null, while the texture list remains in properties.
        if (values.containsKey("texture") && attrs != null && !attrs.containsKey("onDemandLoading")) {//textures marked for on-demand loading are not loaded here
            textureArray = loadTextures(loadMaps, values);
        }

        // For example, " sprite " is stored as "SPRITE".
        String type = values.get("type").trim().toUpperCase();

        if (values.containsKey("font")) {
            font = loadMaps.getOrCreatePathDef(values.get("font"), mapPath);
        }

        //apply data
        this.name = n;
        this.position = p;
        this.rotation = r;
        this.bounds = b;
        this.scale = s;
        this.tint = cc;
        this.attributes = attrs;
        this.properties = values;
        this.textures = textureArray;
        this.type = type;
    }

    //same as loadSprite, but unless forceBigAtlas is set the textures are loaded with atlas type NONE
    public void loadSpriteFiltered(LevelManager loadMaps, SafeMap<String, String> values, boolean forceBigAtlas) {
        String n = values.get("name");
        this.mapPath = values.get("mapPath");
        float[] p = GeometryUtils.parseFloatArray(values.get("position"));

        float[] r = null;
        if (values.containsKey("rotation")) {
            r = GeometryUtils.parseFloatArray(values.get("rotation"));
        }

        float[] b = {0, 0, 0, 0};
        if (values.containsKey("bounds")) {
            b = GeometryUtils.parseFloatArray(values.get("bounds"));
        }

        float[] s = {1, 1, 1};
        if (values.containsKey("scale")) {
            s = GeometryUtils.parseFloatArray(values.get("scale"));
        }

        SafeMap<String, String> attrs = GeometryUtils.parseKeyValueMap(GeometryUtils.splitString(values.get("attributes"), ";"), "=");

        float[] cc = {1, 1, 1, 1};
        if (attrs != null && attrs.get("tintColor") != null) {
            cc = GeometryUtils.parseFloatArray(attrs.get("tintColor"));
        }

        // setType is static on Texture, so the NONE setting affects every texture load until
        // restoreType runs. The pair therefore encloses only this entity's loadTextures call.
        if (!forceBigAtlas) {
            Texture.setType(Texture.AtlasType.NONE);
        }

        Texture[] textureArray = null;
        if (values.containsKey("texture") && attrs != null && !attrs.containsKey("onDemandLoading")) {//textures marked for on-demand loading are not loaded here
            textureArray = loadTextures(loadMaps, values);
        }

        if (!forceBigAtlas) {
            Texture.restoreType();
        }

        String type = values.get("type").trim().toUpperCase();

        if (values.containsKey("font")) {
            font = loadMaps.getOrCreatePathDef(values.get("font"), mapPath);
        }

        //apply data
        this.name = n;
        this.position = p;
        this.rotation = r;
        this.bounds = b;
        this.scale = s;
        this.tint = cc;
        this.attributes = attrs;
        this.properties = values;
        this.textures = textureArray;
        this.type = type;
    }

    public void loadMesh(LevelManager loadMaps, SafeMap<String, String> values) {
        String n = values.get("name");
        this.mapPath = values.get("mapPath");

        float[] p = GeometryUtils.parseFloatArray(values.get("position")); //{x,y,z}
        float[] b = GeometryUtils.parseFloatArray(values.get("bounds"));

        //one vertex list per slice, a single list is wrapped into a one-element array
        float[][][] v;
        // A leading "[" marks several slices. The string is split on "],[" into slices and then on
        // "),(" into points, so "[(0,0,1),(1,0,1)],[(0,0,0)]" gives two slices of two and one
        // points.
        if (values.get("vertices").startsWith("[")) {
            String[] vertex3dData = GeometryUtils.splitString(values.get("vertices"), "],[");
            v = new float[vertex3dData.length][][];
            for (int i = 0; i < vertex3dData.length; i++) {
                String[] xyzStr = GeometryUtils.splitString(vertex3dData[i], "),(");
                v[i] = GeometryUtils.parseFloatMatrix(xyzStr);
            }
        } else {
            String[] vertices2dData = GeometryUtils.splitString(values.get("vertices"), "),(");
            v = new float[1][][];
            v[0] = GeometryUtils.parseFloatMatrix(vertices2dData);
        }

        //triangle indices are stored flat, each slice takes as many as it has vertices
        int[][] triangles;
        if (values.get("vertices").startsWith("[")) {
            triangles = new int[v.length][];
            // The flat index list must hold at least as many entries as all slices have vertices
            // together, or the copy below reads past its end.
            int[] tempTriangles = GeometryUtils.parseIntArray(GeometryUtils.splitString(values.get("triangles"), ","));
            int tempI = 0;
            for (int j = 0; j < v.length; j++) {
                triangles[j] = new int[v[j].length];
                for (int k = 0; k < triangles[j].length; k++) {
                    // Slice j reads from the sum of the earlier slices' lengths, so with slices of
                    // 4 vertices the second takes entries 4 to 7.
                    triangles[j][k] = tempTriangles[tempI + k];
                }
                tempI += triangles[j].length;
            }
        } else {
            triangles = new int[1][];
            // A single slice keeps the whole index list, whatever its length.
            triangles[0] = GeometryUtils.parseIntArray(GeometryUtils.splitString(values.get("triangles"), ","));
        }

        float[][][] u;
        // Uses the same format as vertices. The depth sort swaps u[i] with u[j], so there must be
        // at least as many UV slices as vertex slices.
        if (values.get("uvs").startsWith("[")) {
            String[] uvData = GeometryUtils.splitString(values.get("uvs"), "],[");
            u = new float[uvData.length][][];
            for (int i = 0; i < uvData.length; i++) {
                String[] uvStr = GeometryUtils.splitString(uvData[i], "),(");
                u[i] = GeometryUtils.parseFloatMatrix(uvStr);
            }
        } else {
            String[] uvData = GeometryUtils.splitString(values.get("uvs"), "),(");
            u = new float[1][][];
            u[0] = GeometryUtils.parseFloatMatrix(uvData);
        }

        Texture[] textureArray;
        // A comma list gives one texture per path, and it needs at least one entry per slice
        // because the sort swaps textureArray entries. A single path such as "a.png" with three
        // slices yields three references to the same Texture.
        if (values.get("texture").contains(",")) {
            String[] textureData = values.get("texture").split(",");
            textureArray = new Texture[textureData.length];
            for (int i = 0; i < textureArray.length; i++)
                textureArray[i] = loadMaps.getOrCreateTexture(textureData[i], mapPath);
        } else {
            Texture singleTexture = loadMaps.getOrCreateTexture(values.get("texture"), mapPath);
            textureArray = new Texture[v.length];
            for (int i = 0; i < textureArray.length; i++) {
                textureArray[i] = singleTexture;
            }
        }

        // attrs is dereferenced below without a null check, so a mesh's attributes must parse to a
        // map.
        SafeMap<String, String> attrs = GeometryUtils.parseKeyValueMap(GeometryUtils.splitString(values.get("attributes"), ";"), "=");
        float[] cc = {1, 1, 1, 1};
        float[][] cgSlice = null;
        float[][][] cg = null;
        if (attrs.containsKey("tintColor")) {
            String temp = attrs.get("tintColor");
            // The "),(" test must come first because gradient strings also start with "[".
            // "[(..),(..)],[..]" yields per-slice gradients, "[r,g,b,a],[..]" yields one colour
            // per slice, and anything else is a single colour.
            if (temp.contains("),(")) {
                String[] tintData = GeometryUtils.splitString(attrs.get("tintColor"), "],[");
                cg = new float[tintData.length][][];
                for (int i = 0; i < tintData.length; i++) {
                    String[] tintStr = GeometryUtils.splitString(tintData[i], "),(");
                    cg[i] = GeometryUtils.parseFloatMatrix(tintStr);
                }
            } else if (temp.startsWith("[")) {
                String[] tintData = GeometryUtils.splitString(attrs.get("tintColor"), "],[");
                cgSlice = new float[tintData.length][];
                for (int i = 0; i < tintData.length; i++) {
                    cgSlice[i] = GeometryUtils.parseFloatArray(tintData[i]);
                }
            } else {
                cc = GeometryUtils.parseFloatArray(attrs.get("tintColor"));
            }
        }

        //sort slices by the z value of their first vertex
        if (v.length > 1) {
            // Exchange sort on the first vertex's z, ascending, moving each slice's vertices, UVs,
            // triangles and texture together. For z values 5, 2, 3: pass one swaps 5 and 2, giving
            // 2, 5, 3. Pass two swaps 5 and 3, giving 2, 3, 5.
            int i = 0;
            while (i < v.length - 1) {
                int j = i + 1;
                while (j < v.length) {
                    //compare element
                    if (v[i][0][2] > v[j][0][2]) {
                        float[][] fBuffer = v[i];
                        v[i] = v[j];
                        v[j] = fBuffer;

                        float[][] uvBuffer = u[i];
                        u[i] = u[j];
                        u[j] = uvBuffer;

                        int[] triangleBuffer = triangles[i];
                        triangles[i] = triangles[j];
                        triangles[j] = triangleBuffer;

                        Texture texBuffer = textureArray[i];
                        textureArray[i] = textureArray[j];
                        textureArray[j] = texBuffer;
                    }
                    j++;
                }
                i++;
            }
        }

        //apply data
        this.name = n;
        this.position = p;
        // Meshes always get zero rotation and unit scale. loadMesh sets neither type nor font.
        this.rotation = new float[]{0, 0, 0};
        this.scale = new float[]{1, 1, 1};

        this.vertices = v;
        this.triangles = triangles;
        this.uvs = u;

        this.bounds = b;
        this.tintGradients = cg;
        this.tintColors = cgSlice;
        this.tint = cc;

        this.attributes = attrs;
        this.properties = values;
        this.textures = textureArray;
    }

    /**
     * Stores the texture path in texture without loading it. rotation and scale are parsed whether
     * or not they are present, while bounds stays null when absent, which copyFrom then skips.
     */
    public void loadSimpleSprite(LevelManager loadMaps, SafeMap<String, String> values) {
        String n = values.get("name");
        this.mapPath = values.get("mapPath");
        float[] p = GeometryUtils.parseFloatArray(values.get("position"));
        float[] r = GeometryUtils.parseFloatArray(values.get("rotation"));
        float[] b = null;
        if (values.containsKey("bounds")) {
            b = GeometryUtils.parseFloatArray(values.get("bounds"));
        }
        float[] s = GeometryUtils.parseFloatArray(values.get("scale"));

        SafeMap<String, String> attrs = GeometryUtils.parseKeyValueMap(GeometryUtils.splitString(values.get("attributes"), ";"), "=");

        float[] cc = {1, 1, 1, 1};
        if (attrs != null && attrs.get("tintColor") != null) {
            cc = GeometryUtils.parseFloatArray(attrs.get("tintColor"));
        }
        String tex = values.get("texture");

        this.name = n;
        this.position = p;
        this.rotation = r;
        this.bounds = b;
        this.scale = s;
        this.tint = cc;
        this.attributes = attrs;
        this.properties = values;
        this.texture = tex;
    }

    /**
     * Array contents are copied element by element, so the target keeps its own arrays. textures,
     * font and texture are shared by reference, and attributes and properties go through copyMap
     * into the target's existing maps. A null rotation or bounds in the source leaves the target's
     * values as they were.
     */
    public void copyFrom(LevelObjectData levelObjectData) {
        name = levelObjectData.name;

        System.arraycopy(levelObjectData.position, 0, position, 0, levelObjectData.position.length);
        if (levelObjectData.rotation != null) {
            System.arraycopy(levelObjectData.rotation, 0, rotation, 0, levelObjectData.rotation.length);
        }

        if (levelObjectData.bounds != null) {
            System.arraycopy(levelObjectData.bounds, 0, bounds, 0, levelObjectData.bounds.length);
        }
        System.arraycopy(levelObjectData.scale, 0, scale, 0, levelObjectData.scale.length);
        System.arraycopy(levelObjectData.tint, 0, tint, 0, levelObjectData.tint.length);

        textures = levelObjectData.textures;
        font = levelObjectData.font;
        texture = levelObjectData.texture;
        GeometryUtils.copyMap(levelObjectData.attributes, attributes);

        GeometryUtils.copyMap(levelObjectData.properties, properties);

        type = levelObjectData.type;
        mapPath = levelObjectData.mapPath;
    }

    /**
     * Creates the arrays and maps that copyFrom fills. Tint defaults to 255 per channel here,
     * while the sprite loaders use 1 per channel when tintColor is absent.
     */
    public void initDefaults() {
        this.name = "";
        this.position = new float[]{0, 0, 0};
        this.rotation = new float[]{0, 0, 0};
        this.bounds = new float[]{0, 0, 0, 0};
        this.scale = new float[]{1, 1, 1};
        this.tint = new float[]{255, 255, 255, 255};
        this.attributes = new SafeMap<String, String>();
        this.properties = new SafeMap<String, String>();
    }

    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;

        position = null;
        rotation = null;
        bounds = null;
        scale = null;
        tint = null;
        tintColors = null;
        tintGradients = null;

        textures = null;
        // The font, like the textures, is only dropped: it belongs to LevelManager's cachedDefs,
        // which dispose it with the level, and other entities and copyFrom copies share it.
        font = null;
        attributes = null;
        properties = null;

        vertices = null;
        triangles = null;
        uvs = null;

        disposed = false;
        disposed = true;

        position = null;
        rotation = null;
        bounds = null;
        scale = null;
        tint = null;
        tintGradients = null;

        textures = null;
        font = null;
        attributes = null;
        properties = null;

        vertices = null;
        triangles = null;
        uvs = null;

        disposed = false;
    }

    /**
     * Leaves every array and map null, so call initDefaults or a loader before copyFrom targets
     * this instance.
     */
    public LevelObjectData() {
    }

}
