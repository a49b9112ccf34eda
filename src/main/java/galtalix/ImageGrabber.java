/*
 * Opens a capture device through the media library, sets a 24-bit RGB or planar YUV 4:2:0 format,
 * realizes and starts a processor, then reads one frame per stepImage call from its push stream.
 * The first getRed, getGreen or getBlue after a step decodes the frame into [x][y] int arrays
 * taken from a 64-slot ring of reused buffers. The decoded frame is also pushed to an animated
 * MemoryImageSource for display. Setup failures go through error, which releases the device and
 * throws a RuntimeException. Callers must step before reading colours, and close when done.
 */
package galtalix;

import java.awt.Dimension;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.util.Arrays;

import galtalix.media.Buffer;
import galtalix.media.BufferToImage;
import galtalix.media.CaptureDevice;
import galtalix.media.CaptureDeviceInfo;
import galtalix.media.CaptureDeviceManager;
import galtalix.media.Controller;
import galtalix.media.ControllerEvent;
import galtalix.media.ControllerListener;
import galtalix.media.DataSource;
import galtalix.media.Format;
import galtalix.media.FormatControl;
import galtalix.media.Manager;
import galtalix.media.MediaLocator;
import galtalix.media.NoDataSourceException;
import galtalix.media.NoProcessorException;
import galtalix.media.NotRealizedError;
import galtalix.media.Processor;
import galtalix.media.PushBufferDataSource;
import galtalix.media.PushBufferStream;
import galtalix.media.RGBFormat;
import galtalix.media.RealizeCompleteEvent;
import galtalix.media.VideoFormat;
import galtalix.media.YUVFormat;

public class ImageGrabber {
    /**
     * Matches fetchPixels' RGB decoding, which reads three bytes per pixel.
     */
    private static final int RGB_DEPTH = 24;

    /**
     * Packs channel arrays into a row-major opaque ARGB int array backing a MemoryImageSource;
     * renew refreshes its consumers.
     */
    private class MyImageSource {
        private int pix[];
        private int height;
        private int width;
        private MemoryImageSource source;

        private MyImageSource(int width, int height) {
            this.width = width;
            this.height = height;
            pix = new int[width*height];
            // Offset 0 and scan width mean pixel (w,h) sits at index h*width+w.
            source = new MemoryImageSource(width, height, pix, 0, width);
            // MemoryImageSource only forwards newPixels calls to consumers when animation is
            // turned on.
            source.setAnimated(true);
        }

        public MemoryImageSource getSource() {
            return source;
        }
        
        public void renew(int[][] r, int[][] g, int[][] b) {
            setArray(r, g, b);
            source.newPixels(0, 0, width, height);
        }

        private void setArray(int[][] r, int[][] g, int[][] b) {
            int i=0;
            for(int h=0; h<height; h++){
                for(int w=0; w<width; w++){
                    // Opaque alpha, with each channel masked to 8 bits: r=255, g=128, b=0 becomes
                    // 0xFFFF8000.
                    pix[i++] = 0xFF000000 |
                               ((r[w][h] & 0xFF) << 16) |
                               ((g[w][h] & 0xFF) << 8) |
                               (b[w][h] & 0xFF);
                }
            }
        }
    }

    /**
     * Wakes the thread waiting in initialize when the processor reports that realizing is
     * complete; other events are ignored.
     */
    private class RealizeListener implements ControllerListener {
        public void controllerUpdate(ControllerEvent e) {
            if (e instanceof RealizeCompleteEvent) {
                synchronized (stateLock) {
                    stateLock.notifyAll();
                }
            }
        }
    }
    
