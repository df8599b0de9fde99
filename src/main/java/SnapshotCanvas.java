import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class SnapshotCanvas extends Canvas {
	private Player player;
	private VideoControl videoControl;
	private Image snapshotImage = null;
	/**
	 * Задаёт, поддерживает ли платформа формирование снимков в виде растровых
	 * изображений в зависимости от кодировки.
	 */
	private boolean videoSupported;
	/**
	 * Массив данных, хранящий текущий отснятый кадр в виде байтового массива. Если
	 * значение null, снимок получить не удалось.
	 * 
	 */
	private byte[] snapshotBytes;
	/**
	 * Содержит строку сообщения, которая выводится в левом верхнем углу текущего
	 * окна.
	 * 
	 */
	public static String statusText = "";

	private Rect clip;
	private boolean ignoreKeys = false;

	private Canvas previousCanvas;

	public SnapshotCanvas(Rect r, Canvas previousCanvas) {
		// Records whether the platform reports any snapshot encoding. Without one, startPreview
		// returns false before a player is created.
		clip = new Rect(r);
		this.previousCanvas = previousCanvas;
		setFullScreenMode(true);

		/** Кодировки, на поддержку которых проверяется платформа. */
		String encodings;
		// This is the standard MMAPI property. It is also kept in the debug log, which the later
		// steps append to.
		Game.debugLog = encodings = System.getProperty("video.snapshot.encodings");
		if (encodings != null && encodings.length() > 0) {
			videoSupported = true;
		} else {
			videoSupported = false;
		}
		
	}

	/*
	 * Приватный метод, осуществляющий инициализацию реального проигрывателя.
	 */
	private final boolean initPlayer() {

		// Any failure while creating or realizing the player yields false. Only the log suffix
		// shows which exception occurred.
		try {

			/** Получение объекта Player для устройства видеозахвата. */
			player = Manager.createPlayer("capture://video");
			/** Инициализация проигрывателя. */
			player.realize();
			Game.debugLog+=" init";
		} catch (MediaException me) {
			Game.debugLog+=" neinit2";
			return false;
		} catch (IOException ioe) {
			Game.debugLog+=" neinit3";
			return false;
		} catch (Exception e) {
			Game.debugLog+=" neinit4";
			return false;
		}

		return true;
	}

	/**
	 * Производит запуск проигрывателя.
	 */

	public final boolean startPreview() {
		// Without snapshot encodings nothing is set up and no error text is shown.
		if (videoSupported == false) {
			return false;
		}

		/** Инициализируем проигрыватель */
		if (initPlayer() == false) { /** Не инициализировался. */

			// The content area is marked dirty before the error label changes, so the message gets
			// repainted.
			Game.dirtyRect.copyFrom(Game.contentRect);
			showError(135);
			return false;
		}

		
		
		try {
			Game.debugLog+=" Show";
			videoControl = (VideoControl) player
					.getControl("VideoControl");
			videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
			// The preview is 10 px wider than the clip, at a height of w*96/67. For example,
			// clip.width 200 gives w = 210 and h = 300.
			int w = clip.width + 10;

			int h = w * 96 / 67;
			statusText = "w:" + w + "; h:" + h;
			
			int x = clip.left;

			// This centres the taller preview vertically on the clip. With top 40, height 200 and
			// h 300, y is -10.
			int y = clip.top - (h - clip.height)/2;
			// If a device rejects the explicit location or size, the preview falls back to full
			// screen.
			try {
				videoControl.setDisplayLocation(x, y);
				videoControl.setDisplaySize(w, h);
			} catch (Exception e) {
				videoControl.setDisplayFullScreen(true);
			}

			videoControl.setVisible(true);
			// ignoreKeys stays true while the player starts and the display switches, so keyPressed
			// ignores keys pressed in between.
			ignoreKeys = true;
			Game.dirtyRect.copyFrom(Game.contentRect);
			player.start();
			Display.getDisplay(cMIDlet.instance)
					.setCurrent(this);
			
			Game.previewActive = true;
			ignoreKeys = false;
			return true;
		} catch (MediaException me) {
			showError(136);
			return false;
		}
	}

	public final void showError(int id) {
		Widget lb;
		if ((lb=Game.currentScreen.findById(2255))!=null) {
			lb.setText(id);
			lb.changed = true;
		}
		Game.currentScreen.setLabels(-1, -1, 35);
	}

	public final void stopPreview() {
		// Keys stay ignored from here on until paint runs again and clears the flag.
		ignoreKeys = true;
		videoControl.setVisible(false);
		Game.state = 0;
		Game.previewActive = false;
		Display.getDisplay(cMIDlet.instance).setCurrent(previousCanvas);
		Game.images[114] = null;

	}

	/**
	 * The player is null-checked, so calling this again only clears the fields.
	 */
	public final void release() {
		if (player != null) player.close();
		player = null;
		videoControl = null;
	}

	/**
	 * A MediaException gets one retry. A failure on the retry, or any other exception, leaves the
	 * result null.
	 */
	public final byte[] takeSnapshot() {
		snapshotBytes = null;
		try {
			try {
				Game.debugLog="Capture";
				snapshotBytes = videoControl.getSnapshot(null);
			} catch (MediaException me) {
				// повторная попытка снимка
				snapshotBytes = videoControl.getSnapshot(null);
			}
		} catch (Exception ex) {
		}
		return snapshotBytes;
	}

	/*
	 * Масштабирует изображение до размера size x size*3/4, предварительно
	 * обрезая его по центру до пропорции 4:3.
	 */
	private final Image scaleImage(Image src, int size) {
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		int width = size;
		int height = size*3/4;
		Image scaled = Image.createImage(width, height);
		Graphics scaledGraphics = scaled.getGraphics();

		int cropY = 0, cropX = 0;
		if (srcHeight > srcWidth*3/4) {
			cropY = (srcHeight - srcWidth*3/4)/2;
			srcHeight = srcWidth*3/4;
		} else {
			if (srcHeight < srcWidth*3/4) {
				cropY = 0;
				cropX = (srcWidth - srcHeight*4/3)/2;
				srcWidth = srcHeight*4/3;
			}
		}

		// Each target pixel gets its own 1x1 clip. The whole source is drawn shifted so that
		// source pixel (x1*srcWidth/width + cropX) lands on x1.
		for (int y1 = 0; y1 < height; y1++) {
			for (int x1 = 0; x1 < width; x1++) {
				scaledGraphics.setClip(x1, y1, 1, 1);
				scaledGraphics.drawImage(src, x1 - (x1 * srcWidth / width)
						- cropX, y1 - (y1 * srcHeight / height) - cropY, Graphics.TOP | Graphics.LEFT);
			}
		}

		return scaled;
	}

	public final void paint(Graphics g) {
		// ignoreKeys is set for the whole paint, so key presses during a repaint are ignored.
		ignoreKeys = true;
		// The clip stays above y = 303. The band from 303 to 320 belongs to drawSoftKeys.
		g.setClip(0, 0, 240, 303);

		Game.dirtyRect.setBounds(0, 0, 240, clip.top);
		Game.dirtyRect.applyClip(g);
		Game.dirtyRect.setBounds(0, clip.top, clip.left, clip.height);
		Game.dirtyRect.applyClip(g);
		Game.dirtyRect.setBounds(clip.getRight(), clip.top, 240-clip.getRight(), clip.height);
		Game.dirtyRect.applyClip(g);
		Game.dirtyRect.setBounds(0, clip.getBottom(), 240, 320-clip.getBottom());
		Game.dirtyRect.applyClip(g);


		drawSoftKeys(g);

		g.setColor(0);
		g.setClip(0, 0, 240, 20);
		g.fillRect(0, 0, 240, 20);
		g.setColor(0xffffff);
		g.drawString(statusText, 2, 1, 0);

		clip.applyClip(g);

		ignoreKeys = false;
	}

	private final void drawSoftKeys(Graphics g) {
		g.setClip(0, 303, 240, 17);
		g.setColor(0x000000);
		g.fillRect(0, 303, 240, 17);

		byte[] string;
		Screen screen = Game.currentScreen;
		if ((string = screen.leftLabel) != null) {
			Game.drawText(string, 0, string.length, 3, 303, g, 514);
		}
		if ((string = screen.centerLabel) != null) {
			int len = Game.textWidth(string, 514);
			int x = (240 - len) >> 1;
			Game.drawText(string, 0, string.length, x, 303, g, 514);
		}
		if ((string = screen.rightLabel) != null) {
			int len = Game.textWidth(string, 514);
			Game.drawText(string, 0, string.length, 240 - len - 3, 303, g, 514);
		}

	}

	public final void keyPressed(int key) {
		// Keys are dropped while a preview is starting, a paint is running, or after stopPreview.
		if (ignoreKeys) return;
		if (Game.mapKey(key)==16) {
			if (Game.currentScreen.leftLabel != null) return;
		} else if (Game.mapKey(key)==18) {
			if (Game.currentScreen.centerLabel != null) {
				System.gc();
				// Without a snapshot the preview stays on, and the key can be pressed again.
				if (takeSnapshot() == null) return;

				snapshotImage = Image.createImage(snapshotBytes, 0,
						snapshotBytes.length);
				Game.imageIndex = 127;
				System.gc();
				// A snapshot that already fits 88x66 is stored as is. Anything larger is cropped
				// to 4:3 and scaled to 88x66.
				if (snapshotImage.getWidth() <= 88
						&& snapshotImage.getHeight() <= 66) {
					Game.images[Game.imageIndex] = snapshotImage;
				} else {
					Game.images[Game.imageIndex] = scaleImage(snapshotImage, 88);
					System.gc();
				}
				Input.post(18);

				stopPreview();
			}
			return;
		} else if (Game.mapKey(key)==17) {
			if (Game.currentScreen.rightLabel != null) {
				System.out.println("Shot");
				if (takeSnapshot() != null)
					snapshotImage = Image.createImage(snapshotBytes, 0,
							snapshotBytes.length);
				repaint();
				serviceRepaints();
				Input.post(17);
				stopPreview();
				return;
			}
		}
		
	}

}
