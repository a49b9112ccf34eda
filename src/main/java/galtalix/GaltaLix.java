/*
 * Runs a Swing window that loads a media library, picks a capture device and video format, and
 * feeds frames to a tracker whose reported points are drawn over the video. main shows the frame
 * and loads the library from the class path, a stored URL or a file chooser. It then restores the
 * saved device and format names from preferences and calls updateGrabber. updateGrabber builds an
 * ImageGrabber for the current device and format, shows its image in the Inset panel, and either
 * starts a RobotCursor on first use or hands the existing one the new grabber. Menu items change
 * the device, format or library and store each choice in preferences.
 */
package galtalix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.ImageObserver;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import galtalix.media.CaptureDeviceInfo;
import galtalix.media.CaptureDeviceManager;
import galtalix.media.Format;
import galtalix.media.MediaLoader;
import galtalix.media.RGBFormat;
import galtalix.media.VideoFormat;
import galtalix.media.YUVFormat;

public class GaltaLix extends JFrame {
	private static String PROP_JMF = "galtalix.jmf";
	private static String PROP_DEVICE = "galtalix.device";
	private static String PROP_FORMAT = "galtalix.format";
	/**
	 * Target pixel count for selectDefaultFormat: the format whose width times height is nearest
	 * wins, e.g. 160x120 gives 19200, a difference of 5800.
	 */
	private static int PREFERRED_SIZE = 25000;
	/**
	 * Gap in pixels between the progress bar and the panel's side edges, and between the vertical
	 * centre and the bar's top.
	 */
	private static int PROGRESS_MARGIN = 20;
	private static int PROGRESS_HEIGHT = 10;
	private static String CAMERA_NEEDED = "Select a device.";

	private Inset inset;
	private CaptureDeviceInfo device = null;
	private VideoFormat format = null;
	/**
	 * Null before the first build and after a failed one.
	 */
	private ImageGrabber grabber = null;
	/**
	 * Created on the first successful build and then reused; later grabbers reach it through
	 * updateGrabber.
	 */
	private RobotCursor tracker = null;

	public GaltaLix() {
		super("The Un-Mouse");
		addWindowListener(new WindowCloser(this));

		JMenuBar menubar = new JMenuBar();
		setJMenuBar(menubar);

		JMenu menu = new JMenu("Device");
		menu.add(new SetDevice(this));
		menu.add(new SetFormat(this));
		menu.add(new SetJmfItem(this));
		menu.add(new QuitItem(this));
		menubar.add(menu);

		menu = new JMenu("Help");
		menu.add(new AboutItem(this));
		menubar.add(menu);

		// Starts at 160 wide by 120 high (160*3/4) until a format sets the size from its frame
		// dimensions.
		inset = new Inset(this, 160 * 3 / 4, 160);
		getContentPane().add(inset, BorderLayout.CENTER);
		pack();
	}

	/**
	 * Resizes the inset to the frame size and packs, so the window grows or shrinks to fit the
	 * video.
	 */
	private void setFormat(VideoFormat format) {
		this.format = format;
		inset.setPreferredSize(format.getSize());
		pack();
		repaint();
	}

	/**
	 * Returns without a device, and also when no current format is set and selectDefaultFormat
	 * finds none usable. On a build error the grabber stays null, the error is shown, and the
	 * tracker is not handed anything.
	 */
	private void updateGrabber() {
		if (device == null) return;
		if (format == null) {
			selectDefaultFormat();
			if (format == null) return;
		}
		// The tracker gives up its old grabber before a new one is built for the new device or
		// format. After a failed build it has none to give up.
		if (tracker != null && grabber != null) tracker.removeGrabber();
		try {
			// The inset is passed as the progress listener, so the bar is drawn while the
			// constructor runs; hiding it restores the message saved when it appeared.
			inset.setShowProgress(true);
			grabber = new ImageGrabber(device, format, inset);
			inset.setShowProgress(false);
		} catch (Exception e) {
			grabber = null;
			inset.setShowProgress(false);
			JOptionPane.showMessageDialog(this, "Error: " + e);
			e.printStackTrace();
			return;
		}
		// Replaces the inset's image with one produced from the grabber's image source.
		inset.updateImage(inset.createImage(grabber.getSource()));
		if (tracker == null) {
			tracker = new RobotCursor(grabber, new MyHandListener());
			if (!tracker.isRobotEnabled()) {
				JOptionPane.showMessageDialog(this, "This platform does not support moving the mouse cursor in Java.");
			}
			tracker.start();
		} else {
			tracker.updateGrabber(grabber);
		}
	}

