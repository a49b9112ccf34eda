/*
 * Tracks a moving hand in camera frames. A worker thread grabs each frame and takes weighted
 * colour differences against the previous frame, only inside a square window around the last known
 * center. It builds cumulative sums from those differences and box-averages them. When enough
 * averaged values pass a threshold, it moves the center to their weighted centroid and reports it
 * to the listener. Another thread can swap the camera: removeGrabber waits until the loop parks at
 * the top of an iteration and then closes the old grabber, and updateGrabber installs the new one
 * and releases the loop, both handshaking through update_state with wait/notifyAll on this object.
 */
package galtalix;

import java.awt.Point;
import java.awt.Rectangle;

public class HandTrack extends Thread {
    /**
     * Half-width of the search window: the box spans the center plus or minus 20 pixels before
     * clipping, e.g. center (100,80) gives x from 80 with width 40.
     */
    public static final int SEARCH_BOX_SIZE = 20;
    /**
     * A smoothed motion value must exceed this both to count as moving and to contribute to the
     * centroid.
     */
    private static final int COLOR_THRESHOLD = 40;
    /**
     * Radius of the box average, and also the width of the border that smoothMotion sets to zero.
     */
    private static final int SMOOTHING_DISTANCE = 2;
    /**
     * More than this many above-threshold values are required before the center moves; otherwise
     * it stays put.
     */
    private static final int MOTION_THRESHOLD = 50;
    private static final int MOUSE_SMOOTH = 8;
    
    /**
     * The three weights sum to 1.0, so a pixel's motion value stays within 0..255 when each
     * channel difference does.
     */
    private static final double RED_WEIGHT = 0.5;
    private static final double GREEN_WEIGHT = 0.3;
    private static final double BLUE_WEIGHT = 0.2;

    /**
     * Handshake states: removeGrabber sets REMOVE_PENDING, the run loop answers with REMOVE_DONE,
     * and updateGrabber sets UPDATE_DONE, which is also the initial state so the loop runs freely.
     */
    private static int GRABBER_REMOVE_PENDING = 1;
    private static int GRABBER_REMOVE_DONE = 2;
    private static int GRABBER_UPDATE_DONE = 3;
    
    /**
     * When true, run opens an ImageWindow showing the current frame, the raw motion map and the
     * smoothed map.
     */
    private static boolean DEBUG = false;
    
    /**
     * Read and written only while holding this object's monitor.
     */
    int update_state = GRABBER_UPDATE_DONE;

    ImageGrabber grabber;
    HandTrackListener listener;
    
    int WIDTH;
    int HEIGHT;

    /**
     * Previous frame channels, indexed [x][y]; these are the grabber's own arrays, not copies.
     */
    int[][] old_r;
    int[][] old_g;
    int[][] old_b;
    
    int[][] new_r;
    int[][] new_g;
    int[][] new_b;
    
    /**
     * Working maps sized like the frame; each iteration writes only entries inside the search box.
     */
    int[][] motion;
    int[][] motionSum;
    int[][] smoothedMotion;

    /**
     * Last estimated hand position; setGrabber resets it and computeCenter overwrites it.
     */
    Point currCenter = new Point();
    
    public HandTrack(ImageGrabber grabber, HandTrackListener listener) {
        // The listener must be set before setGrabber, which reports the initial center to it.
        this.listener = listener;
        setGrabber(grabber);
    }

    /**
     * Reallocates the maps for the new dimensions and captures one frame as the baseline, so the
     * first difference in run has a previous frame. It then resets the center to the image middle,
     * e.g. (160,120) for 320x240.
     */
    private void setGrabber(ImageGrabber g) {
        grabber = g;
        WIDTH = g.getWidth();
        HEIGHT = g.getHeight();

        motion = new int[WIDTH][HEIGHT];
        motionSum = new int[WIDTH][HEIGHT];
        smoothedMotion = new int[WIDTH][HEIGHT];
        // The grabber decodes colours from the last captured frame, so a step must come before the
        // channel getters.
        grabber.stepImage();
        old_r = grabber.getRed();
        old_g = grabber.getGreen();
        old_b = grabber.getBlue();
        
        // run copies new_* into old_* at the top of each iteration, so after a swap the first
        // difference is taken against this frame from the new camera.
        new_r = old_r;
        new_g = old_g;
        new_b = old_b;

        currCenter.setLocation(WIDTH/2, HEIGHT/2);
        listener.updateCursor(currCenter.x, currCenter.y); // move cursor to center
    }

    /**
     * Blocks the caller until the run loop acknowledges in checkForUpdatedGrabber, and only then
     * closes the grabber, so it is never closed mid-read. The loop then stays parked until
     * updateGrabber is called. Interrupts are ignored and waiting resumes.
     */
    public synchronized void removeGrabber() {
        update_state = GRABBER_REMOVE_PENDING;
        while (update_state != GRABBER_REMOVE_DONE) {
            try {
                wait();
            } catch (InterruptedException e) {}
        }
        
        grabber.close();
        grabber = null;
    }

