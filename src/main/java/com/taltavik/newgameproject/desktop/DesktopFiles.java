/*
 * Wraps the Lwjgl3 Files object so that internal paths resolve against an assets folder, while
 * every other file type passes straight to the wrapped object. install swaps the wrapper into
 * Gdx.files once. internal and getFileHandle(Internal) then return AssetHandle, an inner class
 * whose file() joins its stored relative path to assetsDir on every call. Its navigation methods
 * return AssetHandles that hold relative paths too, so children, siblings and parents stay inside
 * the assets folder.
 */
package com.taltavik.newgameproject.desktop;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.File;

/**
 * The desktop's Gdx.files: Lwjgl3's files, with the internal (read-only asset) files read from the
 * assets folder, as the Android build reads them from its apk.
 */
public class DesktopFiles implements Files {
    /** The game's assets, relative to the working directory (the project folder) unless absolute. */
    public static final String DEFAULT_ASSETS = "src/main/assets";

    public final Files files;
    /** Where internal paths are looked up first; null: the working directory, as Lwjgl3 does. */
    public final File assetsDir;

    public DesktopFiles(Files files, File assetsDir) {
        this.files = files;
        this.assetsDir = assetsDir;
    }

    /**
     * Puts the assets folder (system property assets.dir, else src/main/assets) under Gdx.files.
     * Missing files still fall back to the class path, as with Lwjgl3's internal files.
     */
    public static void install() {
        File dir = new File(System.getProperty("assets.dir", DEFAULT_ASSETS));
        // Only a directory counts: with no assets folder, Gdx.files stays Lwjgl3's. The instanceof
        // test keeps a second install from wrapping the wrapper.
        if (dir.isDirectory() && !(Gdx.files instanceof DesktopFiles))
            Gdx.files = new DesktopFiles(Gdx.files, dir.getAbsoluteFile());
    }

    /** An internal file whose path stays the asset path while its file lies in the assets folder. */
    public class AssetHandle extends FileHandle {
        public AssetHandle(File file) {
            super(file, FileType.Internal);
        }

        /**
         * The game cuts the leading slash off asset paths ("/donotdelete/x.png"), so the absolute
         * path of a file dropped on the window (the editor's imports) arrives without it: where no
         * asset has the path, the file of that path from the root is read.
         */
        @Override
        public File file() {
            // For example, with assetsDir /p/src/main/assets, "ui/x.png" resolves to
            // /p/src/main/assets/ui/x.png. If that file is missing and the path is "home/u/a.png"
            // while /home/u/a.png exists, the latter is returned.
            File asset = new File(assetsDir, file.getPath());
            File fromRoot = new File(File.separator + file.getPath());
            // The empty path (the root handle that parent() returns) is excluded, so it never
            // resolves to the filesystem root.
            if (!asset.exists() && file.getPath().length() > 0 && fromRoot.exists())
                return fromRoot;
            return asset;
        }

        @Override
        public FileHandle child(String name) {
            // The root handle has an empty path, so its child is the bare name rather than a path
            // that starts with a separator.
            return new AssetHandle(file.getPath().length() == 0 ? new File(name) : new File(file, name));
        }

        @Override
        public FileHandle sibling(String name) {
            // getParent is null for a top-level name, and new File((String) null, name) is then
            // just name, so the siblings of a top-level file stay at the top level.
            return new AssetHandle(new File(file.getParent(), name));
        }

        @Override
        public FileHandle parent() {
            File parent = file.getParentFile();
            // The top of the assets tree is an empty path rather than null, which gives the root
            // handle that child() handles specially.
            return new AssetHandle(parent == null ? new File("") : parent);
        }
    }

    @Override
    public FileHandle getFileHandle(String path, FileType type) {
        // Only Internal is redirected; Classpath, External, Absolute and Local go unchanged to the
        // wrapped Lwjgl3 object.
        return type == FileType.Internal ? internal(path) : files.getFileHandle(path, type);
    }

    @Override
    public FileHandle internal(String path) {
        return new AssetHandle(new File(path));
    }

    @Override
    public FileHandle classpath(String path) {
        return files.classpath(path);
    }

    @Override
    public FileHandle external(String path) {
        return files.external(path);
    }

    @Override
    public FileHandle absolute(String path) {
        return files.absolute(path);
    }

    @Override
    public FileHandle local(String path) {
        return files.local(path);
    }

    @Override
    public String getExternalStoragePath() {
        return files.getExternalStoragePath();
    }

    @Override
    public boolean isExternalStorageAvailable() {
        return files.isExternalStorageAvailable();
    }

    @Override
    public String getLocalStoragePath() {
        return files.getLocalStoragePath();
    }

    @Override
    public boolean isLocalStorageAvailable() {
        return files.isLocalStorageAvailable();
    }
}
