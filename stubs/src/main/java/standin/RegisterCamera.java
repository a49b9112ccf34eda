/*
 * Stand-in camera (a device stand-in, not part of the program): registers the stand-in camera with
 * JMF, as JMF's own registry tool does for a real camera. Usage: RegisterCamera <frames folder>.
 * It writes into the jmf.properties beside the jar that holds it, and makes that file if missing.
 */
package standin;

import java.io.File;
import java.util.Vector;

import javax.media.CaptureDeviceInfo;
import javax.media.CaptureDeviceManager;
import javax.media.MediaLocator;
import javax.media.PackageManager;

import standin.media.protocol.frames.DataSource;

public class RegisterCamera {
    public static final String PREFIX = "standin";

    public static void main(String[] args) throws Exception {
        File jar = new File(RegisterCamera.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // JMF reads jmf.properties when it starts, so the file must exist before JMF is used.
        new File(jar.isDirectory() ? jar : jar.getParentFile(), "jmf.properties").createNewFile();
        register(DataSource.NAME, new File(args.length > 0 ? args[0] : "stubs/frames"));
        PackageManager.commitProtocolPrefixList();
        CaptureDeviceManager.commit();
        System.out.println("Registered " + CaptureDeviceManager.getDevice(DataSource.NAME));
    }

    /** Adds a stand-in camera that plays the given folder, and its protocol prefix, in memory. */
    public static void register(String name, File frames) {
        CaptureDeviceInfo old = CaptureDeviceManager.getDevice(name);
        if (old != null) CaptureDeviceManager.removeDevice(old);
        MediaLocator locator = new MediaLocator("frames:" + frames.getAbsolutePath());
        CaptureDeviceManager.addDevice(new CaptureDeviceInfo(name, locator, DataSource.formats()));
        Vector prefixes = PackageManager.getProtocolPrefixList();
        if (!prefixes.contains(PREFIX)) {
            prefixes.add(PREFIX);
            PackageManager.setProtocolPrefixList(prefixes);
        }
    }
}
