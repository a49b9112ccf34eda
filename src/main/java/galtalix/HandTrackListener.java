/*
 * Callback through which HandTrack reports the tracked hand position in image pixel coordinates.
 */
package galtalix;

public interface HandTrackListener {
    void updateCursor(int x, int y);
}
