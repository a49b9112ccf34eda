/*
 * Shows up to four images in a two-by-two grid on a white panel, each framed in black and
 * separated by GAP_SIZE pixels. Images are built from per-channel arrays indexed [x][y], either
 * once through createImage or repeatedly through an ImageSource whose pixels are replaced in
 * place. setImage stores an image in a slot and resizes the window when the slot was empty, while
 * painting runs through MyPanel into drawImages. Both are synchronized on the window and rewrite
 * the shared width and height arrays.
 */
package galtalix;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.MemoryImageSource;

import javax.swing.JFrame;
import javax.swing.JPanel;

// Class containing a window for displaying up to four images at once.
public class ImageWindow extends JFrame {
   private static int GAP_SIZE = 20;
   /**
    * Default panel size holds one 320 by 240 image with a gap on every side, so 360 by 280.
    */
   private static int WIN_HEIGHT 
                      = 240 + GAP_SIZE*2;
   private static int WIN_WIDTH  
                      = 320 + GAP_SIZE*2;
   
   // Class to encapsulate an image with rapidly changing content
   public class ImageSource {
		  /**
		   * Packed pixels in row-major order at index y*width + x; the MemoryImageSource reads
		   * this same array, so overwriting it in setArray is what changes the shown image.
		   */
		  private int[] pix;
		  private int height;
          private int width;
          private MemoryImageSource source;
          private Image img = null;
          
          // Creates an image source given three arrays of color values,
          // arrayed as array[x][y].
          private ImageSource(int[][] r, int[][] g, int[][] b) {
          	 // The size is taken from r, which needs at least one column; g and b must be at least
          	 // as large in both directions.
          	 width = r.length; height = r[0].length;
          	 pix = new int[width*height];
          	 setArray(r,g,b);
          	 source =  new MemoryImageSource(width, height, pix, 0, width);
          	 // Animated mode is what lets newPixels push fresh pixels to images already made from
          	 // this source.
          	 source.setAnimated(true);
          }
          
          // Returns an Image which will be updated when renew is called
          public Image getImage() {
             // The Image is made once and reused, so every caller shares one Image that follows
             // each renew.
             if (img == null) {
            	 img = ImageWindow.this.createImage(source);
            }
            return img;
          }
          
          // Copies new color values to this ImageSource
          public void renew(int[][] r, int[][] g, int[][] b) {
        	  // The array must be rewritten before newPixels tells consumers to reload the whole
        	  // width by height area.
        	  setArray(r,g,b);
              source.newPixels(0, 0, width, height);
          }
          
          /* Copies from the three color arrays
		   * to the unified int pix array, with the color channels
		   * stored in a single int, as the API requires.
		   */
		  private void setArray(int r[][], int g[][], int b[][]) {
		      int i = 0;
			  // Each channel is masked to its low 8 bits, so 300 becomes 44, then packed as opaque
			  // ARGB: alpha 0xff, red in bits 16-23, green in 8-15, blue in 0-7.
			  for (int y=0; y<height; y++)
			      for (int x=0; x<width; x++)
			         pix[i++] =    0xff000000 
			                    | ((r[x][y] & 0xff) << 16)
			                    | ((g[x][y] & 0xff) << 8)
			                    | (b[x][y] & 0xff);
	      }
   }
   
   private static class MyPanel extends JPanel {
      private final ImageWindow window;
      
      MyPanel(ImageWindow window) {
   	     this.window = window;
   	     setPreferredSize(new Dimension(WIN_WIDTH,WIN_HEIGHT));
   	     setBackground(Color.white);
      }
      
      public void paintComponent(Graphics gr) {
   	     super.paintComponent(gr);
   	     window.drawImages(gr);
      }
   }
   
   private static class WindowCloser extends WindowAdapter {
   	    private final ImageWindow window;
   	   
   	    private WindowCloser(ImageWindow window) {
   	 	   this.window = window;
   	    }
   	    public void windowClosing(WindowEvent e) {
   	 	   System.exit(0);
   	    }
    }
    
    private Image[] image = new Image[4];
    private int[] height = new int[4];
    private int[] width  = new int[4];
    private MyPanel panel;
    
    public ImageWindow() {
      addWindowListener(new WindowCloser(this));
      getContentPane().add(panel = new MyPanel(this));
      pack();
    }
    
