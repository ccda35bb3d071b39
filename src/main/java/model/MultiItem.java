/*
 * Reuses CheckItem's label and flag unchanged; only the type marks a multi-choice row.
 */
package model;

/**
 * One row of a multi-choice list: a label and whether it is ticked; each row is ticked on its own.
 */
public class MultiItem extends CheckItem {

    public MultiItem(String name, boolean checked) {
        super(name, checked);
    }
}
