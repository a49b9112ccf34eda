/*
 * Drives the program end to end on the real JMF, with four cameras registered in memory before all
 * tests: a still picture, a folder of moving frames, a device no source serves, and a still
 * picture declared with padded rows. Some tests work the main window's menus through Swing and
 * wait for dialogs by polling. Others build ImageGrabber, HandTrack and RobotCursor directly and
 * check colours, sizes and pointer positions against the known picture. The device registry is
 * shared by all tests, so a test that removes devices must put them back.
 */
package galtalix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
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
	/**
	 * These names are registered in registerCameras, then picked in the Set Device list or looked
	 * up with CaptureDeviceManager.getDevice.
	 */
	static final String STILL = "Still camera";
	static final String MOVING = "Moving patch camera";
	static final String BROKEN = "Camera with no source";
	static final String PADDED = "Still camera with padded rows";

	/**
	 * JUnit makes this folder for the class; it holds the single picture that the still cameras
	 * play.
	 */
	@TempDir
	static File stillFrames;
	@TempDir
	static File preferences;
	/**
	 * The picture is kept so that grabbed colours can be compared with it pixel by pixel.
	 */
	static BufferedImage picture = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);

	@BeforeAll
	static void registerCameras() throws Exception {
		// "Set Device..." stores its choice: the machine's preferences stay out of the tests.
		new File(preferences, ".systemPrefs").mkdir();
		System.setProperty("java.util.prefs.systemRoot", preferences.getPath());
		// If JMF cannot be loaded from the class path, the failed assertion here stops every test
		// in the class.
		assertTrue(MediaLoader.loadSystem());
		// Left half, right half and a bottom strip in three colours, so that mirroring and
		// flipping both show.
		Graphics g = picture.getGraphics();
		g.setColor(new Color(200, 60, 40));
		// Red covers x 0..79 and blue x 80..159, both over y 0..89, with green over y 90..119. A
		// mirrored image puts red on the right; a flipped one puts green on top.
		g.fillRect(0, 0, 80, 90);
		g.setColor(new Color(30, 80, 220));
		g.fillRect(80, 0, 80, 90);
		g.setColor(new Color(40, 180, 90));
		g.fillRect(0, 90, 160, 30);
		ImageIO.write(picture, "png", new File(stillFrames, "still.png"));
		RegisterCamera.register(STILL, stillFrames);
		RegisterCamera.register(MOVING, new File("stubs/frames"));
		// No source serves the "nowhere:" protocol, so opening this device fails with the data
		// source error checked later.
		javax.media.CaptureDeviceManager.addDevice(new javax.media.CaptureDeviceInfo(BROKEN,
			new javax.media.MediaLocator("nowhere:"), DataSource.formats()));
		// Each row padded to 176 pixels, in a buffer larger than the frame.
		Dimension size = new Dimension(160, 120);
		Class bytes = javax.media.Format.byteArray;
		// YUV: buffer 176*180 = 31680 bytes, strides 176 and 88, Y at 0, U at 176*120 = 21120, V
		// at 176*150 = 26400; each chroma plane is 88*60 = 5280 bytes, so V ends at 31680. RGB:
		// stride 176*3 = 528, flipped rows, 63360 + 300 = 63660 bytes.
		javax.media.CaptureDeviceManager.addDevice(new javax.media.CaptureDeviceInfo(PADDED,
			new javax.media.MediaLocator("frames:" + stillFrames.getAbsolutePath()), new javax.media.Format[] {
				new javax.media.format.YUVFormat(size, 176 * 180, bytes, 15f,
					javax.media.format.YUVFormat.YUV_420, 176, 88, 0, 176 * 120, 176 * 150),
				new javax.media.format.RGBFormat(size, 176 * 3 * 120 + 300, bytes, 15f, 24, 3, 2, 1,
					3, 176 * 3, javax.media.format.RGBFormat.TRUE, -1) }));
	}

	@Test
	void loadsJmfFromTheClassPath() {
		// Loading a second time after registerCameras must also report success.
		assertTrue(MediaLoader.loadSystem());
		// The lookup goes through the reflective wrapper, and the wrapped result must carry the
		// registry's name.
		assertEquals(STILL, CaptureDeviceManager.getDevice(STILL).getName());
	}

	@Test
	void setDeviceListsEachDeviceOnceOrNone() throws Exception {
		GaltaLix galtalix = new GaltaLix();
		// With null, Cancel is clicked, so every listed name comes back and no device is opened.
		List<String> names = choose(galtalix, null);
		assertTrue(names.containsAll(List.of(STILL, MOVING, BROKEN)), names.toString());
		// Equal set and list sizes mean that no name appears twice.
		assertEquals(new HashSet<>(names).size(), names.size(), names.toString());

		// With no device at all the list is empty, and OK on it chooses none.
		List<?> all = new ArrayList<>(javax.media.CaptureDeviceManager.getDeviceList(null));
		for (Object d : all) javax.media.CaptureDeviceManager.removeDevice((javax.media.CaptureDeviceInfo) d);
		try {
			// "" matches no item, so OK is clicked on an empty box.
			assertEquals(List.of(), choose(galtalix, ""));
		} finally {
			// Restoring in finally keeps the other tests' cameras even when the assertion fails.
			for (Object d : all) javax.media.CaptureDeviceManager.addDevice((javax.media.CaptureDeviceInfo) d);
			galtalix.dispose();
		}
	}

	@Test
	void choosingADeviceOpensItAtTheSizeClosestTo25000PixelsInRgb() throws Exception {
		GaltaLix galtalix = new GaltaLix();
		choose(galtalix, STILL);
		Component inset = galtalix.getContentPane().getComponent(0);
		BufferedImage shown = new BufferedImage(176, 144, BufferedImage.TYPE_INT_RGB);
		// Painting on the event thread into a 176x144 image captures what the inset shows.
		SwingUtilities.invokeAndWait(() -> inset.paint(shown.getGraphics()));
		// tracker is private, so it is read by reflection to call removeGrabber before dispose.
		Field tracker = GaltaLix.class.getDeclaredField("tracker");
		tracker.setAccessible(true);
		((RobotCursor) tracker.get(galtalix)).removeGrabber();
		galtalix.dispose();

		// The listed sizes give 160x120 = 19200 pixels (5800 off 25000), 176x144 = 25344 (344 off)
		// and 320x240 = 76800, so 176x144 is expected.
		assertEquals(new Dimension(176, 144), inset.getPreferredSize());
		// The red left half of the still picture shows on the left: RGB, not mirrored YUV.
		Color left = new Color(shown.getRGB(10, 60));
		// At x 10, red above 150 and blue below 100 match the red half (200, 60, 40); a mirrored
		// frame would show the blue half (30, 80, 220) there.
		assertTrue(left.getRed() > 150 && left.getBlue() < 100, left.toString());
	}

	@Test
	void aboutShowsItsPicture() throws Exception {
		GaltaLix galtalix = new GaltaLix();
		JDialog about = open(galtalix.getJMenuBar().getMenu(1).getItem(0));
		Component fallback = find(about, JLabel.class::isInstance);
		JButton ok = (JButton) find(about, JButton.class::isInstance);
		SwingUtilities.invokeAndWait(ok::doClick);
		galtalix.dispose();

		// The picture has shown only if no JLabel is found anywhere in the dialog.
		assertNull(fallback, "The text fallback is shown");
		assertEquals("OK", ok.getText());
		assertFalse(about.isShowing());
	}

	@Test
	void aDeviceOpensAfterAnotherFailedToOpen() throws Exception {
		GaltaLix galtalix = new GaltaLix();
		// STILL opens, BROKEN then fails with an error dialog, and STILL must open again after
		// that failure.
		choose(galtalix, STILL);
		choose(galtalix, BROKEN);
		JDialog error = shown();
		// The option pane is captured before its button is clicked, so its message can still be
		// read after the dialog closes.
		JOptionPane message = (JOptionPane) find(error, JOptionPane.class::isInstance);
		SwingUtilities.invokeAndWait(((JButton) find(error, JButton.class::isInstance))::doClick);
		choose(galtalix, STILL);
		Field tracker = GaltaLix.class.getDeclaredField("tracker");
		tracker.setAccessible(true);
		((RobotCursor) tracker.get(galtalix)).removeGrabber();
		galtalix.dispose();

		assertEquals("Error: java.lang.RuntimeException: Camera error: Unable to create dataSource",
			message.getMessage());
	}

	/**
	 * Picks the camera in "Set Device...", or cancels if null, and returns the names listed once
	 * the program has acted on the choice.
	 */
	private static List<String> choose(GaltaLix galtalix, String camera) throws Exception {
		// The box is read and the button clicked in one event-thread task, so the list cannot
		// change in between.
		JDialog dialog = open(galtalix.getJMenuBar().getMenu(0).getItem(0));
		JComboBox<?> box = (JComboBox<?>) find(dialog, JComboBox.class::isInstance);
		String button = camera == null ? "Cancel" : "OK";
		JButton ok = (JButton) find(dialog, c -> c instanceof JButton && button.equals(((JButton) c).getText()));
		List<String> names = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < box.getItemCount(); i++) {
				names.add(box.getItemAt(i).toString());
				// i indexes both the box and names, since one name is added per item before the
				// check.
				if (names.get(i).equals(camera)) box.setSelectedIndex(i);
			}
			ok.doClick();
		});
		// Runs once the menu item's action, which opens the device, has returned or shows a message.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> SwingUtilities.invokeAndWait(() -> {}));
		return names;
	}

	/** Clicks the menu item, as the program's menu does, and returns the dialog that it shows. */
	private static JDialog open(JMenuItem item) throws InterruptedException {
		// invokeLater lets this thread go on polling for the dialog even if the click does not
		// return until the dialog closes.
		SwingUtilities.invokeLater(item::doClick);
		return shown();
	}

	private static JDialog shown() throws InterruptedException {
		// Polls 100 times at 100 ms, about 10 seconds, and returns the first showing JDialog in
		// Window.getWindows order.
		for (int i = 0; i < 100; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing()) return (JDialog) w;
			}
		}
		throw new AssertionError("No dialog shown");
	}

	private static Component find(Container c, Predicate<Component> wanted) {
		for (Component child : c.getComponents()) {
			// The search is depth first: a matching child wins over its descendants, the first
			// match in component order is returned, and null means none matched.
			Component found = wanted.test(child) ? child
				: child instanceof Container ? find((Container) child, wanted) : null;
			if (found != null) return found;
		}
		return null;
	}

	@Test
	void grabsTheColoursOfTheFrameAtRgbAndYuv() {
		int grabbed = 0;
		for (String camera : List.of(STILL, PADDED)) {
			CaptureDeviceInfo info = CaptureDeviceManager.getDevice(camera);
			for (Format f : info.getFormats()) {
				VideoFormat format = (VideoFormat) f;
				// Each camera lists one YUV and one RGB format at 160x120, so exactly four formats
				// get grabbed.
				if (!format.getSize().equals(new Dimension(160, 120))) continue;
				ImageGrabber grabber = new ImageGrabber(info, format, null);
				grabber.stepImage();
				// The YUV decode writes each row right to left.
				boolean mirrored = format instanceof YUVFormat;
				int worst = 0;
				for (int x = 0; x < 160; x++) {
					for (int y = 0; y < 120; y++) {
						// For YUV, grabbed column x is compared with picture column 159 - x; x 0,
						// for example, is checked against the blue column 159.
						Color c = new Color(picture.getRGB(mirrored ? 159 - x : x, y));
						worst = Math.max(worst, Math.abs(grabber.getRed()[x][y] - c.getRed()));
						worst = Math.max(worst, Math.abs(grabber.getGreen()[x][y] - c.getGreen()));
						worst = Math.max(worst, Math.abs(grabber.getBlue()[x][y] - c.getBlue()));
					}
				}
				grabber.close();
				// Every channel of every pixel must be within 4 of the picture's value.
				assertTrue(worst <= 4, camera + " " + format.getClass().getSimpleName() + " differs by " + worst);
				grabbed++;
			}
		}
		assertEquals(4, grabbed);
	}

	@Test
	void opensADeviceByNameAndSizeAndSaysWhenItCannot() {
		ImageGrabber grabber = new ImageGrabber(STILL, 176, 144);
		grabber.stepImage();
		// getRed is indexed [x][y], so its length is the width and each column's length is the
		// height.
		assertEquals(176, grabber.getRed().length);
		assertEquals(144, grabber.getRed()[0].length);
		// The first listed format of that size is YUV: the red left half shows on the right.
		assertEquals(200, grabber.getRed()[170][10], 4);
		grabber.close();

		// Each failure is a RuntimeException whose message names its cause: an unknown name, a
		// size the device does not list, or a source that cannot be created.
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
		// The first reported point is the centre of the 160x120 image.
		assertEquals(new Point(80, 60), points.get(0));
		int minX = 160, maxX = 0;
		for (Point p : points.subList(1, points.size())) {
			// The patch, mirrored, spans x 60..103 and y 48..71 over its path.
			assertTrue(p.x >= 56 && p.x <= 107 && p.y >= 44 && p.y <= 75, p.toString());
			minX = Math.min(minX, p.x);
			maxX = Math.max(maxX, p.x);
		}
		// More than 5 points and an x range of at least 8 show that the track moved.
		assertTrue(points.size() > 5 && maxX - minX >= 8, points.toString());
	}

	@Test
	void handTrackStaysOnAStillPicture() throws Exception {
		// With no motion, the tracker reports only the starting centre.
		assertEquals(List.of(new Point(80, 60)), track(STILL));
	}

	private static List<Point> track(String camera) throws InterruptedException {
		// The list is synchronized because the tracker thread adds points while this thread later
		// copies them.
		List<Point> points = Collections.synchronizedList(new ArrayList<>());
		HandTrack track = new HandTrack(new ImageGrabber(camera, 160, 120),
			(x, y) -> points.add(new Point(x, y)));
		// As a daemon, a tracker left running cannot keep the JVM alive.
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
		HandTrackListener tracked = cursor.tracker.listener;
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		int w = screen.width, h = screen.height;
		// The tracker has reported the image's centre: the cursor starts at the screen's centre.
		assertPointer(new Point(w / 2, h / 2));

		// A full history of one point puts the cursor on it: the image less a margin of 20 spans
		// the screen, and points beyond it are held at the screen's edge.
		for (int i = 0; i < 8; i++) tracked.updateCursor(80, 60);
		assertPointer(new Point(w / 2, h / 2));
		// (0, 200) maps to x (0 - 20) * w / 120 < 0 and y (200 - 20) * h / 80 > h, so both are
		// held at the edge: (0, h - 1).
		for (int i = 0; i < 8; i++) tracked.updateCursor(0, 200);
		assertPointer(new Point(0, h - 1));
		// A new point weighs 8 of 36 against the 7 older ones.
		tracked.updateCursor(110, 60);
		// New x is (110 - 20) * w / 120, weighted 8 against old x 0 weighted 28; new y is (60 -
		// 20) * h / 80 = h / 2, weighted 8 against old h - 1 weighted 28. Each is rounded to the
		// nearest pixel.
		assertPointer(new Point((int) (8 * (90 * w / 120) / 36.0 + 0.5),
			(int) ((8 * (40 * h / 80) + 28 * (h - 1)) / 36.0 + 0.5)));
		// The outer listener is told the raw image point, not the screen point.
		assertEquals(new Point(110, 60), told.get(told.size() - 1));
		grabber.close();
	}

	private static void assertPointer(Point expected) throws InterruptedException {
		// Polls up to 20 times at 50 ms, about a second, because the pointer may take a moment to
		// reach its place.
		for (int i = 0; i < 20 && !expected.equals(MouseInfo.getPointerInfo().getLocation()); i++)
			Thread.sleep(50);
		assertEquals(expected, MouseInfo.getPointerInfo().getLocation());
	}

	@Test
	void imageWindowShowsFourImagesInTwoColumns() throws Exception {
		ImageWindow window = new ImageWindow();
		// The arrays are [x][y] for 320x240 images: full holds 255 everywhere and none holds 0.
		int[][] full = new int[320][240], none = new int[320][240];
		for (int[] column : full) Arrays.fill(column, 255);
		// Three channel arrays make red (full, none, none) and blue (none, none, full), a single
		// zero array makes black, and the size-only image is filled green below.
		Image[] images = { window.createImage(full, none, none, 320, 240),
			window.createImage(none, 320, 240), window.createImage(none, none, full, 320, 240),
			window.createImage(320, 240) };
		Graphics g = images[3].getGraphics();
		g.setColor(Color.green);
		g.fillRect(0, 0, 320, 240);
		for (int i = 0; i < 4; i++) window.setImage(i, images[i]);
		Container panel = (Container) window.getContentPane().getComponent(0);
		BufferedImage shown = new BufferedImage(700, 540, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> panel.paint(shown.getGraphics()));
		window.dispose();

		// Each sample point falls inside its own quadrant of the 700x540 panel: x 180 or 520, y
		// 140 or 400.
		assertEquals(new Dimension(700, 540), panel.getSize());
		// Slot 0 at the top left, 1 below it, 2 at the top right, 3 below that.
		assertEquals(Color.red, new Color(shown.getRGB(180, 140)));
		assertEquals(Color.black, new Color(shown.getRGB(180, 400)));
		assertEquals(Color.blue, new Color(shown.getRGB(520, 140)));
		assertEquals(Color.green, new Color(shown.getRGB(520, 400)));
	}
}
