import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Single canvas whose state is held entirely in static fields. stepState advances it one step at a
 * time, and the class also reacts to media player events.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
	public static Image images[] = new Image[126];
	public static final int[][] cellSizes = new int[126][2];
	public static ResourceArchive resources;
	private static ResourceArchive altTextTable;
	public static ResourceArchive bankTexts;
	public static ResourceArchive[] entities;
	public static ResourceArchive metrics;
	public static Screen currentScreen = null;
	public static Screen nextLayer = null;
	public static final Rect screenRect = new Rect(0, 0, 176, 209);
	public static final Rect fullRect = new Rect(0, 0, 176, 220);

	public static boolean busy2 = false;
	public static int layout[];
	private static long keyHoldStart;
	public static boolean altLabel;
	public static boolean dirty;
	public static int bankIndex;
	public static boolean actionPending;
	public static boolean busy4;
	public static boolean finished;
	public static boolean busy3;
	public static boolean needsRedraw;
	private static byte[][] slotData = new byte[8][];
	private static int[] slotIds = new int[8];
	private static int[] counts = new int[8];
	private static boolean[] checked = new boolean[8];
	private static boolean[] highlighted = new boolean[8];
	private static boolean[] pageMarked = new boolean[8];
	public static int frameCount2;
	public static byte[] defaultData;
	public static int cursorY;
	public static byte[] bufferTemp;
	public static byte levelCode;
	public static int cursor2;
	public static int currentPage;
	public static int leftIndex;
	public static int rightIndex;
	private static CameraCanvas currentMenu;
	public static int screenState;
	public static int activeScene;
	public static Player musicPlayer;
	public static int lastSoundId;
	private static boolean adPlaying;
	public static int currentTrack;
	public static int loopTimer = -1;
	private static final int[] counters = new int[3];
	private static int animPhase;
	public static int cursor;
	private static int dialogFocus;
	private static int pendingTrack;
	private static int mode;
	private static int pendingAction;
	public static byte dialogType = -1;
	public static byte stateCode = -1;
	private static Rect[] buttonRects = new Rect[21];
	private static int[] buttonIds = new int[21];
	private static int[] buttonOrder = new int[21];
	private static int cacheCursor;
	public static boolean inited;
	public static Rect dirtyRect = new Rect(0, 0, 0, 0);
	public static int currentOption;
	public static boolean confirm;
	public static int counter;
	public static int gameState;
	public static String label;
	public static boolean dialogVisible;
	private static int timer;

	/**
	 * One step of the game state machine, selected by gameState. After the switch it plays any
	 * queued sound effect and stops music whose time has run out.
	 */
	private final void stepState() {
		// Re-entry guard: any call made while a step is running returns without effect.
		if (inited)
			return;
		inited = true;

		switch (gameState) {
			case 0 :
				if (currentScreen != null) {
					int result = 0;
					// An exception in dispatch is printed and result stays 0, so no branch below
					// runs for this step.
					try {
						result = currentScreen.dispatch();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// dispatch reports which handler table applies: 2, 1, 32, 64 or 128, each
					// keyed by the screen's command. Each table ends in break, so at most one runs
					// per step.
					if (result == 2) {
						switch (currentScreen.command) {
							case -2 :
								handleKeyEvent(-2, 0, 1);
								break;
							case 2 :
								altLabel = true;
								screenState = 10;
								currentScreen.findWidget(2255).setBytes(
										resources.readEntry(13));
								showPage(1500);
								currentScreen.flags |= 0x30;
								break;
							case 4 :
								altLabel = !altLabel;
								if (!altLabel) {
									activeScene = -1;

									try {
										musicPlayer.stop();
									} catch (MediaException ex) {
										;
									}

									if (currentTrack != -1) {
										Timers.stopTimer(currentTrack);
										currentTrack = -1;
									}
								}
								pendingTrack = 4;
								handleKeyEvent(6, 0, 2);
								screenState = -9;
								break;
							case 5 :
								dirty = !dirty;
								pendingTrack = 5;
								saveRecord(2);
								handleKeyEvent(6, 0, 2);
								break;
							case 10 :
								resetSound();
								gameState = 255;
								break;
							case 14 :
								dialogFocus = 16;
								handleKeyInput(currentScreen);
								break;
							case 15 :
								resetSelection();
								if (pendingTrack == 14) {
									handleKeyEvent(1073741824, 2621440, 1);
									break;
								}
								handleKeyEvent(1073741824, 2637824, 1);
								break;
							case 16 :
								actionPending = true;
								// Banks 6 and 7 are paired: actionPending uses 6, otherwise 7.
								// This matches 182 and 540.
								if (bankIndex >= 6)
									bankIndex = 6;
								screenState = 2;
								handleKeyEvent(18, 74465280, 1);
								break;
							case 19 :
								dialogFocus = 536870921;
								handleKeyInput(currentScreen);
								break;
							case 20 :
								dialogFocus = 536870921;
								handleKeyInput(currentScreen);
								break;
							case 21 :
								pendingTrack = 21;
								handleKeyEvent(22, 2621952, 1);
								break;
							case 536870912 :
								switch (currentScreen.selectedId()) {
									case 94 :
										stateCode = 0;
										actionPending = true;
										break;
									case 95 :
										stateCode = 1;
										actionPending = false;
										break;
									default :
										break;
								}
								bankIndex = actionPending ? 6 : 7;
								// -1 means no entry is selected. 469 then appends a new pair
								// instead of overwriting one.
								ResourceArchive.currentIndex = -1;
								handleKeyEvent(536870913, 2621952, 1);
								break;
							case 536870913 : {
								if (currentScreen.focus.id == 2255) {
									if (currentScreen.focus.children[0].id == 19) {
										Widget list = currentScreen.findWidget(501);
										// Each list entry takes two archive entries (text, then a
										// one-byte level, see 470) and two rows after the header
										// row at child 0. Rounding currentIndex down to even and
										// adding 1 gives the entry's first row: currentIndex 4
										// gives rows 5 and 6.
										int index = ResourceArchive.currentIndex / 2 * 2 + 1;
										// Selection moves to the next selectable row before the
										// two rows are unlinked and disposed, so it never refers
										// to a disposed row.
										list.selected = list.children[index].next;
										while (!list.selected.selectable) {
											list.selected = list.selected.next;
										}
										// unlink the entry's two rows from the list
										list.children[index].prev.next = list.children[index + 1].next;
										list.children[index + 1].next.prev = list.children[index].prev;
										list.children[index].dispose(1);
										list.children[index + 1].dispose(1);
										list.children[index] = null;
										list.children[index + 1] = null;
										// Later rows slide down two slots and up by their own
										// height. Only type-9 rows have their id decremented, by
										// one per removed entry.
										for (; index < list.childCount - 2; index++) {
											list.children[index] = list.children[index + 2];
											list.children[index].translate(0,
													-list.children[index].height);
											if (list.children[index].type == 9) {
												list.children[index].id--;
											}
										}
										list.childCount -= 2;
										// The scroll extent shrinks by one header-row height.
										list.scroll.grow(0, -list.children[0].height);
										// If the new selection now lies above the visible region,
										// scrolling resets to the top.
										if (list.selected.y < -list.scroll.y) {
											list.scroll.place(0, 0);
										}
										// Archive removal takes the pair index, not the entry
										// index.
										entities[bankIndex].removeEntry(ResourceArchive.currentIndex / 2);
										byte[] title;
										if (actionPending) {
											title = resources.readEntry(24);
										} else {
											title = resources.readEntry(25);
										}
										// The header shows the free pairs out of 20. 14 archive
										// entries are 7 pairs, which shows " (13)". This matches
										// the full check at 816, where 40 entries means 20 pairs.
										byte[] header = concat(title,
												new StringBuffer().append(" (")
														.append(20 - entities[bankIndex].getCount() / 2)
														.append(")").toString().getBytes());
										list.children[0].setBytes(header);
										list.relayout();
										currentScreen.findWidget(19).setTextId(21);
									} else {
										entities[bankIndex].clear();
										ResourceArchive.currentIndex = -1;
										Widget list = currentScreen.findWidget(501);
										// Clearing keeps only the header row, relinked as a ring
										// of one so next and prev stay valid.
										for (int index = 1; index < list.childCount; index++) {
											list.children[index].dispose(1);
											list.children[index] = null;
										}
										list.childCount = 1;
										list.children[0].next = list.children[0];
										list.children[0].prev = list.children[0];
										list.selected = list.children[0];
										list.scroll.place(0, 0);
										list.relayout();
										byte[] title;
										if (actionPending) {
											title = resources.readEntry(24);
										} else {
											title = resources.readEntry(25);
										}
										byte[] header = concat(title,
												new StringBuffer().append(" (")
														.append(20 - entities[bankIndex].getCount() / 2)
														.append(")").toString().getBytes());
										list.children[0].setBytes(header);
										currentScreen.findWidget(20).setTextId(22);
									}
									// Entry changes are persisted at once.
									saveRecord(4);
									showPage(2000);
									currentScreen.flags |= 0x30;
									BitFlags.setBit(44);
									break;
								}
								if (currentScreen.focus.id == 358) {
									int selected = currentScreen.selectedId();
									dialogFocus = 536870913;
									int messageId = -1;
									switch (selected) {
										case 71 :
											dialogFocus = 1073741826;
											break;
										case 73 :
											messageId = 19;
											break;
										case 74 :
											messageId = 20;
											break;
										default :
											break;
									}
									if (messageId != -1) {
										// replace the menu by a confirmation panel
										Widget menu = currentScreen.findWidget(358);
										// The menu is hidden by setting this bit and zeroing its
										// width. The panel keeps the menu's bounds, and 616 and
										// 636 restore the width from it, so the panel's width is
										// the only record of the menu's width.
										menu.state |= 0x10000000;
										Rect bounds = new Rect(menu);
										menu.width = 0;
										Widget panel;
										(panel = Widget.createPanel(currentScreen, bounds, 544, -1)).skin = 10128;
										panel.state = 75497478;
										currentScreen.addWidget(panel);
										currentScreen.focus = panel;
										panel.id = 2255;
										// The message label is inset 5 px on each side inside the
										// panel.
										bounds.place(5, 0);
										bounds.width -= 10;
										byte[] text = resources.readEntry(messageId);
										Widget message = Widget.createLabel(currentScreen, bounds, text, 12, 514);
										panel.addChild(message);
										message.id = messageId;
										currentScreen.setNavigation(32, -1, 33);
										BitFlags.setBit(44);
										break;
									}
									buildListScreen(currentScreen);
									currentScreen.setNavigation(53, 35, 36);
									break;
								}
								handleKeyEvent(536870914, 67109376, 1);
								pendingTrack = 536870913;
								break;
							}
							case 536870914 : {
								if (currentScreen.focus.id == 2255) {
									switch (currentScreen.focus.children[0].id) {
										case 75 : {
											// Slot widgets have ids 50 and up, one per page.
											// currentPage is always selectedId - 50 (646, 830) and
											// indexes the 8-element slot arrays.
											Widget slot = currentScreen.findWidget(50 + currentPage);
											slot.flags &= ~0x10;
											slot.setBytes(resources.readEntry(68));
											clearSlot(currentPage);
											currentScreen.findWidget(75).setTextId(78);
											showPage(2000);
											break;
										}
										case 76 : {
											clearAllSlots();
											Widget slot = currentScreen.findWidget(50);
											// Slot widgets form a ring through next. The walk
											// stops on returning to id 50, so that widget must be
											// in the ring.
											do {
												slot.flags &= ~0x10;
												slot.setBytes(resources.readEntry(68));
											} while ((slot = slot.next).id != 50);
											currentScreen.findWidget(76).setTextId(79);
											showPage(2000);
											break;
										}
										case 77 :
											slotIds[currentPage] = -2;
											defaultData = slotData[currentPage];
											frameCount2 = slotIds[currentPage];
											highlighted[currentPage] = false;
											pageMarked[currentPage] = false;
											images[119] = null;
											images[107 + currentPage] = null;
											dialogFocus = 536870916;
											buildListScreen(currentScreen);
											break;
										default :
											break;
									}
									currentScreen.flags |= 0x30;
									BitFlags.setBit(44);
									break;
								}
								if (currentScreen.focus.id == 358) {
									int selected = currentScreen.selectedId();
									Widget changed = null;
									dialogFocus = 536870914;
									int messageId = -1;
									switch (selected) {
										case 69 :
											highlighted[currentPage] = true;
											pageMarked[currentPage] = true;
											if (slotIds[currentPage] == -2) {
												dialogFocus = 536870916;
												// The slot data is copied, so edits to defaultData
												// do not change the stored slot.
												defaultData = new byte[slotData[currentPage].length];
												frameCount2 = slotIds[currentPage];
												images[119] = null;
												System.arraycopy(slotData[currentPage], 0,
														defaultData, 0,
														slotData[currentPage].length);
												break;
											}
											changed = currentScreen.findWidget(50 + currentPage);
											changed.flags |= 0x10;
											break;
										case 70 :
											highlighted[currentPage] = false;
											pageMarked[currentPage] = false;
											changed = currentScreen.findWidget(50 + currentPage);
											changed.flags &= ~0x10;
											break;
										case 71 :
											dialogFocus = 536870915;
											frameCount2 = slotIds[currentPage];
											if (slotData[currentPage] != null) {
												defaultData = new byte[slotData[currentPage].length];
												System.arraycopy(slotData[currentPage], 0,
														defaultData, 0,
														slotData[currentPage].length);
												break;
											}
											defaultData = null;
											break;
										case 72 :
											messageId = 77;
											break;
										case 73 :
											messageId = 75;
											break;
										case 74 :
											messageId = 76;
											break;
										default :
											break;
									}
									if (changed != null) {
										dirtyRect.set(changed.parent);
									}
									if (messageId != -1) {
										// replace the menu by a confirmation panel
										Widget menu = currentScreen.findWidget(358);
										menu.state |= 0x10000000;
										Rect bounds = new Rect(menu);
										menu.width = 0;
										Widget panel;
										(panel = Widget.createPanel(currentScreen, bounds, 544, -1)).state = 75497478;
										panel.skin = 10128;
										currentScreen.addWidget(panel);
										currentScreen.focus = panel;
										panel.id = 2255;
										// Inset 3 px on each side here, against 5 px in the
										// list-menu panel.
										bounds.place(3, 0);
										bounds.width -= 6;
										byte[] text = resources.readEntry(messageId);
										// The slot-clear question (message 75) gets the slot's
										// name and "?" appended.
										if (messageId == 75) {
											text = concat(concat(text, slotData[currentPage]), "?".getBytes());
										}
										Widget message = Widget.createLabel(currentScreen, bounds, text, 12, 514);
										panel.addChild(message);
										message.id = messageId;
										currentScreen.setNavigation(32, -1, 33);
										BitFlags.setBit(44);
										break;
									}
									buildListScreen(currentScreen);
									currentScreen.setNavigation(dataQuantity() > 1 ? 47 : -1, 35, 54);
									break;
								}
								// At least one page must be highlighted, since the scan has no
								// upper bound.
								currentPage = 0;
								while (!highlighted[currentPage]) {
									currentPage++;
								}
								handleKeyEvent(1073741829, 67108936, 1);
								break;
							}
							case 536870917 :
								handleKeyEvent(536870918, 0, 2);
								break;
							case 536870921 :
								resetSound();
								handleKeyEvent(21, 67108936, 2);
								break;
							case 1073741825 :
								switch (currentScreen.selectedId()) {
									case 9 :
										stateCode = 0;
										handleKeyEvent(4, 268959744, 2);
										break;
									case 10 :
										stateCode = 1;
										handleKeyEvent(5, 268959744, 2);
										break;
									default :
										break;
								}
								break;
							case 1073741826 :
								bufferTemp = currentScreen.findWidget(2257).getText().getBytes();
								layoutDialog(currentScreen);
								dialogFocus = 1073741827;
								break;
							case 1073741827 :
								levelCode = (byte) currentScreen.findWidget(250).value;
								if (ResourceArchive.currentIndex == -1) {
									// A new entry is stored as two archive entries: the text, then
									// a one-byte level code.
									entities[bankIndex].appendEntry(bufferTemp);
									byte[] str = {levelCode};
									entities[bankIndex].appendEntry(str);
									ResourceArchive.currentIndex = -1;
								} else {
									entities[bankIndex].setEntry(ResourceArchive.currentIndex / 2,
											bufferTemp, levelCode);
								}
								saveRecord(4);
								dialogFocus = 536870913;
								rebuildEntryList(currentScreen);
								break;
							case 1073741828 :
								dialogFocus = 536870914;
								handleKeyEvent(536870914, 2621952, 1);
								break;
							case 1073741829 :
								pendingTrack = 1073741829;
								handleKeyEvent(15, 2621512, 1);
								break;
							default :
								break;
						}
						break;
					}

					if (result == 1) {
						switch (currentScreen.command) {
							case 2 :
								altLabel = false;
								currentScreen.findWidget(2255).setBytes(
										resources.readEntry(14));
								showPage(1500);
								currentScreen.flags |= 0x30;
								break;
							case 4 :
							case 5 :
								handleKeyEvent(1073741825, 268959744, 2);
								break;
							case 7 :
							case 8 :
							case 9 :
							case 10 :
								handleKeyEvent(1073741824, 2621440, 1);
								break;
							case 12 :
								handleKeyEvent(1073741824, 2637824, 1);
								break;
							case 13 :
								dirtyRect.set(fullRect);
								handleKeyEvent(536870916, 2621440, 1);
								break;
							case 14 :
								pendingTrack = 14;
								handleKeyEvent(15, 72, 2);
								break;
							case 15 :
								if (pendingTrack == 14) {
									handleKeyEvent(14, 2621440, 1);
									break;
								}
								if (pendingTrack == 1073741829) {
									handleKeyEvent(1073741829, 2621512, 1);
									break;
								}
								handleKeyEvent(pendingTrack, 2621952, 1);
								break;
							case 16 :
								actionPending = false;
								if (bankIndex >= 6)
									bankIndex = 7;
								screenState = 2;
								handleKeyEvent(18, 74465280, 1);
								break;
							case 18 : {
								// pick the cell closest to the marker line
								int nearest = 0;
								Widget wheel = currentScreen.findWidget(5003);
								int[] cells = wheel.values;
								// The signed distance is compared, not the absolute one, so a cell
								// below the marker line at 157 wins over one above it. Tops 150
								// and 160 give 7 and -3, and the second is chosen. A cell more
								// than 100 px above the line is never chosen, and with no
								// candidate cell 0 is used.
								int best = 100;
								for (int cell = 0; cell < cells.length; cell++) {
									int top = cellY(cells[cell]) + wheel.y;
									int distance;
									if ((distance = 157 - top) < best) {
										best = distance;
										nearest = cell;
									}
								}
								cursor = cellValue(cells[nearest]);
								stopMusic();
								currentScreen.command = 17;
								handleKeyEvent(536870917, 0, 1);
								break;
							}
							case 21 :
								resetSound();
								resetRound();
								handleKeyEvent(14, 2637872, 1);
								break;
							case 22 : {
								Widget curtain;
								if ((curtain = currentScreen.findWidget(302)) != null && curtain.y > 0) {
									Widget anchor = currentScreen.findWidget(212);
									// move the widget to the anchor's slot, shifting the ones in between up
									for (int index = currentScreen.widgetCount - 1; index >= 0; index--) {
										if (currentScreen.widgets[index] == curtain) {
											while (index >= 0) {
												currentScreen.widgets[index] = currentScreen.widgets[index - 1];
												if (currentScreen.widgets[index - 1] == anchor) {
													currentScreen.widgets[index - 1] = curtain;
													break;
												}
												index--;
											}
											break;
										}
									}
									// The curtain stops answering to id 302, so the
									// findWidget(302) tests in case 22 no longer match it.
									curtain.id = -1;
								}
								resetSound();
								pendingTrack = 22;
								handleKeyEvent(15, 67108936, 2);
								break;
							}
							case 23 :
								resetSound();
								resetSelection();
								handleKeyEvent(1073741824, 67125248, 1);
								break;
							case 536870912 :
								if (pendingTrack == 1073741829) {
									handleKeyEvent(1073741829, 2621512, 1);
									pendingTrack = 536870912;
									break;
								}
								handleKeyEvent(1073741824, 2637824, 1);
								break;
							case 536870913 : {
								if (currentScreen.focus.id == 358) {
									buildListScreen(currentScreen);
									currentScreen.setNavigation(53, 35, 36);
									break;
								}
								if (currentScreen.focus.id == 2255) {
									Widget panel = currentScreen.findWidget(2255);
									Widget menu;
									(menu = currentScreen.findWidget(358)).width = panel.width;
									currentScreen.focus = menu;
									menu.state &= 0xefffffff;
									currentScreen.removeWidget(panel);
									currentScreen.setNavigation(35, -1, 36);
									BitFlags.setBit(44);
									break;
								}
								pendingTrack = 536870913;
								handleKeyEvent(536870912, 67108936, 2);
								break;
							}
							case 536870914 : {
								if (currentScreen.focus.id == 358) {
									buildListScreen(currentScreen);
									currentScreen.setNavigation(dataQuantity() > 1 ? 47 : -1, 35, 54);
									break;
								}
								if (currentScreen.focus.id == 2255) {
									Widget panel = currentScreen.findWidget(2255);
									Widget menu;
									(menu = currentScreen.findWidget(358)).width = panel.width;
									menu.state &= 0xefffffff;
									currentScreen.focus = menu;
									currentScreen.removeWidget(panel);
									currentScreen.setNavigation(35, -1, 36);
									BitFlags.setBit(44);
									break;
								}
								pendingTrack = 536870914;
								currentPage = currentScreen.selectedId() - 50;
								handleKeyEvent(15, 67108936, 2);
								break;
							}
							case 536870915 :
								dialogFocus = 536870914;
								defaultData = null;
								handleKeyEvent(536870914, 67109376, 1);
								break;
							case 536870916 :
								if (highlighted[currentPage] && slotIds[currentPage] == -2) {
									highlighted[currentPage] = false;
									pageMarked[currentPage] = false;
								}
								if (pendingTrack == 536870914) {
									defaultData = null;
								}
								handleKeyEvent(pendingTrack, 67109376, 1);
								break;
							case 536870917 :
								if (actionPending && !finished) {
									if (!checked[currentPage])
										currentScreen.setNavigation(45, -1, -1);
									else
										currentScreen.setNavigation(45, -1, 46);
								} else if (!finished) {
									currentScreen.setNavigation(45, -1, -1);
								}
								layoutDialog(currentScreen);
								break;
							case 536870920 :
								resetSound();
								pendingTrack = 536870920;
								handleKeyEvent(15, 67108936, 2);
								break;
							case 536870921 :
								resetSound();
								resetRound();
								handleKeyEvent(14, 67125296, 1);
								break;
							case 1073741825 :
								handleKeyEvent(1073741824, 2621440, 1);
								break;
							case 1073741826 :
								dialogFocus = 536870913;
								rebuildEntryList(currentScreen);
								break;
							case 1073741827 :
								levelCode = (byte) currentScreen.findWidget(250).value;
								layoutDialog(currentScreen);
								dialogFocus = 1073741826;
								break;
							case 1073741828 :
								handleKeyEvent(1073741824, 2637824, 1);
								break;
							case 1073741829 :
								dialogFocus = 536870914;
								handleKeyEvent(536870914, 2621952, 1);
								break;
							default :
								break;
						}
						break;
					}

					if (result == 32) {
						switch (currentScreen.command) {
							case 12 :
								dialogFocus = 536870914;
								handleKeyEvent(536870914, 2621952, 1);
								break;
							case 13 :
								dirtyRect.set(fullRect);
								handleKeyEvent(536870916, 2621440, 1);
								break;
							case 16 :
								if (currentScreen.selectedId() == 211) {
									actionPending = true;
								} else {
									actionPending = false;
								}
								handleKeyEvent(18, 74465280, 1);
								break;
							case 22 : {
								Widget curtain;
								if ((curtain = currentScreen.findWidget(302)) != null && curtain.y < 0) {
									if (!adPlaying) {
										Timers.resetTimer(currentTrack);
										BitFlags.setBit(58);
									}
									Rect target = new Rect(curtain);
									// All three panels move down by the same shift, which puts the
									// curtain's top at y 72.
									int shift = 72 - target.y;
									target.y += shift;
									addTween(curtain, target, 1, 0, 1000);
									Widget top = currentScreen.findWidget(300);
									target.copyFrom(top);
									// The top panel ends with its bottom edge at y 200.
									target.y = 200 - target.height;
									addTween(top, target, 1, 0, 1000);
									Widget left = currentScreen.findWidget(5000);
									target.copyFrom(left);
									target.translate(0, shift);
									addTween(left, target, 1, 0, 1000);
									// Moves the panel left by its width plus its x, which puts its
									// right edge at 0. This second tween starts after the 1000 ms
									// of the first.
									target.translate(-target.width - target.x, 0);
									addTween(left, target, 1, 1000, 1000);
									Widget right = currentScreen.findWidget(5001);
									target.copyFrom(right);
									target.translate(0, shift);
									addTween(right, target, 1, 0, 1000);
									// x + width - (right - 176) leaves target.x at 176, so the
									// panel ends just past the right screen edge.
									target.translate(target.width - (target.right() - 176), 0);
									addTween(right, target, 1, 1000, 1000);
									currentScreen.setNavigation(-1, 50, 54);
									break;
								}
								if (curtain != null) {
									Widget anchor = currentScreen.findWidget(212);
									// move the widget to the anchor's slot, shifting the ones in between up
									for (int index = currentScreen.widgetCount - 1; index >= 0; index--) {
										if (currentScreen.widgets[index] == curtain) {
											while (index >= 0) {
												currentScreen.widgets[index] = currentScreen.widgets[index - 1];
												if (currentScreen.widgets[index - 1] == anchor) {
													currentScreen.widgets[index - 1] = curtain;
													break;
												}
												index--;
											}
											break;
										}
									}
									curtain.id = 303;
								}
								resetSound();
								gameState = 0;
								handleKeyEvent(23, 67109376, 1);
								break;
							}
							case 23 :
							case 536870921 :
								if (finished) {
									byte[] text;
									if (currentScreen.command == 536870921) {
										cursor2++;
										// Command 536870921 cycles through entries 0 to count-11
										// of bank 5, and command 23 wraps back to 29. With 40
										// entries the first covers 0..29 and the second runs up to
										// 39. cursor2 is reset to -1 at 922, so the first step
										// reads entry 0.
										if (cursor2 == entities[5].getCount() - 10) {
											cursor2 = 0;
										}
										text = entities[5].readEntry(cursor2);
									} else {
										cursor2++;
										if (cursor2 == entities[5].getCount()) {
											cursor2 = 29;
										}
										text = entities[5].readEntry(cursor2);
									}
									// fill the "%%" placeholder with the slot's name
									String line = new String(text);
									StringBuffer buffer = new StringBuffer(line);
									int indexOf = line.indexOf("%%");
									buffer.delete(indexOf, indexOf + 2);
									buffer.insert(indexOf, new String(slotData[rightIndex]));
									byte[] bytes = buffer.toString().getBytes();
									Widget message;
									if ((message = currentScreen.findWidget(2255)) != null) {
										message.setBytes(bytes);
									}
									dirtyRect.set(message.getBounds());
								}
								break;
							case 536870913 : {
								int selected;
								if ((selected = currentScreen.selectedId()) == 1001) {
									// 40 archive entries is 20 pairs, which is full, so panel 133
									// is shown instead of opening a new entry.
									if (entities[bankIndex].getCount() == 40) {
										buildPanel(133, false);
										break;
									}
									ResourceArchive.currentIndex = -1;
									handleKeyEvent(1073741826, 67108864, 1);
									break;
								}
								// Shift binds looser than subtraction, so this is (selected -
								// 1002) * 2, the first archive entry of the chosen pair. Row id
								// 1001 is the "new entry" row handled above; id 1003 gives 2, the
								// second pair.
								ResourceArchive.currentIndex = selected - 1001 - 1 << 1;
								buildOptionsMenu(currentScreen);
								currentScreen.setNavigation(35, -1, 36);
								break;
							}
							case 536870914 :
								currentPage = currentScreen.selectedId() - 50;
								if (isSlotOccupied()) {
									buildOptionsMenu(currentScreen);
									currentScreen.setNavigation(35, -1, 36);
									break;
								}
								frameCount2 = slotIds[currentPage];
								handleKeyEvent(536870915, 67109376, 1);
								break;
							case 536870915 :
								defaultData = currentScreen.focus.selected.getText().getBytes();
								pendingTrack = 536870915;
								frameCount2 = slotIds[currentPage];
								images[119] = null;
								handleKeyEvent(536870916, 67109376, 1);
								break;
							case 536870916 : {
								int selected = currentScreen.selectedId();
								if (busy2 && selected == 1000) {
									frameCount2 = -1;
									handleKeyEvent(13, 72, 2);
									break;
								}
								frameCount2 = currentScreen.focus.selected.values[2];
								if (frameCount2 == 119) {
									images[107 + currentPage] = images[119];
									frameCount2 = 107 + currentPage;
								}
								storeSlot(currentPage);
								defaultData = null;
								dialogFocus = 536870914;
								handleKeyEvent(536870914, 67109376, 1);
								break;
							}
							case 536870918 : {
								Widget level;
								// The countdown has stopped at zero. The sound depends on
								// actionPending, unless fewer than 20 s (actionPending) or 19 s
								// have elapsed, in which case no sound plays. Example:
								// actionPending with 18000 ms elapsed gives 18 < 20, so
								// screenState is -1.
								if ((level = currentScreen.findWidget(250)).timerId == -1 && level.value == 0) {
									if (actionPending) {
										screenState = -4;
									} else {
										screenState = -5;
									}
									if (level.elapsed / 1000 < 5 + (actionPending ? 15 : 14)) {
										screenState = -1;
									}
									level.restartCountdown();
									currentScreen.setNavigation(-1, 47, -1);
									break;
								}
								String text;
								// The points are the number after the last space in widget 253's
								// text. parseInt throws if that part is not a plain integer.
								int start = (text = currentScreen.findWidget(253).getText()).lastIndexOf(32) + 1;
								int points = Integer.parseInt(text.substring(start));
								cursorY += points;
								counts[currentPage] += points;
								// Per-page totals are capped at 9999, so the score widget stays
								// four digits wide.
								if (counts[currentPage] > 9999) {
									counts[currentPage] = 9999;
								}

								Widget scores = currentScreen.findWidget(2351);
								byte[] bytes = Integer.toString(counts[currentPage]).getBytes();
								// The widget is sized to the text width plus 1 and to the font
								// height. It is then centred at (83 + parentWidth - width) / 2,
								// since + and - bind tighter than >>. Parent 90 and width 20 give
								// x 76.
								scores.setPosition(textWidth(bytes, 122) + 1, fontHeight(122));
								scores.place(83 + scores.parent.width - scores.width >> 1, 34);
								scores.setBytes(bytes);
								resetSound();
								handleKeyEvent(536870919, 0, 2);
								break;
							}
							case 536870919 : {
								// Bonus is ten per unit of widget 254's value, plus 25 when the
								// page is checked. The same sum is added to both the running total
								// and the page's count.
								cursorY += currentScreen.findWidget(254).value * 10
										+ (checked[currentPage] ? 1 : 0) * 25;
								counts[currentPage] += currentScreen.findWidget(254).value * 10
										+ (checked[currentPage] ? 1 : 0) * 25;
								if (counts[currentPage] > 9999) {
									counts[currentPage] = 9999;
								}
								pageMarked[currentPage] = false;

								Widget scores = currentScreen.findWidget(2351);
								byte[] bytes = Integer.toString(counts[currentPage]).getBytes();
								scores.setPosition(textWidth(bytes, 122) + 1, fontHeight(122));
								scores.place(83 + scores.parent.width - scores.width >> 1, 34);
								scores.setBytes(bytes);

								// A running total of 80 or less picks panel 132, and more picks
								// 131.
								if (cursorY <= 80) {
									buildPanel(132, false);
									break;
								}
								buildPanel(131, false);
								break;
							}
							case 536870920 : {
								resetSound();
								cursor2 = -1;
								// sortedSelection must return at least two pages. A tie at the
								// front goes to 19, a tie at the back to 20. Only distinct ends
								// set both leftIndex and rightIndex.
								int[] order = sortedSelection();
								if (counts[order[0]] == counts[order[1]]) {
									if (counts[order[order.length - 1]] != counts[order[order.length - 2]]) {
										rightIndex = order[order.length - 1];
									}
									handleKeyEvent(19, 67125296, 1);
									break;
								}
								if (counts[order[order.length - 2]] == counts[order[order.length - 1]]) {
									leftIndex = order[0];
									handleKeyEvent(20, 67125296, 1);
									break;
								}
								leftIndex = order[0];
								rightIndex = order[order.length - 1];
								handleKeyEvent(536870921, 67109376, 1);
								break;
							}
							case 1073741824 : {
								int selected;
								dialogType = (byte) (selected = currentScreen.selectedId());
								pendingTrack = 1073741824;
								switch (selected) {
									case 0 :
										handleKeyEvent(7, 72, 2);
										break;
									case 8 :
										stateCode = 0;
										handleKeyEvent(1073741825, 72, 2);
										break;
									case 30 :
										handleKeyEvent(10, 72, 2);
										break;
									case 37 :
										stateCode = 0;
										pendingTrack = 1073741824;
										dialogFocus = 536870912;
										try {
											musicPlayer.stop();
										} catch (MediaException ex) {
											;
										}
										handleKeyEvent(11, 16384, 1);
										resetSound();
										break;
									case 38 :
										prepareContinue();
										dialogFocus = 1073741828;
										try {
											musicPlayer.stop();
										} catch (MediaException ex) {
											;
										}
										handleKeyEvent(11, 16384, 1);
										resetSound();
										break;
									case 58 :
										handleKeyEvent(8, 72, 2);
										break;
									case 60 :
										handleKeyEvent(9, 72, 2);
										break;
									default :
										break;
								}
								break;
							}
							case 1073741828 :
								handleKeyEvent(12, 268959744, 2);
								break;
							case 1073741829 :
								bankIndex = currentScreen.selectedId();
								switch (bankIndex) {
									case 81 :
										bankIndex = 0;
										break;
									case 82 :
										bankIndex = 1;
										break;
									case 83 :
										bankIndex = 2;
										break;
									case 84 :
										bankIndex = 3;
										break;
									case 85 :
										bankIndex = 4;
										break;
									case 86 :
										// The combined bank is only allowed when banks 6 and 7
										// each hold at least 20 archive entries. Otherwise
										// bankIndex -1 leads to panel 134.
										if (entities[6].getCount() >= 20 && entities[7].getCount() >= 20) {
											bankIndex = 6;
											break;
										}
										bankIndex = -1;
										break;
									default :
										break;
								}
								if (bankIndex >= 0) {
									cursorY = 0;
									handleKeyEvent(14, 2637872, 1);
									break;
								}
								dialogFocus = 1073741829;
								buildPanel(134, false);
								break;
							default :
								break;
						}
						break;
					}

					if (result == 64) {
						switch (currentScreen.focus.id) {
							case 268435457 :
								dirty = false;
								closeDialog();
								break;
							case 268435459 :
								dialogFocus = 536870912;
								closeDialog();
								break;
							default :
								break;
						}
						break;
					}

					if (result == 128) {
						// A timer held while the dialog was open is restarted once and then
						// forgotten.
						if (timer != -1) {
							Timers.startTimer(timer);
							timer = -1;
						}
						closeDialog();
					}
				}
				break;
			case 1 :
				dirtyRect.set(fullRect);
				if (currentScreen != null && currentScreen.command == 1)
					showPage(3000);
				break;
			case 2 :
				try {
					// Off-screen buffer the size of fullRect, 176 x 220.
					images[125] = Image.createImage(176, 220);
					images[104] = Image.createImage("/ama.png");
				} catch (IOException e) {
				}
				System.gc();
				gameState = 1;
				dialogFocus = 1;
				// The run thread starts only after the buffer and image exist. gameState 1 is set
				// first, so the thread begins with that state.
				new Thread(this).start();
				break;
			case 10 :
				currentScreen.flags |= 0x30;
				// the running animations have ended
				if (confirm) {
					finishAnimations();
					Rect target = new Rect();
					switch (currentScreen.command) {
						case 3 :
							gameState = 0;
							handleKeyEvent(1073741824, 0, 1);
							break;
						case 13 : {
							pollMenu();
							if (currentMenu.isRunning()) {
								Widget message;
								if ((message = currentScreen.findWidget(2255)) != null && message.pending) {
									message.pending = false;
								}
								gameState = 13;
								break;
							}
							gameState = 0;
							break;
						}
						case 14 :
							if (dialogFocus == 16) {
								resetSound();
								showPage(1000);
								break;
							}
							// Any command not listed returns to the state saved in cacheCursor.
							gameState = cacheCursor;
							break;
						case 17 :
							resetSound();
							handleKeyEvent(536870917, 0, 1);
							break;
						case 18 : {
							stopMusic();
							Widget left;
							if ((left = currentScreen.findWidget(5000)).right() <= 0) {
								currentScreen.setNavigation(-1, -1, -1);
								// pick the cell closest to the marker line
								int nearest = 0;
								Widget wheel;
								int[] cells = (wheel = currentScreen.findWidget(5003)).values;
								int best = 100;
								for (int cell = 0; cell < cells.length; cell++) {
									int top = cellY(cells[cell]) + wheel.y;
									int distance;
									if ((distance = 157 - top) < best) {
										best = distance;
										nearest = cell;
									}
								}
								int startX = wheel.x + cellX(cells[nearest]);
								int startY = wheel.y + cellY(cells[nearest]);
								int value = cellValue(cells[nearest]);
								// Marks the picked cell as taken with -1, after its position and
								// value have been read above.
								wheel.values[nearest] = -1;
								Rect bounds;
								(bounds = new Rect(left)).x = 0;
								gameState = 0;
								addTween(left, bounds, 1, 0, 1000);
								Widget chosen = currentScreen.findWidget(5002);
								chosen.values[0] = value;
								chosen.x = startX;
								chosen.y = startY;
								// The chosen cell drops from its wheel position to y 186.
								bounds.setBounds(chosen.x, 186, chosen.width, chosen.height);
								addTween(chosen, bounds, 1, 0, 1000);
								break;
							}
							gameState = 0;
							handleKeyEvent(536870917, 16384, 1);
							break;
						}
						case 19 : {
							if (dialogFocus == 536870921) {
								resetSound();
								leftIndex = currentPage;
								int[] order;
								// With exactly two pages, rightIndex becomes whichever one is not
								// leftIndex.
								if ((order = sortedSelection()).length == 2) {
									if (leftIndex == order[0]) {
										rightIndex = order[1];
									} else {
										rightIndex = order[0];
									}
								}
								showPage(1000);
								break;
							}
							gameState = 0;
							break;
						}
						case 20 :
							if (dialogFocus == 536870921) {
								resetSound();
								rightIndex = currentPage;
								showPage(1000);
								break;
							}
							gameState = 0;
							break;
						case 22 : {
							gameState = 0;
							screenState = -7;
							Widget curtain;
							if ((curtain = currentScreen.findWidget(100000000)) != null && curtain.y < 0) {
								prepareCurtain();
								Rect cover = currentScreen.findWidget(100000000);
								target.copyFrom(cover);
								target.y += 1000;
								// The cover starts just above the screen and is tweened to 1000 px
								// below its previous y after a 500 ms delay.
								cover.y = -cover.height;
								addTween(cover, target, 1, 500, 500);
								break;
							}
							if (curtain != null && pendingTrack == 21) {
								finishAnimations();
								Widget anchor = currentScreen.findWidget(212);
								// move the widget to the anchor's slot, shifting the ones in between up
								for (int index = currentScreen.widgetCount - 1; index >= 0; index--) {
									if (currentScreen.widgets[index] == curtain) {
										while (index >= 0) {
											currentScreen.widgets[index] = currentScreen.widgets[index - 1];
											if (currentScreen.widgets[index - 1] == anchor) {
												currentScreen.widgets[index - 1] = curtain;
												break;
											}
											index--;
										}
										break;
									}
								}
								curtain.id = 303;
							}
							break;
						}
						case 23 :
						case 536870921 :
							gameState = 0;
							screenState = -6;
							break;
						case 48 :
							gameState = 0;
							// Replays the event deferred in dialogFocus, mode and pendingAction
							// once the animations end.
							handleKeyEvent(dialogFocus, mode, pendingAction);
							break;
						case 49 :
							gameState = 0;
							handleKeyEvent(nextLayer.command, mode, 1);
							break;
						case 536870913 :
							if (dialogFocus == 1073741826) {
								handleKeyEvent(dialogFocus, 67108864, 1);
								break;
							}
							gameState = 0;
							break;
						case 536870914 :
							if (dialogFocus != 536870914) {
								pendingTrack = 536870914;
								handleKeyEvent(dialogFocus, 67109376, 1);
								break;
							}
							gameState = 0;
							break;
						case 536870915 : {
							// A zero-width message means its panel is collapsed. Panels 300 and
							// 301 slide 45 px apart, and the message moves left 45 and widens by
							// 90, so its centre stays put.
							if (currentScreen.findWidget(2255).width == 0) {
								Widget leftPanel = currentScreen.findWidget(300);
								Rect leftBounds;
								(leftBounds = new Rect(leftPanel)).translate(-45, 0);
								addTween(leftPanel, leftBounds, 1, 0, 300);
								Widget rightPanel = currentScreen.findWidget(301);
								Rect rightBounds;
								(rightBounds = new Rect(rightPanel)).translate(45, 0);
								addTween(rightPanel, rightBounds, 1, 0, 300);
								Widget message = currentScreen.findWidget(2255);
								Rect messageBounds;
								(messageBounds = new Rect(message)).translate(-45, 0);
								messageBounds.grow(90, 0);
								addTween(message, messageBounds, 1, 0, 300);
								break;
							}
							Widget input;
							if ((input = currentScreen.findWidget(2257)) != null && input.timerId != -1) {
								// The caret blink timer id is bumped past loopTimer and then past
								// currentTrack, so the blink does not share a slot with those
								// timers.
								if (input.timerId == loopTimer) {
									input.timerId++;
								}
								if (input.timerId == currentTrack) {
									input.timerId++;
								}
								// Blink period of 500 ms, using the slot chosen above.
								Timers.setupTimer(input.timerId, 0, 500, 41, false);
								Timers.startTimer(input.timerId);
							}
							gameState = 0;
							break;
						}
						case 536870916 : {
							gameState = 0;
							Rect top;
							if (busy2 && currentScreen.selectedId() == 1000
									&& currentScreen.focus.id != 268435457
									&& (top = currentScreen.findWidget(300)) != null
									&& top.y > 72) {
								Rect bounds;
								(bounds = new Rect(top)).translate(0, -bounds.height);
								addTween(top, bounds, 1, 0, 300);
							}
							break;
						}
						case 536870917 : {
							Widget outcome;
							if ((outcome = currentScreen.findWidget(601)).x > 0) {
								Widget message = currentScreen.findWidget(2255);
								if (!finished) {
									message.y = 0;
									message.setBytes(ResourceArchive.plainResultText());
									if (!actionPending) {
										checked[currentPage] = false;
										BitFlags.setBit(47);
										currentScreen.findWidget(2350).hide();
									} else {
										currentScreen.findWidget(2256).setTextId(44);
										currentScreen.findWidget(601).values[0] = 54;
									}
									actionPending = false;
								} else {
									message.y = 0;
									if (actionPending) {
										message.setBytes(ResourceArchive.specialResultText());
									} else {
										message.setBytes(ResourceArchive.plainResultText());
									}
								}
								// Messages of up to four lines are centred and their parent gets
								// state 0. Longer ones get the other parent state.
								if (message.lineCount <= 4) {
									message.align(message.parent, 32);
									message.parent.state = 0;
								} else {
									message.parent.state = 33554438;
								}
								prepareResultScreen(currentScreen);
								currentScreen.setDirty(true);
								break;
							}
							gameState = 0;
							break;
						}
						case 536870919 :
							gameState = 0;
							if (dialogFocus != 268435458) {
								if (countMarked() != 0) {
									cursorY = 0;
									handleKeyEvent(14, 16432, 1);
									break;
								}
								handleKeyEvent(536870920, 512, 1);
							}
							break;
						case 536870920 :
							gameState = 0;
							screenState = -8;
							break;
						case 1073741826 : {
							if (dialogFocus == 1073741827) {
								handleKeyEvent(1073741827, 0, 2);
								break;
							}
							if (dialogFocus == 536870913) {
								handleKeyEvent(536870913, 512, 1);
								break;
							}
							Widget input;
							if ((input = currentScreen.findWidget(2257)) != null && input.timerId != -1) {
								if (input.timerId == loopTimer) {
									input.timerId++;
								}
								if (input.timerId == currentTrack) {
									input.timerId++;
								}
								Timers.setupTimer(input.timerId, 0, 500, 41, false);
								Timers.startTimer(input.timerId);
							}
							gameState = 0;
							break;
						}
						case 1073741827 :
							if (dialogFocus == 1073741826) {
								pendingTrack = 1073741827;
								handleKeyEvent(1073741826, 0, 2);
								break;
							}
							if (dialogFocus == 536870913) {
								handleKeyEvent(536870913, 512, 1);
								break;
							}
							gameState = 0;
							break;
						case 1073741829 :
							gameState = 0;
							if (dialogFocus == 536870912) {
								pendingTrack = 1073741829;
								handleKeyEvent(536870912, 2621512, 1);
							}
							break;
						default :
							gameState = cacheCursor;
							break;
					}
				}

				// confirm is set in the step after updateTweens reports no running tween. The
				// handlers above therefore run one step after the animations finish, and the full
				// screen is repainted then.
				if (!confirm && !updateTweens())
					confirm = true;
				if (confirm)
					dirtyRect.set(fullRect);
				currentScreen.flags |= 0x30;
				// While bit 44 is set the screen is dispatched, not just refreshed, so freshly
				// built widgets get their layout pass.
				if (BitFlags.getBit(44)) {
					currentScreen.dispatch();
					break;
				}
				currentScreen.refresh();
				break;
			case 12 :
				// Bit 40 ends the wait. The option timer is stopped and freed before the screen's
				// command chooses the next event.
				if (BitFlags.getBit(40)) {
					gameState = 0;
					if (currentOption != -1) {
						Timers.stopTimer(currentOption);
						currentOption = -1;
					}
					switch (currentScreen.command) {
						case 1 :
							handleKeyEvent(2, 0, 2);
							break;
						case 2 :
							handleKeyEvent(3, 8192, 1);
							screenState = -3;
							break;
						case 3 :
							stopMusic();
							gameState = 0;
							handleKeyEvent(1073741824, 0, 1);
							break;
						case 6 :
							handleKeyEvent(1073741825, 268959744, 2);
							break;
						case 14 :
							handleKeyEvent(16, 17008, 1);
							break;
						case 19 : {
							int[] order;
							// A tie at the back only counts with more than two pages. With exactly
							// two, a back tie is already the front tie.
							if ((order = sortedSelection()).length > 2
									&& counts[order[order.length - 2]] == counts[order[order.length - 1]]) {
								handleKeyEvent(20, 5242928, 1);
								break;
							}
							handleKeyEvent(536870921, 16896, 1);
							break;
						}
						case 20 :
							handleKeyEvent(536870921, 16896, 1);
							break;
						case 536870913 :
							buildListScreen(currentScreen);
							currentScreen.setNavigation(53, 35, 36);
							break;
						case 536870914 :
							buildListScreen(currentScreen);
							currentScreen.setNavigation(dataQuantity() > 1 ? 47 : -1, 35, 54);
							break;
						default :
							break;
					}
					break;
				}
				currentScreen.refresh();
				break;
			default :
				break;
		}
		// The guard is released only after the switch, so anything called from within the switch
		// that re-enters returns at once. A queued sound plays once and is cleared. Otherwise bit
		// 58 replays activeScene.
		inited = false;
		if (screenState != -1) {
			playSoundEffect(screenState);
			screenState = -1;
		} else if (BitFlags.getBit(58)) {
			playSoundEffect(activeScene);
		}

		// stop the music once the current track has played long enough
		if (currentTrack != -1) {
			switch (lastSoundId) {
				case -9 :
					if (Timers.timers[currentTrack][0] > 12500) {
						stopMusic();
					}
					break;
				case -8 :
					if (Timers.timers[currentTrack][0] > 14500) {
						stopMusic();
					}
					break;
				case -7 :
					if (Timers.timers[currentTrack][0] > 3500) {
						stopMusic();
					}
					break;
				case -6 :
					if (Timers.timers[currentTrack][0] > 5800) {
						stopMusic();
					}
					break;
				case -5 :
					if (Timers.timers[currentTrack][0] > 12000) {
						stopMusic();
					}
					break;
				case -4 :
					if (Timers.timers[currentTrack][0] > 12500) {
						stopMusic();
					}
					break;
				case -3 :
					if (Timers.timers[currentTrack][0] > 9100) {
						stopMusic();
					}
					break;
				case -2 :
					if (Timers.timers[currentTrack][0] > 11000) {
						stopMusic();
					}
					break;
				case 0 :
					if (Timers.timers[currentTrack][0] > 8000) {
						stopMusic();
					}
					break;
				default :
					break;
			}
		}

		// The loop timer is dropped after 1500 ms, except under command 536870916. The player is
		// stopped for sound ids 2 and up other than 3.
		if (loopTimer != -1 && loopTimer != -1 && Timers.timers[loopTimer][0] > 1500
				&& lastSoundId != 3) {
			if (currentScreen.command != 536870916) {
				Timers.stopTimer(loopTimer);
				loopTimer = -1;
			}
			if (lastSoundId >= 2 && lastSoundId != 3) {
				try {
					musicPlayer.stop();
				} catch (MediaException ex) {
					;
				}
			}
		}
	}
}
