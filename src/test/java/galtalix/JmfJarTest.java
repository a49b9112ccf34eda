/*
 * Checks that loadJmf rejects a jar lacking the JMF classes and a string that is not a URL, each
 * with its own message. It then loads JMF from the jar named by the jmf.jar system property, so
 * the device list can be read.
 */
package galtalix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;

import org.junit.jupiter.api.Test;

import galtalix.media.CaptureDeviceManager;
import galtalix.media.RGBFormat;

/** Runs with no JMF on the class path, as the "Locate JMF..." path does. */
class JmfJarTest {
	@Test
	void loadsJmfFromAJarAndRefusesAFileWithoutIt() throws Exception {
		String jar = new File(System.getProperty("jmf.jar")).toURI().toString();
		String other = Test.class.getProtectionDomain().getCodeSource().getLocation().toString();
		// JMF is confirmed absent from the class path, so the later success must come from the
		// jar.
		assertThrows(ClassNotFoundException.class, () -> Class.forName("javax.media.Manager"));

		Exception refused = assertThrows(Exception.class, () -> GaltaLix.loadJmf(other));
		assertEquals("The library does not contain required classes", refused.getMessage());
		Exception malformed = assertThrows(Exception.class, () -> GaltaLix.loadJmf("no url"));
		assertEquals("Malformed URL: no url.", malformed.getMessage());

		GaltaLix.loadJmf(jar);
		assertNotNull(CaptureDeviceManager.getDeviceList(new RGBFormat()));
	}
}