    /**
     * Meant to follow removeGrabber, so that setGrabber replaces the arrays while the run loop is
     * parked; notifyAll then wakes that loop.
     */
    public synchronized void updateGrabber(ImageGrabber g) {
        setGrabber(g);
        update_state = GRABBER_UPDATE_DONE;
        notifyAll();
    }
    
    // this method must only be called from the run() thread of this class
    private synchronized void checkForUpdatedGrabber() {
        // Acknowledges a pending removal so removeGrabber can proceed; in the normal UPDATE_DONE
        // state the method returns at once.
        if ( update_state == GRABBER_REMOVE_PENDING ) {
            update_state = GRABBER_REMOVE_DONE;
            notifyAll();
        }
        // After acknowledging, the loop waits through REMOVE_DONE until updateGrabber sets
        // UPDATE_DONE.
        while ( update_state != GRABBER_UPDATE_DONE ) {
            try {
                wait();
            } catch (InterruptedException e) {}
        }
    }

    public void run() {
        ImageWindow window = null;
        if (DEBUG) {
            window = new ImageWindow();
            window.show();
        }

        new_r = old_r;
        new_g = old_g;
        new_b = old_b;
        
        Rectangle searchBox = new Rectangle();

        while(true) {
            // Checked before any grabber use, so a camera swap only happens between frames.
            checkForUpdatedGrabber();
            old_r = new_r;
            old_g = new_g;
            old_b = new_b;

            // The box is centered on the position found in the previous iteration.
            updateSearchBox(searchBox, currCenter);
            
            grabber.stepImage();
            new_r = grabber.getRed();
            new_g = grabber.getGreen();
            new_b = grabber.getBlue();
    
            computeMotion(motion,
                         old_r, old_g, old_b,
                         new_r, new_g, new_b, searchBox);

            fetchCumulativeSums(motionSum, motion, searchBox);
            smoothMotion(smoothedMotion, motionSum, searchBox);
            
            // This guard also makes computeCenter's weight sum positive. It tests the same map,
            // threshold and box, so at least MOTION_THRESHOLD+1 values contribute.
            if (countAboveThreshold(smoothedMotion, COLOR_THRESHOLD,
                                    searchBox) > MOTION_THRESHOLD) {
                computeCenter(currCenter, smoothedMotion, searchBox);
                listener.updateCursor(currCenter.x, currCenter.y);
            }

            if (DEBUG) {
                window.setImage(0, window.createImage(new_r, new_g, new_b,
                                                     WIDTH, HEIGHT));
                window.setImage(1, window.createImage(motion, WIDTH, HEIGHT));
                window.setImage(2, window.createImage(smoothedMotion,
                                                     WIDTH, HEIGHT));
                window.scheduleRepaint();
            }
        }
    }
    
    // centers searchBox on center, clipped to the image
    private void updateSearchBox(Rectangle searchBox, Point center) {
        // Clipping example with WIDTH 320: center x 10 gives left max(0,-10)=0 and right 30, so
        // the width is 30. Loops elsewhere stop before x+width, covering columns left..right-1.
        int left = Math.max(0, center.x - SEARCH_BOX_SIZE);
        int right = Math.min(WIDTH-1, center.x + SEARCH_BOX_SIZE);
        int top = Math.max(0, center.y - SEARCH_BOX_SIZE);
        int bottom = Math.min(HEIGHT-1, center.y + SEARCH_BOX_SIZE);
        
        searchBox.setBounds(left, top,
                            right-left, bottom-top);
    }
    
    /**
     * Per-pixel motion is the weighted absolute colour change, truncated to int: differences 40,
     * 20, 10 in red, green, blue give 20+6+2 = 28.
     */
    private void computeMotion(int[][] dst,
                              int[][] old_r, int[][] old_g, int[][] old_b,
                              int[][] new_r, int[][] new_g, int[][] new_b,
                              Rectangle bounds) {
        int rightEnd = bounds.x + bounds.width;
        int bottomEnd = bounds.y + bounds.height;

        for (int i=bounds.x+1; i<rightEnd; i++) {
            for (int j=bounds.y; j<bottomEnd; j++) {
                int dr = Math.abs(old_r[i][j] - new_r[i][j]);
                int dg = Math.abs(old_g[i][j] - new_g[i][j]);
                int db = Math.abs(old_b[i][j] - new_b[i][j]);
                
                dst[i][j] = (int) (RED_WEIGHT * dr +
                                   GREEN_WEIGHT * dg +
                                   BLUE_WEIGHT * db);
            }
        }
    }

    // integrals over the region from the corner (bounds.x, bounds.y)
    // to (i,j) for the sums of pixels in src
    private void fetchCumulativeSums(int[][] dst, int[][] src,
                                     Rectangle bounds) {
        int rightEnd = bounds.x + bounds.width;
        int bottomEnd = bounds.y + bounds.height;

        // The first column is a plain running sum down the rows.
        int lastColumnSum = 0;
        for (int j=bounds.y; j<bottomEnd; j++) {
            lastColumnSum += src[bounds.x][j];
            dst[bounds.x][j] = lastColumnSum;
        }
        
        // Each later column adds its own running column sum to the cumulative value of the column
        // to its left at the same row. Example: columns (1,2) and (3,4) give (1,3) then (4,10),
        // where 10 is the whole 2x2 sum.
        for (int i=bounds.x+1; i<rightEnd; i++) {
            int columnSum = 0;
            for (int j=bounds.y; j<bottomEnd; j++) {
                columnSum += src[i][j];
                
                dst[i][j] = dst[i-1][j] + columnSum;
            }
        }
    }

