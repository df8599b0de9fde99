/*
 * Stand-in camera for MicroEmulator, which has no capture device: a player with the VideoControl
 * members the game calls. Its snapshot is a PNG it draws at the asked size ("width=W&height=H",
 * default 160x120), a colour field that changes with every shot. Compiled apart from the game;
 * never part of the game's jar.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

final class CameraPlayer implements Player, VideoControl {
	private int state = UNREALIZED;
	private boolean visible;
	private int shots;

	public void realize() {
		if (state == UNREALIZED) state = REALIZED;
	}

	public void prefetch() {
		realize();
		if (state == REALIZED) state = PREFETCHED;
	}

	public void start() {
		prefetch();
		state = STARTED;
	}

	public void stop() {
		if (state == STARTED) state = PREFETCHED;
	}

	public void deallocate() {
		if (state == PREFETCHED) state = REALIZED;
	}

	public void close() {
		state = CLOSED;
	}

	/**
	 * The time is ignored and 0 returned, whereas JSR-135 seeks and returns the media time
	 * actually set.
	 */
	public long setMediaTime(long now) {
		return 0;
	}

	public long getMediaTime() {
		return TIME_UNKNOWN;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return "video/raw";
	}

	public void setLoopCount(int count) {
	}

	/**
	 * Listeners are dropped, so no events arrive, unlike JSR-135, which sends events such as
	 * STARTED and STOPPED to registered listeners.
	 */
	public void addPlayerListener(PlayerListener listener) {
	}

	public void removePlayerListener(PlayerListener listener) {
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String type) {
		return "VideoControl".equals(type) || "javax.microedition.media.control.VideoControl".equals(type) ? this : null;
	}

	public Object initDisplayMode(int mode, Object arg) {
		return null;
	}

	public void setDisplayLocation(int x, int y) {
	}

	public void setDisplaySize(int width, int height) {
	}

	public void setDisplayFullScreen(boolean fullScreenMode) {
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public byte[] getSnapshot(String imageType) throws MediaException {
		if (state != STARTED || !visible) throw new MediaException("camera not showing");
		int width = option(imageType, "width", 160), height = option(imageType, "height", 120);
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		float hue = ++shots * 0.17f;
		for (int y = 0; y < height; y++) {
			g.setColor(Color.getHSBColor(hue, 0.6f, 0.4f + 0.6f * y / height));
			g.drawLine(0, y, width - 1, y);
		}
		g.setColor(Color.WHITE);
		g.drawOval(width / 4, height / 4, width / 2, height / 2);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", png);
		} catch (IOException e) {
			throw new MediaException(e.toString());
		}
		return png.toByteArray();
	}

	private static int option(String options, String name, int otherwise) {
		if (options != null) {
			for (String pair : options.split("&")) {
				if (pair.startsWith(name + "=")) return Integer.parseInt(pair.substring(name.length() + 1));
			}
		}
		return otherwise;
	}
}
