/*
 * Runs one step of a menu-driven game's screen and state machine on a 176×220 canvas, with nearly
 * all of its state kept in static fields. updateFrame branches first on gameStage. Stage 0 runs
 * the current Screen and reacts to its result code and the screen's state id. Stage 2 loads a
 * picture and starts this object's thread. Stage 10 finishes a screen change or animation, and
 * stage 12 waits for flag 40 before moving on. Some fields carry decisions across frames:
 * nextState and pendingFlags/pendingTransition hold a screen change to replay later, and
 * returnState holds the screen to return to. Every path ends by starting whichever track was
 * queued in queuedTrack.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class App extends Canvas implements Runnable, PlayerListener {
	private static long lastTick;
	public static long gameTime;
	private static final Random random = new Random();
	/**
	 * Picture cache shared by every screen; imageSizes keeps a width and height pair for each of
	 * its 137 slots. Here slot 115 is filled at start-up, slot 130 is a scratch picture, and slots
	 * 118 to 125 belong to the eight player slots (118 + focusIndex).
	 */
	public static Image[] images = new Image[137];
	public static final int[][] imageSizes = new int[137][2];
	public static TextList texts;
	private static TextList activeScreen;
	public static TextList dataBank;
	public static TextList[] banks;
	public static TextList activeBank;
	public static Screen scene = null;
	public static Screen activeMenu = null;
	/**
	 * Fixed layout rectangles in canvas pixels; fullScreenRect is merged into dirtyRect when the
	 * whole canvas must be repainted.
	 */
	public static final Rect fullScreenRect = new Rect(0, 0, 176, 220);
	public static final Rect bottomBarRect = new Rect(0, 209, 176, 11);
	public static final Rect titleRect = new Rect(17, 20, 142, 37);
	public static final Rect dialogRect = new Rect(17, 62, 142, 112);
	public static boolean hasCamera;
	public static int[] bubbleOffsets;
	private static long hideTime;
	private static int loadProgress;
	public static boolean soundEnabled;
	public static boolean hintsOn;
	public static int bankIndex;
	public static boolean isQuestion;
	public static boolean initialized;
	/**
	 * Per-slot tables with eight entries each, indexed by focusIndex, loser or entries of
	 * slotOrder(); slot widgets carry ids 50 + index.
	 */
	private static byte[][] slotNames = new byte[8][];
	private static int[] pictureIds = new int[8];
	private static int[] scores = new int[8];
	private static boolean[] canSkip = new boolean[8];
	private static boolean[] inGame = new boolean[8];
	private static boolean[] yetToPlay = new boolean[8];
	public static int pictureId;
	public static byte[] pendingName;
	public static int turnPoints;
	public static byte[] entryText;
	public static byte entrySeconds;
	public static int forfeitIndex;
	public static int focusIndex;
	public static int winner;
	public static int loser;
	public static int hintTimer;
	public static int queuedTrack;
	public static int currentTrack;
	private static Player player;
	private static boolean isRunning;
	public static int musicTimer;
	private static int fontIndex;
	public static int mascotImage;
	private static int nextState;
	private static int returnState;
	private static int pendingFlags;
	private static int pendingTransition;
	/**
	 * -1 means "nothing chosen" for both menuChoice and activeButton.
	 */
	public static byte menuChoice = -1;
	public static byte activeButton = -1;
	private static int[] effectDurations = new int[21];
	private static int previousStage;
	/**
	 * Re-entry guard for updateFrame: it is set on entry and cleared only after the stage switch
	 * has finished.
	 */
	public static boolean updating;
	/**
	 * Area collected during a frame for repainting; branches that change one widget merge only
	 * that widget's bounds.
	 */
	public static Rect dirtyRect = new Rect(0, 0, 0, 0);
	public static int waitTimer;
	public static boolean effectsDone;
	public static int gameStage;
	private static int heldTimer;

	/**
	 * Called once per frame. The parts that set queuedTrack or flag 58 pass their work on to the
	 * track-starting code at the end, so music only changes after the screen change is done.
	 */
	private final void updateFrame() {
		if (App.updating) {
			return;
		}
		App.updating = true;
		switch (App.gameStage) {
		case 0: {
			if (App.scene == null) {
				break;
			}
			int n = 0;
			// If process() throws, n stays 0; no case handles 0, so the frame makes no change to
			// the screen.
			try {
				n = App.scene.process();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// n is the scene's result code for this frame; each code below then branches on the
			// scene's state id, or on the active menu id.
			switch (n) {
			case 2: {
				switch (App.scene.state) {
				case -2: {
					setScreen(-2, 0, 1);
					break;
				}
				case 2: {
					// The sound flag is set before startWait, and queuedTrack 17 queues a track
					// for the end of the frame.
					App.soundEnabled = true;
					App.queuedTrack = 17;
					App.scene.find(2255).setText(App.texts.get(13));
					startWait(1500);
					App.scene.dirtyFlags |= 0x30;
					break;
				}
				case 4: {
					// Turning the flag off also resets audio at once; turning it on leaves
					// playback alone. returnState = 4 records where the change started.
					App.soundEnabled = !App.soundEnabled;
					if (!App.soundEnabled) {
						resetAudio();
					}
					App.returnState = 4;
					setScreen(6, 0, 2);
					App.queuedTrack = 0;
					break;
				}
				case 5: {
					App.hintsOn = !App.hintsOn;
					App.returnState = 5;
					// The new hintsOn value is saved straight away through saveSaveData(2).
					saveSaveData(2);
					setScreen(6, 0, 2);
					break;
				}
				case 10: {
					resetAudio();
					App.gameStage = 255;
					break;
				}
				case 14: {
					App.nextState = 16;
					handleSelection(App.scene);
					break;
				}
				case 15: {
					resetSlots();
					// returnState was set to 14 when this screen was entered from state 14, so that
					// path goes back with 2621440; every other path uses 2637824.
					if (App.returnState == 14) {
						setScreen(1073741824, 2621440, 1);
						break;
					}
					setScreen(1073741824, 2637824, 1);
					break;
				}
				case 16: {
					App.isQuestion = true;
					if (App.bankIndex >= 6) {
						App.bankIndex = 6;
					}
					App.queuedTrack = 9;
					setScreen(18, 74465280, 1);
					break;
				}
				case 19: {
					App.nextState = 536870921;
					handleSelection(App.scene);
					break;
				}
				case 20: {
					App.nextState = 536870921;
					handleSelection(App.scene);
					break;
				}
				case 21: {
					App.returnState = 21;
					setScreen(22, 2621952, 1);
					break;
				}
				case 536870912: {
					switch (App.scene.selectedId()) {
					case 94: {
						App.activeButton = 0;
						App.isQuestion = true;
						break;
					}
					case 95: {
						App.activeButton = 1;
						App.isQuestion = false;
						break;
					}
					default: {
						break;
					}
					}
					// Each bank index below 6 becomes 6 or 7 here, so the following list screen
					// always shows one of the paired banks.
					App.bankIndex = (App.isQuestion ? 6 : 7);
					// -1 means no list entry is being edited.
					TextList.selected = -1;
					setScreen(536870913, 2621952, 1);
					break;
				}
				case 536870913: {
					// A confirmation panel (id 2255) is open; the id of its label tells which
					// request is being confirmed: 19 deletes one entry, anything else clears the
					// whole bank.
					if (App.scene.activeMenu.id == 2255) {
						if (App.scene.activeMenu.children[0].id == 19) {
							// remove the selected entry (two rows) from the list
							final Widget list = App.scene.find(501);
							// Child 0 is a header row, and each bank entry takes the two rows
							// after it. For example, TextList.selected = 4 (entry 2) gives index
							// 5, so rows 5 and 6 go.
							int index = TextList.selected / 2 * 2 + 1;
							// The selection moves to the next selectable row before the rows are
							// unlinked, so it never refers to a disposed widget.
							list.selected = list.children[index].next;
							while (!list.selected.selectable) {
								list.selected = list.selected.next;
							}
							// The rows form a circular next/prev chain; the row before the pair is
							// linked straight to the row after it.
							list.children[index].prev.next = list.children[index + 1].next;
							list.children[index + 1].next.prev = list.children[index].prev;
							list.children[index].dispose(1);
							list.children[index + 1].dispose(1);
							list.children[index] = null;
							list.children[index + 1] = null;
							// Later rows are moved down two places in the array and shifted up on
							// screen by their own height. Type 9 rows have their id lowered by one
							// so the ids stay in sequence.
							for (; index < list.childCount - 2; ++index) {
								list.children[index] = list.children[index + 2];
								list.children[index].translate(0, -list.children[index].height);
								if (list.children[index].type == 9) {
									list.children[index].id--;
								}
							}
							list.childCount -= 2;
							list.scroll.grow(0, -list.children[0].height);
							if (list.selected.top < -list.scroll.top) {
								list.scroll.setPosition(0, 0);
							}
							App.banks[App.bankIndex].remove(TextList.selected / 2);
							final byte[] title = App.isQuestion ? App.texts.get(24) : App.texts.get(25);
							// Each entry takes two bank elements, so the header shows the free
							// places out of 20. For example, a bank of 6 elements reads "(17)".
							list.children[0].setText(concatBytes(title, (" (" + (20 - App.banks[App.bankIndex].size() / 2) + ")").getBytes()));
							list.layout();
							App.scene.find(19).setTextId(21);
						} else {
							// Clearing keeps only the header row and links it to itself, so the
							// circular chain still holds.
							App.banks[App.bankIndex].clear();
							TextList.selected = -1;
							final Widget list = App.scene.find(501);
							for (int k = 1; k < list.childCount; ++k) {
								list.children[k].dispose(1);
								list.children[k] = null;
							}
							list.childCount = 1;
							list.children[0].next = list.children[0];
							list.children[0].prev = list.children[0];
							list.selected = list.children[0];
							list.scroll.setPosition(0, 0);
							list.layout();
							final byte[] title = App.isQuestion ? App.texts.get(24) : App.texts.get(25);
							list.children[0].setText(concatBytes(title, (" (" + (20 - App.banks[App.bankIndex].size() / 2) + ")").getBytes()));
							App.scene.find(20).setTextId(22);
						}
						// The changed bank is saved at once. Flag 44 makes stage 10 call process()
						// instead of refresh().
						saveSaveData(4);
						startWait(2000);
						App.scene.dirtyFlags |= 0x30;
						Flags.set(44);
						break;
					}
					// Options menu 358 is open: 71 goes on to the editor screen, 73 and 74 ask for
					// a confirmation first, and any other id redraws the list view.
					if (App.scene.activeMenu.id == 358) {
						final int selected = App.scene.selectedId();
						App.nextState = 536870913;
						int textId = -1;
						switch (selected) {
						case 71: {
							App.nextState = 1073741826;
							break;
						}
						case 73: {
							textId = 19;
							break;
						}
						case 74: {
							textId = 20;
							break;
						}
						default: {
							break;
						}
						}
						if (textId != -1) {
							// replace the option menu by a confirmation panel
							final Widget menu = App.scene.find(358);
							menu.style |= 0x10000000;
							// The menu's area is copied before its width is set to 0, so the panel
							// takes the menu's full size. The cancel path later gives the width
							// back from the panel.
							final Rect area = new Rect(menu);
							menu.width = 0;
							final Widget panel = Widget.create(App.scene, area, 544, -1);
							panel.color = 10128;
							panel.style = 75497478;
							App.scene.add(panel);
							App.scene.activeMenu = panel;
							panel.id = 2255;
							// The label area is measured from the panel's own origin and inset 5
							// pixels on each side.
							area.setPosition(5, 0);
							area.width -= 10;
							final byte[] text = App.texts.get(textId);
							final Widget label = Widget.createLabel(App.scene, area, text, 12, 514);
							panel.addChild(label);
							label.id = textId;
							App.scene.setSoftKeys(32, -1, 33);
							Flags.set(44);
							break;
						}
						buildResultView(App.scene);
						App.scene.setSoftKeys(53, 35, 36);
						break;
					}
					// No menu is open, so the list screen gives way to the slot screen.
					setScreen(536870914, 67109376, 1);
					App.returnState = 536870913;
					break;
				}
				case 536870914: {
					if (App.scene.activeMenu.id == 2255) {
						switch (App.scene.activeMenu.children[0].id) {
						case 75: {
							// Clears one slot: its widget loses style bit 0x10, gets the
							// empty-slot text 68, and clearSlot resets its data.
							final Widget slot = App.scene.find(50 + App.focusIndex);
							slot.flags &= ~0x10;
							slot.setText(App.texts.get(68));
							clearSlot(App.focusIndex);
							App.scene.find(75).setTextId(78);
							startWait(2000);
							break;
						}
						case 76: {
							clearAll();
							Widget slot = App.scene.find(50);
							// The slot widgets form a ring through next, so this do-while visits
							// each one and stops when it gets back to id 50.
							do {
								slot.flags &= ~0x10;
								slot.setText(App.texts.get(68));
							} while ((slot = slot.next).id != 50);
							App.scene.find(76).setTextId(79);
							startWait(2000);
							break;
						}
						case 77: {
							// pictureIds -2 marks this slot for the editing path (see option 69),
							// and its pictures are dropped so they are rebuilt.
							App.pictureIds[App.focusIndex] = -2;
							App.pendingName = App.slotNames[App.focusIndex];
							App.pictureId = App.pictureIds[App.focusIndex];
							App.inGame[App.focusIndex] = false;
							App.yetToPlay[App.focusIndex] = false;
							App.images[130] = null;
							App.images[118 + App.focusIndex] = null;
							App.nextState = 536870916;
							buildResultView(App.scene);
							break;
						}
						default: {
							break;
						}
						}
						App.scene.dirtyFlags |= 0x30;
						Flags.set(44);
						break;
					}
					if (App.scene.activeMenu.id == 358) {
						final int selected = App.scene.selectedId();
						Widget changed = null;
						App.nextState = 536870914;
						int textId = -1;
						switch (selected) {
						case 69: {
							// Option 69 turns the slot on. A slot marked -2 opens the editor with
							// a copy of its name; any other slot just gets bit 0x10 on its widget.
							App.inGame[App.focusIndex] = true;
							App.yetToPlay[App.focusIndex] = true;
							if (App.pictureIds[App.focusIndex] == -2) {
								App.nextState = 536870916;
								App.pendingName = new byte[App.slotNames[App.focusIndex].length];
								App.pictureId = App.pictureIds[App.focusIndex];
								App.images[130] = null;
								// pendingName gets its own copy of the name, so edits to it leave
								// slotNames unchanged until they are committed.
								System.arraycopy(App.slotNames[App.focusIndex], 0, App.pendingName, 0, App.slotNames[App.focusIndex].length);
								break;
							}
							final Widget slot = App.scene.find(50 + App.focusIndex);
							changed = slot;
							slot.flags |= 0x10;
							break;
						}
						case 70: {
							App.inGame[App.focusIndex] = false;
							App.yetToPlay[App.focusIndex] = false;
							final Widget slot = App.scene.find(50 + App.focusIndex);
							changed = slot;
							slot.flags &= ~0x10;
							break;
						}
						case 71: {
							App.nextState = 536870915;
							// Option 71 opens the editor with the slot's current name, or with
							// null when the slot has none.
							App.pictureId = App.pictureIds[App.focusIndex];
							if (App.slotNames[App.focusIndex] != null) {
								App.pendingName = new byte[App.slotNames[App.focusIndex].length];
								System.arraycopy(App.slotNames[App.focusIndex], 0, App.pendingName, 0, App.slotNames[App.focusIndex].length);
								break;
							}
							App.pendingName = null;
							break;
						}
						case 72: {
							textId = 77;
							break;
						}
						case 73: {
							textId = 75;
							break;
						}
						case 74: {
							textId = 76;
							break;
						}
						default: {
							break;
						}
						}
						// Only the toggled slot widget is repainted, not the whole canvas.
						if (changed != null) {
							App.dirtyRect.merge(changed.bounds);
						}
						if (textId != -1) {
							// replace the option menu by a confirmation panel
							final Widget menu = App.scene.find(358);
							menu.style |= 0x10000000;
							final Rect area = new Rect(menu);
							menu.width = 0;
							final Widget panel = Widget.create(App.scene, area, 544, -1);
							panel.style = 75497478;
							panel.color = 10128;
							App.scene.add(panel);
							App.scene.activeMenu = panel;
							panel.id = 2255;
							area.setPosition(3, 0);
							area.width -= 6;
							byte[] text = App.texts.get(textId);
							// Confirmation 75 adds the slot's name and "?" to its text.
							if (textId == 75) {
								text = concatBytes(concatBytes(text, App.slotNames[App.focusIndex]), "?".getBytes());
							}
							final Widget label = Widget.createLabel(App.scene, area, text, 12, 514);
							panel.addChild(label);
							label.id = textId;
							App.scene.setSoftKeys(32, -1, 33);
							Flags.set(44);
							break;
						}
						buildResultView(App.scene);
						// Soft key 47 is offered only while more than one slot is active.
						App.scene.setSoftKeys(countActive() > 1 ? 47 : -1, 35, 54);
						break;
					}
					// Focus moves to the first slot with inGame set; this scan expects at
					// least one such slot.
					App.focusIndex = 0;
					while (!App.inGame[App.focusIndex]) {
						App.focusIndex++;
					}
					setScreen(1073741829, 67108936, 1);
					break;
				}
				case 536870917: {
					setScreen(536870918, 0, 2);
					break;
				}
				case 536870921: {
					resetAudio();
					setScreen(21, 67108936, 2);
					break;
				}
				case 1073741825: {
					switch (App.scene.selectedId()) {
					case 9: {
						App.activeButton = 0;
						setScreen(4, 268959744, 2);
						break;
					}
					case 10: {
						App.activeButton = 1;
						setScreen(5, 268959744, 2);
						break;
					}
					default: {
						break;
					}
					}
					break;
				}
				case 1073741826: {
					// The text typed into widget 2257 is kept as bytes and carried to the next
					// editor step.
					App.entryText = App.scene.find(2257).getText().getBytes();
					buildScreen(App.scene);
					App.nextState = 1073741827;
					break;
				}
				case 1073741827: {
					App.entrySeconds = (byte) App.scene.find(250).value;
					if (TextList.selected == -1) {
						// A new entry is stored as two bank elements, the text and then a one-byte
						// array holding the time in seconds. An existing entry is replaced at
						// TextList.selected / 2.
						App.banks[App.bankIndex].add(App.entryText);
						final byte[] seconds = {App.entrySeconds};
						App.banks[App.bankIndex].add(seconds);
						TextList.selected = -1;
					} else {
						App.banks[App.bankIndex].set(TextList.selected / 2, App.entryText, App.entrySeconds);
					}
					// The bank is saved before the list is rebuilt, so the list shows the stored
					// data.
					saveSaveData(4);
					App.nextState = 536870913;
					buildInfoScreen(App.scene);
					break;
				}
				case 1073741828: {
					App.nextState = 536870914;
					setScreen(536870914, 2621952, 1);
					break;
				}
				case 1073741829: {
					App.returnState = 1073741829;
					setScreen(15, 2621512, 1);
					break;
				}
				default: {
					break;
				}
				}
				break;
			}
			case 1: {
				switch (App.scene.state) {
				case 2: {
					App.soundEnabled = false;
					App.scene.find(2255).setText(App.texts.get(14));
					startWait(1500);
					App.scene.dirtyFlags |= 0x30;
					break;
				}
				// The branches for result code 1 mostly go back a screen; several pick their
				// target from returnState.
				case 4:
				case 5: {
					setScreen(1073741825, 268959744, 2);
					break;
				}
				case 7:
				case 8:
				case 9:
				case 10: {
					setScreen(1073741824, 2621440, 1);
					break;
				}
				case 12: {
					setScreen(1073741824, 2637824, 1);
					break;
				}
				case 13: {
					App.dirtyRect.merge(App.fullScreenRect);
					setScreen(536870916, 2621440, 1);
					break;
				}
				case 14: {
					App.returnState = 14;
					setScreen(15, 72, 2);
					break;
				}
				case 15: {
					if (App.returnState == 14) {
						setScreen(14, 2621440, 1);
						break;
					}
					if (App.returnState == 1073741829) {
						setScreen(1073741829, 2621512, 1);
						break;
					}
					// Any other value in returnState names the screen to go back to directly.
					setScreen(App.returnState, 2621952, 1);
					break;
				}
				case 16: {
					App.isQuestion = false;
					if (App.bankIndex >= 6) {
						App.bankIndex = 7;
					}
					App.queuedTrack = 9;
					setScreen(18, 74465280, 1);
					break;
				}
				case 18: {
					// pick the cell whose row lies closest to y = 157
					int best = 0;
					final Widget grid = App.scene.find(5003);
					final int[] cells = grid.params;
					int bestDistance = 100;
					for (int i = 0; i < cells.length; ++i) {
						final int y = cellY(cells[i]) + grid.top;
						final int distance;
						if ((distance = 157 - y) < bestDistance) {
							bestDistance = distance;
							best = i;
						}
					}
					// The chosen cell's value is kept before the player is released and the state
					// moves to 17.
					App.mascotImage = cellValue(cells[best]);
					releasePlayer();
					App.scene.state = 17;
					setScreen(536870917, 0, 1);
					break;
				}
				case 21: {
					resetAudio();
					resetRound();
					setScreen(14, 2637872, 1);
					break;
				}
				case 22: {
					final Widget item;
					// Only an item that is already on screen (top > 0) is moved in the drawing
					// list; its id then becomes -1, so later find(302) calls no longer return it.
					if ((item = App.scene.find(302)) != null && item.top > 0) {
						// move the item just above widget 212 in the drawing order
						final Widget anchor = App.scene.find(212);
						// Each step copies the previous entry up one place, until the anchor is
						// reached. For example, [A, 212, B, item] becomes [A, item, 212, B].
						for (int i = App.scene.widgetCount - 1; i >= 0; --i) {
							if (App.scene.widgets[i] == item) {
								while (i >= 0) {
									App.scene.widgets[i] = App.scene.widgets[i - 1];
									if (App.scene.widgets[i - 1] == anchor) {
										App.scene.widgets[i - 1] = item;
										break;
									}
									--i;
								}
								break;
							}
						}
						item.id = -1;
					}
					resetAudio();
					App.returnState = 22;
					setScreen(15, 67108936, 2);
					break;
				}
				case 23: {
					resetAudio();
					resetSlots();
					setScreen(1073741824, 67125248, 1);
					break;
				}
				case 536870912: {
					if (App.returnState == 1073741829) {
						setScreen(1073741829, 2621512, 1);
						App.returnState = 536870912;
						break;
					}
					setScreen(1073741824, 2637824, 1);
					break;
				}
				case 536870913: {
					// Backing out of options menu 358 just rebuilds the list view.
					if (App.scene.activeMenu.id == 358) {
						buildResultView(App.scene);
						App.scene.setSoftKeys(53, 35, 36);
						break;
					}
					if (App.scene.activeMenu.id == 2255) {
						final Widget panel = App.scene.find(2255);
						final Widget menu = App.scene.find(358);
						// Undoes the confirmation panel: the menu gets its width back from the
						// panel, bit 0x10000000 is cleared, and the panel is removed.
						menu.width = panel.width;
						App.scene.activeMenu = menu;
						menu.style &= 0xefffffff;
						App.scene.remove(panel);
						App.scene.setSoftKeys(35, -1, 36);
						Flags.set(44);
						break;
					}
					App.returnState = 536870913;
					setScreen(536870912, 67108936, 2);
					break;
				}
				case 536870914: {
					if (App.scene.activeMenu.id == 358) {
						buildResultView(App.scene);
						App.scene.setSoftKeys(countActive() > 1 ? 47 : -1, 35, 54);
						break;
					}
					if (App.scene.activeMenu.id == 2255) {
						final Widget panel = App.scene.find(2255);
						final Widget menu = App.scene.find(358);
						menu.width = panel.width;
						menu.style &= 0xefffffff;
						App.scene.activeMenu = menu;
						App.scene.remove(panel);
						App.scene.setSoftKeys(35, -1, 36);
						Flags.set(44);
						break;
					}
					App.returnState = 536870914;
					// Slot widgets have ids 50 + index, so selected id 53 means slot 3.
					App.focusIndex = App.scene.selectedId() - 50;
					setScreen(15, 67108936, 2);
					break;
				}
				case 536870915: {
					App.nextState = 536870914;
					App.pendingName = null;
					setScreen(536870914, 67109376, 1);
					break;
				}
				case 536870916: {
					// A slot that was turned on only to be edited (pictureIds -2) is turned off
					// again when its editor is left.
					if (App.inGame[App.focusIndex] && App.pictureIds[App.focusIndex] == -2) {
						App.inGame[App.focusIndex] = false;
						App.yetToPlay[App.focusIndex] = false;
					}
					if (App.returnState == 536870914) {
						App.pendingName = null;
					}
					setScreen(App.returnState, 67109376, 1);
					break;
				}
				case 536870917: {
					// Soft key 46 is added only when the focused slot's channel is active and the
					// round is still under way (initialized false).
					if (App.isQuestion && !App.initialized) {
						if (!App.canSkip[App.focusIndex]) {
							App.scene.setSoftKeys(45, -1, -1);
						} else {
							App.scene.setSoftKeys(45, -1, 46);
						}
					} else if (!App.initialized) {
						App.scene.setSoftKeys(45, -1, -1);
					}
					buildScreen(App.scene);
					break;
				}
				case 536870920: {
					resetAudio();
					App.returnState = 536870920;
					setScreen(15, 67108936, 2);
					break;
				}
				case 536870921: {
					resetAudio();
					resetRound();
					setScreen(14, 67125296, 1);
					break;
				}
				case 1073741825: {
					setScreen(1073741824, 2621440, 1);
					break;
				}
				case 1073741826: {
					App.nextState = 536870913;
					buildInfoScreen(App.scene);
					break;
				}
				case 1073741827: {
					App.entrySeconds = (byte) App.scene.find(250).value;
					buildScreen(App.scene);
					App.nextState = 1073741826;
					break;
				}
				case 1073741828: {
					setScreen(1073741824, 2637824, 1);
					break;
				}
				case 1073741829: {
					App.nextState = 536870914;
					setScreen(536870914, 2621952, 1);
					break;
				}
				default: {
					break;
				}
				}
				break;
			}
			case 32: {
				switch (App.scene.state) {
				case 12: {
					App.nextState = 536870914;
					setScreen(536870914, 2621952, 1);
					break;
				}
				case 13: {
					App.dirtyRect.merge(App.fullScreenRect);
					setScreen(536870916, 2621440, 1);
					break;
				}
				case 16: {
					if (App.scene.selectedId() == 211) {
						App.isQuestion = true;
					} else {
						App.isQuestion = false;
					}
					setScreen(18, 74465280, 1);
					break;
				}
				case 22: {
					final Widget item;
					// The item is still above the top of the canvas, so it is slid down. shift is
					// chosen to bring its top to 72.
					if ((item = App.scene.find(302)) != null && item.top < 0) {
						if (!App.isRunning) {
							Media.play(App.musicTimer);
							Flags.set(58);
						}
						final Rect target = new Rect(item);
						final int shift = 72 - target.top;
						target.top += shift;
						queueEffect(item, target, 1, 0, 1000);
						final Widget back = App.scene.find(300);
						target.copyFrom(back);
						// The back widget is placed so that its bottom edge sits at y 200.
						target.top = 200 - target.height;
						queueEffect(back, target, 1, 0, 1000);
						final Widget left = App.scene.find(5000);
						target.copyFrom(left);
						target.translate(0, shift);
						queueEffect(left, target, 1, 0, 1000);
						// After moving down by shift, the left widget is moved to left = -width,
						// off the left edge of the canvas.
						target.translate(-target.width - target.left, 0);
						queueEffect(left, target, 1, 1000, 1000);
						final Widget right = App.scene.find(5001);
						target.copyFrom(right);
						target.translate(0, shift);
						queueEffect(right, target, 1, 0, 1000);
						// Likewise, the right widget ends with left = 176, just past the right
						// edge of the 176-pixel canvas.
						target.translate(target.width - (target.right() - 176), 0);
						queueEffect(right, target, 1, 1000, 1000);
						App.scene.setSoftKeys(-1, 50, 54);
						break;
					}
					if (item != null) {
						// move the item just above widget 212 in the drawing order
						final Widget anchor = App.scene.find(212);
						for (int i = App.scene.widgetCount - 1; i >= 0; --i) {
							if (App.scene.widgets[i] == item) {
								while (i >= 0) {
									App.scene.widgets[i] = App.scene.widgets[i - 1];
									if (App.scene.widgets[i - 1] == anchor) {
										App.scene.widgets[i - 1] = item;
										break;
									}
									--i;
								}
								break;
							}
						}
						// This time the moved item keeps id 303, not -1.
						item.id = 303;
					}
					resetAudio();
					App.gameStage = 0;
					setScreen(23, 67109376, 1);
					break;
				}
				case 23:
				case 536870921: {
					if (App.initialized) {
						final byte[] line;
						// Both states step through the lines of bank 5. In state 536870921 the
						// index wraps to 0 when it reaches size - 10. In state 23 it wraps to 29
						// when it reaches size.
						if (App.scene.state == 536870921) {
							App.forfeitIndex++;
							if (App.forfeitIndex == App.banks[5].size() - 10) {
								App.forfeitIndex = 0;
							}
							line = App.banks[5].get(App.forfeitIndex);
						} else {
							App.forfeitIndex++;
							if (App.forfeitIndex == App.banks[5].size()) {
								App.forfeitIndex = 29;
							}
							line = App.banks[5].get(App.forfeitIndex);
						}
						// replace the "%%" placeholder by the slot's name
						final String text = new String(line);
						final StringBuffer buffer = new StringBuffer(text);
						final int indexOf = text.indexOf("%%");
						// The "%%" in the line is replaced by the name of the slot in
						// loser; the text is rebuilt through a String and a StringBuffer.
						buffer.delete(indexOf, indexOf + 2);
						buffer.insert(indexOf, new String(App.slotNames[App.loser]));
						final byte[] bytes = buffer.toString().getBytes();
						final Widget label;
						if ((label = App.scene.find(2255)) != null) {
							label.setText(bytes);
							App.dirtyRect.merge(label.getArea());
						}
					}
					break;
				}
				case 536870913: {
					final int selected;
					if ((selected = App.scene.selectedId()) == 1001) {
						// 40 elements means 20 entries, so the bank is full and dialog 133 is
						// shown in place of the editor.
						if (App.banks[App.bankIndex].size() == 40) {
							buildDialog(133, false);
							break;
						}
						TextList.selected = -1;
						setScreen(1073741826, 67108864, 1);
						break;
					}
					// Subtraction comes before the shift, so this is (id - 1002) * 2. For example,
					// row id 1004 is entry 2, which gives 4.
					TextList.selected = selected - 1001 - 1 << 1;
					buildStatusBar(App.scene);
					App.scene.setSoftKeys(35, -1, 36);
					break;
				}
				case 536870914: {
					App.focusIndex = App.scene.selectedId() - 50;
					// A busy slot gets the status bar; a free slot opens the name picker with its
					// current picture index.
					if (isSlotBusy()) {
						buildStatusBar(App.scene);
						App.scene.setSoftKeys(35, -1, 36);
						break;
					}
					App.pictureId = App.pictureIds[App.focusIndex];
					setScreen(536870915, 67109376, 1);
					break;
				}
				case 536870915: {
					// The text of the chosen row becomes the pending name for the focused slot.
					App.pendingName = App.scene.activeMenu.selected.getText().getBytes();
					App.returnState = 536870915;
					App.pictureId = App.pictureIds[App.focusIndex];
					App.images[130] = null;
					setScreen(536870916, 67109376, 1);
					break;
				}
				case 536870916: {
					final int selected = App.scene.selectedId();
					// Id 1000 appears only when hasCamera is set; it leads to screen 13 with no
					// picture chosen.
					if (App.hasCamera && selected == 1000) {
						App.pictureId = -1;
						setScreen(13, 72, 2);
						break;
					}
					App.pictureId = App.scene.activeMenu.selected.params[2];
					// Picture 130 is the scratch slot, so it is copied into the slot's own entry
					// 118 + focusIndex (for example images[120] for slot 2). Clearing slot 130
					// later then leaves the slot's picture in place.
					if (App.pictureId == 130) {
						App.images[118 + App.focusIndex] = App.images[130];
						App.pictureId = 118 + App.focusIndex;
					}
					commitSlot(App.focusIndex);
					App.pendingName = null;
					App.nextState = 536870914;
					setScreen(536870914, 67109376, 1);
					break;
				}
				case 536870918: {
					final Widget timer;
					// The timer has stopped (no handle, value 0). The queued track is 5 or 4
					// depending on isQuestion, but none is queued if fewer than 20 (or 19) whole
					// seconds have passed. For example, 18500 ms gives 18, which is below 20.
					if ((timer = App.scene.find(250)).handle == -1 && timer.value == 0) {
						if (App.isQuestion) {
							App.queuedTrack = 5;
						} else {
							App.queuedTrack = 4;
						}
						if (timer.elapsed / 1000 < 5 + (App.isQuestion ? 15 : 14)) {
							App.queuedTrack = -1;
						}
						timer.halt();
						App.scene.setSoftKeys(-1, 47, -1);
						break;
					}
					final String text = App.scene.find(253).getText();
					// Points are read from the last space-separated word of widget 253's text; for
					// example "Score 40" gives 40.
					final int start = text.lastIndexOf(32) + 1;
					final int points = Integer.parseInt(text.substring(start));
					App.turnPoints += points;
					App.scores[App.focusIndex] += points;
					// Slot scores are capped at 9999, so they never exceed four digits.
					if (App.scores[App.focusIndex] > 9999) {
						App.scores[App.focusIndex] = 9999;
					}
					final Widget scoreLabel = App.scene.find(2351);
					final byte[] bytes = Integer.toString(App.scores[App.focusIndex]).getBytes();
					scoreLabel.setSize(measureText(bytes, 133) + 1, fontHeight(133));
					// Addition comes before the shift, so the whole sum is halved. For example,
					// bounds width 40 and label width 20 give (83 + 20) >> 1 = 51.
					scoreLabel.setPosition(83 + scoreLabel.bounds.width - scoreLabel.width >> 1, 34);
					scoreLabel.setText(bytes);
					resetAudio();
					setScreen(536870919, 0, 2);
					break;
				}
				case 536870919: {
					// The bonus is ten times widget 254's value, plus 25 when the slot's channel
					// is active. For example, value 3 with an active channel adds 55 to both the
					// round total and the slot score.
					App.turnPoints += App.scene.find(254).value * 10 + (App.canSkip[App.focusIndex] ? 1 : 0) * 25;
					App.scores[App.focusIndex] += App.scene.find(254).value * 10 + (App.canSkip[App.focusIndex] ? 1 : 0) * 25;
					if (App.scores[App.focusIndex] > 9999) {
						App.scores[App.focusIndex] = 9999;
					}
					App.yetToPlay[App.focusIndex] = false;
					final Widget scoreLabel = App.scene.find(2351);
					final byte[] bytes = Integer.toString(App.scores[App.focusIndex]).getBytes();
					scoreLabel.setSize(measureText(bytes, 133) + 1, fontHeight(133));
					scoreLabel.setPosition(83 + scoreLabel.bounds.width - scoreLabel.width >> 1, 34);
					scoreLabel.setText(bytes);
					// The round total chooses the closing dialog: 80 or less gives 132, more gives
					// 131.
					if (App.turnPoints <= 80) {
						buildDialog(132, false);
						break;
					}
					buildDialog(131, false);
					break;
				}
				case 536870920: {
					resetAudio();
					App.forfeitIndex = -1;
					// The scores of the first and last entries of slotOrder() decide the outcome,
					// which assumes at least two slots. A tie at the front goes to screen 19, a
					// tie at the back goes to screen 20, and with no tie winner and loser
					// are both set.
					final int[] order = slotOrder();
					if (App.scores[order[0]] == App.scores[order[1]]) {
						if (App.scores[order[order.length - 1]] != App.scores[order[order.length - 2]]) {
							App.loser = order[order.length - 1];
						}
						setScreen(19, 67125296, 1);
						break;
					}
					if (App.scores[order[order.length - 2]] == App.scores[order[order.length - 1]]) {
						App.winner = order[0];
						setScreen(20, 67125296, 1);
						break;
					}
					App.winner = order[0];
					App.loser = order[order.length - 1];
					setScreen(536870921, 67109376, 1);
					break;
				}
				case 1073741824: {
					final int selected = App.scene.selectedId();
					// The chosen main-menu id is also kept in menuChoice, and returnState records the
					// main menu as the screen to return to.
					App.menuChoice = (byte) selected;
					App.returnState = 1073741824;
					switch (selected) {
					case 0: {
						setScreen(7, 72, 2);
						break;
					}
					case 8: {
						App.activeButton = 0;
						setScreen(1073741825, 72, 2);
						break;
					}
					case 30: {
						setScreen(10, 72, 2);
						break;
					}
					case 37: {
						App.activeButton = 0;
						App.returnState = 1073741824;
						App.nextState = 536870912;
						setScreen(11, 16384, 1);
						resetAudio();
						break;
					}
					case 38: {
						resetPositions();
						App.nextState = 1073741828;
						setScreen(11, 16384, 1);
						resetAudio();
						break;
					}
					case 58: {
						setScreen(8, 72, 2);
						break;
					}
					case 60: {
						setScreen(9, 72, 2);
						break;
					}
					default: {
						break;
					}
					}
					break;
				}
				case 1073741828: {
					setScreen(12, 268959744, 2);
					break;
				}
				case 1073741829: {
					App.bankIndex = App.scene.selectedId();
					switch (App.bankIndex) {
					case 81: {
						App.bankIndex = 0;
						break;
					}
					case 82: {
						App.bankIndex = 1;
						break;
					}
					case 83: {
						App.bankIndex = 2;
						break;
					}
					case 84: {
						App.bankIndex = 3;
						break;
					}
					case 85: {
						App.bankIndex = 4;
						break;
					}
					case 86: {
						// Ids 81 to 85 pick banks 0 to 4. Id 86 needs at least 20 elements, that
						// is 10 entries, in both banks 6 and 7; otherwise the result is -1.
						App.bankIndex = ((App.banks[6].size() >= 20 && App.banks[7].size() >= 20) ? 6 : -1);
						break;
					}
					default: {
						break;
					}
					}
					if (App.bankIndex >= 0) {
						App.turnPoints = 0;
						setScreen(14, 2637872, 1);
						break;
					}
					// When the choice is refused, the screen id to return to is stored in nextState
					// before dialog 134 opens.
					App.nextState = 1073741829;
					buildDialog(134, false);
					break;
				}
				default: {
					break;
				}
				}
				break;
			}
			case 64: {
				switch (App.scene.activeMenu.id) {
				case 268435457: {
					App.hintsOn = false;
					closeDialog();
					break;
				}
				case 268435459: {
					App.nextState = 536870912;
					closeDialog();
					break;
				}
				default: {
					break;
				}
				}
				break;
			}
			case 128: {
				// A held timer is stopped once, and heldTimer is reset so it is not stopped
				// twice.
				if (App.heldTimer != -1) {
					Media.stop(App.heldTimer);
					App.heldTimer = -1;
				}
				closeDialog();
				break;
			}
			default: {
				break;
			}
			}
			break;
		}
		case 1: {
			App.dirtyRect.merge(App.fullScreenRect);
			if (App.scene != null && App.scene.state == 1) {
				startWait(3000);
			}
			break;
		}
		case 2: {
			try {
				// If loading fails, the IOException is ignored and images[115] stays as it was.
				App.images[115] = Image.createImage("/ama.png");
			} catch (final IOException ex) {
			}
			System.gc();
			// Moves on to stage 1 and starts a thread that runs this object's run().
			App.gameStage = 1;
			App.nextState = 1;
			new Thread(this).start();
			break;
		}
		case 10: {
			App.scene.dirtyFlags |= 0x30;
			if (App.effectsDone) {
				// Stage 10 runs once the intro has finished. It sees the end of a transition or
				// animation in the current state, and most branches go back to stage 0 or to
				// previousStage.
				stopHint();
				final Rect target = new Rect();
				switch (App.scene.state) {
				case 3: {
					App.gameStage = 0;
					setScreen(1073741824, 0, 1);
					break;
				}
				case 13: {
					break;
				}
				case 14: {
					if (App.nextState == 16) {
						resetAudio();
						startWait(1000);
						break;
					}
					App.gameStage = App.previousStage;
					break;
				}
				case 17: {
					resetAudio();
					setScreen(536870917, 0, 1);
					break;
				}
				case 18: {
					final Widget left;
					if ((left = App.scene.find(5000)).right() <= 0) {
						App.scene.setSoftKeys(-1, -1, -1);
						// pick the cell whose row lies closest to y = 157
						int best = 0;
						final Widget grid = App.scene.find(5003);
						final int[] cells = grid.params;
						int bestDistance = 100;
						for (int i = 0; i < cells.length; ++i) {
							final int y = cellY(cells[i]) + grid.top;
							final int distance;
							if ((distance = 157 - y) < bestDistance) {
								bestDistance = distance;
								best = i;
							}
						}
						final int cellLeft = grid.left + cellX(cells[best]);
						final int cellTop = grid.top + cellY(cells[best]);
						final int value = cellValue(cells[best]);
						grid.params[best] = -1;
						final Rect area = new Rect(left);
						area.left = 0;
						App.gameStage = 0;
						queueEffect(left, area, 1, 0, 1000);
						final Widget chip = App.scene.find(5002);
						chip.params[0] = value;
						chip.left = cellLeft;
						chip.top = cellTop;
						area.setBounds(chip.left, 186, chip.width, chip.height);
						queueEffect(chip, area, 1, 0, 1000);
						break;
					}
					App.gameStage = 0;
					setScreen(536870917, 16384, 1);
					break;
				}
				case 19: {
					if (App.nextState == 536870921) {
						resetAudio();
						App.winner = App.focusIndex;
						final int[] order;
						if ((order = slotOrder()).length == 2) {
							if (App.winner == order[0]) {
								App.loser = order[1];
							} else {
								App.loser = order[0];
							}
						}
						startWait(1000);
						break;
					}
					App.gameStage = 0;
					break;
				}
				case 20: {
					if (App.nextState == 536870921) {
						resetAudio();
						App.loser = App.focusIndex;
						startWait(1000);
						break;
					}
					App.gameStage = 0;
					break;
				}
				case 22: {
					App.gameStage = 0;
					App.queuedTrack = 2;
					final Widget item;
					if ((item = App.scene.find(100000000)) != null && item.top < 0) {
						resumeHint();
						// The target is copied while the widget is still in place and then lowered
						// by 1000, while the widget itself jumps to just above the canvas.
						final Rect moving = App.scene.find(100000000);
						target.copyFrom(moving);
						target.top += 1000;
						moving.top = -moving.height;
						queueEffect(moving, target, 1, 500, 500);
						break;
					}
					if (item != null && App.returnState == 21) {
						stopHint();
						// move the item just above widget 212 in the drawing order
						final Widget anchor = App.scene.find(212);
						for (int i = App.scene.widgetCount - 1; i >= 0; --i) {
							if (App.scene.widgets[i] == item) {
								while (i >= 0) {
									App.scene.widgets[i] = App.scene.widgets[i - 1];
									if (App.scene.widgets[i - 1] == anchor) {
										App.scene.widgets[i - 1] = item;
										break;
									}
									--i;
								}
								break;
							}
						}
						item.id = 303;
					}
					break;
				}
				case 23:
				case 536870921: {
					App.gameStage = 0;
					App.queuedTrack = 3;
					break;
				}
				case 48: {
					App.gameStage = 0;
					// Replays the screen change stored earlier in nextState, pendingFlags and
					// pendingTransition.
					setScreen(App.nextState, App.pendingFlags, App.pendingTransition);
					break;
				}
				case 49: {
					App.gameStage = 0;
					setScreen(App.activeMenu.state, App.pendingFlags, 1);
					break;
				}
				case 536870913: {
					if (App.nextState == 1073741826) {
						setScreen(App.nextState, 67108864, 1);
						break;
					}
					App.gameStage = 0;
					break;
				}
				case 536870914: {
					if (App.nextState != 536870914) {
						App.returnState = 536870914;
						setScreen(App.nextState, 67109376, 1);
						break;
					}
					App.gameStage = 0;
					break;
				}
				case 536870915: {
					// A zero-width panel has not opened yet. The back and front widgets move 45
					// pixels apart, and the panel moves 45 left and grows 90, so it widens evenly
					// around its centre.
					if (App.scene.find(2255).width == 0) {
						final Widget back = App.scene.find(300);
						final Rect backArea = new Rect(back);
						backArea.translate(-45, 0);
						queueEffect(back, backArea, 1, 0, 300);
						final Widget front = App.scene.find(301);
						final Rect frontArea = new Rect(front);
						frontArea.translate(45, 0);
						queueEffect(front, frontArea, 1, 0, 300);
						final Widget panel = App.scene.find(2255);
						final Rect panelArea = new Rect(panel);
						panelArea.translate(-45, 0);
						panelArea.grow(90, 0);
						queueEffect(panel, panelArea, 1, 0, 300);
						break;
					}
					final Widget input;
					// Once the panel is open, the sound linked to input widget 2257 is faded and
					// stopped.
					if ((input = App.scene.find(2257)) != null && input.handle != -1) {
						Media.fade(input.handle, 0, 500, 41, false);
						Media.stop(input.handle);
					}
					App.gameStage = 0;
					break;
				}
				case 536870916: {
					App.gameStage = 0;
					final Rect back;
					// The back widget is slid up by its own height only when the bonus row is
					// chosen, no dialog 268435457 is open, and the widget is still below y 82.
					if (App.hasCamera && App.scene.selectedId() == 1000 && App.scene.activeMenu.id != 268435457 && (back = App.scene.find(300)) != null
							&& back.top > 82) {
						final Rect area = new Rect(back);
						area.translate(0, -area.height);
						queueEffect(back, area, 1, 0, 300);
					}
					break;
				}
				case 536870917: {
					final Widget item;
					if ((item = App.scene.find(601)).left > 0) {
						final Widget label = App.scene.find(2255);
						if (!App.initialized) {
							label.top = 0;
							label.setText(TextList.resultText());
							if (!App.isQuestion) {
								App.canSkip[App.focusIndex] = false;
								Flags.set(47);
								App.scene.find(2350).reset();
							} else {
								App.scene.find(2256).setTextId(44);
								App.scene.find(601).params[0] = 64;
							}
							App.isQuestion = false;
						} else {
							label.top = 0;
							if (App.isQuestion) {
								label.setText(TextList.bonusText());
							} else {
								label.setText(TextList.resultText());
							}
						}
						// A text of four lines or fewer is fitted to its bounds with no style; a
						// longer one gets style 33554438.
						if (label.lines <= 4) {
							label.fit(label.bounds, 32);
							label.bounds.style = 0;
						} else {
							label.bounds.style = 33554438;
						}
						showResult(App.scene);
						App.scene.setActive(true);
						break;
					}
					App.gameStage = 0;
					break;
				}
				case 536870919: {
					App.gameStage = 0;
					// nextState 268435458 keeps this screen; otherwise another round starts while
					// countMarked() is not 0, and the results screen follows after the last round.
					if (App.nextState != 268435458) {
						if (countMarked() != 0) {
							App.turnPoints = 0;
							setScreen(14, 16432, 1);
							break;
						}
						setScreen(536870920, 512, 1);
					}
					break;
				}
				case 536870920: {
					App.gameStage = 0;
					App.queuedTrack = 1;
					break;
				}
				case 1073741826: {
					if (App.nextState == 1073741827) {
						setScreen(1073741827, 0, 2);
						break;
					}
					if (App.nextState == 536870913) {
						setScreen(536870913, 512, 1);
						break;
					}
					final Widget input;
					if ((input = App.scene.find(2257)) != null && input.handle != -1) {
						Media.fade(input.handle, 0, 500, 41, false);
						Media.stop(input.handle);
					}
					App.gameStage = 0;
					break;
				}
				case 1073741827: {
					if (App.nextState == 1073741826) {
						App.returnState = 1073741827;
						setScreen(1073741826, 0, 2);
						break;
					}
					if (App.nextState == 536870913) {
						setScreen(536870913, 512, 1);
						break;
					}
					App.gameStage = 0;
					break;
				}
				case 1073741829: {
					App.gameStage = 0;
					if (App.nextState == 536870912) {
						App.returnState = 1073741829;
						setScreen(536870912, 2621512, 1);
					}
					break;
				}
				default: {
					App.gameStage = App.previousStage;
					break;
				}
				}
			}
			// effectsDone becomes true once updateEffects() first reports false; from then on, every
			// pass here repaints the full canvas.
			if (!App.effectsDone && !updateEffects()) {
				App.effectsDone = true;
			}
			if (App.effectsDone) {
				App.dirtyRect.merge(App.fullScreenRect);
			}
			App.scene.dirtyFlags |= 0x30;
			// Flag 44, set by the in-place menu changes above, makes the scene run process()
			// rather than only refresh().
			if (Flags.isSet(44)) {
				App.scene.process();
				break;
			}
			App.scene.refresh();
			break;
		}
		case 12: {
			// Stage 12 waits for flag 40. Until it is set, the scene is only refreshed each frame.
			if (Flags.isSet(40)) {
				App.gameStage = 0;
				// The timer in waitTimer is closed only once; -1 marks it as closed.
				if (App.waitTimer != -1) {
					Media.close(App.waitTimer);
					App.waitTimer = -1;
				}
				switch (App.scene.state) {
				case 1: {
					setScreen(2, 0, 2);
					break;
				}
				case 2: {
					setScreen(3, 8192, 1);
					App.queuedTrack = 6;
					break;
				}
				case 3: {
					releasePlayer();
					App.gameStage = 0;
					setScreen(1073741824, 0, 1);
					break;
				}
				case 6: {
					setScreen(1073741825, 268959744, 2);
					break;
				}
				case 14: {
					setScreen(16, 17008, 1);
					break;
				}
				case 19: {
					final int[] order;
					// When there are more than two slots and the last two scores tie, screen 20
					// comes next.
					if ((order = slotOrder()).length > 2 && App.scores[order[order.length - 2]] == App.scores[order[order.length - 1]]) {
						setScreen(20, 5242928, 1);
						break;
					}
					setScreen(536870921, 16896, 1);
					break;
				}
				case 20: {
					setScreen(536870921, 16896, 1);
					break;
				}
				case 536870913: {
					buildResultView(App.scene);
					App.scene.setSoftKeys(53, 35, 36);
					break;
				}
				case 536870914: {
					buildResultView(App.scene);
					App.scene.setSoftKeys(countActive() > 1 ? 47 : -1, 35, 54);
					break;
				}
				default: {
					break;
				}
				}
				break;
			}
			App.scene.refresh();
			break;
		}
		default: {
			break;
		}
		}
		// The guard is cleared before any track starts. A queuedTrack other than -1 is played once
		// and then reset; failing that, flag 58 restarts currentTrack.
		App.updating = false;
		if (App.queuedTrack != -1) {
			playTrack(App.queuedTrack);
			App.queuedTrack = -1;
			return;
		}
		if (Flags.isSet(58)) {
			playTrack(App.currentTrack);
		}
	}
}