	/**
	 * Keeps the current format if the device lists that same object. Otherwise it picks the
	 * accepted format nearest PREFERRED_SIZE pixels, e.g. 160x120 (diff 5800) beats 320x240 (diff
	 * 51800).
	 */
	private void selectDefaultFormat() {
		Format[] list = device.getFormats();

		// if current format in list, then return
		if (format != null) {
			for (int i = 0; i < list.length; i++) {
				// Identity comparison: an equal but distinct format object does not count as
				// present.
				if (format == list[i]) return;
			}
		}

		// otherwise choose best format
		VideoFormat best_fmt = null;
		int best_diff = 0;
		for (int i = 0; i < list.length; i++) {
			if (!ImageGrabber.acceptsFormat(list[i])) continue;
			VideoFormat fmt = (VideoFormat) list[i];
			Dimension size = fmt.getSize();
			int diff = Math.abs((size.width * size.height) - PREFERRED_SIZE);
			// On a tie the earlier pick is kept unless the new format is RGB, so among equal sizes
			// the last RGB one wins, or the first one if none is RGB.
			if (best_fmt == null || diff < best_diff ||
				(diff == best_diff && fmt instanceof RGBFormat)) {
				best_fmt = fmt;
				best_diff = diff;
			}
		}
		// No format is set when the device offers none that the grabber accepts.
		if (best_fmt != null) setFormat(best_fmt);
	}

	/**
	 * Returns false when the chooser is cancelled. Otherwise it loads the chosen file and stores
	 * its URL in PROP_JMF only if the load succeeds; a missing file or failed load throws
	 * JmfException.
	 */
	private boolean promptJmf() throws JmfException {
		JFileChooser chooser = new JFileChooser();
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return false;
		}
		File sel = chooser.getSelectedFile();
		if (!sel.exists()) throw new JmfException("The file does not exist");

