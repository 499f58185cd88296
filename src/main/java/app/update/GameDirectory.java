package app.update;

import java.io.File;

/**
 * One game install: a package for one Android user, with the folder under that user's shared
 * storage that the payload is written into. Shell scripts, the bridge and the Data-direct importer
 * all take their paths from here.
 */
public final class GameDirectory {
    /**
     * The versions shown on the region (server) screen, by region index.
     */
    public static final String[] packageNames = {"com.example.game.cn", "com.example.game.global", "com.example.game.asia"};
    /**
     * The games of the library, by library index: codev 0, uam 1, sgame 2.
     */
    public static final String[] libraryPackages = {"com.tencent.tmgp.codev", "com.tencent.mf.uam", "com.tencent.tmgp.sgame"};
    public static final String[] regionTitles = {"国服", "国际服", "亚服"};
    public static final String[] libraryTitles = {"无畏契约", "暗区突围", "王者荣耀"};

    public final String packageName;
    public final int userId;

    public GameDirectory(String packageName, int userId) {
        this.packageName = packageName;
        this.userId = userId;
    }

    public static boolean isValidPackageName(String name) {
        return name != null && name.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
    }

    // A version is one of the packages this app knows, a region version or a library game.
    public static boolean isValidVersion(String name) {
        return indexOf(packageNames, name) >= 0 || indexOf(libraryPackages, name) >= 0;
    }

    public static String titleOf(String name) {
        int library = indexOf(libraryPackages, name);
        if (library >= 0) return libraryTitles[library];
        int region = indexOf(packageNames, name);
        if (region >= 0) return regionTitles[region];
        return name;
    }

    public static int indexOf(String[] names, String name) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) return i;
        }
        return -1;
    }

    // The user's shared storage, e.g. "/storage/emulated/0".
    public String getBasePath() {
        return "/storage/emulated/" + userId;
    }

    // The game's own data folder, e.g. "/storage/emulated/0/Android/data/com.tencent.tmgp.sgame".
    public String getRootPath() {
        return getBasePath() + "/Android/data/" + packageName;
    }

    // The folder that holds the target file.
    public String getDirPath() {
        return getRootPath() + "/files";
    }

    // The folder the user grants for Data direct; the same folder that holds the target file.
    public String getPath() {
        return getDirPath();
    }

    public File getDirectory() {
        return new File(getDirPath());
    }

    /**
     * Names this install in file names, shell paths and preference keys, e.g.
     * "com.tencent.tmgp.sgame_0".
     */
    public String getId() {
        return packageName + "_" + userId;
    }

    public String label() {
        return "用户 " + userId;
    }

    public String getSummary() {
        return titleOf(packageName) + "（" + label() + "）\n" + getPath();
    }

    /**
     * The library games are written once before launch; the region versions are imported while
     * the game starts.
     */
    public boolean importsBeforeLaunch() {
        return indexOf(libraryPackages, packageName) >= 0;
    }

    // The folder lies under Android/data, which the system restricts and Data direct reaches.
    public boolean isSafAccess() {
        return getDirPath().startsWith(getBasePath() + "/Android/data/");
    }

    // The folder is the game's data root itself.
    public boolean isSafRootAccess() {
        return getDirPath().equals(getRootPath());
    }
}
