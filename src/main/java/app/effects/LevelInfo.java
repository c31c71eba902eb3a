package app.effects;

import app.data.Storage;
import app.data.GameConfig;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

/**
 * Holds one level's target times and saved progress. The level table is parsed once and shared by
 * all instances until clearLevels.
 */
public class LevelInfo {
    private static JsonValue levels;
    private int score;
    private String difficultTime;
    private String moderateTime;
    private int stars;
    private boolean completed;
    private boolean unlocked;
    private int levelNumber;
    private String levelName;
    public int order;

    public LevelInfo(int levelNumber) {
        this.levelNumber = levelNumber;
        loadLevels();
    }

    public static void clearLevels() {
        levels = null;
    }

    public static LevelInfo forLevel(int levelNumber) {
        LevelInfo levelInfo = new LevelInfo(levelNumber);
        loadProgress(levelInfo);
        return levelInfo;
    }

    private static void loadLevels() {
        if (levels == null) {
            levels = new JsonReader().parse(Gdx.files.internal("jsonFiles/levelInfo.json")).get("levels");
        }
    }

    private static void loadProgress(LevelInfo levelInfo) {
        levelInfo.levelName = LevelManager.getLevelFilePath(levelInfo);

        JsonValue levelData = levels.get(Integer.toString(levelInfo.getLevelNumber()));

        // When the lookup yields null, the moderate and difficult times stay null.
        if (levelData != null) {
            levelInfo.setEasyTime(levelData.getString("easyTime"));
            levelInfo.setModerateTime(levelData.getString("moderateTime"));
            levelInfo.setDifficultTime(levelData.getString("difficultTime"));
        }
        // Level 0 only gets its file path and times (finishing it rates the run by them); saved
        // status and the unlockAll override are never applied to it.
        if (levelInfo.getLevelNumber() == 0)
            return;

        // stored status is either "UNLOCKED" or "<name>_<stars>"
        String status = Storage.getString("LEVEL_STATUS_" + levelInfo.getLevelNumber(), "---");
        // "---" means nothing is saved. Either saved form marks the level unlocked and reports it
        // as last unlocked; only the name-and-stars form also sets completed.
        if (!status.equals("---")) {
            if (!status.equals("UNLOCKED")) {
                // For example, "Forest_3" gives 3 stars. A value without '_' throws
                // ArrayIndexOutOfBoundsException, and a name containing '_' sends part of the name
                // to parseInt.
                String[] stats = status.split("_");
                levelInfo.setLevelName(stats[0]);
                levelInfo.setStarsFromText(stats[1]);
                levelInfo.setCompleted(true);
            }
            LevelManager.setLastUnlockedLevel(levelInfo.getLevelNumber());
            levelInfo.setUnlocked(true);
        }
        // unlockAll only sets unlocked; stars and completed keep their saved values.
        if (GameConfig.unlockAll) {
            levelInfo.setUnlocked(true);
        }
    }

    public int getScore() {
        return score;
    }

    public String getDifficultTime() {
        return difficultTime;
    }

    public int getLevelNumber() {
        return levelNumber;
    }

    public String getModerateTime() {
        return moderateTime;
    }

    public int getStars() {
        return stars;
    }

    public boolean getCompleted() {
        return completed;
    }

    public boolean getUnlocked() {
        return unlocked;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setDifficultTime(String difficultTime) {
        this.difficultTime = difficultTime;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setModerateTime(String moderateTime) {
        this.moderateTime = moderateTime;
    }

    // the value is not kept
    public void setEasyTime(String easyTime) {
    }

    // the value is not kept
    public void setLevelName(String levelName) {
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setStars(int stars) {
        this.stars = stars;
    }

    public void setStarsFromText(String stars) {
        // Non-numeric text throws NumberFormatException.
        this.stars = Integer.parseInt(stars);
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

}
