/*
 * Drives a full-screen MIDP canvas. The constructor starts a worker thread whose loop ticks Clock,
 * processes queued Input and calls update, then repaints only when dirtyRegion is non-empty, with
 * each pass lasting at least 66 ms. Key callbacks translate device codes into action codes and
 * post them to Input; releases are posted with 20 added. Pausing records a timestamp and stops
 * audio, and showNotify later shifts effectStartTime by the time spent paused and resumes Clock.
 * The static flags paused, painting and statusBarOnly coordinate the paint callback with the
 * loop.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class Game extends Canvas implements Runnable, PlayerListener {
	public static boolean controllerMode = false;
	private static long frameCount;
	public static boolean altKeyLayout = false;
	public static long effectStartTime = 0L;
	private static final Random random = new Random();
	public static Image[] images = new Image[98];
	public static Resources resources;
	private static Resources bankArchive;
	public static Resources imageArchive;
	public static MenuScreen currentScreen = null;
	public static final Rect FULL_AREA = new Rect(0, 0, 240, 299);
	/**
	 * The status strip fills the bottom rows: 281 + 18 = 299, the full area height.
	 */
	public static final Rect STATUS_AREA = new Rect(0, 281, 240, 18);
	public static final Rect DIALOG_AREA = new Rect(17, 62, 206, 152);
	private static long pauseTime = 0L;
	private static long pausedDuration = 0L;
	public static boolean featureEnabled = false;
	public static boolean numpadNavigation = false;
	public static boolean extraFeatureEnabled = false;
	private static boolean[] stageFlags = new boolean[8];
	private static boolean[] extraStageFlags = new boolean[8];
	public static int selection = -1;
	public static MenuController controller;
	public static Player player;
	private static int pendingEvent = -1;
	public static byte currentStage = -1;
	public static Rect dirtyRegion = new Rect(0, 0, 0, 0);
	private static long frameStart;
	private static int delayCounter = 0;
	/**
	 * The loop runs until this becomes 255; while it is 0, update runs only when Input reports a
	 * redraw.
	 */
	public static int state = 2;//estado do jogo
	public static boolean paused = false;
	private static boolean statusBarOnly;
	private static boolean painting;
	public static boolean statusBarVisible;
	public static boolean needsRefresh;
	private static int pendingWidget;


	// Construtor da classe Game()
	public Game() {
		Display.getDisplay(cMIDlet.instance).setCurrent(this);
		setFullScreenMode(true);
		new Thread(this).start();
	}
	// detecta teclas pressionadas no celular
	public final void keyPressed(int keyCode) {
		// Presses are dropped while the status bar is shown, but releases are still posted.
		if (!statusBarVisible) {
			Input.post(mapKey(keyCode));
			// Any nonzero code also posts 40 after the mapped action, even when mapKey returned
			// -1.
			if(keyCode != 0)
				Input.post(40);
		}
	}

	public final void keyRepeated(int keyCode) {

	}

	public final void keyReleased(int keyCode) {
		// For example, action 12 is posted as 32 on release; an unmapped key posts -1, as keyPressed
		// does.
		Input.post(mapKey(keyCode) == -1 ? -1 : mapKey(keyCode) + 20);
	}

	// converte o código da tecla em código de ação
	public static final int mapKey(int keyCode) {
		// Both layouts map negative device codes, '*' (42) and '#' (35) to actions 10 to 19. A
		// code that matches neither falls through to the numpad and digit checks.
		if (altKeyLayout) {
			switch (keyCode) {
			case -8:
				return 19;
			case -7:
				return 17;
			case -6:
				return 16;
			case -5:
				return 18;
			case -4:
				return 15;
			case -3:
				return 14;
			case -2:
				return 13;
			case -1:
				return 12;
			case 35:
				return 11;
			case 42:
				return 10;
			}
		} else {
			switch (keyCode) {
			case -20:
			case 20:
				return 18;
			case -21:
			case 21:
				return 16;
			case -22:
			case 22:
				return 17;
			case -8:
				return 19;
			case -6:
			case 6:
				return 13;
			case -5:
			case 5:
				return 15;
			case -2:
			case 2:
				return 14;
			case -1:
			case 1:
				return 12;
			case 35:
				return 11;
			case 42:
				return 10;
			}

		}

		// teclas numéricas como direções
		if (numpadNavigation) {
			switch (keyCode) {
			case 50:
				return 12;
			case 52:
				return 14;
			case 53:
				return 18;
			case 54:
				return 15;
			case 56:
				return 13;
			}
		}

		// For example, 55 ('7') gives 55 - 48 = 7. Anything outside '0' to '9' returns -1.
		if ((keyCode >= 48) && (keyCode <= 57))
			return keyCode - 48;
		return -1;
	}
	// atualiza a tela
	public final void refresh() {
		if (!controllerMode) {
			// Returning from a pause shows this canvas again and sets all dirty bits of the
			// current screen.
			if (paused) {
				paused = false;
				Display.getDisplay(cMIDlet.instance).setCurrent(this);

				if (currentScreen != null)
					currentScreen.dirtyFlags = 255;

			}
			repaint();
		} else {
			try {
				controller.redraw();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Freezes the game: it suspends the controller or marks the game paused, pauses Clock, records
	 * pauseTime for showNotify and stops playback.
	 */
	public final void pauseGame() {
		if (!controllerMode)
			paused = true;
		else if (controller != null)
			try {
				controller.suspend();
			} catch (Exception e) {
			}
		Clock.pause();

		pauseTime = System.currentTimeMillis();
		painting = false;
		paused = true;
		if (player != null)
			stopPlayer();
		needsRefresh = true;
	}

	public final void collectGarbage() {
		System.gc();
	}
	// laço principal do jogo
	public final void run() {
		// State 1 is a one-shot path that loads assets and applies pendingEvent. The thread then
		// ends without entering the loop.
		if (state == 1) {
			try {
				load_data(3287033);
			} catch (Exception e) {
				System.out.println(e.toString());
			}
			System.gc();
			try {
				Thread.sleep(30L);
			} catch (InterruptedException e) {
			}
			applyEvent(pendingEvent, 0, 1);
			try {
				Thread.sleep(0L);
			} catch (InterruptedException e) {
			}

		} else {
			
			try {
				// Plays a zero-volume tone once before the loop and ignores any failure.
				Manager.playTone(0, 1, 0);
			} catch (MediaException e) {
			}

			effectStartTime = System.currentTimeMillis();
			frameCount = 0L;
			while (state != 255) {
				if (delayCounter > 0)
					delayCounter -= 1;
				// While paint is running, the loop spins without counting a frame.
				if (painting)
					continue;
				if (!paused) {
					try {
						frameStart = System.currentTimeMillis();
						Clock.tick();
						Input.process();
						if ((Input.needsRedraw()) || (state != 0)) {
							// Emptied before update, so only areas marked during this update cause
							// a paint.
							dirtyRegion.resize(0, 0);
							update();
							if (!dirtyRegion.isEmpty()) {
								repaint();
								serviceRepaints();
							}
							Input.advance(2);
						}
						try {
							// If the system clock went backwards, frameStart is reset so the wait
							// below stays short.
							if (System.currentTimeMillis() < frameStart)
								frameStart = System.currentTimeMillis();
							// Waits until 66 ms have passed since frameStart, which caps the loop
							// at about 15 passes per second.
							while (System.currentTimeMillis() - frameStart < 66L)
								Thread.sleep(0L);

						} catch (Exception e) {
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				frameCount += 1L;
				// When free memory drops below 150000 bytes, it collects garbage and, in state 0,
				// marks the whole current screen dirty.
				if (Runtime.getRuntime().freeMemory() < 150000L) {
					System.gc();
					try {
						Thread.sleep(30L);
					} catch (InterruptedException e) {
					}
					if ((currentScreen != null) && (state == 0)) {
						currentScreen.dirtyFlags |= 255;
					}
				}
			}
			cMIDlet.instance.destroyApp(true);
		}
	}

	public final void paint(Graphics g) {
		painting = true;
		// In status-bar-only mode, just the strip is drawn and dirtyRegion is ignored. Otherwise
		// drawing is clipped to dirtyRegion, with the strip drawn on top when visible.
		if (statusBarOnly) {
			drawStatusBar(g);
			painting = false;
		} else {
			dirtyRegion.clip(g);
			drawScreen(g);
			
			if (statusBarVisible) {
				drawStatusBar(g);
			}
			painting = false;
		}
	}

	// desenha a barra de status com o texto centralizado
	private static final void drawStatusBar(Graphics g) {
		// Saves the caller's clip and restores it at the end, so the strip's clip does not leak
		// into later drawing.
		Rect savedClip = new Rect(g);
		g.setClip(0, 281, 240, 18);
		g.setColor(0);
		g.fillRect(0, 281, 240, 18);
		byte[] text = resources.getText(137);
		// Centres the text: with a width of 100, x = (240 - 100) >> 1 = 70, because subtraction
		// binds before the shift.
		int x = 240 - textWidth(text, 94) >> 1;
		drawText(text, 0, text.length, x, 281, g, 94);
		savedClip.clip(g);
	}
	// redesenha apenas a barra de status
	public static final void repaintStatusBar() {
		// serviceRepaints blocks until paint returns, so the flag is set for exactly that paint.
		statusBarOnly = true;
		cMIDlet.canvas.repaint();
		cMIDlet.canvas.serviceRepaints();
		statusBarOnly = false;
	}

	public static final void setStatusBarVisible(boolean visible) {
		statusBarVisible = visible;
		// Marks the strip dirty so the next loop pass repaints it.
		dirtyRegion.add(STATUS_AREA);
	}

	public final void hideNotify() {
	}

	public final void showNotify() {
		dirtyRegion.add(FULL_AREA);
		// Time spent hidden is passed to Clock and added to effectStartTime. For example, hiding at
		// 10000 ms and showing at 13000 ms shifts effectStartTime by 3000.
		if (pauseTime != 0L) {
			pausedDuration = (System.currentTimeMillis() - pauseTime);
			pauseTime = 0L;
		}
		if (pausedDuration != 0L) {
			Clock.pausedTime = pausedDuration;
			effectStartTime += pausedDuration;
			pausedDuration = 0L;
		}
		Clock.resume();
		if (currentScreen != null) {
			currentScreen.dirtyFlags = 255;
			// On screens of this type with no pending widget, widget 250 is preferred over 251. If
			// either exists, its id is stored and screen 121 is built.
			if ((currentScreen.type == 536870918) && (pendingWidget == -1)) {
				Widget widget;
				if ((widget = currentScreen.findWidget(250)).id == -1) {
					if ((widget = currentScreen.findWidget(251)).id != -1)
						pendingWidget = widget.id;
				} else
					pendingWidget = widget.id;
				if (pendingWidget != -1) {
					buildScreen(121, false);
				}
			}

		}

		// Clears both flags so the loop resumes updating on its next pass.
		painting = false;
		paused = false;

		needsRefresh = true;
	}
}