    private Object stateLock = new Object(); // signalled when the processor is realized
    private PushBufferStream camStream;
    private MyImageSource source = null;
    private final int WIDTH;
    private final int HEIGHT;
    private VideoFormat format;
    private DataSource formattedSource;
    private Processor deviceProc;
    private BufferToImage converter;
    private Buffer buffer;
    /**
     * Ring of reused channel arrays, allocated on first use. A handed-out array is given out again
     * after 63 more getRawBuffer calls. Counting decoding alone, that is about ten YUV frames (six
     * arrays each) or 21 RGB frames (three each).
     */
    private int[][][] buffers = new int[64][][];
    /**
     * Incremented before use, so the first slot handed out is 1.
     */
    private int buffer_position = 0;
    /**
     * Null means the current frame is not decoded yet. The getters test only r_data because
     * fetchPixels sets all three together.
     */
    private int[][] r_data;
    private int[][] g_data;
    private int[][] b_data;
    /**
     * Starts one second in the past, so a first paced step with a wait of up to a second does not
     * sleep.
     */
    private long last_capture=System.currentTimeMillis()-1000;

    /**
     * Uses the given format without acceptsFormat filtering; bar, if non-null, receives setup
     * progress.
     */
    public ImageGrabber(CaptureDeviceInfo cam_device, VideoFormat fmt, ProgressListener bar) {
        format = fmt;
        
        Dimension size = format.getSize();
        WIDTH = size.width;
        HEIGHT = size.height;

        source = new MyImageSource(WIDTH, HEIGHT);
        initialize(cam_device, bar);
    }
    
    public ImageGrabber(String device, int width, int height) {
        WIDTH = width;
        HEIGHT = height;
        source = new MyImageSource(WIDTH, HEIGHT);
        // error always throws, so code after each failed check never runs.
        CaptureDeviceInfo info =  CaptureDeviceManager.getDevice(device);
        
        if (info == null) {
            error("No device found [ " + device + "]");
        }
        
        Format[] formats = info.getFormats();
        Dimension want_size = new Dimension(WIDTH, HEIGHT);
        // Takes the first format of the requested size that acceptsFormat takes.
        for (int i=0; format==null && i<formats.length; i++) {
            if (acceptsFormat(formats[i])) {
                VideoFormat fmt = (VideoFormat) formats[i];
                // Dimension.equals compares both width and height.
                if (fmt.getSize().equals(want_size)) {
                    format = fmt;
                }
            }
        }

        if (format == null) {
            error("Requested format not supported");
        }

        initialize(info, null);
    }

