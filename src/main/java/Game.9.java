/*
 * Runs a per-tick state machine for a canvas menu and game flow. update() switches on gameState.
 * In the interactive state it reads the result code of the current MenuScreen's input handling,
 * branches on the screen's type, and moves between screens through applyEvent, fadeOut,
 * buildScreen and startPageTimer. All state is held in static fields: eight parallel per-slot
 * arrays indexed by currentIndex, the Resources lists in blocks indexed by selectedIndex, and
 * markers such as nextScreenId, previousScreen and transitionScreen that record where a
 * transition must go once its effects finish. At the end of each tick, any requestedTrack is
 * handed to playTrack and cleared.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * A single Canvas object is also the body of the thread started at boot and a media listener; its
 * update() must never run twice at once, which updating enforces.
 */
public final class Game extends Canvas implements Runnable, PlayerListener {

	private static long lastTick = 0L;

	private static final Random random = new Random();

	/**
	 * Indexed by fixed numbers: entry 76 is loaded at boot, entry 92 serves as an offscreen
	 * surface for repainting list widgets, and entries 91 and 79 to 86 are per-slot images that
	 * are cleared when a slot changes.
	 */
	public static Image[] images = new Image[98];
	/**
	 * Parallel to images, with two ints for each of the 98 entries.
	 */
	public static final int[][] imageSizes = new int[98][2];

	public static Resources resourceLoader;

	private static Resources bankArchive;

	public static Resources imageArchive;

	public static Resources[] blocks;

	public static Resources dataTable;

	public static MenuScreen screen = null;

	public static final Rect playAreaRect = new Rect(0, 0, 240, 281);
	/**
	 * Covers playAreaRect plus footerRect: 281 + 18 = 299 rows, so setting clipBounds to it
	 * marks the whole display for redraw.
	 */
	public static final Rect displayRect = new Rect(0, 0, 240, 299);
	public static final Rect footerRect = new Rect(0, 281, 240, 18);

	public static final Rect contentRect = new Rect(17, 62, 206, 152);

	public static final Rect panelRect = new Rect(29, 60, 193, 357);

	public static Rect scratchRect = new Rect();

	public static boolean cameraAvailable = true;

	public static boolean soundEnabled = false;

	public static boolean hintsEnabled = true;

	/**
	 * Index into blocks. Focus ids 80 to 84 map to 0 to 4, and the bonus choice sets 6 (bonus) or
	 * 7 (normal); -1 means the chosen option is unavailable.
	 */
	public static int selectedIndex = -1;

	public static boolean bonusMode = false;

	public static boolean finishedFlag = false;

	public static boolean[] hintPending;

	/**
	 * Per-slot name bytes for eight slots. This array and the five below share the slot index
	 * currentIndex and must stay the same length.
	 */
	private static byte[][] blockData = new byte[8][];

	/**
	 * A value of -2 marks a slot whose image still has to be picked; while a slot holds -2,
	 * choosing it routes through the picker screen instead of just toggling its row.
	 */
	private static int[] blockIds = new int[8];

	/**
	 * Running per-slot score, always clamped to 9999 after each addition.
	 */
	private static int[] blockCounts = new int[8];

	private static boolean[] blockFree = new boolean[8];

	private static boolean[] blockUsed = new boolean[8];

	private static boolean[] blockMarked = new boolean[8];

	public static int defaultBlockId;

	/**
	 * Editing copy of a slot name. The accept and rename paths allocate a new array and copy into
	 * it, while the image-reset path points it at blockData itself.
	 */
	public static byte[] buffer;

	public static int totalScore;

	/**
	 * Text captured from item 2257; it is later stored in blocks[selectedIndex] together with
	 * timeLimit as a two-element entry.
	 */
	public static byte[] dataBuffer;

	public static byte timeLimit;

	/**
	 * Position in blocks[5] while paging finished-state messages; reset to -1 so that the first
	 * increment yields 0.
	 */
	public static int cursor = -1;

	public static int currentIndex = -1;

	public static int winnerIndex = -1;

	public static int loserIndex = -1;

	public static Scene gameScene;

	/**
	 * Track request consumed at the end of update(): playTrack receives it, and it is then reset
	 * to -1, so each request plays once.
	 */
	public static int requestedTrack = -1;

	public static int currentTrack = -1;

	public static Player music;

	private static int lastSoundId;

	private static boolean playing = false;

	public static int musicTimer = -1;

	/**
	 * Target that state 10 acts on once animations finish; it is set before fadeOut, layout or
	 * applyEvent calls so that the later dispatch knows where to continue.
	 */
	private static int nextScreenId = -1;

	/**
	 * Screen type to return to from shared screens such as 15, which read it to choose their way
	 * back.
	 */
	private static int previousScreen = -1;

	/**
	 * Replayed, together with nextScreenId and pendingOptions, into applyEvent when a type 48 screen
	 * finishes animating.
	 */
	private static int lastFlags = 0;

	private static int pendingOptions = -1;

	public static byte menuChoice = -1;

	public static byte cursorIndex = -1;

	/**
	 * gameState restored when state 10 finishes on a screen type with no special handling.
	 */
	private static int previousState;

	public static int transitionScreen = -1;

	/**
	 * Re-entrancy guard: set at the start of update() and cleared only after the main switch, so a
	 * nested call returns at once.
	 */
	public boolean updating = false;

	/**
	 * Region marked for redraw; branches narrow it to one changed row or widget, or widen it to
	 * the full 240 by 299 area.
	 */
	public static Rect clipBounds = new Rect(0, 0, 0, 0);

	public static int pageTimer = -1;

	/**
	 * Becomes true in state 10 once updateEffects() reports nothing left to animate; only then is
	 * the per-type follow-up run.
	 */
	public static boolean effectsDone = false;

	/**
	 * Starts at 2, so the first tick runs the boot step, which loads an image and starts the
	 * worker thread.
	 */
	public static int gameState = 2;

	/**
	 * Sound id to pause when a result-128 popup closes; -1 means none, and it is reset after a
	 * single use.
	 */
	private static int pendingCommand;

