/*
 * Stand-in for the skeleton-loading library that MainButtonHandler uses (not served by any
 * registry): a loading placeholder that covers a list or a view until hide() is called.
 */
package skeleton;

public interface SkeletonLoader {
    /**
     * Puts the original list rows or view back in place of the placeholder.
     */
    void hide();
}