    /**
     * Steps in order: locator, data source, format, connect, processor, blocking realize, start,
     * output stream, converter. The progress bar is updated between stages from 0.0 to 1.0.
     */
    private void initialize(CaptureDeviceInfo camDevice, ProgressListener bar) {
        if (bar != null) {
            bar.setMessage("Finding camera");
            bar.setProgress(0.0);
            bar.repaint();
        }
        
        // get the video source
        MediaLocator locator = camDevice.getLocator();
        if (locator == null) {
            error("Unable to get MediaLocator for device");
        }

        formattedSource = null;
        try {
            formattedSource = Manager.createDataSource(locator);
        } catch (IOException ex) {
            error("IO Error creating dataSource");
        } catch (NoDataSourceException ex) {
            error("Unable to create dataSource");
        }

        // The instanceof test also fails when formattedSource is null.
        if (!(formattedSource instanceof CaptureDevice)) {
            error("DataSource not a CaptureDevice");
        }

        // set up the video format
        FormatControl[] formatControls = ((CaptureDevice) formattedSource)
            .getFormatControls();

        if ((formatControls == null) || (formatControls.length == 0)) {
            error("No FormatControl available");
        }

        if (bar != null) {
            bar.setMessage("Finding camera: Finding format");
            bar.setProgress(0.2);
            bar.repaint();
        }
        
        Format fmtResult = null;
        // Null controls are skipped, and the loop stops at the first control whose setFormat
        // result is non-null; a null result counts as rejection.
        for (int i = 0; i < formatControls.length; i++) {
            if (formatControls[i] == null)
                continue;

            fmtResult = formatControls[i].setFormat(format);

            if (fmtResult != null) {
                break;
            }
        }

        if (fmtResult == null) {
            error("Failed to set camera format");
        }

        if (bar != null) {
            bar.setMessage("Finding camera: Connecting");
            bar.setProgress(0.4);
            bar.repaint();
        }

        try {
            formattedSource.connect();
        } catch (IOException ex) {
            error("Unable to connect to DataSource");
        }

        // set up a processor for the camera video
        deviceProc = null;
        try {
            deviceProc = Manager.createProcessor(formattedSource);
        }
        catch (IOException ex) {
            error("Unable to get Processor for device: " + ex.getMessage());
        }
        catch (NoProcessorException ex) {
            error("Unable to get Processor for device: " + ex.getMessage());
        }

        if (bar != null) {
            bar.setMessage("Finding camera: Realizing device");
            bar.setProgress(0.6);
            bar.repaint();
        }

        // Registered before realize is called so the completion event reaches the waiting loop
        // below.
        deviceProc.addControllerListener(new RealizeListener());
        deviceProc.realize();
        // Blocks until RealizeListener signals, rechecking the processor state after every wakeup.
        // The state is checked under the lock, so a signal cannot come between check and wait.
        synchronized (stateLock) {
            while (deviceProc.getState() != Controller.Realized) {
                try {
                    stateLock.wait();
                } catch (InterruptedException ex) {
                    // An interrupt while waiting aborts setup through error.
                    error("Failed to get to realized state");
                }
            }
        }

        deviceProc.start();

        PushBufferDataSource source = null;
        try {
            source = (PushBufferDataSource) deviceProc.getDataOutput();
        } catch (NotRealizedError e) {
            error("Processor not realized");
        }

        if (bar != null) {
            bar.setMessage("Finding camera: Finding stream");
            bar.setProgress(0.8);
            bar.repaint();
        }

        // get the push buffer stream
        PushBufferStream[] streams = source.getStreams();
        camStream = null;
        for (int i=0; camStream == null && i<streams.length; i++) {
            // A stream matches when the requested format is an instance of the stream format's
            // class, meaning the same class or a superclass; frame size is not compared.
            if (streams[i].getFormat().getClass().isInstance(format)) {
                 camStream = streams[i];
            }
        }

        if (camStream == null) {
            error("Could not find input stream from device");
        }

        converter = new BufferToImage(format);

        if (bar != null) {
            bar.setMessage("Finding camera: Done");
            bar.setProgress(1.0);
            bar.repaint();
        }
    }
    
    /**
     * Advances the ring, wrapping from slot 63 to 0, and allocates a WIDTH x HEIGHT array on first
     * use. Reused arrays keep old values, so callers must overwrite every entry.
     */
    private int[][] getRawBuffer() {
        buffer_position++;
        if (buffer_position == buffers.length) {
            buffer_position = 0;
        }
        if (buffers[buffer_position] == null) {
            buffers[buffer_position] = new int[WIDTH][HEIGHT];
        }
        return buffers[buffer_position];
    }

    // returns a grabber color buffer that has all values initialized
    // to 0
    public int[][] getBuffer() {
        int[][] b = getRawBuffer();
        for (int i=0; i<b.length; i++) {
            Arrays.fill(b[i], 0);
        }
        return b;
    }
    
    private void error(String msg) {
        // The camera is released before the failure is reported.
        if (deviceProc != null) deviceProc.close();
        if (formattedSource != null) formattedSource.disconnect();
        // Never returns normally; every caller relies on this to stop at the failure point.
        throw new RuntimeException("Camera error: " + msg);
    }

    public void stepImage() {
        long time1 = System.currentTimeMillis();
        // A fresh Buffer per read keeps the previous frame's buffer intact.
        buffer = new Buffer();
        try {
            camStream.read(buffer);
        } catch (IOException e) {
            error("Unable to capture frame from camera");
        }
        // Marks the new frame as undecoded so the next colour getter decodes it.
        r_data = null;
        last_capture=System.currentTimeMillis();
    }

