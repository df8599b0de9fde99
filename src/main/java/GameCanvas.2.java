import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {

	private static final Random random = new Random();

	public static Image[] images = new Image[126];

	public static final int[][] cellSizes = new int[126][2];

	public static ResourceArchive resources;

	private static ResourceArchive altTextTable;

	public static ResourceArchive bankTexts;

	public static ResourceArchive[] entities;

	public static ResourceArchive metrics;

	public static Screen currentScreen = null;

	public static final Rect fullRect = new Rect(0, 0, 176, 220);

	public static boolean busy2 = false;

	public static int[] easeCurve;

	public static int[] layout;

	private static int loadCount;

	public static boolean soundEnabled;

	public static int bankIndex;

	public static String cheatName;

	public static boolean[] soundDone;

	public static boolean needsRedraw;

	private static byte[][] slotData = new byte[8][];

	private static int[] slotIds = new int[8];

	private static boolean[] highlighted = new boolean[8];

	public static int frameCount2;

	public static int cursor2;

	public static int currentPage;

	public static int leftIndex;

	public static int rightIndex;

	private static int progressMax = 16 * 2;

	private static ResourceArchive soundBank;

	public static int screenState;

	public static int activeScene;

	public static Player musicPlayer;

	public static int lastSoundId;

	private static boolean adPlaying;

	public static int currentTrack;

	private static long pauseStart;

	public static Player currentPlayer;

	public static int loopTimer = -1;

	private static final int[] fontHeights = new int[3];

	private static final int[] fontSpacing = new int[3];

	private static byte[][][] tileData = new byte[3][][];

	private static char[][] glyphChars = new char[3][];

	private static int fontIndex;

	private static int animPhase;

	public static int cursor;

	public static byte dialogType = -1;

	public static byte stateCode = -1;

	private static Rect[] buttonRects = new Rect[21];

	private static int[] buttonIds = new int[21];

	private static int[] buttonFlags = new int[21];

	public static int counter;

	public static boolean busy;

	public static boolean hasSavedProgress;

	private static boolean dialogOpen;

	private static int timer;

	public static final void layoutMenu(Screen screen_) {

		screenState = 10;

		int numbuttons = 0;

		int[] msgIds = new int[5];

		switch (screen_.stateCode) {
			case 536870913:

				msgIds[numbuttons++] = 71;
				msgIds[numbuttons++] = 73;
				msgIds[numbuttons++] = 74;

			break;
			case 536870914:
				// currentPage indexes the 8-entry slot arrays, so it must be 0 to 7. Button 72 is
				// offered only when the slot id equals 107 + currentPage.
				if (highlighted[currentPage]) {
					msgIds[numbuttons++] = 70;
				} else if (slotData[currentPage] != null) {
					msgIds[numbuttons++] = 69;
				}
				msgIds[numbuttons++] = 71;
				if (slotData[currentPage] != null) {
					msgIds[numbuttons++] = 73;
				}
				if (slotIds[currentPage] == (107 + currentPage)) {
					msgIds[numbuttons++] = 72;
				}
				msgIds[numbuttons++] = 74;
			break;
		}

		// The menu widget is pushed onto the head of the screen's widget list; layoutOverlay pops
		// it by restoring main.linked, so the two calls must stay paired.
		Widget main = currentScreen.findWidget(358);

		main.dispose(1);
		main.width = 0;
		main.selectable = true;

		main.linked = currentScreen.head;
		currentScreen.head = main;

			Rect textBox  = new Rect(main);

			int[] color2 = {0};
			int maxBtnWidth = 0;

			textBox.setRect(5, 0, 14, main.height / 2);
			main.grow(textBox.width + 10 + 2, 0);
			color2[0] = packRgb(35, 0, (textBox.height - 15) / 2 - 1);
			for (int i = 0; i < numbuttons; ++i) {

				final byte[] msgText = resources.readEntry(msgIds[i]);
				final int strWidth = textWidth(msgText, 514);

				// The box widens to fit the longest label so all buttons share one width.
				if (maxBtnWidth < strWidth) {
					textBox.grow(strWidth - maxBtnWidth, 0);
					main.grow(strWidth - maxBtnWidth, 0);
					maxBtnWidth = strWidth;
				}
				final Widget button = Widget.createLabel(currentScreen, msgIds[i], textBox, msgText, packPair(12, (textBox.height - fontHeight(514)) / 2), 514, 2, color2);
				main.addChild(button);
				textBox.advance(0, button.height);
			}

			if (numbuttons > 2) {
				main.state = 1275068422;
			} else {
				main.state = 0;
			}

			main.fitInside(fullRect, 16);

			main.y = 134;

			Rect title  = currentScreen.findWidget(356);

			title.moveTo(main.x - title.width - 8, 209);
			textBox.append(title);
			textBox.y = 143;
			startTween(title, textBox, 1, 0, 300);


			Widget leftBorder  = currentScreen.findWidget(357);
			leftBorder.x = main.x - 8;

			textBox.append(leftBorder);
			textBox.y = 143;
			startTween(leftBorder, textBox, 1, 0, 300);

			textBox.x += 16;
			startTween(leftBorder, textBox, 1, 300, 1);
			textBox.x = main.right() + 8;
			startTween(leftBorder, textBox, 1, 301, 299);

			Rect topCorner  = currentScreen.findWidget(359);
			topCorner.x = main.x - 8;
			topCorner.y = 134;
			topCorner.width = 8;
			textBox.append(topCorner);
			// Width is zeroed after the target has taken the full width, so the tween grows the
			// corner from zero.
			topCorner.width = 0;
			startTween(topCorner, textBox, 1, 300, 1);

			Rect rightCorner  = currentScreen.findWidget(360);
			rightCorner.x = main.x;
			rightCorner.y = 134;
			rightCorner.width = 8;

			textBox.append(rightCorner);
			rightCorner.width = 0;
			startTween(rightCorner, textBox, 1, 300, 1);

			textBox.advance(main.width, 0);
			startTween(rightCorner, textBox, 1, 301, 299);

			Rect downCorner  = currentScreen.findWidget(361);
			downCorner.x = main.x;
			downCorner.y = 134;
			downCorner.width = main.width;

			Rect downRect = new Rect(downCorner);

			downCorner.width = 0;
			startTween(downCorner, downRect, 1, 300, 300);


			main.y += 3;
			textBox.append(main);
			main.width = 0;
			startTween(main, textBox, 1, 300, 300);
	}

	public static final void layoutOverlay(Screen screen_) {


		screenState = 11;

		Widget title  = screen_.findWidget(356);
			Rect dialog  = new Rect(title);
			Rect dialog2  = new Rect(dialog);

			dialog.y = 209;
			startTween(title, dialog, 1, 300, 300);

			Widget leftBorder  = screen_.findWidget(357);

			dialog.append(leftBorder);
			dialog.x = dialog2.right() + 16;

			startTween(leftBorder, dialog, 1, 0, 299);
			dialog.x = dialog2.right();
			startTween(leftBorder, dialog, 1, 299, 1);
			dialog.y = 209;
			startTween(leftBorder, dialog, 1, 300, 300);


			Widget topCorner  = screen_.findWidget(359);
			dialog.append(topCorner);
			dialog.width = 0;
			startTween(topCorner, dialog, 1, 299, 1);


			Widget rightCorner  = screen_.findWidget(360);
			dialog.append(rightCorner);
			dialog.x = dialog2.right() + 8;
			startTween(rightCorner, dialog, 1, 0, 299);
			dialog.width = 0;
			startTween(rightCorner, dialog, 1, 299, 1);


			Widget downCorner  = screen_.findWidget(361);
			dialog.append(downCorner);
			dialog.width = 0;
			startTween(downCorner, dialog, 1, 0, 300);

			// A head widget with id 2255 is tweened out together with the frame.
			if (screen_.head.id == 2255) {
				Widget mark  = screen_.head;
				dialog.append(mark);
				dialog.width = 0;
				startTween(mark, dialog, 1, 0, 300);
				startTween(mark, dialog,  0x80000000, 300, 0);
			}
			Widget main  = screen_.findWidget(358);
			dialog.append(main);
			dialog.width = 0;
			startTween(main, dialog, 1, 0, 300);


			main.selectable = false;
			screen_.head = main.linked;
	}

	public static final  int packRgb(int r_, int g_, int b_) {
		return r_ + (g_ << 16) + (b_ << 8);
	}

	public static final int red(int c_) {
		return (c_ >> 16) & 0xff;
	}

	public static final int green(int c_) {
		return (c_ >> 8) & 0xff;
	}

	public static final int blue(int c_) {
		return c_ & 0xff;
	}

	public static final int alpha(int c_) {
		// The arithmetic shift keeps the sign, so a set top bit gives a negative result.
		return c_ >> 24;
	}

	public static final int packPair(int n1_, int n2_) {
		// n1_ fills the low byte and n2_ the next one; packPair(12, 3) is 12 + 768 = 780. n1_ must
		// stay below 256 or it spills into n2_.
		return n1_ + (n2_ << 8);
	}

	final public static int randomBelow(int v_) {
		if (v_ == 0) {
			return 0;
		}
		// Masking to 24 bits keeps the value non-negative, so the result is 0 to v_-1; zero
		// returns 0 and avoids division by zero.
		return (random.nextInt() & 0xffffff) % v_;
	}


	public static final int unsignedByte(int v_) {
		if (v_ < 0) {
			v_ += 256;
		}

		return v_;
	}

	/**
	 * Bytes arrive signed, so 256 is added first; makeChar(-1, 0) gives 255.
	 */
	public static final char makeChar(int lowByte_, int highByte_) {

		if (lowByte_ < 0) {
			lowByte_ += 256;
		}

		if (highByte_ < 0) {
			highByte_ += 256;
		}
		return 	(char)(lowByte_ + (highByte_ << 8));
	}

	private static final void loadResources(int resFlags) {


		if ((resFlags & 0x8) != 0) {
			entities = new ResourceArchive[8];

			// CRC-32 lookup table
			for (int i = 0; i < 256; ++i) {
				int value_ = i;
				for (byte byte_ = 0; byte_ < 8; ++byte_) {
					boolean bool = (value_ & 1) == 1;
					// Clearing the top bit after the signed shift makes it act as an unsigned
					// shift; 0xEDB88320 is the reflected CRC-32 polynomial, so each entry is the
					// standard table value.
					value_ = (value_ >> 1) & 0x7fffffff;
					if (bool) {
						value_ ^= 0xedb88320;
					}
				}
				ResourceArchive.CRC_TABLE[i] = value_;
			}
		}

		if ((resFlags & 0x1) != 0) {
			soundBank  = new ResourceArchive("/snd", true);
			loadCount += 5;
			// Starting and stopping at level 0 prefetches the single player without sound; the
			// level is then restored to 100.
			musicPlayer = soundBank.createPlayer(0);
			musicPlayer.addPlayerListener(cMIDlet.canvas);
			try {
				musicPlayer.realize();
				VolumeControl volume = (VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl");
				volume.setLevel(0);
				musicPlayer.start();
				musicPlayer.stop();
				volume.setLevel(100);

			} catch (MediaException e) {

			}
		}
		// A zero-length sleep lets other threads run between loading stages.
		try {
			Thread.sleep(0);
		} catch (Exception e) {
		}

		if ((resFlags & 0x4) != 0) {
			resources  = new ResourceArchive("/t", true);
			loadCount += 5;
		}
		try {
			Thread.sleep(0);
		} catch (Exception e) {
		}

		if ((resFlags & (0x10 | 0x80)) != 0) {

			bankTexts  = new ResourceArchive("/gfx", true);
			loadCount += 5;

			for (int i = 0; i < bankTexts.getCount(); ++i) {
				bankTexts.buildImage(i, -2);
			}
		}
		try {
			Thread.sleep(0);
		} catch (Exception e) {
		}

		// Bit 0x40 is part of this mask but does not open /gfx, so with 0x40 alone bankTexts must
		// already be loaded by an earlier call.
		if ((resFlags & 0xd0) != 0) {
			for (int i = 0; i < 3; ++i) {
				images[0 + i] = bankTexts.buildImage(i, 0);
			}

			for (int i = 1; i < 4; ++i) {
				// Slots 121 to 123 hold variants 1 to 3 of image 0 and slot 124 holds variant 1 of
				// image 1; they reuse the cell size recorded for slots 0 and 1.
				images[121 + i - 1]  = bankTexts.buildImage(0, i);
				cellSizes[121 + i - 1][0] = cellSizes[0][0];
				cellSizes[121 + i - 1][1] = cellSizes[0][1];
			}

			for (int i = 1; i < 2; ++i) {
				images[124 + i - 1]  = bankTexts.buildImage(1, 1);
				cellSizes[124 + i - 1][0] = cellSizes[1][0];
				cellSizes[124 + i - 1][1] = cellSizes[1][1];
			}
		}
		try {
			Thread.sleep(0);
		} catch (Exception e) {
		}

		if ((resFlags & 0x80) != 0) {

			loadCount += 1;
		}

		System.gc();
		try {
			Thread.sleep(20);
		} catch (InterruptedException e1) {

		}

		if ((resFlags & (0x200 | 0x400)) != 0) {
			altTextTable  = new ResourceArchive("/th", false);
		}

		// Only the entry for bankIndex is loaded unless one of 0x200, 0x400 or 0x800 asks for all
		// five. Both paths read altTextTable and fill entities, so both must exist from this call
		// or an earlier one.
		for (int i = 0; i < 5; ++i) {
			if (bankIndex == i ||
				(resFlags & (0x200 | 0x400 | 0x800)) != 0) {

				final ByteArrayInputStream bis = new ByteArrayInputStream(altTextTable.readEntry(0 + i));
				entities[0 + i] = new ResourceArchive(bis);
				try {
					bis.close();
				} catch (final IOException e) {
				}
			}
		}

		if ((resFlags & (0x2000 | 0x200 | 0x400)) != 0) {
			final ByteArrayInputStream bis = new ByteArrayInputStream(altTextTable.readEntry(5));
			entities[5] = new ResourceArchive(bis);
			try {
				bis.close();
			} catch (final IOException e) {
			}
		}

		// After 0x200 the table is released, so a later load needs 0x200 or 0x400 again to reopen
		// it.
		if ((resFlags & (0x200)) != 0) {
			altTextTable.release();
			altTextTable = null;

		}
		if ((resFlags & 0x20000) != 0) {
			metrics = new ResourceArchive("/a", true);
			easeCurve = metrics.readInts(7);
			layout = metrics.readInts(6);
		}
		if ((resFlags & 0x100000) != 0) {
			System.gc();
			Thread.yield();
			// Each offscreen image is 176x209, and its size is stored by hand because cellSizes is
			// filled only where the code writes it.
			images[105] = Image.createImage(176, 209);

			cellSizes[105][0] = 176;
			cellSizes[105][1] = 209;
			images[106]  = Image.createImage(176, 209);
			cellSizes[106][0] = 176;
			cellSizes[106][1] = 209;

			loadCount += 5;
			resetCounters();
			soundDone = new boolean[6];
			for (int i = 0; i < soundDone.length; ++i) {
				soundDone[i] = true;
			}

			cheatName = ((MIDlet)cMIDlet.midlet).getAppProperty("Cheat-Name");
			if (cheatName == null) {
				// An empty string stands in for a missing property, so readers of cheatName never
				// meet null.
				cheatName = "";
			}
			++loadCount;
			Thread.yield();
		}

		if ((resFlags & 0x200000) != 0) {
			if(hasData()){
				loadProgress(-1);
			} else{
				GameCanvas.resetAll();
				saveProgress(-1);
			}
			loadCount += 5;
		}

		System.out.println("Cout: " + loadCount);
		// The steps above add at most 27, so the bar is forced full at the end; the printed value
		// is the real total.
		loadCount = progressMax;
	}

	private final void drawProgress(Graphics graphics_) {


			graphics_.setColor(3522558);
			graphics_.drawRect(28, 88 + 52, 120, 10);

			// The bar width scales loadCount into 117 pixels; at loadCount 16 of 32 it is 58.
			// Subtraction binds tighter than the shift, so the fill starts at 30 + 29 = 59 and
			// stays centred on x = 88.
			final int w = loadCount * 117 / progressMax;
			graphics_.fillRect(30 + (117 - w >> 1), 88 + 54, w, 7);


			for (int x = 0; x < (w >> 1); x += 8) {
				graphics_.setColor(16777215);
				graphics_.drawLine(88 - x, 88 + 54, 88 - x, 88 + 60);
				graphics_.drawLine(88 + x, 88 + 54, 88 + x, 88 + 60);
			}

	}

	private static final boolean interpolatePanel(final Rect startRect, final Rect changeRect, final Rect targetRect, final int percentProgress, final boolean useEase) {

		// At 100 percent or more the rect is snapped to the target position and false means the
		// tween is finished. True means an edge still moved.
		if (percentProgress >= 100) {
			changeRect.moveTo(targetRect.x, targetRect.y);
			return false;
		}

		// percentProgress is below 100 here, so the index stays under easeCurve.length. Each eased
		// value is a percentage, used in place of percentProgress.
		final int easeFrame = easeCurve.length * percentProgress / 100;

		if (targetRect.x != changeRect.x ||
			targetRect.y != changeRect.y ||
			targetRect.right() != changeRect.right() ||
			targetRect.bottom() != changeRect.bottom()) {

			// All four edges move, so size changes as well as position. Example without easing: x
			// from 0 to 100 at 25 percent gives 25.
			changeRect.x = startRect.x + (targetRect.x - startRect.x) * (useEase ? easeCurve[easeFrame] : percentProgress) / 100;
			changeRect.y = startRect.y + (targetRect.y - startRect.y) * (useEase ? easeCurve[easeFrame] : percentProgress) / 100;
			changeRect.setRight(startRect.right() + (targetRect.right() - startRect.right()) * (useEase ? easeCurve[easeFrame] : percentProgress) / 100);
			changeRect.setBottom(startRect.bottom() + (targetRect.bottom() - startRect.bottom()) * (useEase ? easeCurve[easeFrame] : percentProgress) / 100);

			return true;
		}

		return false;
	}

	private static final void seekMusic(int songId) {



		if (soundEnabled && !busy) {
			if (adPlaying && lastSoundId < 2) {
				return;
			}

			System.out.println(lastSoundId);
			try {
				if (currentScreen.stateCode != 3) {
					if (loopTimer != -1) {
						Timers.stopTimer(loopTimer);
						loopTimer = -1;
					}
					if (songId == 3) {
						loopTimer = Timers.addTimer(500, -1, false);
					} else {

						// 4 * 3750 is 15000; song 3 uses 500 instead.
						loopTimer = Timers.addTimer(4 * 3750, -1, false);
					}
				}

				Timers.unpauseTimer(loopTimer);

				if (musicPlayer.getState() == Player.STARTED) {
					musicPlayer.stop();
				}

				// The player is stopped before the media time is moved and the short wait lets
				// that stop take effect. start is repeated until the player reports STARTED.
				Thread.sleep(200);

				int interval = mediaTimeFor(songId);
				musicPlayer.setMediaTime(interval);

				System.out.println(musicPlayer.getMediaTime() + "++++" + musicPlayer.getState());
				while (musicPlayer.getState() != Player.STARTED) {
					musicPlayer.start();
				}
				System.out.println(musicPlayer.getMediaTime() + "++++" + musicPlayer.getState());
				lastSoundId = songId;
			} catch (Exception e) {


			}
		}
	}

	/**
	 * Offsets are in microseconds, as setMediaTime expects, so 81000000 is 81 seconds into the
	 * shared track. Ids not listed start at 0, the same as -9.
	 */
	private static final int mediaTimeFor(int id_) {
		int mediaTime = 0;
		switch (id_) {
		case -2:
			mediaTime = 81000000;
			break;
		case -3:
			mediaTime = 71000000;
			break;
		case -4:
			mediaTime = 56000000;
			break;
		case -5:
			mediaTime = 42000000;
			break;
		case -6:
			mediaTime = 36000000;
			break;
		case -7:
			mediaTime = 32000000;
			break;
		case -8:
			mediaTime = 15000000;
			break;
		case -9:
			mediaTime = 0;
			break;
		case 2:
			mediaTime = 10200000;
			break;
		case 5:
			mediaTime = 106500000;
			break;
		case 3:
			mediaTime = 102000000;
			break;
		case 4:
			mediaTime = 104800000;
			break;


		case 10:
			mediaTime = 114000000;
			break;
		case 11:
			mediaTime = 115800000;
			break;
		case 0:
			mediaTime = 92200000;
			break;
		case 12:
			mediaTime = 117530000;
			break;
		case 13:
			mediaTime = 119300000;
			break;
		case 6:
			mediaTime = 108000000;
			break;
		case 7:
			mediaTime = 108000000;
			break;

		case 8:
			mediaTime = 111000000;
			break;

		case 9:
			mediaTime = 112400000;
			break;
		}
		return mediaTime;
	}

	private static final void playSoundEffect(int songId) {

		VolumeControl volume = (VolumeControl)((Controllable)musicPlayer).getControl("VolumeControl");

		if (volume.getLevel() < 100) {
			volume.setLevel(80);
		}

		// In this screen state, sounds -4 and -5 are skipped while hasSavedProgress is set; any
		// other state clears the flag.
		if (currentScreen.stateCode == 536870918) {
			if (hasSavedProgress && (songId == -4 || songId == -5)) {
				return;
			}
		} else{
			hasSavedProgress = false;
		}

		if (soundEnabled && !busy) {
			if (songId != -4 && songId != -5 || musicPlayer.getState() !=  Player.STARTED) {


				if (Widget.timedOut) {
					if (songId == -4 || songId == -5) {
						return;
					}
					Widget.timedOut = false;
				}

				System.out.println("play sound: " + songId + "lastplayed" + lastSoundId);
				// Ids of 2 or more are played by seeking within the same player. Lower ids do not
				// cut in on a running clip whose id is below 2.
				if (songId >= 2) {
					seekMusic(songId);
					return;
				} else{
					if (musicPlayer.getState() == Player.STARTED) {
						if (lastSoundId < 2) {
							return;
						}
					}
					System.out.println("!!!!!");
				}

				System.out.println("IO");

				if (songId == -2 || songId == 0) {
					if (currentTrack != -1) {
						Timers.stopTimer(currentTrack);
						currentTrack = -1;
					}
					currentTrack = Timers.addTimer(4 * 3750, -1, false);
					Timers.unpauseTimer(currentTrack);
				}

				if (songId == -3) {
					currentTrack = Timers.addTimer(4 * 3750, -1, false);
					Timers.unpauseTimer(currentTrack);
					System.out.println("musictimer intro  " + currentTrack);
				}
				if (songId < 0) {

					activeScene = songId;
					if (currentTrack != -1) {
						Timers.stopTimer(currentTrack);
						currentTrack = -1;
					}

					if (songId == -9) {
						currentTrack = Timers.addTimer(13000, 58, false);
					} else {
						currentTrack = Timers.addTimer(8 * 3750, 58, false);
					}
					Timers.unpauseTimer(currentTrack);
					System.out.println("musictimer   " + currentTrack + "!!!" + musicPlayer.getState());

				}
				if (songId != -4 && songId != -5 &&  musicPlayer != null && BitFlags.getBit(58)) {
					try {
						if (adPlaying) {
							stopMusic();
						}

						try {
							musicPlayer.setMediaTime(mediaTimeFor(songId));
							System.out.println(mediaTimeFor(songId) + "    ,   " +  musicPlayer.getMediaTime());
						} catch (MediaException e) {
							System.out.println("ex1");
						}
						System.out.println(musicPlayer.getState());
						if (loopTimer != -1) {
							Timers.stopTimer(loopTimer);
							loopTimer = -1;
						}

						while (musicPlayer.getState() != Player.STARTED) {

							musicPlayer.start();
						}

						adPlaying = true;
						lastSoundId = songId;
						System.out.println(musicPlayer.getState());
					} catch (Exception e) {

					}
				} else{

					// The time spent starting the player is measured in milliseconds. All timers
					// are then shifted by that amount, so the blocking start is not counted
					// against them.
					pauseStart = System.currentTimeMillis();

					try {

						try {
							musicPlayer.setMediaTime(mediaTimeFor(songId));
						} catch (MediaException e) {

						}

						while (musicPlayer.getState() != Player.STARTED) {

							musicPlayer.start();
							if (songId == -4 && songId == -5) {

								musicPlayer.start();
							}

						}
						lastSoundId = songId;


						if (songId == activeScene) {
							currentPlayer = musicPlayer;
						} else{
							activeScene = -1;
						}
						if (songId == 0 || songId == -2) {
							GameCanvas.setOverlay(true);
						}


						pauseStart = System.currentTimeMillis() - pauseStart;
						Timers.shiftTimers(pauseStart);
						advanceTimers(pauseStart);
					} catch (Exception e) {

					}
				}
			} else{
				return;
			}
		}
	}

	public final void playerUpdate(Player player_, String event_, Object eventData_) {


		if (event_ == PlayerListener.STOPPED ||
			event_ ==  PlayerListener.END_OF_MEDIA) {
			adPlaying = false;
			// Once clip -3 stops or ends, bit 40 is set.
			if (lastSoundId == -3) {

				BitFlags.setBit(40);
				return;
			}

		} else if (event_ == PlayerListener.STARTED) {
			adPlaying = true;
		}
	}

	private static final void stopMusic() {
		if (soundEnabled && musicPlayer != null) {
			// Clip -9 is not stopped until its timer, which was set to 13000, has run past 12000.
			if (lastSoundId == -9 && Timers.elapsed[currentTrack][0] <= 12000) {
				return;
			}
			try {
				if (adPlaying) {
					musicPlayer.stop();
				}
			} catch (Exception e) {
			}
		}


	}

	public static final void resetSound() {

		activeScene = -1;
		stopMusic();
		if (currentTrack != -1) {
			Timers.stopTimer(currentTrack);
			currentTrack = -1;
		}

	}

	public static final int fontHeight(int font_) {
		// The font number sits above the low byte, so 514 (2*256+2) selects font 2.
		return fontHeights[font_ >> 8];
	}

	public static final boolean loadFont(byte[] data_, int font_, int offset_) {

		// Each font slot is decoded only once; later calls return at once and never replace it.
		if (glyphChars[font_]  != null) {
			return true;
		}

		int off = offset_;

		// Values are little-endian 16-bit pairs: a count of glyphs, then the line height, then per
		// glyph its char code and a record of n*6+3 bytes starting at the tile-count byte. Glyphs
		// must be stored in ascending char order because findGlyph searches them by halving.
		final char nc = makeChar(data_[off], data_[off + 1]);
		glyphChars[font_] = new char[nc];
		tileData[font_] = new byte[nc][];

		off += 2;
		fontHeights[font_] = makeChar(data_[off], data_[off + 1]);
		fontSpacing[font_] = 4;
		fontSpacing[2] = 2;
		off += 2;


		for (int i = 0; i < nc; ++i) {

			final char c = makeChar(data_[off], data_[off + 1]);
			glyphChars[font_][i] = c;
			off += 2;

			final int size = data_[off] * 6 + 2 + 1;
			tileData[font_][i] = new byte[size];
			System.arraycopy(data_, off, tileData[font_][i], 0, size);

			for (int k = 0; k < tileData[font_][i][0]; ++k) {
				for (int p = 1; p <= 4; ++p) {
					tileData[font_][i][tileData[font_][i].length - k * 6 - 2 - p] = (byte)GameCanvas.unsignedByte(tileData[font_][i][tileData[font_][i].length - k * 6 - 2 - p]);
				}
			}
			off += size;

		}
		return true;
	}

	private static final int findGlyph(char c_, int font_) {
		final char[] chars = glyphChars[font_ >> 8];

		if (c_ >= chars[0] && c_ <= chars[chars.length - 1]) {
			int low;
			int high;

			int mid = chars.length / 2;
			for (low = 0, high = chars.length; chars[mid] != c_; mid = (low + high) / 2) {
				if (chars[mid] < c_) {
					low = mid + 1;
				} else if (chars[mid] > c_) {
					high = mid - 1;
				}
				try {
					if (low < high ||
						chars[low] == c_ || c_ == ' ') {
						continue;
					}
					return -1;
				} catch (Exception e) {
					return -1;
				}
			}
			return mid;
		}
		return -1;
	}

	private final  static int drawGlyph(char ch_, int x_, int y_, Graphics graphics_, int font_) {
		int glyph;
		// A char missing from the font is drawn as a 5-pixel green block and still advances the
		// pen by 5.
		if ((glyph = findGlyph(ch_, font_)) < 0) {
			graphics_.setColor(65280);
			graphics_.fillRect(x_, y_, 5, fontHeights[fontIndex]);
			return 5;
		}


		int tocut = fontIndex == 1 ? 15 : fontIndex == 2 ? 9 : 11;
		x_ -= tileData[fontIndex][glyph][1];
		int k = 1;
		// Each glyph record holds the tile count, an x offset and the advance, then six bytes per
		// tile: source x, source y, width, height, dx, dy. With k starting at 1, the first tile
		// reads indices 3 to 8. Tile data and height come from fontIndex, not font_, so fontIndex
		// must match the font being drawn.
		for (int i = 0; i < tileData[fontIndex][glyph][0]; ++i) {
			graphics_.drawRegion(images[animPhase], unsignedByte(tileData[fontIndex][glyph][k + 2]), unsignedByte(tileData[fontIndex][glyph][k + 3]), tileData[fontIndex][glyph][k + 4], tileData[fontIndex][glyph][k + 5], 0, x_ + tileData[fontIndex][glyph][k + 6], y_ + tocut - tileData[fontIndex][glyph][k + 5] + tileData[fontIndex][glyph][k + 7], 0x14);
			k += 6;
		}

		return tileData[fontIndex][glyph][2] + 1;
	}


}
