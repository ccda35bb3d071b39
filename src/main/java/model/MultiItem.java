package model;

/**
 * One row of a multi-choice list: a label and whether it is ticked.
 */
public class MultiItem {
    private String name;
    private boolean checked;

    public MultiItem(String name, boolean checked) {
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