    // Sets image slot n; a newly filled slot resizes the window to fit
    public synchronized void setImage(int n, Image i) {
   	   // n must be 0 to 3. Replacing an image in an occupied slot keeps the current size; only
   	   // filling an empty slot recomputes the layout.
   	   if (image[n] != null) {
   	      image[n] = i;
       } else {
   	      image[n] = i;
   	      for (int j=0; j<image.length; j++)
   	         if (image[j] == null) {
   	       	    width[j] = 0;
   	       	    height[j] = 0;
   	       	 } else {
           		width[j]  = image[j].getWidth(panel);
           		height[j] = image[j].getHeight(panel);
        	 }
        	// Left column width comes from slots 0 and 1 and top row height from slots 0 and 2,
        	// plus a gap on each side; the right column and bottom row add their size plus one gap
        	// only when they hold something. Example: slot 0 at 320x240 and slot 1 at 160x120 give
        	// w = 360, h = 280, then h += 120+20, for a 360 by 420 panel.
        	int w = Math.max(width[0],width[1])   + 2*GAP_SIZE,
        	    h = Math.max(height[0],height[2]) + 2*GAP_SIZE;
        	
        	if (width[2]+width[3] > 0)
        	   w += Math.max(width[2],width[3])   + GAP_SIZE;
        	if (height[1]+height[3] > 0)
        	   h += Math.max(height[1],height[3]) + GAP_SIZE;
        	// The preferred size is what pack uses to resize the frame.
        	panel.setSize(new Dimension(w,h));
        	panel.setPreferredSize(new Dimension(w,h));
        	pack();
        }
    }
    
    // Wrapper for MemoryImageSource, using ImageSource class
    public ImageSource createSource(int[][] r, int[][] g, int[][] b) {
   	  return new ImageSource(r,g,b);
    }
    
    public Image createImage(int width, int height) {
	  return super.createImage(width,height);
    }
               
    // Builds an image from three color arrays, arrayed as array[x][y]
    public Image createImage(int[][] r, int[][] g, int[][] b,
                             int width, int height) {
       int[] pix = new int[width*height];
       int i = 0;
       for (int y=0; y<height; y++)
    	  for (int x=0; x<width; x++)
    	      pix[i++] = 
                    0xff000000 
                  | ((r[x][y] & 0xff) << 16)
                  | ((g[x][y] & 0xff) << 8)
                  | (b[x][y] & 0xff);
	   // Same packing as setArray, but into a fresh array with a one-off source, so later changes
	   // to r, g and b do not reach this image.
	   return super.createImage(
	      new MemoryImageSource(width, height, pix, 0, width));
	}
    
    // Builds a grayscale image from a single array, arrayed as array[x][y]
    public Image createImage(int[][] g,
                             int width, int height) {
    	int[] pix = new int[width*height];
    	int i = 0;
    	for (int y=0; y<height; y++)
    		for (int x=0; x<width; x++)
    			pix[i++] = 0xff000000
    			    | ((g[x][y] & 0xff) << 16)
    			    | ((g[x][y] & 0xff) << 8)
    			    | (g[x][y] & 0xff);
    	return super.createImage(
    	      new MemoryImageSource(width,height,pix,0,width));
    }
              
    public void scheduleRepaint() {
    	panel.repaint();
    }
    
    /**
     * Sizes are re-read from the images at paint time, then slot 0 goes top-left, 2 top-right, 1
     * bottom-left and 3 bottom-right, using the same w and h offsets as setImage.
     */
    private synchronized void drawImages(Graphics gr) {
       for (int j=0; j<image.length; j++) {
       	 Image img = image[j];
       	 if (img == null) {
       	 	width[j] = 0;
       	 	height[j] = 0;
       	 } else {
           width[j] = img.getWidth(panel);
           height[j] = img.getHeight(panel);
         }
       }
       int w = Math.max(width[0],width[1]) + 2*GAP_SIZE;
       int h = Math.max(height[0],height[2]) + 2*GAP_SIZE;
       gr.setColor(Color.black);
       if (image[0] != null) {
          gr.drawImage(image[0], GAP_SIZE, GAP_SIZE, this);
          // drawRect covers width+1 by height+1 pixels, so the frame lies one pixel past the
          // image's right and bottom edges.
          gr.drawRect(GAP_SIZE, GAP_SIZE, width[0], height[0]);
       }
       if (image[1] != null) {
          gr.drawImage(image[1], GAP_SIZE,   h,     this);
          gr.drawRect(GAP_SIZE, h, width[1], height[1]);
       }
       if (image[2] != null) {
          gr.drawImage(image[2],   w,     GAP_SIZE, this);
          gr.drawRect(w, GAP_SIZE, width[2], height[2]);
       }
       if (image[3] != null) {
          gr.drawImage(image[3],   w,       h,      this);
          gr.drawRect(w, h, width[3], height[3]);
       }
    }
}
