/*
 * Pairs an hour with its memo text; both are fixed once constructed.
 */
package model;

/**
 * The memo spoken at one hour; an empty text means none.
 */
public class MemoItem {
    private int hour;
    private String memo;

    public MemoItem(int hour, String memo) {
        this.hour = hour;
        this.memo = memo;
    }

    public int getHour() {
        return hour;
    }

    public String getMemo() {
        return memo;
    }
}
