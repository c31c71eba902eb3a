/*
 * Static registry of the game's levels and their saved progress. loadLevels fills the list with
 * levels 0 to 30 in order, so a level's number equals its list index, which getLevelRank and
 * unlockNextLevel depend on. The select methods set currentLevel, and completeLevel,
 * unlockNextLevel, getNextLevel and isCurrentLevelLast all read it, so a level has to be selected
 * first. Progress is saved through Storage under a LEVEL_STATUS_ key per level and under
 * lastLevelUnlocked.
 */
package app.effects;

import app.data.ItemList;
import app.data.Storage;
import app.editor.ErrorReporter;
import app.gameplay.scene.GameSettings;
import app.menu.levelselect.GameplayScreen;

public class LevelManager {

    public static ItemList<LevelInfo> levels;
    public static ItemList<Integer> levelIndexes;
    public static int completedCount;
    public static LevelInfo currentLevel;
    public static int lastUnlockedLevel;

    public static void selectLevelByName(String name) {
        for (int i = 0; i < levels.size(); i++) {
            LevelInfo level = levels.get(i);
            // Compares the name with the level number written in decimal, so "12" selects level
            // 12; if nothing matches, currentLevel stays as it was and an error is reported.
            if (name.equals("" + level.getLevelNumber())) {
                currentLevel = level;
                return;
            }
        }
        ErrorReporter.error("Level not found in list: " + name);
    }

    public static void completeLevel(int time, int rank) {
        LevelInfo currentLevel = getCurrentLevel();
        int previousRank = getLevelRank(currentLevel.getLevelNumber());
        // A stored rank of 0 counts as no previous rank; otherwise the lower of the old and new
        // rank is kept. Example: previous 2 and new 3 store 2, while previous 0 and new 3 store 3.
        if (previousRank != 0 && previousRank < rank) {
            rank = previousRank;
        }
        // Saved as time and rank joined by an underscore, so time 95 with rank 2 gives "95_2".
        Storage.putString("LEVEL_STATUS_" + currentLevel.getLevelNumber(), time + "_" + rank);
        currentLevel.setCompleted(true);
        currentLevel.setUnlocked(true);
        currentLevel.setStars(rank);
        // The completion time is also written into the level's name field as a decimal string.
        currentLevel.setLevelName("" + time);

        int highScore = LevelManager.currentLevel.getScore();

        // The score only rises: it is replaced only when the gameplay screen's recordCount is
        // higher.
        if (GameplayScreen.instanceGetter().recordCount > highScore) {
            highScore = GameplayScreen.instanceGetter().recordCount;
            LevelManager.currentLevel.setScore(highScore);
        }

        GameSettings.saveCoins();

    }
    
    public static void saveLastUnlockedLevel() {
        Storage.putString("lastLevelUnlocked", "" + lastUnlockedLevel);
    }

    public static void unlockNextLevel() {
        // Stop if current level is the last one
        if (isCurrentLevelLast()) {
            return;
        }

        int nextId = currentLevel.getLevelNumber() + 1;
        // A missing key reads as "---", and only then is UNLOCKED written, so a level that already
        // holds a saved time and rank, or is already unlocked, is left alone.
        if (Storage.getString("LEVEL_STATUS_" + nextId, "---").equals("---")) {
            Storage.putString("LEVEL_STATUS_" + nextId, "UNLOCKED");
            // Indexes the list by level number. This relies on loadLevels() adding level N at
            // index N. The unlocked flag set here is the one isLevelUnlocked() reads.
            levels.get(nextId).setUnlocked(true);

            // Set last unlocked level as the new level
            unlockLevel(nextId);
        }
    }
    
    public static void clearLevels() {
        levels = new ItemList<>();
        currentLevel = null;
        lastUnlockedLevel = 0;
    }
    
    public static void loadLevels() {
        levels = new ItemList<>();
        levelIndexes = new ItemList<>();
        // Each add appends, so level N ends up at index N; reordering or skipping entries would
        // break every lookup that uses a level number as an index.
        levels.add(LevelInfo.forLevel(0));
        levels.add(LevelInfo.forLevel(1));
        levels.add(LevelInfo.forLevel(2));
        levels.add(LevelInfo.forLevel(3));
        levels.add(LevelInfo.forLevel(4));
        levels.add(LevelInfo.forLevel(5));
        levels.add(LevelInfo.forLevel(6));
        levels.add(LevelInfo.forLevel(7));
        levels.add(LevelInfo.forLevel(8));

        levels.add(LevelInfo.forLevel(9));

        levels.add(LevelInfo.forLevel(10));
        levels.add(LevelInfo.forLevel(11));
        levels.add(LevelInfo.forLevel(12));
        levels.add(LevelInfo.forLevel(13));
        levels.add(LevelInfo.forLevel(14));
        levels.add(LevelInfo.forLevel(15));
        levels.add(LevelInfo.forLevel(16));

        levels.add(LevelInfo.forLevel(17));
        levels.add(LevelInfo.forLevel(18));

        levels.add(LevelInfo.forLevel(19));
        levels.add(LevelInfo.forLevel(20));

        levels.add(LevelInfo.forLevel(21));

        levels.add(LevelInfo.forLevel(22));
        levels.add(LevelInfo.forLevel(23));
        levels.add(LevelInfo.forLevel(24));
        levels.add(LevelInfo.forLevel(25));


        levels.add(LevelInfo.forLevel(26));
        levels.add(LevelInfo.forLevel(27));

        levels.add(LevelInfo.forLevel(28));
        levels.add(LevelInfo.forLevel(29));
        levels.add(LevelInfo.forLevel(30));

        // Saves whatever lastUnlockedLevel holds at this point, which is 0 after clearLevels.
        saveLastUnlockedLevel();
    }
    