    /**
     * Paces frames wait milliseconds apart. The target is the previous capture time plus wait, and
     * after capturing it sleeps for the remainder. Example: last 1000, wait 100, capture done at
     * 1040: sleep 60, last becomes 1100. If the capture ends at 1130 there is no sleep, but last
     * still becomes 1100, so the schedule does not drift.
     */
    public void stepImage(int wait) {
        long tt=last_capture+wait;

        stepImage();

        long remaining=tt-System.currentTimeMillis();
        if (remaining>0) {
            try {
                Thread.sleep(remaining);
            } catch(InterruptedException e) {
                // Restores the interrupt flag instead of swallowing it.
                Thread.currentThread().interrupt();
            }
        }

        last_capture=tt;
    }
    
    /**
     * Returns the decoded array itself; it stays valid until the buffer ring hands it out again.
     */
    public int[][] getRed() {
        if (r_data == null) {
            fetchPixels();
        }
        return r_data;
    }

    public int[][] getGreen() {
        if (r_data == null) {
            fetchPixels();
        }
        return g_data;
    }

    public int[][] getBlue() {
        if (r_data == null) {
            fetchPixels();
        }
        return b_data;
    }

    private void fetchPixels() {
        Object buf = buffer.getData();
        if (buf == null) {
            throw new RuntimeException("Got null buffer from camera");
        }

        if (!(buf instanceof byte[])) {
            throw new RuntimeException("Unexpected buffer type from camera: " +
                    buf.getClass().getName());
        }

        byte[] data = (byte[]) buf;

        if (format instanceof YUVFormat) {
            // decode YUV format
            YUVFormat yuvFormat = (YUVFormat) format;
            // Decoding uses three ring slots for the planes plus three for RGB, six per frame.
            int[][] y_data = getRawBuffer();
            int[][] u_data = getRawBuffer();
            int[][] v_data = getRawBuffer();

            for (int dataNum = 0; dataNum < 3; dataNum++) {

                int stride;
                int offset;
                int[][] dataDest;
                
                if (dataNum == 0) {
                    dataDest = y_data;
                    stride = yuvFormat.getStrideY();
                    offset = yuvFormat.getOffsetY();
                } else if (dataNum == 1) {
                    dataDest = u_data;
                    stride = yuvFormat.getStrideUV();
                    offset = yuvFormat.getOffsetU();
                } else {
                    dataDest = v_data;
                    stride = yuvFormat.getStrideUV();
                    offset = yuvFormat.getOffsetV();
                }

                // size of uniform color patch (for sub-sampling the uv channels): 4:2:0 has one u
                // and one v sample for each 2x2 pixels. A row of the plane takes stride bytes.
                int scale = (dataNum == 0) ? 1 : 2;
                // Example: 320x240 with Y stride 320 ends the Y plane 76800 bytes after its
                // offset; a chroma stride of 160 gives 160*240/2 = 19200 bytes.
                int end_offset = offset + stride*HEIGHT/scale;

                // Columns are filled right to left, so the image is mirrored horizontally: a row's
                // first byte lands in the rightmost column.
                int w = WIDTH - scale;
                int h = 0;
                if (scale == 1) {
                    for (int i=offset; i<end_offset; i++) {
                        dataDest[w][h] = data[i] & 0xFF;
                        w--;
                        if (w < 0) {
                            w = WIDTH-1;
                            h++;
                            // At a row end i points at the row's last sample; adding stride-WIDTH
                            // plus the loop's increment lands on the next row's start, skipping
                            // padding.
                            i += stride - WIDTH;
                        }
                    }
                } else {
                    // Each chroma sample fills a 2x2 block of pixels, undoing the 4:2:0
                    // subsampling.
                    for (int i=offset; i<end_offset; i++) {
                        for (int wt=0; wt<scale; wt++) {
                            for (int ht=0; ht<scale; ht++) {
                                dataDest[w+wt][h+ht] = data[i] & 0xFF;
                            }
                        }
                        w-= scale;
                        if(w < 0) {
                            w = WIDTH-scale;
                            h+=scale;
                            // A chroma row holds WIDTH/2 samples, so the skip is stride minus
                            // that.
                            i += stride - WIDTH/scale;
                        }
                    }
                }
            }
 
            r_data = getRawBuffer();
            g_data = getRawBuffer();
            b_data = getRawBuffer();

            // now decode to RGB values
            for (int w=0; w<WIDTH; w++) {
                for (int h=0; h<HEIGHT; h++) {
                    // BT.601 limited-range conversion: luma offset 16, chroma centered at 128.
                    // Example: y=235 with neutral chroma gives 1.164*219 = 254.9, truncated to
                    // 254.
                    int y = y_data[w][h] - 16;
                    int u = u_data[w][h] - 128;
                    int v = v_data[w][h] - 128;

                    int red = (int) (1.164 * y + 1.596 * v);
                    int green = (int) (1.164 * y - 0.391 * u - 0.813 * v);
                    int blue = (int) (1.164 * y + 2.018 * u);

                    // Results are clamped to 0..255.
                    if (red < 0)
                        red = 0;

                    if (green < 0)
                        green = 0;

                    if (blue < 0)
                        blue = 0;

                    if (red > 255)
                        red = 255;

                    if (green > 255)
                        green = 255;

                    if (blue > 255)
                        blue = 255;

                    r_data[w][h] = red;
                    g_data[w][h] = green;
                    b_data[w][h] = blue;
                }
            }
        
            source.renew(r_data, g_data, b_data);

        } else if (format instanceof RGBFormat) {
            // Three bytes per pixel, in blue, green, red order. Each row takes the line stride,
            // and the data may run past the frame.
            int num_pix = WIDTH*HEIGHT;
            // Bytes after each row's pixel data: width 320 with line stride 964 gives 4, while
            // stride 960 gives 0.
            int row_padding = ((RGBFormat) format).getLineStride() - WIDTH*3;
            
            r_data = getRawBuffer();
            g_data = getRawBuffer();
            b_data = getRawBuffer();

            // the first pixels in the data belong to the bottom row
            int i = 0;
            int j = HEIGHT-1;

            int k=num_pix-1;
            int p = 0;
            // k counts the remaining pixels, so exactly WIDTH*HEIGHT pixels are read regardless of
            // buffer length.
            while (k >= 0) {
                r_data[i][j] = data[p+2] & 0xFF;
                g_data[i][j] = data[p+1] & 0xFF;
                b_data[i][j] = data[p] & 0xFF;

                i++;
                if (i == WIDTH) {
                    i = 0;
                    j--;
                    // At a row end the padding is skipped; the following p+=3 steps past the row's
                    // last pixel.
                    p += row_padding;
                }
                k--;
                p+=3;
            }
            
            source.renew(r_data, g_data, b_data);

        } else {
            throw new RuntimeException("Unrecognized color format " +
                                       format.getClass().getName());
        }
    }
    
    public int getWidth() {
        return WIDTH;
    }

    public int getHeight() {
        return HEIGHT;
    }
    
    public MemoryImageSource getSource() {
        return source.getSource();
    }
    
    /**
     * Accepts only formats that fetchPixels can decode.
     */
    public static boolean acceptsFormat(Format fmt) {
        if (fmt instanceof RGBFormat) {
            RGBFormat rgbf = (RGBFormat) fmt;
            return rgbf.getBitsPerPixel() == RGB_DEPTH;
        } else if (fmt instanceof YUVFormat) {
            // Only planar YUV 4:2:0 is decoded; RGB only at 24 bits per pixel.
            return ((YUVFormat) fmt).getYuvType() == YUVFormat.YUV_420;
        } else {
            return false;
        }
    }

    /**
     * Releases the processor, then disconnects the source, in the same order as error; only valid
     * after initialize has set both.
     */
    public void close() {
        deviceProc.close();
        formattedSource.disconnect();
    }
}
