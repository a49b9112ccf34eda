/*
 * Drives the system mouse pointer from a tracked position given in camera-image coordinates.
 * MyListener is handed to a HandTrack built on the grabber; each updateCursor call maps the point
 * to screen pixels, smooths it over a short history, moves the pointer through a Robot and
 * forwards the raw point to the outside listener. Changing grabber resets the image size and
 * history before passing it on.
 */
package galtalix;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;

// Wraps the tracking code
public class RobotCursor {
   public static final int
      IMAGE_MARGIN = 20;
	
   // The Robot class is a cross-platform way of controlling
   // the mouse cursor; null if it could not be created.
   Robot robot;
   HandTrack tracker;
   HandTrackListener listener;
    
   // The tracked position is noisy, so the cursor is placed at a
   // weighted average of the last MOUSE_SMOOTH positions.
   
   private static final int
      MOUSE_SMOOTH = 8;
   
   private class MyListener implements HandTrackListener {
      public void updateCursor(int x, int y) {
   	     // The IMAGE_MARGIN border is cut off and the rest stretched over the screen, multiplying
   	     // before dividing to keep integer precision. With a 320-wide image on a 1920-wide screen,
   	     // x=160 gives 140*1920/280 = 960, and x=300 gives 1920, clamped to 1919.
   	     int x2 = (x - IMAGE_MARGIN)
   	                 * screen_width/(image_width - 2*IMAGE_MARGIN);
   	     if (x2 < 0)
   	    	x2 = 0;
   	     if (x2 >= screen_width)
   	    	x2 = screen_width - 1;
   	     int y2 = (y - IMAGE_MARGIN)
   	                 * screen_height/(image_height - 2*IMAGE_MARGIN);
   	     if (y2 < 0)
   	    	y2 = 0;
   	     if (y2 >= screen_height)
   	    	y2 = screen_height - 1;
   	     // Shift the history so index 0 holds the newest point.
   	     for (int j=history.length-1; j>0; j--)
   	         history[j].setLocation(history[j-1]);
   	     history[0].setLocation(x2,y2);
   	     double xsum = 0, ysum = 0, norm = 0;
   	     for (int j=0; j<MOUSE_SMOOTH; j++) {
   	    	// Weights run from 8 for the newest to 1 for the oldest, so norm ends at 36 and recent
   	    	// points dominate.
   	    	xsum += (MOUSE_SMOOTH - j) * history[j].x;
   	    	ysum += (MOUSE_SMOOTH - j) * history[j].y;
   	    	norm += MOUSE_SMOOTH - j;
   	    }
   	    int x3 = (int) ((xsum / norm) + 0.5),
   	        y3 = (int) ((ysum / norm) + 0.5);
   	    // Without a Robot the smoothed point is computed but the pointer stays put.
   	    if (robot != null)
   	 	   robot.mouseMove(x3,y3);
   	    listener.updateCursor(x,y);
      }
   }
        
   Point[] history = new Point[MOUSE_SMOOTH];
   int image_width, image_height;
   int screen_width = 1, screen_height = 1;

   public RobotCursor(ImageGrabber grabber,
                      HandTrackListener listener) { 
          
      this.listener = listener;
      
      for (int i=0; i<history.length; i++)
       	 history[i] = new Point();
      
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	  screen_width  = (int) screenSize.getWidth();
	  screen_height = (int) screenSize.getHeight();
	  // setGrabber needs the screen size and the Point objects made above, so it must come after
	  // both.
	  setGrabber(grabber);
	  
	  // A failure to create the Robot is ignored, leaving robot null, which isRobotEnabled
	  // reports.
	  try {
	  	 robot = new Robot();
	  } catch (AWTException e) {
	  }
	  tracker = new HandTrack(grabber, new MyListener());
    }
    
    public boolean isRobotEnabled() {
   	 	return robot != null;
    }
    
    private void setGrabber(ImageGrabber grabber) {
   	 	image_width = grabber.getWidth();
   	 	image_height = grabber.getHeight();     
   	 	// The history holds screen coordinates: it restarts at the screen's centre.
   	 	int x = screen_width/2, y = screen_height/2;
    	for (int j=0; j<history.length; j++)
        	history[j].setLocation(x,y);  
    }
      
    public synchronized void removeGrabber() {
   	 	tracker.removeGrabber();
    }
    
    public synchronized void updateGrabber(ImageGrabber grabber) {
   	 	setGrabber(grabber);
   	 	tracker.updateGrabber(grabber);
    }
    
    public void start() {
   	 	tracker.start();
    }
}
