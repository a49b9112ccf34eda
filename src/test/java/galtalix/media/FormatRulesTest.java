/*
 * Checks which JMF formats ImageGrabber.acceptsFormat takes once Format.create has wrapped them,
 * after loading JMF from the class path.
 */
package galtalix.media;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import galtalix.ImageGrabber;

class FormatRulesTest {
	@BeforeAll
	static void load() {
		assertTrue(MediaLoader.loadSystem());
	}

	@Test
	void grabberTakes24BitRgbAndPlanarYuv420Only() {
		Dimension size = new Dimension(160, 120);
		Class bytes = javax.media.Format.byteArray;
		// 24-bit RGB in a byte array is accepted, while 32-bit RGB held in an int array is
		// refused.
		assertTrue(accepts(new javax.media.format.RGBFormat(size, -1, bytes, 15f, 24, 3, 2, 1)));
		assertFalse(accepts(new javax.media.format.RGBFormat(size, -1, int[].class, 15f, 32,
			0xFF0000, 0xFF00, 0xFF)));
		// YUV is accepted only as the 4:2:0 kind; YUYV, JPEG and audio formats are all refused.
		assertTrue(accepts(new javax.media.format.YUVFormat(javax.media.format.YUVFormat.YUV_420)));
		assertFalse(accepts(new javax.media.format.YUVFormat(javax.media.format.YUVFormat.YUV_YUYV)));
		assertFalse(accepts(new javax.media.format.VideoFormat(javax.media.format.VideoFormat.JPEG)));
		assertFalse(accepts(new javax.media.format.AudioFormat(javax.media.format.AudioFormat.LINEAR)));
	}

	/**
	 * accepts takes a raw JMF format, so each case can be built with JMF's own constructors.
	 */
	private static boolean accepts(javax.media.Format format) {
		// The program gets its formats wrapped by Format.create, from CaptureDeviceInfo.getFormats.
		return ImageGrabber.acceptsFormat(Format.create(format));
	}
}
