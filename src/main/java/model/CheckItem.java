/*
 * Holds one single-choice list row: a fixed label and a checked flag that list code flips as the
 * choice moves. MultiItem reuses it for rows that are ticked independently.
 */
package model;

/**
 * One row of a single-choice list: a label and whether it is the chosen one.
 */
public class CheckItem {
    private String name;
    private boolean checked;

    public CheckItem(String name, boolean checked) {
        this.name = name;
        this.checked = checked;
    }

    public String getName() {
        return name;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