    public static LevelInfo getCurrentLevel() {
        return currentLevel;
    }
    
    public static int getLevelId(int index) {
        // Parses the level's getDifficultTime string as an int; a non-numeric value throws
        // NumberFormatException.
        return Integer.parseInt(levels.get(index).getDifficultTime());
    }
    
    public static int getLastLevelIndex() {
        return levels.size() - 1;
    }
    
    public static int getHighestCompletedLevel() {
        int maxIndex = 0;
        // Returns the number of the last completed level (0 to 30), or 0 if none.
        for (int i = 0; i < levels.size(); i++) {
            // The scan runs in ascending order, so the completed entry latest in the list wins
            // even if earlier entries are not completed.
            if (levels.get(i).getCompleted()) {
                maxIndex = levels.get(i).getLevelNumber();
            }
        }
        return maxIndex;
    }
    
    public static int getSavedLastUnlockedLevel() {
        return Integer.parseInt(Storage.getString("lastLevelUnlocked", "0"));
    }
    
    public static int getLastUnlockedLevel() {
        return lastUnlockedLevel;
    }
    
    public static String getLevelFolder(LevelInfo level) {

        if (level != null) {
            // Level 0's folder already ends in a slash and the others do not; getLevelFilePath
            // allows for this.
            if(level.getLevelNumber() == 0) {
                return "maps/0Test/";
            }
            return "maps/Level" + level.getLevelNumber();
        } else {
            return null;
        }
    }

    public static String getLevelFilePath(LevelInfo level) {

        // Level 0 gives "maps/0Test/0Test.map", and level 12 gives "maps/Level12/level12.map".
        if (level.getLevelNumber() == 0) {
            return getLevelFolder(level)+ "0Test.map";
        }
        return getLevelFolder(level)+ "/level" + level.getLevelNumber() + ".map";
    }

    public static int getLevelStars(int index) {
        // Parses the level's getModerateTime string as an int.
        return Integer.parseInt(levels.get(index).getModerateTime());
    }

    public static int getLevelOrder(int index) {
        return levels.get(index).order;
    }
    
    public static LevelInfo getNextLevel() {
        int levelIndex = levels.indexOf(currentLevel);
        int lastLevelIdx = getLastLevelIndex();
        // Returns null when currentLevel is the final entry; otherwise returns the entry after it.
        if (levelIndex == lastLevelIdx) {
            return null;
        }
        return levels.get(levelIndex + 1);
    }
    
    public static int getLevelRank(int index) {
        // Takes a level number and uses it as a list index, which works because loadLevels stores
        // level N at index N.
        return levels.get(index).getStars();
    }
    
    public static void initLevels() {
        loadLevels();
    }
    
    public static boolean isCurrentLevelLast() {
        return isLastLevel(currentLevel);
    }
    
    public static boolean isLastLevel(LevelInfo level) {
        return levels.indexOf(level) == getLastLevelIndex();
    }
    
    public static boolean isLastUnlockedLevel(int levelNumber) {
        // Finds the first index from 1 whose unlocked flag is false. Level 0 is never checked. If
        // every flag is set, the last level is compared.
        int lastIndex = levels.size();

        
        // Example: with levels 1 to 4 unlocked and level 5 locked, lastIndex is 5, so level 4's
        // number is compared; if level 1 is locked, level 0 is compared.
        for (int i = 1; i < levels.size(); i++) {
            if (!levels.get(i).getUnlocked()) {
                lastIndex = i;
                break;
            }
        }
        
        return levels.get(lastIndex - 1).getLevelNumber() == levelNumber;
    }
    
    public static boolean isLevelCompleted(int index) {
        return levels.get(index).getCompleted();
    }
    
    public static boolean isLevelUnlocked(int index) {
        return levels.get(index).getUnlocked();
    }
    
    public static boolean isNight() {
        // 22 is what app.game.LevelManager.setLevelType stores for a night level, 11 for any other.
        return completedCount == 22;
    }
    
    public static void unlockLevel(int i) {
        // Sets the field before saving, because saveLastUnlockedLevel writes the field's current
        // value.
        setLastUnlockedLevel(i);
        saveLastUnlockedLevel();
    }
    
    public static void setLastUnlockedLevel(int levelIndex) {
        lastUnlockedLevel = levelIndex;
    }
    
    public static void selectLevel(int index) {
        // An index at or past the list size reports an error and leaves currentLevel unchanged.
        if (index < levels.size()) {
            currentLevel = levels.get(index);
        } else {
            ErrorReporter.error("Level not found in list: " + index);
        }   
    }

    public static void selectLevelObject(LevelInfo level) {
        for (int i = 0; i < levels.size(); i++) {
            LevelInfo level_ = levels.get(i);
            // Matches by level number and stores the list's own entry, so the indexOf lookups in
            // getNextLevel and isLastLevel search for an object the list actually holds.
            if (level.getLevelNumber() == level_.getLevelNumber()) {
                currentLevel = level_;
                return;
            }
        }
        ErrorReporter.error("Level not found in list: " + level);
    }
    
    public static boolean isSpecialLevel(int levelId) {
        // Only level numbers 1 and 2 count as special.
        return (levelId == 1) || (levelId == 2);
    }
}
