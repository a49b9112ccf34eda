package galtalix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import galtalix.media.CaptureDeviceInfo;
import galtalix.media.CaptureDeviceManager;
import galtalix.media.Format;
import galtalix.media.MediaLoader;
import galtalix.media.VideoFormat;
import galtalix.media.YUVFormat;
import standin.RegisterCamera;
import standin.media.protocol.frames.DataSource;

/** The program's jobs on the real JMF, with stand-in cameras registered in memory. */
class CameraTest {
	static final String STILL = "Still camera";
	static final String MOVING = "Moving patch camera";
	static final String BROKEN = "Camera with no source";

	@TempDir
	static File stillFrames;
	static BufferedImage picture = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);

	@BeforeAll
	static void registerCameras() throws Exception {
		assertTrue(MediaLoader.loadSystem());
		// Left half, right half and a bottom strip in three colours, so that mirroring and
		// flipping both show.
		Graphics g = picture.getGraphics();
		g.setColor(new Color(200, 60, 40));
		g.fillRect(0, 0, 80, 90);
		g.setColor(new Color(30, 80, 220));
		g.fillRect(80, 0, 80, 90);
		g.setColor(new Color(40, 180, 90));
		g.fillRect(0, 90, 160, 30);
		ImageIO.write(picture, "png", new File(stillFrames, "still.png"));
		RegisterCamera.register(STILL, stillFrames);
		RegisterCamera.register(MOVING, new File("stubs/frames"));
		javax.media.CaptureDeviceManager.addDevice(new javax.media.CaptureDeviceInfo(BROKEN,
			new javax.media.MediaLocator("nowhere:"), DataSource.formats()));
	}

	@Test
	void loadsJmfFromTheClassPath() {
		assertTrue(MediaLoader.loadSystem());
		assertEquals(STILL, CaptureDeviceManager.getDevice(STILL).getName());
	}

	@Test
	void setDeviceListsEachDeviceOnce() throws Exception {
		GaltaLix galtalix = new GaltaLix();
		JMenuItem setDevice = galtalix.getJMenuBar().getMenu(0).getItem(0);
		SwingUtilities.invokeLater(setDevice::doClick);
		JComboBox<?> box = null;
		for (int i = 0; box == null && i < 100; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) box = findCombo(w);
			}
		}
		List<String> names = new ArrayList<>();
		for (int i = 0; i < box.getItemCount(); i++) names.add(box.getItemAt(i).toString());
		Window dialog = SwingUtilities.getWindowAncestor(box);
		SwingUtilities.invokeAndWait(dialog::dispose);
		galtalix.dispose();

		assertTrue(names.containsAll(List.of(STILL, MOVING, BROKEN)), names.toString());
		assertEquals(new HashSet<>(names).size(), names.size(), names.toString());
	}

	private static JComboBox<?> findCombo(Container c) {
		for (Component child : c.getComponents()) {
			JComboBox<?> found = child instanceof JComboBox ? (JComboBox<?>) child
				: child instanceof Container ? findCombo((Container) child) : null;
			if (found != null) return found;
		}
		return null;
	}

	@Test
	void grabsTheColoursOfTheFrameAtRgbAndYuv() {
		CaptureDeviceInfo info = CaptureDeviceManager.getDevice(STILL);
		int grabbed = 0;
		for (Format f : info.getFormats()) {
			VideoFormat format = (VideoFormat) f;
			if (!format.getSize().equals(new Dimension(160, 120))) continue;
			ImageGrabber grabber = new ImageGrabber(info, format, null);
			grabber.stepImage();
			// The YUV decode writes each row right to left.
			boolean mirrored = format instanceof YUVFormat;
			int worst = 0;
			for (int x = 0; x < 160; x++) {
				for (int y = 0; y < 120; y++) {
					Color c = new Color(picture.getRGB(mirrored ? 159 - x : x, y));
					worst = Math.max(worst, Math.abs(grabber.getRed()[x][y] - c.getRed()));
					worst = Math.max(worst, Math.abs(grabber.getGreen()[x][y] - c.getGreen()));
					worst = Math.max(worst, Math.abs(grabber.getBlue()[x][y] - c.getBlue()));
				}
			}
			grabber.close();
			assertTrue(worst <= 4, format.getClass().getSimpleName() + " differs by " + worst);
			grabbed++;
		}
		assertEquals(2, grabbed);
	}

	@Test
	void opensADeviceByNameAndSizeAndSaysWhenItCannot() {
		ImageGrabber grabber = new ImageGrabber(STILL, 176, 144);
		grabber.stepImage();
		assertEquals(176, grabber.getRed().length);
		assertEquals(144, grabber.getRed()[0].length);
		// The first listed format of that size is YUV: the red left half shows on the right.
		assertEquals(200, grabber.getRed()[170][10], 4);
		grabber.close();

		assertEquals("Camera error: No device found [ No camera]",
			assertThrows(RuntimeException.class, () -> new ImageGrabber("No camera", 160, 120)).getMessage());
		assertEquals("Camera error: Requested format not supported",
			assertThrows(RuntimeException.class, () -> new ImageGrabber(STILL, 640, 480)).getMessage());
		assertEquals("Camera error: Unable to create dataSource",
			assertThrows(RuntimeException.class, () -> new ImageGrabber(BROKEN, 160, 120)).getMessage());
	}

	@Test
	void handTrackFollowsAMovingPatch() throws Exception {
		List<Point> points = track(MOVING);
		assertEquals(new Point(80, 60), points.get(0));
		int minX = 160, maxX = 0;
		for (Point p : points.subList(1, points.size())) {
			// The patch, mirrored, spans x 60..103 and y 48..71 over its path.
			assertTrue(p.x >= 56 && p.x <= 107 && p.y >= 44 && p.y <= 75, p.toString());
			minX = Math.min(minX, p.x);
			maxX = Math.max(maxX, p.x);
		}
		assertTrue(points.size() > 5 && maxX - minX >= 8, points.toString());
	}

	@Test
	void handTrackStaysOnAStillPicture() throws Exception {
		assertEquals(List.of(new Point(80, 60)), track(STILL));
	}

	private static List<Point> track(String camera) throws InterruptedException {
		List<Point> points = Collections.synchronizedList(new ArrayList<>());
		HandTrack track = new HandTrack(new ImageGrabber(camera, 160, 120),
			(x, y) -> points.add(new Point(x, y)));
		track.setDaemon(true);
		track.start();
		Thread.sleep(3000);
		track.removeGrabber();
		return new ArrayList<>(points);
	}

	@Test
	void robotCursorMapsThePointOntoTheScreenAndSmoothsIt() throws Exception {
		ImageGrabber grabber = new ImageGrabber(STILL, 160, 120);
		List<Point> told = new ArrayList<>();
		RobotCursor cursor = new RobotCursor(grabber, (x, y) -> told.add(new Point(x, y)));
		assertTrue(cursor.isRobotEnabled());
		// The listener that the tracker reports to.
		HandTrackListener tracked = cursor.tracker.inset;
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		int w = screen.width, h = screen.height;

		// A full history of one point puts the cursor on it: the image less a margin of 20 spans
		// the screen, and points beyond it are held at the screen's edge.
		for (int i = 0; i < 8; i++) tracked.updateCursor(80, 60);
		assertPointer(new Point(w / 2, h / 2));
		for (int i = 0; i < 8; i++) tracked.updateCursor(0, 200);
		assertPointer(new Point(0, h - 1));
		// A new point weighs 8 of 36 against the 7 older ones.
		tracked.updateCursor(110, 60);
		assertPointer(new Point((int) (8 * (90 * w / 120) / 36.0 + 0.5),
			(int) ((8 * (40 * h / 80) + 28 * (h - 1)) / 36.0 + 0.5)));
		assertEquals(new Point(110, 60), told.get(told.size() - 1));
		grabber.close();
	}

	private static void assertPointer(Point expected) throws InterruptedException {
		for (int i = 0; i < 20 && !expected.equals(MouseInfo.getPointerInfo().getLocation()); i++)
			Thread.sleep(50);
		assertEquals(expected, MouseInfo.getPointerInfo().getLocation());
	}
}