		String url = sel.toURI().toString();
		loadJmf(url);
		setSystemPreference(PROP_JMF, url);
		return true;
	}

	/**
	 * Puts the URL in a class loader whose parent is the system loader and asks MediaLoader to
	 * load from it. A false result, a malformed URL or a security exception each become a
	 * JmfException with a short message.
	 */
	public static void loadJmf(String url) throws JmfException {
		ClassLoader parent = ClassLoader.getSystemClassLoader();
		try {
			URL[] urls = new URL[] { new URL(url) };
			ClassLoader main = new URLClassLoader(urls, parent);
			if (!MediaLoader.load(main)) {
				throw new JmfException("The library does not contain required classes");
			}
		} catch (MalformedURLException e) {
			throw new JmfException("Malformed URL: " + url + ".");
		} catch (SecurityException e) {
			throw new JmfException("Not a valid library.");
		}
	}

	/**
	 * Builds the label used in the format dialog and as the stored PROP_FORMAT value, e.g. an RGB
	 * 320x240 format gives "RGB 320x240"; other format classes show "???".
	 */
	private static String formatToString(VideoFormat fmt) {
		String type = "???";
		if (fmt instanceof RGBFormat) {
			type = "RGB";
		} else if (fmt instanceof YUVFormat) {
			type = "YUV";
		}
		Dimension d = fmt.getSize();
		return type + " " + d.width + "x" + d.height;
	}

	/**
	 * Writes to the system node and flushes. If the flush fails, the value is also put into the
	 * user node.
	 */
	private static void setSystemPreference(String name, String val) {
		Preferences prefs = Preferences.systemNodeForPackage(GaltaLix.class);
		prefs.put(name, val);
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			// A user who may not write the system preferences keeps the setting in the user ones,
			// which the start reads too.
			Preferences.userNodeForPackage(GaltaLix.class).put(name, val);
		}
	}

	/**
	 * Dialog entry shown by the device's name; that name is what SetDevice stores as PROP_DEVICE.
	 */
	private class DeviceItem {
		CaptureDeviceInfo device;

		DeviceItem(CaptureDeviceInfo device) {
			this.device = device;
		}

		public String toString() {
			return device.getName();
		}
	}

	/**
	 * Caches formatToString once, so the dialog text and the stored preference are the same
	 * string.
	 */
	private class FormatItem {
		VideoFormat format;
		String desc;

		FormatItem(VideoFormat format) {
			this.format = format;
			desc = formatToString(format);
		}

		public String toString() {
			return desc;
		}
	}

	/**
	 * Asking for width and height with an ImageWaiter as observer starts loading. The call then
	 * blocks on the waiter's monitor until both values are known or loading aborts or errors.
	 * Returns null on abort or error, and when a NullPointerException is thrown along the way.
	 */
	private static Dimension getImageDimension(Image image) {
		try {
			ImageWaiter waiter = new ImageWaiter();
			image.getWidth(waiter);
			image.getHeight(waiter);

			synchronized (waiter) {
				while (!waiter.isDone()) {
					try {
						// Interrupts are swallowed and the wait resumes; only completion or abort
						// ends the loop.
						waiter.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			if (waiter.isAborted()) return null;

			// Read again now that both values are reported as available.
			int width = image.getWidth(waiter);
			int height = image.getHeight(waiter);
			return new Dimension(width, height);
		} catch (NullPointerException t) {
			return null;
		}
	}

	public static void main(String[] args) {
		GaltaLix galtalix = new GaltaLix();
		galtalix.show();
		Preferences sysprefs = Preferences
			.systemNodeForPackage(GaltaLix.class);
		Preferences prefs = Preferences.userNodeForPackage(GaltaLix.class);

		// load JMF
		galtalix.inset.setMessage("Loading JMF");
		galtalix.inset.repaint();
		// Lookup order is the class path, then the URL saved in system preferences, then the user
		// one, then the file chooser.
		if (!MediaLoader.loadSystem()) {
			boolean loaded = false;
			String url = sysprefs.get(PROP_JMF, null);
			if (url == null) url = prefs.get(PROP_JMF, null);
			if (url == null) {
				JOptionPane
					.showMessageDialog(
									   galtalix,
									   "The JMF library is not in the class path. You must locate it to continue. It is probably called jmf.jar somewhere on your disk.");
			} else {
				try {
					loadJmf(url);
					loaded = true;
				} catch (JmfException e) {
					JOptionPane
						.showMessageDialog(
										   galtalix,
										   "The JMF library is no longer valid. You must locate it to continue. It is probably called jmf.jar somewhere on your disk.");
				}
			}
			try {
				// loaded skips the prompt after a successful load from preferences; cancelling the
				// chooser exits.
				if (!loaded && !galtalix.promptJmf()) {
					System.exit(0);
				}
			} catch (JmfException e) {
				JOptionPane.showMessageDialog(galtalix, e.getMessage()
					+ " The program must abort.");
				System.exit(0);
			}
		}
		galtalix.inset.setMessage(null);
		galtalix.inset.repaint();

		// set up the selected device
		String def_device_name = sysprefs.get(PROP_DEVICE, null);
		if (def_device_name == null) {
			def_device_name = prefs.get(PROP_DEVICE, null);
		}
		if (def_device_name != null) {
			Vector rgb_devices = CaptureDeviceManager.getDeviceList(new RGBFormat());
			Vector yuv_devices = CaptureDeviceManager.getDeviceList(new YUVFormat());

			// The lists are joined without removing duplicates and the first name match is taken;
			// with no match the device stays null.
			rgb_devices.addAll(yuv_devices);
			Vector devices = rgb_devices;
			for (int i = 0; i < devices.size(); i++) {
				CaptureDeviceInfo info = (CaptureDeviceInfo) devices.get(i);
				if (!def_device_name.equals(info.getName())) continue;
				galtalix.device = info;
				break;
			}
		} else {
			// This prompt stays until SetDevice clears it.
			galtalix.inset.setMessage(CAMERA_NEEDED);
			galtalix.inset.repaint();
		}

		// set up the format
		String def_format_name = prefs.get(PROP_FORMAT, null);
		if (def_format_name == null) {
			def_format_name = sysprefs.get(PROP_FORMAT, null);
		}
		if (def_format_name != null && galtalix.device != null) {
			Format[] formats = galtalix.device.getFormats();
			for (int i = 0; i < formats.length; i++) {
				if (!(formats[i] instanceof VideoFormat)) continue;
				VideoFormat fmt = (VideoFormat) formats[i];
				// Matched by label, so the first format with the same type and size is taken. With
				// no match, updateGrabber falls back to selectDefaultFormat.
				if (def_format_name.equals(formatToString(fmt))) {
					galtalix.setFormat(fmt);
					break;
				}
			}
		}

		// Returns at once when no device was restored.
		galtalix.updateGrabber();
	}

	/**
	 * Menu item that exits the process when chosen.
	 */
	private static class QuitItem extends JMenuItem implements ActionListener {
		private final GaltaLix owner;

		public QuitItem(GaltaLix owner) {
			super("Quit");
			this.owner = owner;
			addActionListener(this);
		}

		public void actionPerformed(ActionEvent e) {
			System.exit(0);
		}
	}

	/**
	 * Lets the user pick another library file; errors show in a dialog, and a cancel changes
	 * nothing.
	 */
	private static class SetJmfItem extends JMenuItem implements ActionListener {
		private final GaltaLix owner;

		public SetJmfItem(GaltaLix owner) {
			super("Locate JMF...");
			this.owner = owner;
			addActionListener(this);
		}

		public void actionPerformed(ActionEvent e) {
			try {
				owner.promptJmf();
			} catch (JmfException ex) {
				JOptionPane.showMessageDialog(owner, ex.getMessage());
			}
		}
	}

	/**
	 * Lists devices offering RGB or YUV, adding each YUV device not already in the RGB list. A
	 * choice switches the device, rebuilds the grabber and stores the name.
	 */
	private static class SetDevice extends JMenuItem implements ActionListener {
		private final GaltaLix owner;

		public SetDevice(GaltaLix owner) {
			super("Set Device...");
			this.owner = owner;
			addActionListener(this);
		}

		public void actionPerformed(ActionEvent e) {
			Vector rgb_devices = CaptureDeviceManager.getDeviceList(new RGBFormat());
			Vector yuv_devices = CaptureDeviceManager.getDeviceList(new YUVFormat());
			for (int i = 0; i < yuv_devices.size(); i++) {
				if (!rgb_devices.contains(yuv_devices.get(i))) {
					rgb_devices.add(yuv_devices.get(i));
				}
			}
			Vector devices = rgb_devices;
			Object[] options = new Object[devices.size()];
			for (int i = 0; i < devices.size(); i++) {
				options[i] = owner.new DeviceItem((CaptureDeviceInfo) devices.get(i));
			}
			Object choice = JOptionPane.showInputDialog(owner, "Select a device.",
				"Select device", JOptionPane.INFORMATION_MESSAGE, null, options,
				options.length == 0 ? null : options[0]);
			// choice is null when the dialog is cancelled or lists no device, and nothing changes.
			if (choice != null) {
				owner.device = ((DeviceItem) choice).device;
				// Reference comparison, so only the exact CAMERA_NEEDED string set at startup is
				// cleared and any other message stays.
				if (owner.inset.getMessage() == CAMERA_NEEDED) {
					owner.inset.setMessage(null);
				}
				// The current format survives only if the new device lists that same object;
				// otherwise selectDefaultFormat picks one.
				owner.updateGrabber();
				// Stored whether or not the grabber build succeeded.
				setSystemPreference(PROP_DEVICE, choice.toString());
			}
		}
	}

	/**
	 * Offers only formats the grabber accepts. Rejected entries are set to null in the array from
	 * getFormats, and the second loop copies the rest in order.
	 */
	private static class SetFormat extends JMenuItem implements ActionListener {
		private final GaltaLix owner;

		public SetFormat(GaltaLix owner) {
			super("Set Image Format...");
			this.owner = owner;
			addActionListener(this);
		}

		public void actionPerformed(ActionEvent e) {
			if (owner.device == null) {
				JOptionPane.showMessageDialog(owner, "You must select a device first.");
				return;
			}
			Format[] formats = owner.device.getFormats();
			int num_usable = 0;
			for (int j = 0; j < formats.length; j++) {
				if (ImageGrabber.acceptsFormat(formats[j])) {
					num_usable++;
				} else {
					formats[j] = null;
				}
			}
			Object[] options = new Object[num_usable];
			for (int i = 0, k = 0; i < formats.length; i++) {
				if (formats[i] != null) {
					options[k++] = owner.new FormatItem((VideoFormat) formats[i]);
				}
			}
			Object choice = JOptionPane.showInputDialog(owner, "Select a format.",
				"Select format", JOptionPane.INFORMATION_MESSAGE, null, options,
				options.length == 0 ? null : options[0]);
			// A cancelled dialog returns null and leaves the format unchanged.
			if (choice != null) {
				owner.setFormat(((FormatItem) choice).format);
				owner.updateGrabber();
				setSystemPreference(PROP_FORMAT, choice.toString());
			}
		}
	}

	/**
	 * Builds a modal dialog that shows the about image when its size can be read, and a text label
	 * otherwise. show blocks until the OK button disposes the dialog.
	 */
	private static class AboutItem extends JMenuItem implements ActionListener {
		private final GaltaLix owner;

		public AboutItem(GaltaLix owner) {
			super("About");
			this.owner = owner;
			addActionListener(this);
		}

		public void actionPerformed(ActionEvent e) {
			// Toolkit.createImage(String) treats this as a file path, resolved against the working
			// directory.
			Image about = Toolkit.getDefaultToolkit().createImage(
																  "galtalix/galtalix-about.jpg");
			JDialog dlog = new JDialog(owner, "About Un-Mouse v0.01", true);
			ImageCanvas canvas = new ImageCanvas(owner, about);
			if (canvas.doesExist()) {
				canvas.setBorder(BorderFactory.createLoweredBevelBorder());
				JPanel panel2 = new JPanel();
				panel2.add(canvas);
				dlog.getContentPane().add(panel2, BorderLayout.CENTER);
			} else
				dlog.getContentPane().add(new JLabel("Visit www.webcam-pointer.example/proj/galtalix/."));
			JPanel panel = new JPanel();
			panel.add(new DlogCloseButton(owner, dlog));
			dlog.getContentPane().add(panel, BorderLayout.SOUTH);
			dlog.pack();
			dlog.show();
		}
	}

	/**
	 * OK button that disposes the dialog it was given, which ends the modal show.
	 */
	private static class DlogCloseButton extends JButton implements ActionListener {
		private final GaltaLix owner;
		private JDialog dlog;

		DlogCloseButton(GaltaLix owner, JDialog dlog) {
			super("OK");
			this.owner = owner;
			addActionListener(this);
			this.dlog = dlog;
		}

		public void actionPerformed(ActionEvent e) {
			dlog.dispose();
		}
	}

	/**
	 * Receives tracker positions, moves the red box to them and requests a repaint.
	 */
	private class MyHandListener implements HandTrackListener {
		public void updateCursor(int x, int y) {
			inset.updatePoint(x, y);
			inset.repaint();
		}
	}

	/**
	 * Closing the window ends the process.
	 */
	private static class WindowCloser extends WindowAdapter {
		private final GaltaLix owner;

		private WindowCloser(GaltaLix owner) {
			this.owner = owner;
		}

		public void windowClosing(WindowEvent e) {
			System.exit(0);
		}
	}

	/**
	 * Panel sized to its image. exists is false when getImageDimension cannot read the size, which
	 * makes AboutItem use the text label.
	 */
	private static class ImageCanvas extends JPanel {
		private Image img;
		private boolean exists;
		private final GaltaLix owner;

		ImageCanvas(GaltaLix owner, Image img) {
			this.owner = owner;
			exists = true;
			this.img = img;
			Dimension d = getImageDimension(img);
			if (d != null) {
				setPreferredSize(d);
				exists = true;
			} else {
				exists = false;
			}

		}

		boolean doesExist() {
			return exists;
		}

		public void paintComponent(Graphics g) {
			g.drawImage(img, 0, 0, this);
		}
	}

	/**
	 * ImageObserver that records when width and height have arrived, or when loading has aborted
	 * or failed.
	 */
	private static class ImageWaiter implements ImageObserver {
		boolean height = false;
		boolean width = false;
		boolean aborted = false;

		public boolean isDone() {
			return aborted || (width && height);
		}

		public boolean isAborted() {
			return aborted;
		}

		/**
		 * Synchronized so that notifyAll holds the monitor that getImageDimension waits on.
		 * Returning false once done tells the image to stop sending updates.
		 */
		public synchronized boolean imageUpdate(Image self, int infoflags, int x, int y,
												int width, int height) {
			if ((infoflags & HEIGHT) != 0) this.height = true;
			if ((infoflags & WIDTH) != 0) this.width = true;
			if ((infoflags & ABORT) != 0) this.aborted = true;
			if ((infoflags & ERROR) != 0) this.aborted = true;

			if (isDone()) {
				notifyAll();
				return false;
			}
			return true;
		}
	}

	/**
	 * Panel that draws the latest video image, a gray margin frame, a translucent box around the
	 * tracked point, a centred message and a progress bar; the grabber reports progress through
	 * setProgress.
	 */
	private static class Inset extends JPanel implements ProgressListener {
		Image video;
		Dimension video_dim;
		int cur_x;
		int cur_y;
		/**
		 * Red at 50% alpha, so the video shows through the box.
		 */
		Color box_color = new Color(1.0f, 0.0f, 0.0f, 0.5f);
		String saved_message = null;
		String message = null;
		boolean show_progress;
		double progress;

		private final GaltaLix owner;

		Inset(GaltaLix owner, int height, int width) {
			this.owner = owner;
			video = null;
			setPreferredSize(new Dimension(width, height));
			setBackground(Color.blue);
		}

		public void paintComponent(Graphics g) {
			super.paintComponent(g);
			int w = getWidth();
			int h = getHeight();
			// Read once: the main thread may clear the message while this paints.
			String message = this.message;
			if (video != null) {
				g.drawImage(video, 0, 0, this);
				int hw = RobotCursor.IMAGE_MARGIN;
				g.setColor(Color.gray);
				// Gray guide rectangle inset IMAGE_MARGIN pixels from each edge of the video frame.
				if (video_dim != null)
					g.drawRect(hw, hw, video_dim.width - 2 * hw, video_dim.height - 2 * hw);
				int ow = HandTrack.SEARCH_BOX_SIZE;
				g.setColor(box_color);
				// The box spans SEARCH_BOX_SIZE pixels on each side of the point plus the centre
				// pixel, e.g. a size of 10 gives a 21-pixel square.
				g.fillRect(cur_x - ow, cur_y - ow, ow * 2 + 1, ow * 2 + 1);
			}
			if (message != null) {
				g.setColor(Color.white);
				FontMetrics fm = g.getFontMetrics();
				// Centred horizontally, with the text baseline on the vertical middle.
				int x = (w - fm.stringWidth(message)) / 2;
				g.drawString(message, x, h / 2);
			}
			if (show_progress) {
				int pw = w - 2 * PROGRESS_MARGIN;
				// progress is treated as the filled fraction, e.g. width 200 gives pw 160, and 0.5
				// fills 80 pixels.
				int xp = (int) (pw * progress);
				int y = h / 2 + PROGRESS_MARGIN;
				g.setColor(Color.white);
				g.drawRect(PROGRESS_MARGIN, y, pw, PROGRESS_HEIGHT);
				g.fillRect(PROGRESS_MARGIN, y, xp, PROGRESS_HEIGHT);
			}
		}

		public void setMessage(String msg) {
			this.message = msg;
		}

		public void setProgress(double progress) {
			this.progress = progress;
		}

		String getMessage() {
			return message;
		}

		/**
		 * Saves the message when the bar appears and restores it when the bar hides; repeating the
		 * same value changes nothing. Any message set while the bar shows is overwritten on hide.
		 */
		void setShowProgress(boolean showProgress) {
			if (!(this.show_progress) && showProgress) {
				saved_message = message;
			} else if (this.show_progress && !showProgress) {
				message = saved_message;
				saved_message = null;
			}
			this.show_progress = showProgress;
		}

		void updatePoint(int x, int y) {
			this.cur_x = x;
			this.cur_y = y;
		}

		void updateImage(Image img) {
			// The size is read first: a paint that drew the image before its size was known would
			// start its production, and getImageDimension would then wait for a waiter never told.
			// video_dim is null if the size cannot be read.
			video_dim = getImageDimension(img);
			this.video = img;
			repaint();
		}
	}

	/**
	 * Checked error carrying a user-facing message about loading the library.
	 */
	private static class JmfException extends Exception {
		JmfException(String message) {
			super(message);
		}
	}
}
