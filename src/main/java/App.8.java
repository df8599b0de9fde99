/*
 * Drives screen changes and timed rectangle animations on a 176 by 220 canvas. queueEffect fills
 * one of 21 parallel slots and switches gameStage to 10. updateEffects then advances every
 * occupied slot against the shared gameTime clock, moving, revealing, removing or cycling
 * MenuItems and growing dirtyRect over what changed. startTransition paints the outgoing and
 * incoming screens into images 116 and 117 and queues slides for them. handleEvent finishes
 * per-screen work keyed by the same type values, and render clips to dirtyRect and draws a loading
 * view or the scene.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class App extends Canvas implements Runnable, PlayerListener {

	/**
	 * Stores what Profiler.open returns in waitTimer, shows it, and selects stage 12, which render
	 * draws by painting scene.
	 */
	public static final void startWait(final int delay) {
		waitTimer = Profiler.open(delay, 40, false);
		Profiler.show(waitTimer);
		gameStage = 12;
	}

	/**
	 * Claims the first slot whose target is null; when all 21 are taken the effect is dropped
	 * without notice. duration goes to effectDurations and interval is the delay, in milliseconds past
	 * gameTime, before the slot starts acting.
	 */
	public static final void queueEffect(final Rect source, final Rect target, final int flags, final int interval,
			final int duration) {
		for (int index = 0; index < 21; ++index) {
			if (effectTargets[index] == null) {
				effectTargets[index] = new Rect(target);
				effectSources[index] = source;
				effectSnapshots[index] = null;
				effectFlags[index] = flags;
				effectDurations[index] = duration;
				effectIntervals[index] = interval;
				// Only the first effect of a run records the stage to return to, so later calls
				// made while already in stage 10 cannot overwrite it with 10.
				if (gameStage != 10) {
					previousStage = gameStage;
				}
				gameStage = 10;
				// Restarts the clock shared by every slot, so queuing an effect also restarts
				// timing for slots already running.
				gameTime = System.currentTimeMillis();
				effectsDone = false;
				return;
			}
		}
	}

	/**
	 * Adds the same delay to every slot, free ones included; the compound assignment narrows the
	 * long to int.
	 */
	public static final void advanceEffectTimers(final long elapsed) {
		for (int index = 0; index < 21; ++index) {
			effectIntervals[index] += elapsed;
		}
	}

	/*
	 * Renders the current screen and the screen built for the given type into
	 * images 116 and 117, then slides one out and the other in.
	 */
	public static final void startTransition(final int type, final int param, final int id) {
		final Graphics graphics = App.images[116].getGraphics();

		// The whole screen is marked for repaint, since both pictures cover it.
		dirtyRect.copyFrom(fullScreenRect);
		
		MenuItem item = null;
		// Item 999 is kept out of the outgoing picture.
		if((item = App.scene.findItem(999)) != null) {
			item.visible = false;
		}
		
		MenuItem itemA = null;
		MenuItem itemB = null;
		
		// For this type items 5002 and 5000 are left out of the outgoing picture because they are
		// added to the new bar below and animated on their own.
		if(type == 536870917) {
			itemA = App.scene.findItem(5002);
			itemA.visible = false;
			itemB = App.scene.findItem(5000);
			itemB.visible = false;
			App.scene.paint(graphics);
			App.scene.sendEvent(2);
			App.scene = null;
			
		} else {
			App.scene.paint(graphics);
			App.scene.sendEvent(1);	
			App.scene = null;
		}

		App.activeMenu = buildScreen(type, 0, param);
		
		int trans = -1;
		
		// Types not listed leave trans at -1, so no slide is queued. Items 210 and 211 hidden here
		// are shown again by handleEvent for the same values.
		switch(type) {
			case 11:
			case 18:
			case 536870921:
				trans = 256;
				break;
				
			case 14:
			case 19:
			case 20:
				trans = 128;
				App.activeMenu.findItem(211).visible = false;
				break;
				
			case 16:
				App.activeMenu.findItem(210).visible = false;
				App.activeMenu.findItem(211).visible = false;
				trans = 256;
				break;
				
			case 536870917:
				trans = 128;
				break;
				
			// The 128 branch below then overwrites this -1 with 14.
			case 1073741824:
				App.queuedTrack = -1;
				trans = 128;
				break;
		}
		
		MenuItem newMenuBar = null;
		// Item 999 is hidden only while the incoming screen is painted into image 117, so
		// activeMenu keeps it visible but the picture lacks it.
		if((newMenuBar = App.activeMenu.findItem(999)) != null) {
			newMenuBar.visible = false;
		}
		
		Graphics newGraphics = App.images[117].getGraphics();
		App.activeMenu.paint(newGraphics);
		if(newMenuBar != null) {
			newMenuBar.visible = true;
		}

		// The temporary bar holds only the two full-screen pictures, 117 added after 116.
		App.scene = new SoftKeyBar(id);

		MenuItem oldPicture = MenuItem.createImageItem(App.scene, fullScreenRect, 116);
		App.scene.addItem(oldPicture);
		MenuItem newPicture = MenuItem.createImageItem(App.scene, fullScreenRect, 117);
		App.scene.addItem(newPicture);

		Rect rect;
		// itemB's target keeps its rect but with top 155, and itemA gets the same vertical shift
		// so their spacing holds: with itemB.top 200 and itemA.top 180 both move up 45, to 155 and
		// 135. These slides last 1000 ms against 1500 for the screen slide.
		if(type == 536870917) {
			itemB.visible = true;
			rect = new Rect(itemB);
			rect.top = 155;
			queueEffect(itemB, rect, 1, 0, 1000);
			
			App.scene.addItem(itemA);
			itemA.visible = true;
			rect.copyFrom(itemA);
			rect.top = rect.top - (itemB.top - 155);
			queueEffect(itemA, rect, 1, 0, 1000);
			
			App.scene.addItem(itemB);
			App.scene.reloadImages(true);
		}

		// The new picture starts 209 pixels off and ends at (0, 0) while the old one moves the
		// same 209 the same way, so the two stay joined; 128 brings the new screen down from above
		// and 256 up from below.
		switch (trans) {
		case 32:
			newPicture.moveTo(-176, 0);
			rect = new Rect(oldPicture);
			rect.offset(176, 0);
			queueEffect(oldPicture, rect, 1, 0, 1500);
			rect.copyFrom(newPicture);
			rect.moveTo(0, 0);
			queueEffect(newPicture, rect, 1, 0, 1500);
			break;
		case 64:
			newPicture.moveTo(176, 0);
			rect = new Rect(oldPicture);
			rect.offset(-176, 0);
			queueEffect(oldPicture, rect, 1, 0, 1500);
			rect.copyFrom(newPicture);
			rect.moveTo(0, 0);
			queueEffect(newPicture, rect, 1, 0, 1500);
			break;
		case 128:
			newPicture.moveTo(0, -209);
			rect = new Rect(oldPicture);
			rect.offset(0, 209);
			queueEffect(oldPicture, rect, 1, 0, 1500);
			rect.copyFrom(newPicture);
			rect.moveTo(0, 0);
			queueEffect(newPicture, rect, 1, 0, 1500);
			App.queuedTrack = 14;
			break;
		case 256:
			newPicture.moveTo(0, 209);
			rect = new Rect(oldPicture);
			rect.offset(0, -209);
			queueEffect(oldPicture, rect, 1, 0, 1500);
			rect.copyFrom(newPicture);
			rect.moveTo(0, 0);
			queueEffect(newPicture, rect, 1, 0, 1500);
			App.queuedTrack = 13;
			break;
		default:
			break;
		}
	}

	/**
	 * Acts on bar.state using the values startTransition takes as type: 14, 16, 19 and 20 show
	 * again the items it hid, 1073741824 clears queuedTrack, and 11 makes the built screen live in
	 * stage 0 and empties activeMenu.
	 */
	public static final void handleEvent(final SoftKeyBar bar) {
		switch (bar.state) {
		case 11:
			gameStage = 0;
			scene = activeMenu;
			activeMenu = null;
			setScreen(nextState, 72, 2);
			break;

		case 14:
		case 19:
		case 20:
			bar.findItem(211).visible = true;
			break;

		case 16:
			bar.findItem(211).visible = true;
			bar.findItem(210).visible = true;
			break;

		case 18:
			Profiler.show(bar.findItem(5003).value);
			queuedTrack = 8;
			break;

		case 536870917:
			buildScoreScreen(bar, false);
			bar.reloadImages(true);
			break;

		case 1073741824:
			queuedTrack = 0;
			break;
		}
	}
	
	private static long lastTick;
	public static long gameTime;
	
	private final static Random random = new Random();
	
	/**
	 * Slot 115 is the loading logo; 116 and 117 hold the transition pictures.
	 */
	public static Image[] images = new Image[137];

	public static ResourceBank texts;
	private static ResourceBank activeScreen;
	public static ResourceBank dataBank;
	
	public static ResourceBank[] banks;
	public static ResourceBank activeBank;

	public static SoftKeyBar scene = null;
	public static SoftKeyBar activeMenu = null;
	public static final Rect fullScreenRect = new Rect(0, 0, 176, 220);
	/**
	 * The lowest 11 rows of the screen, starting at y 209.
	 */
	public static final Rect bottomBarRect = new Rect(0, 220 - 11, 176, 11);
	public static int[] bubbleOffsets;

	private static long hideTime;
	private static int loadProgress;
	public static boolean hintsOn;
	private static int[] scores = new int[8];
	private static boolean[] canSkip = new boolean[8];
	private static boolean[] inGame = new boolean[8];

	public static byte[] entryText;
	public static int forfeitIndex;
	public static int queuedTrack;

	private static int fontIndex;
	private static int nextState;
	private static int returnState;
	// Per-slot state of the queued rectangle effects (21 slots)
	private static Rect[] effectTargets = new Rect[21];
	private static Rect[] effectSources = new Rect[21];
	private static Rect[] effectSnapshots = new Rect[21];
	private static int[] effectFlags = new int[21];
	/**
	 * Each effect slot's duration in milliseconds, as queueEffect sets it.
	 */
	private static int[] effectDurations = new int[21];
	/**
	 * Each slot's start delay in milliseconds, grown by advanceEffectTimers.
	 */
	private static int[] effectIntervals = new int[21];
	/**
	 * The stage active before effects began, recorded by queueEffect.
	 */
	private static int previousStage;
	public static Rect dirtyRect = new Rect(0, 0, 0, 0);

	public static int waitTimer;
	public static boolean effectsDone;
	public static int gameStage;
	public static boolean keysBlocked;
	
	// Advances all queued effects; returns true while any of them is still running
	private static final boolean updateEffects() {
		boolean busy = false;
		lastTick = System.currentTimeMillis();
		for (int index = 0; index < 21; ++index) {
			if (effectTargets[index] != null) {
				// A slot acts only after its interval has passed and counts as busy until then.
				// gameTime is moved forward by the interval here and back at the end, so elapsed
				// time is measured from the slot's own delayed start: with interval 500 and 700 ms
				// since gameTime, the slot sees 200 ms.
				if (lastTick - gameTime >= effectIntervals[index]) {
					if (keysBlocked) {
						App.setSoftKeyBar(false);
					}
					gameTime += effectIntervals[index];
					// The start rect is captured on the first active pass, so moves made during
					// the delay are included.
					if (effectSnapshots[index] == null) {
						effectSnapshots[index] = new Rect(effectSources[index]);
					}
					// Flags 0x10, 0x8 and 0x80000000 are one-shot: each acts once the delay ends
					// and frees the slot at once.
					if ((effectFlags[index] & 0x10) != 0x0) {
						if (effectSources[index] != null) {
							dirtyRect.union(((MenuItem) effectSources[index]).getBounds());
							((MenuItem) effectSources[index]).visible = true;
							effectSources[index] = null;
							effectTargets[index] = null;
						}
					} else if ((effectFlags[index] & 0x8) != 0x0) {
						if (effectSources[index] != null) {
							// The source's left field carries the new queuedTrack value.
							queuedTrack = effectSources[index].left;
							effectSources[index] = null;
							effectTargets[index] = null;
						}
					} else if ((effectFlags[index] & 0x80000000) != 0x0) {
						if (effectSources[index] != null) {
							final MenuItem item = (MenuItem) effectSources[index];
							final SoftKeyBar owner = item.owner;
							// Removal goes through the owning bar when there is one, otherwise
							// through the parent item.
							if (owner == null) {
								final MenuItem parent = item.parent;
								if (parent != null) {
									parent.removeChild(item);
								}
							} else {
								owner.removeItem(item);
							}
							effectSources[index] = null;
							effectTargets[index] = null;
						}
					} else if ((effectFlags[index] & 0x2) != 0x0) {
						final boolean wasBusy = busy;
						busy = true;
						final MenuItem item = (MenuItem) effectSources[index];
						final MenuItem parent;
						final SoftKeyBar owner = (parent = item.parent).owner;
						if (effectTargets[index].top == 0) {
							// Phase 0 steps when elapsed time reaches the next entry of int array
							// 8, read in hundredths of a second: entry 25 fires at 250 ms. After
							// the last entry it enters phase 1 and restarts the clock.
							final int[] frames = App.activeBank.getIntArray(8);
							if (effectTargets[index].left != frames.length
									&& lastTick - gameTime >= frames[effectTargets[index].left] * 1000 / 100) {
								parent.current = parent.current.next;
								// 0xFF00FF is used when params[3] is not -1; otherwise the colour
								// comes from int array 3 at colorIndex.
								if (parent.current.params[3] != -1) {
									owner.findItem(300).color = 16711935;
								} else {
									owner.findItem(300).color = App.activeBank.getIntArray(3)[parent.current.colorIndex];
								}
								KeyState.post(44);
								effectTargets[index].left++;
							} else if (effectTargets[index].left == frames.length) {
								effectTargets[index].top++;
								gameTime = lastTick;
								effectTargets[index].left = 0;
							}
						}
						if (effectTargets[index].top == 1) {
							// Phase 1 steps on every pass until elapsed time exceeds the slot's
							// duration.
							if (lastTick - gameTime <= effectDurations[index]) {
								parent.current = parent.current.next;
								if (parent.current.params[3] != -1) {
									owner.findItem(300).color = 16711935;
								} else {
									owner.findItem(300).color = App.activeBank.getIntArray(3)[parent.current.colorIndex];
								}
								KeyState.post(44);
							} else {
								gameTime = lastTick;
								effectTargets[index].top = 2;
							}
						}
						if (effectTargets[index].top == 2) {
							// Phase 2 replays timing from int array 9, then keeps stepping at the
							// gap between its last two entries until current is the source item
							// again, and frees the slot.
							final int[] frames = App.activeBank.getIntArray(9);
							if (effectTargets[index].left != frames.length
									&& lastTick - gameTime >= frames[effectTargets[index].left] * 1000 / 100) {
								parent.current = parent.current.next;
								if (parent.current.params[3] != -1) {
									owner.findItem(300).color = 16711935;
								} else {
									owner.findItem(300).color = App.activeBank.getIntArray(3)[parent.current.colorIndex];
								}
								KeyState.post(44);
								effectTargets[index].left++;
							} else if (effectTargets[index].left == frames.length) {
								if (parent.current != item) {
									effectTargets[index].left--;
									gameTime += (frames[effectTargets[index].left]
											- frames[effectTargets[index].left - 1]) * 1000 / 100;
								} else {
									effectTargets[index] = null;
									effectSources[index] = null;
									busy = wasBusy;
								}
							}
						}
					} else if (lastTick - gameTime <= effectDurations[index]) {
						// Without flag 0x4 the old and new bounds join dirtyRect and flag
						// 0x10000000 marks the item as moving; with 0x4 key 44 is posted each
						// pass.
						if (effectSources[index] != null && (effectFlags[index] & 0x4) == 0x0) {
							dirtyRect.union(((MenuItem) effectSources[index]).getBounds());
							final MenuItem menuItem = (MenuItem) effectSources[index];
							menuItem.flags |= 0x10000000;
						}
						final int n = (int) (lastTick - gameTime) * 100 / effectDurations[index];
						interpolateRect(effectSnapshots[index], effectSources[index], effectTargets[index], n, true);
						if (effectSources[index] != null && (effectFlags[index] & 0x4) == 0x0) {
							dirtyRect.union(((MenuItem) effectSources[index]).getBounds());
						}
						busy = true;
					} else {
						// When time is up the source lands exactly on the target, the moving mark
						// is cleared and the slot is freed.
						effectSources[index].copyFrom(effectTargets[index]);
						if ((effectFlags[index] & 0x4) == 0x0) {
							dirtyRect.union(((MenuItem) effectSources[index]).getBounds());
							final MenuItem menuItem = (MenuItem) effectSources[index];
							menuItem.flags &= 0xEFFFFFFF;
						}
						effectTargets[index] = null;
						effectSources[index] = null;
					}
					if ((effectFlags[index] & 0x4) != 0x0) {
						KeyState.post(44);
					}
					gameTime -= effectIntervals[index];
				} else {
					busy = true;
				}
			}
		}
		return busy;
	}

	public final void render(final Graphics graphics) {
		// Drawing is limited to dirtyRect, except in stage 1, which widens the clip to the whole
		// screen.
		App.dirtyRect.applyClip(graphics);

		switch (gameStage) {
			case 1:
			{
				graphics.setClip(0, 0, 176, 220);
				graphics.setColor(0x00FFFFFF);
				graphics.fillRect(0, 0, 176, 220);
				// Image 115 is centred horizontally at y 50: a width of 100 gives x 38.
				graphics.drawImage(App.images[115], (176 - App.images[115].getWidth()) >> 1, 50, 0);
				drawProgressBar(graphics);
				return;
			}
			
			// Stages 0, 10 and 12 draw the scene; any other stage draws nothing.
			case 0:
			case 10:
			case 12:
				if (App.scene != null) {
					App.scene.paint(graphics);
				}
				break;

			default:
				break;
		}
	}
}