    // computes a smoothed motion map based on "sum", which is the map
    // of cumulative sums from fetchCumulativeSums. Each value is the
    // average over a (2*SMOOTHING_DISTANCE) x (2*SMOOTHING_DISTANCE)
    // box; the border of width SMOOTHING_DISTANCE is set to 0.
    private void smoothMotion(int[][] dst, int[][] sum,
                              Rectangle bounds) {
        // first, let's clear the edges of our domain of valid values for smoothing
        int leftEnd = bounds.x;
        int rightEnd = leftEnd + bounds.width;
        int topEnd = bounds.y;
        int bottomEnd =  topEnd + bounds.height;

        // The box average needs cumulative sums two cells away on every side, which are
        // unavailable near the box edges, so these columns and rows are set to zero instead.
        for (int d=0; d<SMOOTHING_DISTANCE; d++) {
            for (int j=topEnd; j<bottomEnd; j++) {
                dst[leftEnd+d][j] = 0;
                dst[rightEnd-1 - d][j] = 0;
            }
        }
        
        for (int d=0; d<SMOOTHING_DISTANCE; d++) {
            for (int i=leftEnd; i<rightEnd; i++) {
                dst[i][topEnd+d] = 0;
                dst[i][bottomEnd-1 - d] = 0;
            }
        }
        
        // box average from the four corner values of the cumulative sums
        double SD_sq = Math.pow(2*SMOOTHING_DISTANCE, 2);

        // The loop bounds keep i-2 at or after the box origin and i+2 before its end, and likewise
        // for j.
        for (int i=leftEnd+SMOOTHING_DISTANCE;
            i<rightEnd - SMOOTHING_DISTANCE; i++) {
            for (int j=topEnd + SMOOTHING_DISTANCE;
                j<bottomEnd - SMOOTHING_DISTANCE; j++) {
                // By inclusion-exclusion the four corners give the sum over columns i-1..i+2 and
                // rows j-1..j+2, a 4x4 block offset half a pixel right and down. Dividing by 16
                // yields the mean, e.g. a uniform 30 stays 30.
                int lower_right_sum = sum[i + SMOOTHING_DISTANCE][j + SMOOTHING_DISTANCE];
                int upper_right_sum = -sum[i + SMOOTHING_DISTANCE][j - SMOOTHING_DISTANCE];
                int lower_left_sum = -sum[i - SMOOTHING_DISTANCE][j + SMOOTHING_DISTANCE];
                int upper_left_sum = sum[i - SMOOTHING_DISTANCE][j - SMOOTHING_DISTANCE];
                
                int box_sum = lower_right_sum +
                              upper_right_sum +
                              lower_left_sum +
                              upper_left_sum;

                dst[i][j] = (int) (box_sum/SD_sq);
            }
        }
    }

    /**
     * Strict comparison over the whole box; the zeroed border never counts while the threshold is
     * positive.
     */
    private int countAboveThreshold(int[][] values, int t,
                                    Rectangle bounds) {
        int above_count = 0;
        
        int rightEnd = bounds.x + bounds.width;
        int bottomEnd = bounds.y + bounds.height;
        
        for (int i=bounds.x; i<rightEnd; i++) {
            for (int j=bounds.y; j<bottomEnd; j++) {
                if (values[i][j] > t) {
                    above_count++;
                }
            }
        }
        
        return above_count;
    }
    
    /**
     * Weighted centroid of smoothed values above the threshold. Rows above the box's vertical
     * middle get 1.5 times the weight, pulling the center upward. Example: equal values at rows 10
     * (upper half) and 30 give y = (1.5*10 + 30)/2.5 = 18 instead of 20.
     */
    private void computeCenter(Point ret, int[][] vals, Rectangle bounds) {

        // weight to push center up
        double up_weight = 1.50;
        
        int rightEnd = bounds.x + bounds.width;
        
        int bottomEnd = bounds.y + bounds.height;
        int center_y = bounds.y + bounds.height/2;
        
        double x_sum = 0.0;
        double y_sum = 0.0;
        double weight_sum = 0.0;
        
        for (int i=bounds.x; i<rightEnd; i++) {
            for (int j=bounds.y; j<bottomEnd; j++) {
                int val = smoothedMotion[i][j];
                if (val > COLOR_THRESHOLD) {
                    double cur_up_weight = 1.0;
                    if (j < center_y) {
                        cur_up_weight = up_weight;
                    }
                    weight_sum += val * cur_up_weight;
                    x_sum += val * i * cur_up_weight;
                    y_sum += val * j * cur_up_weight;
                }
            }
        }
        
        // Point.setLocation with doubles rounds each coordinate to the nearest integer.
        ret.setLocation(x_sum/weight_sum, y_sum/weight_sum);
    }
}
