/*
 * Holds three integer resource id constants and no behavior.
 */
package viewids;

/**
 * Resource ids.
 */
public final class ViewIds {
    public static final int FIRST = 2131362041;
    public static final int SECOND = 2131362441;
    public static final int THIRD = 2131362538;
}