	/**
	 * Runs one frame of logic. State 0 handles menu input, 1 waits for the first screen, 2 boots,
	 * 10 drives transition effects, and 12 waits for key 40; any other value, such as 255, does
	 * nothing but the trailing track handling.
	 */
	private final void update() {

		if (updating) {
			return;
		}
		updating = true;
		switch (gameState) {
			case 0 :
				// With no screen nothing is processed, and the track handling after the switch
				// still runs.
				if (screen != null) {
					int focus = 0;
					// An exception from input handling is printed and focus stays 0, so none of
					// the result branches below run this tick.
					try {
						focus = screen.processInput();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (focus == 2) {
						switch (screen.type) {
							case -2 :
								applyEvent(-2, 0, 1);
								break;
							case 2 :
								soundEnabled = true;
								// Type 2 swaps item 2255's text for resource 11, then redraws;
								// 0x30 in dirtyFlags is the same mask every branch uses to request
								// a repaint.
								screen.findItemById(2255).setText(
										resourceLoader.load(11));
								startPageTimer(1500);
								screen.dirtyFlags |= 0x00000030;
								break;
							case 4 :
								// Disabling sound stops playback first. previousScreen records this
								// screen so event 6 can come back, and requestedTrack 0 makes
								// playTrack(0) run after the switch.
								soundEnabled = !soundEnabled;
								if (!soundEnabled) {
									resetPlayback();
								}
								previousScreen = 4;
								applyEvent(6, 0, 2);
								requestedTrack = 0;
								break;
							case 5 :
								// The toggled flag is saved with storeSaveData(2) before leaving,
								// so the setting persists.
								hintsEnabled = !hintsEnabled;
								previousScreen = 5;
								storeSaveData(2);
								applyEvent(6, 0, 2);
								break;
							case 10 :
								resetPlayback();
								// No case of the state switch handles 255, so later ticks run only
								// the track handling at the end.
								gameState = 255;
								break;
							case 12 :
								nextScreenId = 536870914;
								applyEvent(536870914, 2621952, 1);
								break;
							case 14 :
								nextScreenId = 16;
								fadeOut(screen);
								break;
							case 15 :
								resetSlotFlags();
								// Screen 15 was reached either from type 14 or from elsewhere; the
								// second argument to applyEvent differs between the two routes
								// back.
								if (previousScreen == 14) {
									applyEvent(1073741824, 2621440, 1);
								} else {
									applyEvent(1073741824, 2637824, 1);
								}
								break;
							case 16 :
								bonusMode = true;
								// Clamps both bonus values 6 and 7 to 6; the negative answer on
								// this screen clamps them to 7.
								if (selectedIndex >= 6) {
									selectedIndex = 6;
								}
								applyEvent(18, 74465280, 1);
								break;
							case 19 :
								nextScreenId = 536870921;
								fadeOut(screen);
								break;
							case 20 :
								nextScreenId = 536870921;
								fadeOut(screen);
								break;
							case 21 :
								previousScreen = 21;
								applyEvent(22, 2621952, 1);
								break;
							// Focus id 93 selects bonus mode and 94 normal mode; selectedIndex
							// follows (6 or 7), and SELECTED_INDEX -1 clears any pending edit
							// position before the list screen opens.
							case 536870912 :
								switch (screen.getFocusId()) {
									case 93 :
										cursorIndex = 0;
										bonusMode = true;
										break;
									case 94 :
										cursorIndex = 1;
										bonusMode = false;
										break;
								}
								selectedIndex = bonusMode ? 6 : 7;
								Resources.SELECTED_INDEX = -1;
								applyEvent(536870913, 2621952, 1);
								break;
							case 536870913 :
								// Item 2255 is the confirmation popup built below; its first
								// child's id is the text id it shows, 17 to delete one entry or 18
								// to clear all.
								if (screen.focusedItem.id == 2255) {
									if (screen.focusedItem.children[0].id == 17) {
										Widget list = screen.findItemById(501);
										Widget content = screen.findItemById(812);
										// Entries occupy two elements each (text, then a one-byte
										// time limit), so SELECTED_INDEX is even; halving gives the
										// entry and +1 skips header child 0. Example:
										// SELECTED_INDEX 4 gives entry 2, rowId 3, and content
										// children 5 and 6.
										int rowId = Resources.SELECTED_INDEX / 2 + 1;
										// Before the row is unlinked, current advances to the next
										// head sibling so it never refers to the released row.
										list.current = list.children[rowId].nextSibling;
										while (!list.current.head) {
											list.current = list.current.nextSibling;
										}
										// Siblings form a circular doubly linked list; the row is
										// removed by joining its neighbours.
										list.children[rowId].prevSibling.nextSibling = list.children[rowId].nextSibling;
										list.children[rowId].nextSibling.prevSibling = list.children[rowId].prevSibling;
										list.children[rowId].release(1);
										list.children[rowId] = null;
										// content holds two children per row, at 2*rowId-1 and
										// 2*rowId; the pair is unlinked as one unit by joining the
										// first one's predecessor to the second one's successor.
										content.children[rowId * 2 - 1].prevSibling.nextSibling = content.children[rowId
												* 2].nextSibling;
										content.children[rowId * 2].nextSibling.prevSibling = content.children[rowId * 2 - 1].prevSibling;
										content.children[rowId * 2 - 1].release(1);
										content.children[rowId * 2].release(1);
										content.children[rowId * 2 - 1] = null;
										content.children[rowId * 2] = null;
										// Later rows move down one array index and up one row
										// height, and their ids drop by one so ids stay
										// contiguous; the item with id 811 is left where it is.
										while (rowId < list.childCount - 1) {
											list.children[rowId] = list.children[rowId + 1];
											if (list.children[rowId].id != 811) {
												list.children[rowId].offset(
														0,
														-list.children[rowId].height);
												list.children[rowId].id--;
												content.children[rowId * 2 - 1] = content.children[rowId
														* 2 + 1];
												content.children[rowId * 2 - 1].offset(
														0,
														-content.children[rowId * 2 - 1].height);
												content.children[rowId * 2] = content.children[rowId
														* 2 + 2];
												content.children[rowId * 2].offset(
														0,
														-content.children[rowId * 2].height);
											}
											rowId++;
										}
										// Counts and scroll extents shrink by one row (two
										// children for content) so that layout and scrolling match
										// the remaining rows.
										list.childCount--;
										list.scroll.shift(0,
												-list.children[0].height);
										content.childCount -= 2;
										content.scroll.shift(
												0,
												-content.children[0].height);
										Rect snapshot;
										if ((snapshot = screen
												.findItemById(811)) != null) {
											snapshot
													.shift(
															0,
															-content.children[0].height);
										}
										// If the kept current row now lies above the visible part,
										// scrolling restarts from the top.
										if (list.current.y < -list.scroll.y) {
											list.scroll.setPosition(0, 0);
										}
										Widget scrollHint;
										// Item 331 is hidden once the content fits inside list's
										// height.
										if (list.scroll.bottom() <= list.height
												&& (scrollHint = screen
														.findItemById(331)) != null) {
											scrollHint.rendering = false;
										}
										blocks[selectedIndex]
												.removeAt(Resources.SELECTED_INDEX / 2);
										byte[] data;
										if (bonusMode) {
											data = resourceLoader
													.load(22);
										} else {
											data = resourceLoader
													.load(23);
										}
										// The title shows the remaining capacity as 20 minus the
										// number of entries. Example: 12 elements are 6 entries,
										// giving " (14)". The 40-element check on the add path
										// keeps this at 0 or above.
										byte[] title = concat(
												data,
												(" ("
														+ (20 - blocks[selectedIndex]
																.size() / 2) + ")")
														.getBytes());
										content.children[0].setText(title);
										list.layout();
										// content is painted into images[92] with the origin moved
										// to content's corner, so widget coordinates map to image
										// coordinates; rendering is raised only for this paint.
										Graphics g = images[92]
												.getGraphics();
										content.rendering = true;
										g
												.translate(-content.x,
														-content.y);
										content.paint(g);
										g.translate(content.x, content.y);
										content.rendering = false;
										Widget prompt;
										(prompt = screen.findItemById(17))
												.setTextId(19);
									} else {
										// Clearing every entry leaves only the header row, plus
										// item 811 if it exists.
										blocks[selectedIndex].clear();
										Resources.SELECTED_INDEX = -1;
										Widget list = screen.findItemById(501);
										Widget content = screen.findItemById(812);
										Widget snapshot = screen.findItemById(811);
										for (int i = 1; i < list.childCount; i++) {
											if (list.children[i].id != 811) {
												list.children[i].release(1);
												list.children[i] = null;
												content.children[2 * i - 1].release(1);
												content.children[2 * i - 1] = null;
												content.children[2 * i].release(1);
												content.children[2 * i] = null;
											}
										}
										// Header child 0 is made a one-element circular list by
										// pointing both links at itself, so sibling walks still
										// terminate.
										list.childCount = 1;
										list.children[0].nextSibling = list.children[0];
										list.children[0].prevSibling = list.children[0];
										list.current = list.children[0];
										if (snapshot != null) {
											// Item 811 is kept as the second child and takes the
											// header's row height.
											list.children[1] = snapshot;
											list.childCount++;
											snapshot.height = content.children[0].height;
										}
										content.childCount = 1;
										content.children[0].nextSibling = content.children[0];
										content.children[0].prevSibling = content.children[0];
										list.scroll.setPosition(0, 0);
										list.scroll.height = list.children[0].height;
										list.layout();
										byte[] data;
										if (bonusMode) {
											data = resourceLoader
													.load(22);
										} else {
											data = resourceLoader
													.load(23);
										}
										byte[] title = concat(
												data,
												(" ("
														+ (20 - blocks[selectedIndex]
																.size() / 2) + ")")
														.getBytes());
										content.children[0].setText(title);
										Graphics g = images[92]
												.getGraphics();
										content.rendering = true;
										g
												.translate(-content.x,
														-content.y);
										content.paint(g);
										g.translate(content.x, content.y);
										content.rendering = false;
										Widget prompt;
										(prompt = screen.findItemById(18))
												.setTextId(20);
									}
									// Both delete paths save with storeSaveData(4), show the
									// result for 2000, and release key 44 so the same press is not
									// handled again.
									storeSaveData(4);
									startPageTimer(2000);
									screen.dirtyFlags |= 0x00000030;
									Input.release(44);
								} else if (screen.focusedItem.id == 358) {
									int id = screen.getFocusId();
									nextScreenId = 536870913;
									int textId = -1;
									// Focus id 70 only changes nextScreenId; 72 and 73 open a
									// confirmation showing resource 17 or 18.
									switch (id) {
										case 70 :
											nextScreenId = 1073741826;
											break;
										case 72 :
											textId = 17;
											break;
										case 73 :
											textId = 18;
											break;
									}
									if (textId != -1) {
										Widget item4 = screen.findItemById(358);
										Rect rect4 = item4;
										// The menu widget 358 is flagged and given zero width
										// while the popup is open; closing the popup restores the
										// width from the popup and clears the same bit.
										item4.style |= 0x10000000;
										Rect rect5 = new Rect(rect4);
										rect4.width = 0;
										// The popup takes the menu's bounds, four rows of font 94
										// in height, and is moved down by 1.
										rect5.height = 4 * fontHeight(94);
										rect5.offset(0, 1);
										Widget item5;
										(item5 = Widget.create(screen, rect5, 544,
												-1)).attr = 10128;
										item5.style = 75497475;
										screen.addItem(item5);
										screen.focusedItem = item5;
										// Id 2255 lets later input detect the open popup, and the
										// label's id equal to textId tells the confirm branch
										// which action was asked for.
										item5.id = 2255;
										rect5.setPosition(5, 0);
										rect5.width -= 10;
										byte[] data = resourceLoader
												.load(textId);
										Widget item6 = Widget.createLabel(screen,
												rect5, data, 12, 94);
										item5.addChild(item6);
										item6.id = textId;
										screen.setLabels(30, -1, 31);
										Input.release(44);
									} else {
										layoutPanel(screen);
										screen.setLabels(51, 33, 34);
									}
								} else {
									// The list itself had focus, so control moves to the slot
									// management screen.
									applyEvent(536870914, 67109376, 1);
									previousScreen = 536870913;
								}
								break;
							case 536870914 :
								if (screen.focusedItem.id == 2255) {
									// Popup label ids come from the menu below: option 71 opens
									// 76, 72 opens 74 and 73 opens 75.
									switch (screen.focusedItem.children[0].id) {
										case 74 : {
											// Each slot's row has id 50 + slot. Clearing bit 0x10
											// and showing resource 67 marks the slot empty on
											// screen, matching resetSlot.
											Widget item2;
											(item2 = screen.findItemById(50
													+ currentIndex)).state &= ~0x10;
											item2.setText(resourceLoader
													.load(67));
											resetSlot(currentIndex);
											screen.findItemById(74)
													.setTextId(77);
											startPageTimer(2000);
											break;
										}
										case 75 : {
											resetAllSlots();
											Widget item3 = screen.findItemById(50);
											// Walks the circular sibling ring from row 50 back to
											// itself, so each slot row is visited exactly once.
											do {
												item3.state &= ~0x10;
												item3
														.setText(resourceLoader
																.load(
																		67));
											} while ((item3 = item3.nextSibling).id != 50);
											screen.findItemById(75)
													.setTextId(78);
											startPageTimer(2000);
											break;
										}
										case 76 :
											// -2 forces a new image pick: the slot's images are
											// dropped and nextScreenId routes state 10 to the
											// picker screen.
											blockIds[currentIndex] = -2;
											buffer = blockData[currentIndex];
											defaultBlockId = blockIds[currentIndex];
											blockUsed[currentIndex] = false;
											blockMarked[currentIndex] = false;
											images[91] = null;
											images[79 + currentIndex] = null;
											nextScreenId = 536870916;
											layoutPanel(screen);
											break;
									}
									screen.dirtyFlags |= 0x00000030;
									Input.release(44);
								} else if (screen.focusedItem.id == 358) {
									int id = screen.getFocusId();
									Widget item2 = null;
									nextScreenId = 536870914;
									int textId = -1;
									switch (id) {
										case 68 :
											blockUsed[currentIndex] = true;
											blockMarked[currentIndex] = true;
											// A slot without an image goes to the picker with a
											// copy of its name; otherwise its row just gets bit
											// 0x10.
											if (blockIds[currentIndex] == -2) {
												nextScreenId = 536870916;
												buffer = new byte[blockData[currentIndex].length];
												defaultBlockId = blockIds[currentIndex];
												images[91] = null;
												System
														.arraycopy(
																blockData[currentIndex],
																0,
																buffer,
																0,
																blockData[currentIndex].length);
											} else {
												(item2 = screen
														.findItemById(50
																+ currentIndex)).state |= 0x10;
											}
											break;
										case 69 :
											blockUsed[currentIndex] = false;
											blockMarked[currentIndex] = false;
											(item2 = screen.findItemById(50
													+ currentIndex)).state &= ~0x10;
											break;
										case 70 :
											nextScreenId = 536870915;
											defaultBlockId = blockIds[currentIndex];
											// A copy of the current name, or null, is handed to
											// the name editor.
											if (blockData[currentIndex] != null) {
												buffer = new byte[blockData[currentIndex].length];
												System
														.arraycopy(
																blockData[currentIndex],
																0,
																buffer,
																0,
																blockData[currentIndex].length);
											} else {
												buffer = null;
											}
											break;
										case 71 :
											textId = 76;
											break;
										case 72 :
											textId = 74;
											break;
										case 73 :
											textId = 75;
											break;
									}
									// Only the toggled row needs redrawing.
									if (item2 != null) {
										clipBounds.set(item2.bounds);
									}
									if (textId != -1) {
										Widget item3 = screen.findItemById(358);
										Rect rect4 = item3;
										item3.style |= 0x10000000;
										Rect rect5 = new Rect(rect4);
										rect4.width = 0;
										Widget item4;
										(item4 = Widget.create(screen, rect5, 544,
												-1)).style = 75497475;
										item4.attr = 10128;
										screen.addItem(item4);
										screen.focusedItem = item4;
										item4.id = 2255;
										rect5.setPosition(3, 0);
										rect5.width -= 6;
										byte[] data = resourceLoader
												.load(textId);
										// The delete-one prompt is completed with the slot's name
										// and a question mark.
										if (textId == 74) {
											data = concat(
													data,
													blockData[currentIndex]);
											data = concat(data, "?".getBytes());
										}
										Widget item5 = Widget
												.createLabel(screen, rect5, data, 12,
														94);
										item4.addChild(item5);
										item5.id = textId;
										screen.setLabels(30, -1, 31);
										Input.release(44);
									} else {
										layoutPanel(screen);
										// The first label is shown only when more than one slot is
										// in use.
										screen.setLabels(
												countUsedSlots() > 1 ? 45 : -1, 33,
												52);
									}
								} else {
									// Starts at slot 0 and stops at the first used slot.
									currentIndex = 0;
									while (!blockUsed[currentIndex]) {
										currentIndex++;
									}
									applyEvent(1073741829, 67108936, 1);
								}
								break;
							case 536870915 :
								// Key 19 is released first so the activation does not see the
								// press that opened this screen.
								Input.release(19);
								screen.findItemById(2257).activate();
								break;
							case 536870917 :
								applyEvent(536870918, 0, 2);
								break;
							case 536870921 :
								resetPlayback();
								applyEvent(21, 67108936, 2);
								break;
							case 1073741825 :
								// Focus id 7 picks cursorIndex 0 and event 4; id 8 picks 1 and
								// event 5.
								switch (screen.getFocusId()) {
									case 7 :
										cursorIndex = 0;
										applyEvent(4, 4718632, 2);
										break;
									case 8 :
										cursorIndex = 1;
										applyEvent(5, 4718632, 2);
										break;
								}
								break;
							case 1073741826 :
								Input.release(19);
								screen.findItemById(2257).activate();
								break;
							case 1073741828 :
								nextScreenId = 536870914;
								applyEvent(536870914, 2621952, 1);
								break;
							case 1073741829 :
								previousScreen = 1073741829;
								applyEvent(15, 2621512, 1);
								break;
							default :
								break;
						}
					} else if (focus == 1) {
						switch (screen.type) {
							case 2 :
								soundEnabled = false;
								screen.findItemById(2255).setText(
										resourceLoader.load(12));
								startPageTimer(1500);
								screen.dirtyFlags |= 0x00000030;
								break;
							case 4 :
							case 5 :
								applyEvent(1073741825, 4718632, 2);
								break;
							case 7 :
							case 8 :
							case 9 :
							case 10 :
								applyEvent(1073741824, 2621440, 1);
								break;
							case 12 :
								applyEvent(1073741824, 2637824, 1);
								break;
							case 13 :
								gameScene.reset();
								// The whole display is redrawn because the scene has just been
								// reset.
								clipBounds.set(displayRect);
								applyEvent(536870916, 2621440, 1);
								break;
							case 14 :
								previousScreen = 14;
								applyEvent(15, 72, 2);
								break;
							case 15 :
								if (previousScreen == 14) {
									applyEvent(14, 2621440, 1);
								} else if (previousScreen == 1073741829) {
									applyEvent(1073741829, 2621512, 1);
								} else {
									applyEvent(previousScreen, 2621952, 1);
								}
								break;
							case 16 :
								bonusMode = false;
								if (selectedIndex >= 6) {
									selectedIndex = 7;
								}
								applyEvent(18, 74465280, 1);
								break;
							case 18 :
								stopPlayer();
								// Changing the type to 17 makes state 10 stop playback and open
								// event 536870917 once effects finish.
								screen.type = 17;
								applyEvent(536870917, 0, 1);
								break;
							case 21 :
								resetPlayback();
								resetMarks();
								applyEvent(14, 2637872, 1);
								break;
							case 22 : {
								Widget item;
								// Applies only when item 302 is already on screen; it is then
								// reordered before item 212 and its id set to -1, so later lookups
								// for 302 fail.
								if ((item = screen.findItemById(302)) != null
										&& item.y > 0) {
									Widget item2 = screen.findItemById(212);
									// move the item to just before item 212 in the item list
									for (int i = screen.itemCount - 1; i >= 0; i--) {
										if (screen.items[i] == item) {
											// Worked example: items [A, 212, B, 302] with i = 3
											// becomes [A, 302, 212, B].
											while (i >= 0) {
												screen.items[i] = screen.items[i - 1];
												if (screen.items[i - 1] == item2) {
													screen.items[i - 1] = item;
													break;
												}
												i--;
											}
											break;
										}
									}
									item.id = -1;
								}
								resetPlayback();
								previousScreen = 22;
								applyEvent(15, 67108936, 2);
								break;
							}
							case 23 :
								resetPlayback();
								resetSlotFlags();
								applyEvent(1073741824, 67125248, 1);
								break;
							case 536870912 :
								if (previousScreen == 1073741829) {
									applyEvent(1073741829, 2621512, 1);
									previousScreen = 536870912;
								} else {
									applyEvent(1073741824, 2637824, 1);
								}
								break;
							case 536870913 :
								if (screen.focusedItem.id == 358) {
									layoutPanel(screen);
									screen.setLabels(51, 33, 34);
								} else if (screen.focusedItem.id == 2255) {
									Widget item = screen.findItemById(2255);
									Widget item2;
									(item2 = screen.findItemById(358)).width = item.width;
									screen.focusedItem = item2;
									item2.style &= 0xefffffff;
									screen.removeItem(item);
									screen.setLabels(33, -1, 34);
									Input.release(44);
								} else {
									previousScreen = 536870913;
									applyEvent(536870912, 67108936, 2);
								}
								break;
							case 536870914 :
								if (screen.focusedItem.id == 358) {
									layoutPanel(screen);
									screen
											.setLabels(
													countUsedSlots() > 1 ? 45
															: -1, 33, 52);
								} else if (screen.focusedItem.id == 2255) {
									Widget item = screen.findItemById(2255);
									Widget item2;
									(item2 = screen.findItemById(358)).width = item.width;
									item2.style &= 0xefffffff;
									screen.focusedItem = item2;
									screen.removeItem(item);
									screen.setLabels(33, -1, 34);
									Input.release(44);
								} else {
									previousScreen = 536870914;
									currentIndex = screen.getFocusId() - 50;
									applyEvent(15, 67108936, 2);
								}
								break;
							case 536870915 :
								nextScreenId = 536870914;
								buffer = null;
								applyEvent(536870914, 67109376, 1);
								break;
							case 536870916 :
								// Backing out of the picker leaves a slot unused if it still had
								// no image.
								if (blockUsed[currentIndex]
										&& blockIds[currentIndex] == -2) {
									blockUsed[currentIndex] = false;
									blockMarked[currentIndex] = false;
								}
								if (previousScreen == 536870914) {
									buffer = null;
								}
								applyEvent(previousScreen, 67109376, 1);
								break;
							case 536870917 :
								// Labels depend on bonusMode, finishedFlag and whether the slot is
								// still free; with finishedFlag set they are left as they are.
								if (bonusMode && !finishedFlag) {
									if (!blockFree[currentIndex]) {
										screen.setLabels(43, -1, -1);
									} else {
										screen.setLabels(43, -1, 44);
									}
								} else if (!finishedFlag) {
									screen.setLabels(43, -1, -1);
								}
								layoutMenu(screen);
								break;
							case 536870920 :
								resetPlayback();
								previousScreen = 536870920;
								applyEvent(15, 67108936, 2);
								break;
							case 536870921 :
								resetPlayback();
								resetMarks();
								applyEvent(14, 67125296, 1);
								break;
							case 1073741825 :
								applyEvent(1073741824, 2621440, 1);
								break;
							case 1073741826 :
								nextScreenId = 536870913;
								layoutResultScreen(screen);
								break;
							case 1073741827 :
								// The widget value is narrowed to a byte and stored as the entry's
								// one-byte time limit.
								timeLimit = (byte) screen.findItemById(250).value;
								layoutMenu(screen);
								nextScreenId = 1073741826;
								break;
							case 1073741828 :
								applyEvent(1073741824, 2637824, 1);
								break;
							case 1073741829 :
								nextScreenId = 536870914;
								applyEvent(536870914, 2621952, 1);
								break;
							default :
								break;
						}
					} else if (focus == 32) {
						switch (screen.type) {
							case 12 :
								nextScreenId = 536870914;
								applyEvent(536870914, 2621952, 1);
								break;
							case 13 :
								gameScene.reset();
								clipBounds.set(displayRect);
								applyEvent(536870916, 2621440, 1);
								break;
							case 16 :
								// Focus id 211 selects bonus mode; any other id selects normal
								// mode.
								bonusMode = screen.getFocusId() == 211;
								applyEvent(18, 74465280, 1);
								break;
							case 22 : {
								Widget item;
								// First confirm: item 302 is above the screen, so it and its
								// neighbours slide into view and the branch ends. A later confirm
								// finds it on screen, reorders it as id 303, and moves to screen
								// 23.
								if ((item = screen.findItemById(302)) != null
										&& item.y < 0) {
									if (!playing) {
										Stats.startSound(musicTimer);
										Input.release(58);
									}
									Rect rect = new Rect(item);
									// dy moves item 302's top to y 89; item 300 is placed so its
									// bottom sits at 265, and items 5000 and 5001 move by the same
									// dy.
									int dy = 89 - rect.y;
									rect.y += dy;
									addEffect(item, rect, 1, 0, 700);
									Widget item2 = screen.findItemById(300);
									rect.copyFrom(item2);
									rect.y = 265 - rect.height;
									addEffect(item2, rect, 1, 0, 700);
									Widget item3 = screen.findItemById(5000);
									rect.copyFrom(item3);
									rect.offset(0, dy);
									addEffect(item3, rect, 1, 0, 700);
									// Puts the rectangle's right edge at 0, so 5000 leaves on the
									// left in the second effect. Example: width 60 puts x at -60.
									rect.offset(-rect.width - rect.x, 0);
									addEffect(item3, rect, 1, 700, 1000);
									Widget item4 = screen.findItemById(5001);
									rect.copyFrom(item4);
									rect.offset(0, dy);
									addEffect(item4, rect, 1, 0, 700);
									// New x is x + width - (x + width - 240) = 240, so 5001 leaves
									// past the right edge.
									rect.offset(rect.width - (rect.right() - 240), 0);
									addEffect(item4, rect, 1, 700, 1000);
									screen.setLabels(-1, 48, 52);
									break;
								}
								if (item != null) {
									Widget item2 = screen.findItemById(212);
									// move the item to just before item 212 in the item list
									for (int i = screen.itemCount - 1; i >= 0; i--) {
										if (screen.items[i] == item) {
											while (i >= 0) {
												screen.items[i] = screen.items[i - 1];
												if (screen.items[i - 1] == item2) {
													screen.items[i - 1] = item;
													break;
												}
												i--;
											}
											break;
										}
									}
									item.id = 303;
								}
								resetPlayback();
								gameState = 0;
								applyEvent(23, 67109376, 1);
								break;
							}
							case 23 :
							case 536870921 :
								// Paging through blocks[5]: screen 536870921 cycles 0 to size-11,
								// and screen 23 wraps from the end back to 29. Example: with 40
								// elements these are 0..29 and 29..39.
								if (finishedFlag) {
									byte[] data;
									if (screen.type == 536870921) {
										cursor++;
										if (cursor == blocks[5].size() - 10) {
											cursor = 0;
										}
										data = blocks[5].load(cursor);
									} else {
										cursor++;
										if (cursor == blocks[5].size()) {
											cursor = 29;
										}
										data = blocks[5].load(cursor);
									}
									String text = new String(data);
									StringBuffer sb = new StringBuffer(text);
									// Each paged text must contain %%; its first occurrence is
									// replaced by the name of slot loserIndex.
									int indexOf = text.indexOf("%%");
									sb.delete(indexOf, indexOf + 2);
									sb.insert(indexOf, new String(blockData[loserIndex]));
									byte[] bytes = sb.toString().getBytes();
									Widget item;
									if ((item = screen.findItemById(2255)) != null) {
										item.setText(bytes);
										clipBounds.set(item.area());
									}
								}
								break;
							case 536870913 : {
								int focusId = screen.getFocusId();
								// Focus id 1001 adds an entry unless the list already holds 40
								// elements (20 entries), in which case screen 131 is shown.
								if (focusId == 1001) {
									if (blocks[selectedIndex].size() == 40) {
										buildScreen(131, false);
										break;
									}
									Resources.SELECTED_INDEX = -1;
									applyEvent(1073741826, 67108864, 1);
								} else {
									// Other ids edit an existing entry: element index (id - 1002)
									// * 2. Example: id 1003 gives 2, which is entry 1.
									Resources.SELECTED_INDEX = (focusId - 1001 - 1) << 1;
									openEditor(screen);
									screen.setLabels(33, -1, 34);
								}
								break;
							}
							case 536870914 :
								currentIndex = screen.getFocusId() - 50;
								// A slot with data opens the editor; otherwise the name entry
								// screen opens with the slot's current image id.
								if (hasSlotData()) {
									openEditor(screen);
									screen.setLabels(33, -1, 34);
								} else {
									defaultBlockId = blockIds[currentIndex];
									applyEvent(536870915, 67109376, 1);
								}
								break;
							case 536870915 :
								// The text of the chosen list element becomes the new name buffer.
								buffer = screen.focusedItem.current.getText()
										.getBytes();
								previousScreen = 536870915;
								defaultBlockId = blockIds[currentIndex];
								images[91] = null;
								applyEvent(536870916, 67109376, 1);
								break;
							case 536870916 : {
								int focusId = screen.getFocusId();
								// Focus id 1000 leads to event 13 only when cameraAvailable;
								// otherwise the chosen element's third value is the image id.
								if (cameraAvailable && focusId == 1000) {
									defaultBlockId = -1;
									applyEvent(13, 72, 2);
								} else {
									defaultBlockId = screen.focusedItem.current.values[2];
									// Image 91 is the temporary image, so it moves into the slot's
									// own entry. Example: slot 3 uses images[82].
									if (defaultBlockId == 91) {
										images[79 + currentIndex] = images[91];
										defaultBlockId = 79 + currentIndex;
									}
									initDefaultSlot(currentIndex);
									buffer = null;
									nextScreenId = 536870914;
									applyEvent(536870914, 67109376, 1);
								}
								break;
							}
							case 536870918 : {
								Widget item;
								// When item 250 has no target and value 0, it is finished:
								// requestedTrack is set to track 5 (bonus) or 4, unless fewer than 20 or
								// 19 seconds elapsed.
								if ((item = screen.findItemById(250)).target == -1
										&& item.value == 0) {
									if (bonusMode) {
										requestedTrack = 5;
									} else {
										requestedTrack = 4;
									}
									if (item.timeMs / 1000 < 5
											+ (bonusMode ? 15 : 14)) {
										requestedTrack = -1;
									}
									item.hide();
									screen.setLabels(-1, 45, -1);
								} else {
									String text;
									// The score is the number after the last space of item 253's
									// text. Example: "... 37" adds 37 to both totals.
									int startIndex = (text = screen
											.findItemById(253).getText())
											.lastIndexOf(' ');
									int count = Integer.parseInt(text
											.substring(startIndex + 1));
									totalScore += count;
									blockCounts[currentIndex] += count;
									if (blockCounts[currentIndex] > 9999) {
										blockCounts[currentIndex] = 9999;
									}
									Widget item2 = screen
											.findItemById(2351);
									byte[] data = Integer.toString(
											blockCounts[currentIndex]).getBytes();
									item2.moveTo(textWidth(data, 95) + 1,
											fontHeight(95));
									// Centres item 2351 in 103 + bounds.width; >> binds after the
									// subtraction. Example: bounds.width 50 and width 20 give
									// (133) >> 1 = 66.
									item2.setPosition((103 + item2.bounds.width)
											- item2.width >> 1, 43);
									item2.setText(data);
									resetPlayback();
									applyEvent(536870919, 0, 2);
								}
								break;
							}
							case 536870919 : {
								// Garbage collection and a short pause come before the next screen
								// is built.
								System.gc();
								try {
									Thread.sleep(30L);
								} catch (InterruptedException ex) {
								}
								// Bonus points are value * 10 plus 25 if the slot is still free.
								// Example: value 3 on a free slot adds 55.
								totalScore += screen.findItemById(254).value
										* 10
										+ (blockFree[currentIndex] ? 1 : 0) * 25;
								blockCounts[currentIndex] += screen
										.findItemById(254).value
										* 10
										+ (blockFree[currentIndex] ? 1 : 0) * 25;
								if (blockCounts[currentIndex] > 9999) {
									blockCounts[currentIndex] = 9999;
								}
								blockMarked[currentIndex] = false;
								Widget item = screen.findItemById(2351);
								byte[] data = Integer
										.toString(blockCounts[currentIndex])
										.getBytes();
								item.moveTo(textWidth(data, 95) + 1, fontHeight(95));
								item.setPosition((103 + item.bounds.width)
										- item.width >> 1, 43);
								item.setText(data);
								// A round total of 80 or less picks screen 130; above that, 129.
								if (totalScore <= 80) {
									buildScreen(130, false);
								} else {
									buildScreen(129, false);
								}
								break;
							}
							case 536870920 : {
								resetPlayback();
								cursor = -1;
								int[] order = sortedSlotOrder();
								// Compares the first two and last two positions of the slot order:
								// a tie at the front leads to event 19, a tie at the back to 20,
								// and otherwise event 536870921 gets both winnerIndex and loserIndex.
								if (blockCounts[order[0]] == blockCounts[order[1]]) {
									if (blockCounts[order[order.length - 1]] != blockCounts[order[order.length - 2]]) {
										loserIndex = order[order.length - 1];
									}
									applyEvent(19, 67125296, 1);
								} else if (blockCounts[order[order.length - 2]] == blockCounts[order[order.length - 1]]) {
									winnerIndex = order[0];
									applyEvent(20, 67125296, 1);
								} else {
									winnerIndex = order[0];
									loserIndex = order[order.length - 1];
									applyEvent(536870921, 67109376, 1);
								}
								break;
							}
							case 1073741824 : {
								int id;
								// The focus id is kept, narrowed to a byte, in menuChoice, and
								// previousScreen records the main menu as the place to return to.
								menuChoice = (byte) (id = screen.getFocusId());
								previousScreen = 1073741824;
								switch (id) {
									case 0 :
										applyEvent(7, 72, 2);
										break;
									case 6 :
										cursorIndex = 0;
										applyEvent(1073741825, 72, 2);
										break;
									case 28 :
										applyEvent(10, 72, 2);
										break;
									case 35 :
										cursorIndex = 0;
										previousScreen = 1073741824;
										nextScreenId = 536870912;
										applyEvent(11, 16384, 1);
										resetPlayback();
										break;
									case 36 :
										clearSlotCounts();
										nextScreenId = 1073741828;
										applyEvent(11, 16384, 1);
										resetPlayback();
										break;
									case 57 :
										applyEvent(8, 72, 2);
										break;
									case 59 :
										applyEvent(9, 72, 2);
										break;
								}
								break;
							}
							case 1073741826 : {
								Widget item;
								dataBuffer = (item = screen
										.findItemById(2257)).getText().getBytes();
								layoutMenu(screen);
								nextScreenId = 1073741827;
								break;
							}
							case 1073741827 :
								// A new entry is appended as two elements, dataBuffer then the
								// one-byte timeLimit; an edit replaces entry SELECTED_INDEX/2. The
								// list is saved either way.
								timeLimit = (byte) screen.findItemById(250).value;
								if (Resources.SELECTED_INDEX == -1) {
									blocks[selectedIndex].add(dataBuffer);
									byte[] data = new byte[]{timeLimit};
									blocks[selectedIndex].add(data);
									Resources.SELECTED_INDEX = -1;
								} else {
									blocks[selectedIndex].set(
											Resources.SELECTED_INDEX / 2, dataBuffer, timeLimit);
								}
								storeSaveData(4);
								nextScreenId = 536870913;
								layoutResultScreen(screen);
								break;
							case 1073741828 :
								applyEvent(12, 4718632, 2);
								break;
							case 1073741829 :
								selectedIndex = screen.getFocusId();
								// Focus ids 80 to 84 map to lists 0 to 4; 85 maps to 6 only when
								// lists 6 and 7 each hold at least 20 elements, and otherwise
								// gives -1 and screen 132.
								switch (selectedIndex) {
									case 80 :
										selectedIndex = 0;
										break;
									case 81 :
										selectedIndex = 1;
										break;
									case 82 :
										selectedIndex = 2;
										break;
									case 83 :
										selectedIndex = 3;
										break;
									case 84 :
										selectedIndex = 4;
										break;
									case 85 :
										if (blocks[6].size() >= 20
												&& blocks[7].size() >= 20) {
											selectedIndex = 6;
										} else {
											selectedIndex = -1;
										}
										break;
								}
								if (selectedIndex >= 0) {
									totalScore = 0;
									forceRepaint();
									// Any exception from starting the round is discarded here.
									try {
										applyEvent(14, 2637872, 1);
									} catch (Exception ex) {
									}
								} else {
									nextScreenId = 1073741829;
									buildScreen(132, false);
								}
								break;
							default :
								break;
						}
					} else if (focus == 64) {
						switch (screen.focusedItem.id) {
							case 268435457 :
								hintsEnabled = false;
								closePopup();
								break;
							case 268435459 :
								nextScreenId = 536870912;
								closePopup();
								break;
							default :
								break;
						}
					} else if (focus == 128) {
						if (pendingCommand != -1) {
							Stats.pauseSound(pendingCommand);
							pendingCommand = -1;
						}
						closePopup();
					}
				}
				break;
			case 1 :
				// While loading, the full area is redrawn each tick until the first screen (type
				// 1) exists; then the state becomes 12.
				clipBounds.set(displayRect);
				if (screen != null && screen.type == 1) {
					gameState = 12;
				}
				break;
			case 2 :
				try {
					// A failed load is ignored, leaving images[76] null.
					images[76] = Image.createImage("/ama.png");
				} catch (IOException ex) {
				}
				gameState = 1;
				nextScreenId = 1;
				(new Thread(this)).start();
				break;
			case 10 :
				screen.dirtyFlags |= 0x00000030;

				// The per-type follow-up runs only on the tick after updateEffects() reported no
				// running effects, and the timer is suspended first.
				if (effectsDone) {
					suspendTimer();
					Rect rect = new Rect();
					switch (screen.type) {
						case 13 :
							if (gameScene.isFinished()) {
								Widget item;
								if ((item = screen.findItemById(2255)) != null
										&& item.rendering) {
									item.rendering = false;
								}
								gameState = 13;
							} else {
								gameState = 0;
							}
							break;
						case 14 :
							// nextScreenId 16 was set when type 14 faded out; that path stops
							// playback and starts loading instead of returning.
							if (nextScreenId == 16) {
								resetPlayback();
								startPageTimer(1000);
							} else {
								gameState = previousState;
							}
							break;
						case 17 :
							resetPlayback();
							applyEvent(536870917, 0, 1);
							break;
						case 18 : {
							Widget item;
							// Runs only after item 5000 has moved fully off the left edge;
							// otherwise state 10 goes straight to event 536870917.
							if ((item = screen.findItemById(5000)).right() <= 0) {
								screen.setLabels(-1, -1, -1);
								int index = 0;
								Widget item2;
								int[] values = (item2 = screen
										.findItemById(5003)).values;
								int bestDist = 200;
								// pick the cell whose row lies closest above line 207
								for (int i = 0; i < values.length; i++) {
									int rowY = cellY(values[i]) + item2.y;
									int dist;
									// Keeps the cell with the smallest 207 - rowY, starting from
									// 200. Example: rows at 150 and 190 give 57 and 17, so the
									// second cell is kept.
									if ((dist = 207 - rowY) < bestDist) {
										bestDist = dist;
										index = i;
									}
								}
								int x = item2.x + cellX(values[index]);
								int y = item2.y + cellY(values[index]);
								int id = cellId(values[index]);
								// The chosen cell is emptied (-1); item 5002 takes its id and
								// position, then moves to y 238 while 5000 returns to x 0.
								item2.values[index] = -1;
								Rect rect3;
								(rect3 = new Rect(item)).x = 0;
								gameState = 0;
								addEffect(item, rect3, 1, 0, 1000);
								Widget item3 = screen.findItemById(5002);
								Rect rect4 = item3;
								item3.values[0] = id;
								rect4.x = x;
								rect4.y = y;
								rect3.setBounds(rect4.x, 238, rect4.width, rect4.height);
								addEffect(rect4, rect3, 1, 0, 1000);
							} else {
								gameState = 0;
								applyEvent(536870917, 1024 * 16, 1);
							}
							break;
						}
						case 19 :
							if (nextScreenId == 536870921) {
								resetPlayback();
								winnerIndex = currentIndex;
								int[] order;
								// With exactly two slots ranked, loserIndex becomes the one that is
								// not winnerIndex.
								if ((order = sortedSlotOrder()).length == 2) {
									if (winnerIndex == order[0]) {
										loserIndex = order[1];
									} else {
										loserIndex = order[0];
									}
								}
								startPageTimer(1000);
							} else {
								gameState = 0;
							}
							break;
						case 20 :
							if (nextScreenId == 536870921) {
								resetPlayback();
								loserIndex = currentIndex;
								startPageTimer(1000);
							} else {
								gameState = 0;
							}
							break;
						case 22 : {
							gameState = 0;
							requestedTrack = 2;
							Widget item;
							// If item 100000000 is above the screen it is placed just above the
							// top and animated 1000 rows down, with arguments 500 and 500.
							if ((item = screen.findItemById(100000000)) != null
									&& item.y < 0) {
								prepareTransition();
								Rect rect2 = screen.findItemById(100000000);
								rect.copyFrom(rect2);
								rect.y += 1000;
								rect2.y = -rect2.height;
								addEffect(rect2, rect, 1, 500, 500);
								break;
							}
							// Only when coming from screen 21 is the item reordered before 212 and
							// given id 303.
							if (item != null && previousScreen == 21) {
								suspendTimer();
								Widget item2 = screen.findItemById(212);
								// move the item to just before item 212 in the item list
								for (int i = screen.itemCount - 1; i >= 0; i--) {
									if (screen.items[i] == item) {
										while (i >= 0) {
											screen.items[i] = screen.items[i - 1];
											if (screen.items[i - 1] == item2) {
												screen.items[i - 1] = item;
												break;
											}
											i--;
										}
										break;
									}
								}
								item.id = 303;
							}
							break;
						}
						case 23 :
						case 536870921 :
							gameState = 0;
							requestedTrack = 3;
							break;
						case 48 :
							gameState = 0;
							// Replays the stored event with its stored arguments once effects end.
							applyEvent(nextScreenId, lastFlags, pendingOptions);
							break;
						case 49 :
							gameState = 0;
							applyEvent(transitionScreen, lastFlags, 1);
							break;
						case 536870913 :
							if (nextScreenId == 1073741826) {
								applyEvent(nextScreenId, 67108864, 1);
							} else {
								gameState = 0;
							}
							break;
						case 536870914 :
							if (nextScreenId != 536870914) {
								previousScreen = 536870914;
								applyEvent(nextScreenId, 67109376, 1);
							} else {
								gameState = 0;
							}
							break;
						case 536870915 : {
							// A zero-width popup means the menu is closing: items 300, 301 and
							// 2255 are moved sideways by 70 in their effects.
							if (screen.findItemById(2255).width == 0) {
								Widget item2 = screen.findItemById(300);
								Rect rect4;
								(rect4 = new Rect(item2)).offset(-70, 0);
								addEffect(item2, rect4, 1, 0, 512);
								Widget item3 = screen.findItemById(301);
								Rect rect5;
								(rect5 = new Rect(item3)).offset(70, 0);
								addEffect(item3, rect5, 1, 0, 512);
								Widget item4 = screen.findItemById(2255);
								Rect rect6;
								(rect6 = new Rect(item4)).offset(-70, 0);
								rect6.shift(140, 0);
								addEffect(item4, rect6, 1, 0, 512);
								break;
							}
							Widget item2;
							if ((item2 = screen.findItemById(2257)) != null
									&& item2.target != -1) {
								// When item 2257 has a sound target, the sound is started and then
								// paused immediately.
								Stats.playSound(item2.target, 0, 500, 41, false);
								Stats.pauseSound(item2.target);
							}
							gameState = 0;
							break;
						}
						case 536870916 : {
							gameState = 0;
							Rect rect2;
							// Item 300 rises by its own height only when it is still below y 92
							// and the focus is on id 1000.
							if (cameraAvailable && screen.getFocusId() == 1000
									&& screen.focusedItem.id != 268435457
									&& (rect2 = screen.findItemById(300)) != null
									&& rect2.y > 92) {
								Rect rect3;
								(rect3 = new Rect(rect2)).offset(0, -rect3.height);
								addEffect(rect2, rect3, 1, 0, 300);
							}
							break;
						}
						case 536870917 : {
							Widget item;
							// Runs only while item 601 is on screen: the result text starts at the
							// top and is aligned if it fits in five lines, otherwise it gets a
							// different bounds style.
							if ((item = screen.findItemById(601)).x > 0) {
								Widget item2 = screen.findItemById(2255);
								if (!finishedFlag) {
									item2.y = 0;
									item2.setText(Resources.normalMessage());
									if (!bonusMode) {
										// In normal mode the slot stops being free; in bonus mode
										// item 601 gets two new values before 603 is activated.
										// Either way bonusMode is cleared afterwards.
										blockFree[currentIndex] = false;
										Input.release(47);
										screen.findItemById(2350).activate();
									} else {
										screen.findItemById(2256).setTextId(42);
										screen.findItemById(601).values = new int[2];
										screen.findItemById(601).values[0] = 43;
										screen.findItemById(601).values[1] = encodeCell(536870955, 120, 0);
										screen.findItemById(603).activate();
									}
									bonusMode = false;
								} else {
									item2.y = 0;
									if (bonusMode) {
										item2.setText(Resources.bonusMessage());
									} else {
										item2.setText(Resources.normalMessage());
									}
								}
								if (item2.lineCount <= 5) {
									item2.align(item2.bounds, 32);
									item2.bounds.style = 0;
								} else {
									item2.bounds.style = 33554435;
								}
								showResult(screen);
								screen.refresh(true);
							} else {
								gameState = 0;
							}
							break;
						}
						case 536870919 :
							gameState = 0;
							if (nextScreenId != 268435458) {
								// While rounds remain, the round score resets and round event 14
								// restarts; otherwise the final ranking event 536870920 runs.
								// nextScreenId 268435458 skips both.
								if (remainingRounds() != 0) {
									totalScore = 0;
									System.gc();
									try {
										Thread.sleep(30L);
									} catch (InterruptedException ex) {
									}
									applyEvent(14, 16432, 1);
									break;
								}
								System.gc();
								try {
									Thread.sleep(30L);
								} catch (InterruptedException ex) {
								}
								applyEvent(536870920, 512, 1);
							}
							break;
						case 536870920 :
							gameState = 0;
							requestedTrack = 1;
							break;
						case 1073741826 : {
							if (nextScreenId == 1073741827) {
								applyEvent(1073741827, 0, 2);
								break;
							}
							if (nextScreenId == 536870913) {
								applyEvent(536870913, 512, 1);
								break;
							}
							Widget item;
							if ((item = screen.findItemById(2257)) != null
									&& item.target != -1) {
								Stats.playSound(item.target, 0, 500, 41, false);
								Stats.pauseSound(item.target);
							}
							gameState = 0;
							break;
						}
						case 1073741827 :
							if (nextScreenId == 1073741826) {
								previousScreen = 1073741827;
								applyEvent(1073741826, 0, 2);
							} else if (nextScreenId == 536870913) {
								applyEvent(536870913, 512, 1);
							} else {
								gameState = 0;
							}
							break;
						case 1073741829 :
							gameState = 0;
							if (nextScreenId == 536870912) {
								previousScreen = 1073741829;
								applyEvent(536870912, 2621512, 1);
							}
							break;
						default :
							gameState = previousState;
							break;
					}
				}
				// Once effects stop, effectsDone is raised, so the dispatch above runs on the next
				// tick and the full area is redrawn.
				if (!effectsDone && !updateEffects()) {
					effectsDone = true;
				}
				if (effectsDone) {
					clipBounds.set(displayRect);
				}
				screen.dirtyFlags |= 0x00000030;
				// Holding key 44 sends input to the screen even during transitions; otherwise
				// widgets only animate.
				if (Input.isPressed(44)) {
					screen.processInput();
				} else {
					screen.tickItems();
				}
				break;
			case 12 :
				// Waits for key 40, then hands a held pageTimer to Stats.resumeSound and leaves
				// by screen type.
				if (Input.isPressed(40)) {
					gameState = 0;
					if (pageTimer != -1) {
						Stats.resumeSound(pageTimer);
						pageTimer = -1;
					}
					switch (screen.type) {
						case 1 :
							applyEvent(2, 0, 2);
							break;
						case 2 :
							applyEvent(3, 8192, 1);
							requestedTrack = 6;
							break;
						case 3 :
							stopPlayer();
							gameState = 0;
							applyEvent(1073741824, 0, 1);
							break;
						case 6 :
							applyEvent(1073741825, 4718632, 2);
							break;
						case 14 :
							applyEvent(16, 17008, 1);
							break;
						case 19 : {
							int[] order;
							// With more than two slots ranked and a tie between the last two,
							// screen 20 follows; otherwise the final screen opens.
							if ((order = sortedSlotOrder()).length > 2
									&& blockCounts[order[order.length - 2]] == blockCounts[order[order.length - 1]]) {
								applyEvent(20, 5242928, 1);
							} else {
								applyEvent(536870921, 16896, 1);
							}
							break;
						}
						case 20 :
							applyEvent(536870921, 16896, 1);
							break;
						case 536870913 :
							layoutPanel(screen);
							screen.setLabels(51, 33, 34);
							break;
						case 536870914 :
							layoutPanel(screen);
							screen.setLabels(
									countUsedSlots() > 1 ? 45 : -1,
									33, 52);
							break;
						default :
							break;
					}
				} else {
					screen.tickItems();
				}
				break;
			default :
				break;
		}

		// The guard is released before the track change, so update() can run again afterwards.
		updating = false;
		if (requestedTrack != -1) {
			playTrack(requestedTrack);
			requestedTrack = -1;
		} else {
			// Without a requested track, key 58 replays the current one.
			if (Input.isPressed(58)) {
				playTrack(currentTrack);
			}
		}

	}

}
