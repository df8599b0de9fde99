/*
 * Runs the canvas's screen transitions and timed rect animations through shared static state.
 * changeScreen builds the next MenuScreen and queues slide effects through addEffect, which puts
 * gameState at 10. updateEffects is polled to interpolate, step or finish each queued effect, and
 * finishScreen later drops the outgoing items and applies the follow-up picked by the screen type.
 * All effect slots measure time from one shared base, effectStartTime. drawScreen paints the
 * current screen for states 0, 10 and 12 and a loading view for state 1.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class Game extends Canvas implements Runnable, PlayerListener {
	private static long lastTick = 0L;
	/**
	 * Shared start time for every queued effect: addEffect resets it to now, and updateEffects
	 * measures each slot's progress as lastTick minus this value.
	 */
	public static long effectStartTime = 0L;
	private static final Random random = new Random();
	public static Image[] images = new Image[98];
	public static final int[][] imageSizes = new int[98][2];
	private static Resources bankArchive;
	public static Resources imageArchive;
	public static Resources[] blocks;
	public static Resources dataTable;
	public static MenuScreen currentScreen = null;
	public static final Rect displayRect = new Rect(0, 0, 240, 299);
	/**
	 * Its y of 281 is also the distance changeScreen slides items in or out.
	 */
	public final static Rect footerRect = new Rect(0, 281, 240, 18);
	public final static Rect contentRect = new Rect(17, 62, 206, 152);
	public static final Rect panelRect = new Rect(29, 60, 193, 357);
	public static Rect scratchRect = new Rect();
	public static boolean cameraAvailable = true;
	public static boolean hintsEnabled = true;
	public static boolean[] hintPending;
	private static boolean[] blockUsed = new boolean[8];
	private static boolean[] blockMarked = new boolean[8];
	public static byte[] dataBuffer;
	public static byte timeLimit;
	public static int winnerIndex = -1, requestedTrack = -1, currentTrack = -1;
	private static int lastSoundId;
	public static int musicTimer = -1;
	private static int nextScreenId = -1;
	/**
	 * Six parallel arrays form 21 effect slots, and a slot is free when its effectTargets entry is
	 * null. Sources are the live rects moved in place, copies hold the start rect taken on first
	 * activation, and timers hold the delay before the slot starts.
	 */
	private static Rect[] effectTargets = new Rect[21];
	private static Rect[] effectSources = new Rect[21];
	private static Rect[] effectCopies = new Rect[21];
	private static int[] effectFlags = new int[21];
	private static int[] effectDurations = new int[21];
	private static int[] effectTimers = new int[21];
	private static int previousState;
	public static int transitionScreen = -1, outgoingCount = -1;
	/**
	 * Scale table thresholds as percentages: a table value of 12 with a delay of 1000 means
	 * 12*1000/100 = 120 ms.
	 */
	private static int listDelay = 1000;
	private static int tickDelay = 1000;
	public static Rect clipBounds = new Rect(0, 0, 0, 0);
	public static int pageTimer = -1;
	public static boolean effectsDone=false;
	public static int gameState=2;
	public static boolean exitRequested;
	
	public static final void startPageTimer(int duration){
		pageTimer=Stats.findSlot(duration,40,false);
		Stats.loadSlot(pageTimer);
		gameState=12;
	}

	/**
	 * Takes the first free slot and silently drops the effect when all 21 are taken. The target is
	 * copied, so the caller's rect can change without moving the endpoint. Resetting effectStartTime
	 * restarts the shared clock for every queued slot.
	 */
	public static final void addEffect(Rect source, Rect target, int flags,
			int timer, int duration) {
		for (int slot = 0; slot < 21; slot++) {
			if (effectTargets[slot] == null) {
				effectTargets[slot] = new Rect(target);
				effectSources[slot] = source;
				effectCopies[slot] = null;
				effectFlags[slot] = flags;
				effectDurations[slot] = duration;
				effectTimers[slot] = timer;
				// Saved only on the first entry, so a burst of calls keeps the state from before
				// the animation.
				if (gameState != 10) {
					previousState = gameState;
				}
				gameState = 10;
				effectStartTime = System.currentTimeMillis();
				effectsDone=false;
				return;
			}
		}
	}

	/**
	 * Adds to every slot's delay, including free ones; the sum is truncated to int.
	 */
	public static final void advanceEffectTimers(long elapsed) {
		for (int slot = 0; slot < 21; slot++) {
			effectTimers[slot] = (int)(effectTimers[slot] + elapsed);
		}
	}

	public static final void changeScreen(int screen, int arg, int type) {
		System.gc();
		try {
			Thread.sleep(30L);
		} catch (InterruptedException e1) {}
		clipBounds.set(displayRect);
		Widget widget;
		if ((widget = currentScreen.findItemById(999)) != null) {
			widget.visible = false;
		}
		Widget first = null;
		Widget second = null;
		// For this screen, items 5000 and 5002 are unlinked from the old screen's doubly linked
		// chain and the array is compacted, so the outgoing slide skips them; each needs non-null
		// prev and next.
		if (screen == 536870917) {
			first = currentScreen.findItemById(5002);
			int firstPos = 0;
			while (firstPos < currentScreen.itemCount) {
				if (currentScreen.items[firstPos] != first) {
					firstPos++;
					continue;
				}
				first.prev.next = first.next;
				first.next.prev = first.prev;
				while (firstPos < currentScreen.itemCount - 1) {
					currentScreen.items[firstPos] = currentScreen.items[firstPos + 1];
					firstPos++;
				}
				currentScreen.items[firstPos] = null;
				currentScreen.itemCount--;
				break;
			}
			second = currentScreen.findItemById(5000);
			for (int secondPos = 0; secondPos < currentScreen.itemCount; secondPos++) {
				if (currentScreen.items[secondPos] != second) {
					continue;
				}
				second.prev.next = second.next;
				second.next.prev = second.prev;
				while (secondPos < currentScreen.itemCount - 1) {
					currentScreen.items[secondPos] = currentScreen.items[secondPos + 1];
					secondPos++;
				}
				currentScreen.items[secondPos] = null;
				currentScreen.itemCount--;
				break;
			}
		}
		System.gc();
		try {
			Thread.sleep(20L);
		} catch (InterruptedException e1) {}
		// Counts the old items left; the slide loop and finishScreen treat the first outgoingCount
		// entries of the new screen's items as the outgoing ones.
		outgoingCount = currentScreen.itemCount;
		currentScreen.focusedItem = null;
		int slide = -1;
		transitionScreen = screen;
		currentScreen = createScreen(screen, 0, 2);
		// Picks the slide direction: 128 for 14, 19, 20, 536870917 and 1073741824; 256 for 11, 16,
		// 18 and 536870921; no slide otherwise.
		switch (screen) {
		case 11:
			slide = 256;
			break;
		case 14:
		case 19:
			slide = 128;
			break;
		case 16:
		case 18:
			slide = 256;
			break;
		case 20:
			slide = 128;
			break;
		case 536870917:
			slide = 128;
			break;
		case 536870921:
			slide = 256;
			break;
		case 1073741824:
			requestedTrack = -1;
			slide = 128;
			break;
		default:
			break;
		}
		if ((widget = currentScreen.findItemById(999)) != null) {
			widget.visible = false;
		}
		// finishScreen switches on this value to choose its follow-up.
		currentScreen.type = type;
		if (screen == 536870917) {
			Rect copy;
			(copy  = new Rect(second)).y = 199;
			addEffect(second, copy, 1, 0, 1000);
			currentScreen.detach(first);
			copy.set(first);
			copy.y -= second.y - 199;
			addEffect(first, copy, 1, 0, 1000);
			currentScreen.detach(second);
			currentScreen.reloadGlyphs(true);
		}
		// Slide the new screen's items in from above (128) or below (256)
		for (int index = 0; index < currentScreen.itemCount; index++) {
			switch (slide) {
			case 128:
			{
				Widget child = currentScreen.items[index];
				if (screen == 536870917 && (child.id == 5000 || child.id == 5002)) {
					break;
				}
				// Incoming items start 281 above their place and slide down into it; older items
				// start in place and slide 281 down, out of view. An incoming item at y 40 starts
				// at -241.
				if (index >= outgoingCount) {
					child.move(0, -281);
				}
				Rect target;
				(target = new Rect(child)).move(0, 281);
				addEffect(child, target, 1, 0, 1500);
				break;
			}
			case 256:
			{
				Widget child = currentScreen.items[index];
				if (screen == 536870917 && (child.id == 5000 || child.id == 5002)) {
					break;
				}
				// Mirror of the case above: incoming items rise from 281 below, and older items
				// leave upward.
				if (index >= outgoingCount) {
					child.move(0, 281);
				}
				Rect target;
				(target = new Rect(child)).move(0, -281);
				addEffect(child, target, 1, 0, 1500);
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Always deletes items[0], so the outgoing items must sit at the front of the array.
	 */
	public static final void finishScreen(MenuScreen screen) {
		for (int i = 0; i < outgoingCount; i++) {
			screen.removeItem(screen.items[0]);
		}
		screen.reloadGlyphs(true);
		System.gc();
		try {
			Thread.sleep(30L);
		} catch (InterruptedException e1) {}
		switch (screen.type) {
		case 11:
			gameState=0;
			applyEvent(nextScreenId, 72, 2);
			break;
		case 18:
			// Type 18 needs item 5003 on the screen; its slotId is loaded and track 8 is requested.
			Stats.loadSlot(screen.findItemById(5003).slotId);
			requestedTrack=8;
			break;
		case 536870917:
			buildScoreScreen(screen, false);
			screen.reloadGlyphs(true);
			break;
		case 1073741824:
			requestedTrack=0;
			break;
		default:
			break;
		}
		// -1 marks that no transition is in progress.
		transitionScreen = -1;
	}

	// Advances the queued rect animations; returns true while any of them is still running.
	private static final boolean updateEffects() {
		boolean busy = false;
		lastTick = System.currentTimeMillis();
		for (int index = 0; index < 21; index++) {
			if (effectTargets[index] != null) {
				// A slot starts only after its delay. The shared base is moved forward by that
				// delay here and back at the end of the pass, so inside the branches lastTick -
				// effectStartTime is the time since this slot started.
				if (lastTick - effectStartTime >= effectTimers[index]) {
					if(exitRequested){
						setPaused(false);
					}
					effectStartTime += effectTimers[index];
					if (effectCopies[index] == null) {
						// Taken once, so interpolation starts from wherever the source was when
						// its delay ran out.
						effectCopies[index] = new Rect(effectSources[index]);
					}
					Widget widget;
					// Flags 16, 8 and 0x80000000 act once and free the slot: show the widget, set
					// requestedTrack from source.index, or remove the widget from its menu or parent.
					if ((effectFlags[index] & 16) != 0) {
						if (effectSources[index] != null) {
							clipBounds.include(((Widget) effectSources[index]).bounds());
							((Widget) effectSources[index]).visible = true;
							effectSources[index] = null;
							effectTargets[index] = null;
						}
					} else if ((effectFlags[index] & 8) != 0) {
						if (effectSources[index] != null) {
							requestedTrack = effectSources[index].index;
							effectSources[index] = null;
							effectTargets[index] = null;
						}
					} 
					else if ((effectFlags[index] & 0x80000000) != 0) {
						if (effectSources[index] != null) {
							MenuScreen menu;
							if ((menu = (widget = (Widget) effectSources[index]).menu) == null) {
								Widget parent;
								if ((parent = widget.parent) != null) {
									parent.removeChild(widget);
								}
							} 
							else {
								menu.removeItem(widget);
							}
							effectSources[index] = null;
							effectTargets[index] = null;
						}
					} 
					else if ((effectFlags[index] & 2) != 0) {
						// Cursor spin in three phases, kept in the target rect: y holds the phase
						// (0, 1, 2) and index the step count.
						boolean wasBusy = busy;
						busy = true;
						Widget parent;
						MenuScreen menu = (parent = (widget = (Widget) effectSources[index]).parent).menu;
						if (effectTargets[index].y == 0) {
							int[] values = dataTable.getIntArray(8);
							// Table values are offsets from the phase start, not gaps, because the
							// base isn't reset per step.
							if (effectTargets[index].index != values.length
									&& lastTick - effectStartTime >= values[effectTargets[index].index]
											* listDelay / 100) {
								// Each step moves the parent's cursor and colors item 300 either
								// 0xFF00FF (when data[3] isn't -1) or the table 3 entry at the
								// cursor's id.
								parent.cursor = parent.cursor.next;
								if (parent.cursor.data[3] != -1) {
									menu.findItemById(300).color = 16711935;
								} else {
									menu.findItemById(300).color = dataTable.getIntArray(3)[parent.cursor.id];
								}
								KeyState.playSound(44);
								effectTargets[index].index++;
							} 
							else if (effectTargets[index].index == values.length) {
								effectTargets[index].y++;
								effectStartTime = lastTick;
								effectTargets[index].index = 0;
							}
						}
						if (effectTargets[index].y == 1) {
							// Phase 1 steps on every update until the duration passes, then resets
							// the base for phase 2.
							if (lastTick - effectStartTime <= effectDurations[index]) {
								parent.cursor = parent.cursor.next;
								if (parent.cursor.data[3] != -1) {
									menu.findItemById(300).color = 16711935;
								} else {
									menu.findItemById(300).color = dataTable.getIntArray(3)[parent.cursor.id];
								}
								KeyState.playSound(44);
							} 
							else {
								effectStartTime = lastTick;
								effectTargets[index].y = 2;
							}
						}
						if (effectTargets[index].y == 2) {
							int[] values = dataTable.getIntArray(9);
							if (effectTargets[index].index != values.length
									&& lastTick - effectStartTime >= values[effectTargets[index].index]
											* tickDelay / 100) {
								parent.cursor = parent.cursor.next;
								if (parent.cursor.data[3] != -1) {
									menu.findItemById(300).color = 16711935;
								} else {
									menu.findItemById(300).color = dataTable.getIntArray(3)[parent.cursor.id];
								}
								KeyState.playSound(44);
								effectTargets[index].index++;
							} 
							else if (effectTargets[index].index == values.length) {
								// Once the table runs out, the cursor keeps stepping until it
								// reaches the source widget. index drops by one and the base moves
								// by the last gap, so thresholds ending 80, 100 with tickDelay
								// 1000 give one extra step per 200 ms. This needs at least two
								// values.
								if (parent.cursor != widget) {
									effectTargets[index].index--;
									effectStartTime += (values[effectTargets[index].index] - values[effectTargets[index].index - 1])
											* tickDelay / 100;
								}
 								else {
									effectTargets[index] = null;
									effectSources[index] = null;
									busy = wasBusy;
								}
							}
						}
					} 
					else if (lastTick - effectStartTime <= effectDurations[index]) {
						if (effectSources[index] != null
								&& (effectFlags[index] & 4) == 0) {
							clipBounds.include(((Widget) effectSources[index]).bounds());
							((Widget) effectSources[index]).flags |= 268435456;
						}
						int progress = (int) (lastTick - effectStartTime) * 100
								/ effectDurations[index];
						interpolate(effectCopies[index], effectSources[index],
								effectTargets[index], progress, true);
						if (effectSources[index] != null
								&& (effectFlags[index] & 4) == 0) {
							clipBounds.include(((Widget) effectSources[index]).bounds());
						}
						busy = true;
					} 
					else {
						// Snaps exactly to the target, since progress may never land on 100.
						effectSources[index].set(effectTargets[index]);
						if ((effectFlags[index] & 4) == 0) {
							clipBounds.include(((Widget) effectSources[index]).bounds());
							((Widget) effectSources[index]).flags &= -268435457;
						}
						effectTargets[index] = null;
						effectSources[index] = null;
					}
					// With flag 4 the source is not handled as a Widget, and sound 44 plays on
					// every active pass.
					if ((effectFlags[index] & 4) != 0) {
						KeyState.playSound(44);
					}
					effectStartTime -= effectTimers[index];
				} 
				else {
					// Slots still waiting out their delay count as busy.
					busy = true;
				}
			}
		}
		return busy;
	}
	
	//Draws Game
	
	public final void drawScreen(Graphics graphics) {
		clipBounds.draw(graphics);
		switch(gameState){
		case 0:
		case 10:
		// State 12 is the one startPageTimer sets.
		case 12:
			if (currentScreen != null) {
				currentScreen.paint(graphics);
			}
			break;
		case 1:
			graphics.setClip(0, 0, 240, 299);
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, 240, 299);
			// Minus binds tighter than the shift, so this is (240 - width) / 2; a width of 100
			// gives x 70.
			graphics.drawImage(images[76], 240 - images[76].getWidth() >> 1, 100, Graphics.TOP | Graphics.LEFT);
			drawProgressBar(graphics);
			break;
			default:
				break;
		}
	}
	
	

}
