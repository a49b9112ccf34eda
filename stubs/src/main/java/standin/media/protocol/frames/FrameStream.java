/*
 * Stand-in camera (a device stand-in, not part of the program): the one stream of the stand-in
 * camera. It plays the PNG or JPEG files of its folder in name order, in a loop, each scaled to
 * the set size, and pushes a frame through its transfer handler at the frame rate while started.
 */
package standin.media.protocol.frames;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.media.Buffer;
import javax.media.Format;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;
import javax.media.protocol.BufferTransferHandler;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferStream;

/**
 * Holds every decoded frame in memory, and shares a frame counter and the transfer handler under
 * the object's lock between callers of read and a single daemon pusher thread. On each tick the
 * pusher advances the counter and calls the handler outside the lock, and the handler may then
 * call read. Read converts the current frame to the control's format: either bottom-up rows of
 * blue, green and red bytes, or planar YUV 4:2:0. Stop only clears the pusher field, so the thread
 * ends at its next check, after its current sleep.
 */
class FrameStream implements PushBufferStream, Runnable {
    private final List<BufferedImage> frames = new ArrayList<>();
    private final DataSource.Control control;
    private BufferTransferHandler handler;
    private Thread pusher;
    private int frame;
    private long sequence;

    FrameStream(File folder, DataSource.Control control) throws IOException {
        this.control = control;
        File[] files = folder.listFiles((dir, name) -> name.toLowerCase().matches(".*\\.(png|jpe?g)"));
        if (files == null || files.length == 0) throw new IOException("No frames in " + folder);
        Arrays.sort(files);
        for (File f : files) frames.add(ImageIO.read(f));
    }

    public Format getFormat() {
        return control.getFormat();
    }

    public synchronized void read(Buffer buffer) {
        VideoFormat format = (VideoFormat) control.getFormat();
        byte[] data = pixels(frames.get(frame % frames.size()), format);
        buffer.setData(data);
        buffer.setOffset(0);
        buffer.setLength(data.length);
        buffer.setFormat(format);
        buffer.setSequenceNumber(sequence++);
        buffer.setTimeStamp(System.nanoTime());
        buffer.setFlags(Buffer.FLAG_KEY_FRAME);
    }

    /** The frame's bytes in the layout of the format, its strides and offsets included. */
    static byte[] pixels(BufferedImage image, VideoFormat format) {
        Dimension size = format.getSize();
        int w = size.width, h = size.height;
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        int[] rgb = scaled.getRGB(0, 0, w, h, null, 0, w);
        if (format instanceof RGBFormat) {
            int stride = ((RGBFormat) format).getLineStride();
            byte[] data = new byte[Math.max(format.getMaxDataLength(), stride * h)];
            for (int y = h - 1; y >= 0; y--) {
                int p = (h - 1 - y) * stride;
                for (int x = 0; x < w; x++) {
                    int c = rgb[y * w + x];
                    data[p++] = (byte) c;
                    data[p++] = (byte) (c >> 8);
                    data[p++] = (byte) (c >> 16);
                }
            }
            return data;
        }
        // Planar YUV 4:2:0, BT.601 studio range: the inverse of the program's decode.
        YUVFormat yuv = (YUVFormat) format;
        int sy = yuv.getStrideY(), suv = yuv.getStrideUV(), u = yuv.getOffsetU(), v = yuv.getOffsetV();
        byte[] data = new byte[Math.max(format.getMaxDataLength(), v + suv * h / 2)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = rgb[y * w + x];
                data[yuv.getOffsetY() + y * sy + x] = clamp(16 + 0.257 * red(c) + 0.504 * green(c) + 0.098 * blue(c));
            }
        }
        for (int y = 0; y < h; y += 2) {
            for (int x = 0; x < w; x += 2) {
                double r = 0, gr = 0, b = 0;
                for (int c : new int[] {rgb[y * w + x], rgb[y * w + x + 1], rgb[(y + 1) * w + x], rgb[(y + 1) * w + x + 1]}) {
                    r += red(c) / 4.0;
                    gr += green(c) / 4.0;
                    b += blue(c) / 4.0;
                }
                int i = (y / 2) * suv + x / 2;
                data[u + i] = clamp(128 - 0.148 * r - 0.291 * gr + 0.439 * b);
                data[v + i] = clamp(128 + 0.439 * r - 0.368 * gr - 0.071 * b);
            }
        }
        return data;
    }

    private static int red(int c) {
        return (c >> 16) & 0xFF;
    }

    private static int green(int c) {
        return (c >> 8) & 0xFF;
    }

    private static int blue(int c) {
        return c & 0xFF;
    }

    private static byte clamp(double value) {
        return (byte) Math.max(0, Math.min(255, (int) Math.round(value)));
    }

    public synchronized void setTransferHandler(BufferTransferHandler handler) {
        this.handler = handler;
    }

    synchronized void start() {
        if (pusher != null) return;
        pusher = new Thread(this, "Stand-in camera");
        pusher.setDaemon(true);
        pusher.start();
    }

    synchronized void stop() {
        pusher = null;
    }

    public void run() {
        long period = (long) (1000 / DataSource.FRAME_RATE);
        while (true) {
            BufferTransferHandler h;
            synchronized (this) {
                if (pusher != Thread.currentThread()) return;
                frame++;
                h = handler;
            }
            if (h != null) h.transferData(this);
            try {
                Thread.sleep(period);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public ContentDescriptor getContentDescriptor() {
        return new ContentDescriptor(ContentDescriptor.RAW);
    }

    public long getContentLength() {
        return LENGTH_UNKNOWN;
    }

    public boolean endOfStream() {
        return false;
    }

    public Object[] getControls() {
        return new Object[0];
    }

    public Object getControl(String type) {
        return null;
    }
}
