/*
 * Carries one audio file's MediaStore values as strings. They are set once in the constructor and
 * read back through the getters.
 */
package model;

/**
 * One audio file from MediaStore: its _ID, DISPLAY_NAME, DATA path and DATE_MODIFIED.
 */
public class FileNameItem {
    private String id;
    private String name;
    private String path;
    private String dateModified;

    public FileNameItem(String id, String name, String path, String dateModified) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.dateModified = dateModified;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
