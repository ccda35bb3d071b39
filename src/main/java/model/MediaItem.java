/*
 * Pairs an hour with the sound file path chosen for it; both values are fixed at construction.
 */
package model;

/**
 * The sound file chosen for one hour; an empty path means none.
 */
public class MediaItem {
    private int hour;
    private String filePath;

    public MediaItem(int hour, String filePath) {
        this.hour = hour;
        this.filePath = filePath;
    }

    public int getHour() {
        return hour;
    }

    public String getFilePath() {
        return filePath;
    }
}
