/*
 * Holds one integer resource id constant and no behavior.
 */
package dimens;

/**
 * Resource ids.
 */
public final class DimenIds {
    public static final int FIRST = 2131099993;
}
