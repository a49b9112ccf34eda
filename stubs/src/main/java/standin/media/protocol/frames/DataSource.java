/*
 * Stand-in camera (a device stand-in, not part of the program): a JMF capture device in plain Java
 * that plays the image files of a folder as camera frames. Its locator is "frames:<folder>".
 */
package standin.media.protocol.frames;

import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;

import javax.media.CaptureDeviceInfo;
import javax.media.Format;
import javax.media.MediaLocator;
import javax.media.Time;
import javax.media.control.FormatControl;
import javax.media.format.RGBFormat;
import javax.media.format.VideoFormat;
import javax.media.format.YUVFormat;
import javax.media.protocol.CaptureDevice;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.PushBufferDataSource;
import javax.media.protocol.PushBufferStream;

public class DataSource extends PushBufferDataSource implements CaptureDevice {
    public static final String NAME = "Stand-in camera";
    static final float FRAME_RATE = 15f;
    private static final Dimension[] SIZES = {
        new Dimension(160, 120), new Dimension(176, 144), new Dimension(320, 240)
    };

    private final Control control = new Control();
    private FrameStream stream;

    /** Planar YUV 4:2:0 formats first, then 24-bit RGB ones (bottom row first, blue green red). */
    public static Format[] formats() {
        Format[] list = new Format[SIZES.length * 2];
        for (int i = 0; i < SIZES.length; i++) {
            int w = SIZES[i].width, h = SIZES[i].height;
            list[i] = new YUVFormat(SIZES[i], w * h * 3 / 2, Format.byteArray, FRAME_RATE,
                    YUVFormat.YUV_420, w, w / 2, 0, w * h, w * h * 5 / 4);
            list[SIZES.length + i] = new RGBFormat(SIZES[i], w * h * 3, Format.byteArray,
                    FRAME_RATE, 24, 3, 2, 1, 3, w * 3, RGBFormat.TRUE, Format.NOT_SPECIFIED);
        }
        return list;
    }

    public static File folder(MediaLocator locator) {
        return new File(locator.getRemainder());
    }

    public String getContentType() {
        return ContentDescriptor.RAW;
    }

    public void connect() throws IOException {
        if (stream == null) stream = new FrameStream(folder(getLocator()), control);
    }

    public void disconnect() {
        if (stream != null) stream.stop();
        stream = null;
    }

    public void start() throws IOException {
        connect();
        stream.start();
    }

    public void stop() {
        if (stream != null) stream.stop();
    }

    public PushBufferStream[] getStreams() {
        return stream == null ? new PushBufferStream[0] : new PushBufferStream[] {stream};
    }

    public CaptureDeviceInfo getCaptureDeviceInfo() {
        return new CaptureDeviceInfo(NAME, getLocator(), formats());
    }

    public FormatControl[] getFormatControls() {
        return new FormatControl[] {control};
    }

    public Object[] getControls() {
        return getFormatControls();
    }

    public Object getControl(String type) {
        return type.equals(FormatControl.class.getName()) ? control : null;
    }

    public Time getDuration() {
        return DURATION_UNKNOWN;
    }

    /**
     * Accepts the formats that the device lists, or one of them laid out with padded rows in a
     * larger buffer, and refuses others with null.
     */
    static class Control implements FormatControl {
        private Format format = formats()[0];

        public synchronized Format getFormat() {
            return format;
        }

        public synchronized Format setFormat(Format wanted) {
            for (Format f : formats()) {
                // What the wanted format leaves open is the listed one's.
                if (f.matches(wanted) || f.matches(wanted.relax())
                        && ((VideoFormat) f).getSize().equals(((VideoFormat) wanted).getSize())) {
                    return format = wanted.intersects(f);
                }
            }
            return null;
        }

        public Format[] getSupportedFormats() {
            return formats();
        }

        public boolean isEnabled() {
            return true;
        }

        public void setEnabled(boolean enabled) {
        }

        public Component getControlComponent() {
            return null;
        }
    }
}
