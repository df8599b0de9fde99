/*
 * Builds menu screens for a 176x220 canvas from a set of shared static fields, mostly eight
 * parallel per-slot arrays and several index fields that pick which slot is shown. buildScreen
 * reads menu.state and adds a layout of boxes, images, texts and entries to the SoftKeyBar, then
 * always finishes with buildLevelSelect. buildPageMenu returns a single panel that summarises the
 * slot at focusIndex. buildItemRows expands bitmask triples from activeBank into packed int rows.
 * Text comes from texts and banks, is measured with measureText and sized with fontHeight, and
 * images are referred to by integer ids.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class App extends Canvas implements Runnable, PlayerListener {
    private static long lastTick;
    private static final Random random = new Random();
    /**
     * Image table indexed by the ids used below; slots such as 130 and 118 + focusIndex are tested
     * for null to decide whether optional bonus entries appear.
     */
    public static Image[] images = new Image[137];
    public static ResourceBank texts;
    private static ResourceBank activeScreen;
    public static ResourceBank dataBank;
    public static ResourceBank[] banks;
    public static ResourceBank activeBank;
    public static SoftKeyBar activeMenu = null;
    /**
     * screenRect (height 209) sits above bottomBarRect (top 209, height 11), and together they
     * cover fullScreenRect's 220 rows.
     */
    public static final Rect screenRect = new Rect(0, 0, 176, 209);
    public static final Rect fullScreenRect = new Rect(0, 0, 176, 220);
    public static final Rect bottomBarRect = new Rect(0, 209, 176, 11);
    public static final Rect titleRect = new Rect(17, 20, 142, 37);
    public static final Rect dialogRect = new Rect(17, 62, 142, 112);
    public static boolean hasCamera;
    private static int loadProgress;
    public static boolean hintsOn;
    public static int bankIndex;
    public static boolean isQuestion;
    public static boolean initialized;
    public static String cheatName;
    /**
     * Eight parallel per-slot arrays: name bytes, layer image id, score, toggle state and a flag.
     * A single index (focusIndex, winner, loser or a value from slotOrder) addresses the
     * same slot in all of them.
     */
    private static byte[][] slotNames = new byte[8][];
    private static int[] pictureIds = new int[8];
    private static int[] scores = new int[8];
    private static boolean[] canSkip = new boolean[8];
    private static boolean[] inGame = new boolean[8];
    public static int pictureId;
    public static byte[] pendingName;
    public static int forfeitIndex;
    public static int focusIndex;
    public static int winner;
    public static int loser;
    public static int hintTimer;
    private static int fontIndex;
    private static int returnState;
    public static int waitTimer;
    public static int keyRepeat;

    /**
     * Reads entry i of activeBank as groups of three 32-bit masks, one group per row; any leftover
     * ints past a multiple of three are ignored. Each set bit becomes one packed value: the high
     * 24 bits come from positions at that bit position, and the low byte is 32, 33 or 34, depending
     * on which mask of the group holds the bit.
     */
    private static final int[][] buildItemRows(int i, int[] positions) {
        int[] itemRows = activeBank.getInts(i);
        final int[][] rows = new int[itemRows.length / 3][];

        for (int j = 0; j < rows.length; ++j) {
            int count = 0;

            int column;
            // Counting pass that sizes the row. Its else-if chain must match the fill pass below,
            // so that a bit set in more than one mask is counted once, just as it is filled once
            // under the first mask that has it.
            for (column = 0; column < 32; ++column) {
                // The % 2 test also works for bit 31 of a negative mask, because the shift gives
                // -1 and -1 % 2 is -1, which is nonzero.
                if ((itemRows[j * 3] >> column) % 2 != 0) {
                    ++count;
                } else if ((itemRows[j * 3 + 1] >> column) % 2 != 0) {
                    ++count;
                } else if ((itemRows[j * 3 + 2] >> column) % 2 != 0) {
                    ++count;
                }
            }

            // A row with no set bits still gets an array, holding the single marker -1, so callers
            // never see a zero-length row.
            if (count == 0) {
                rows[j] = new int[1];
                rows[j][0] = -1;
            } else {
                rows[j] = new int[count];
                final int[] itemRow = rows[j];
                column = 0;

                // Values are stored in bit order. For example, masks 0b101, 0b010 and 0 give three
                // values: position 0 tagged 32, position 1 tagged 33 and position 2 tagged 32.
                // positions only needs indexes up to the highest set bit.
                for (int slot = 0; slot < 32; ++slot) {
                    if ((itemRows[j * 3] >> slot) % 2 != 0) {
                        // & -256 clears the low eight bits, so the OR with the tag cannot mix with
                        // bits that came from positions.
                        itemRow[column] = positions[slot] & -256;
                        itemRow[column] |= 32;
                        ++column;
                    } else if ((itemRows[j * 3 + 1] >> slot) % 2 != 0) {
                        itemRow[column] = positions[slot] & -256;
                        itemRow[column] |= 33;
                        ++column;
                    } else if ((itemRows[j * 3 + 2] >> slot) % 2 != 0) {
                        itemRow[column] = positions[slot] & -256;
                        itemRow[column] |= 34;
                        ++column;
                    }
                }
            }
        }

        return rows;
    }

    /**
     * Builds a 176x52 panel, centred on the full screen by alignment flag 16, for the slot at
     * focusIndex. It holds the slot's layer image, frame image 55, the slot name, label entry 100,
     * the score, and a toggle seeded from canSkip. The caller must add the returned panel
     * itself.
     */
    private static final MenuItem buildPageMenu(final SoftKeyBar menu) {
        Rect rect = new Rect(0, 0, 0, 0);
        rect.set(0, 7, 176, 52);
        rect.alignTo(fullScreenRect, 16);
        int alignment = 2;
        // Only this one state gets panel alignment 258 instead of 2.
        if (menu.state == 536870918) {
            alignment = 258;
        }

        MenuItem parent = MenuItem.createPanel(menu, rect, alignment, -1);
        rect.set(2, 2, 64, 48);
        parent.add(MenuItem.createImage(menu, rect, pictureIds[focusIndex]));
        rect.set(0, 0, 176, 52);
        parent.add(MenuItem.createImage(menu, rect, 55));
        byte[] label = slotNames[focusIndex];
        // Text rectangles are one pixel wider than the measured text, with height fontHeight of
        // the same style (133).
        rect.set(83, 5, measureText(label, 133) + 1, fontHeight(133));
        parent.add(MenuItem.createText(menu, rect, label, 1, 133));
        label = texts.getEntry(100);
        rect.moveTo(83, 20);
        rect.setSizeClamped(measureText(label, 133) + 1, fontHeight(133));
        parent.add(MenuItem.createText(menu, rect, label, 1, 133));
        label = Integer.toString(scores[focusIndex]).getBytes();
        rect.setSizeClamped(measureText(label, 133) + 1, fontHeight(133));
        // >> binds looser than + and -, so the whole sum is halved. With a parent width of 176 and
        // a text width of 31, the x is (83 + 176 - 31) >> 1 = 114.
        rect.moveTo(83 + parent.width - rect.width >> 1, 34);
        MenuItem sub = MenuItem.createText(menu, rect, label, 1, 133);
        parent.add(sub);
        // The score text and the toggle get fixed ids (2351, 2350), so other code can find them
        // again inside the panel.
        sub.id = 2351;
        rect.setSizeClamped(19, 19);
        rect.moveTo(150, 29);
        sub = MenuItem.createToggle(menu, rect, 38, 0, 1, 1, 58, -1, 0);
        sub.value = canSkip[focusIndex] ? 1 : 0;
        parent.add(sub);
        sub.id = 2350;
        return parent;
    }

    /**
     * Every state starts with a full-screen box and an inner box at (11,8,155,192). The switch
     * then adds that state's own items, and buildLevelSelect runs afterwards for every state,
     * including unmatched ones.
     */
    private static final void buildScreen(final SoftKeyBar menu) {
        Rect rect = new Rect();
        rect.copyFrom(screenRect);
        menu.addItem(MenuItem.createBox(menu, rect, 0));
        rect.set(11, 8, 155, 192);
        menu.addItem(MenuItem.createBox(menu, rect, 33747));
        switch (menu.state) {
            // Header entry 87 gets room for three lines of style 257, and image 54 is centred 5
            // pixels below the text item's actual height.
            case 16: {
                byte[] header = texts.getEntry(87);
                rect.set(0, 75, measureText(header, 257), 3 * fontHeight(257));
                rect.alignTo(fullScreenRect, 16);
                MenuItem sub = MenuItem.createText(menu, rect, texts.getEntry(87), 4, 257);
                menu.addItem(sub);
                rect.setSizeClamped(24, 32);
                // The offset uses sub.height, the created item's height, rather than the requested
                // three-line height.
                rect.offset(0, sub.height + 5);
                rect.alignTo(fullScreenRect, 16);
                menu.addItem(MenuItem.createImage(menu, rect, 54));
                break;
            }
            case 22: {
                rect.setSizeClamped(157, 20);
                rect.alignTo(fullScreenRect, 16);
                // Top 209 puts this 20-pixel panel on the row where bottomBarRect starts. The name
                // of the slot at winner is drawn 3 pixels down inside it.
                rect.top = 209;
                MenuItem sub = MenuItem.createPanel(menu, rect, 256, 113);
                menu.addItem(sub);
                sub.id = 300;
                rect.setSizeClamped(-1, fontHeight(133));
                rect.moveTo(0, 3);
                sub.add(MenuItem.createText(menu, rect, slotNames[winner], 4, 133));
                break;
            }
            // Both states share one layout: header entry 88 or 89, two lines naming the winner
            // and loser slots, and a message panel whose text comes from banks[5].
            case 23:
            case 536870921: {
                rect.set(11, 18, 155, fontHeight(257));
                MenuItem sub = MenuItem.createText(menu, rect, menu.state == 536870921 ? texts.getEntry(88) : texts.getEntry(89), 4, 257);
                menu.addItem(sub);
                if (menu.state == 23) {
                    sub.offset(5, 0);
                }

                rect.set(31, 48, 135, fontHeight(133));
                menu.addItem(MenuItem.createText(menu, rect, concatBytes(texts.getEntry(98), slotNames[winner]), 1, 133));
                rect.moveTo(31, 62);
                menu.addItem(MenuItem.createText(menu, rect, concatBytes(texts.getEntry(99), slotNames[loser]), 1, 133));
                // The height is rounded down to whole lines, so a line height of 14 gives 101 / 14
                // * 14 = 98.
                rect.set(25, 92, 127, 101 / fontHeight(133) * fontHeight(133));
                MenuItem messageBox = MenuItem.createPanel(menu, rect, 32, -1);
                messageBox.layout = 6;
                rect.moveTo(0, 0);
                rect.height = 0;
                byte[] text;
                // In this state, forfeitIndex is picked only while it is -1, so the same message
                // stays across rebuilds. Without initialized, the pick comes from randomBelow over
                // the count minus 10, which keeps the pick out of the last ten entries.
                if (menu.state == 536870921) {
                    if (forfeitIndex == -1) {
                        if (initialized) {
                            forfeitIndex = 0;
                        } else {
                            forfeitIndex = randomBelow(banks[5].count() - 10);
                        }
                    }

                    text = banks[5].getEntry(forfeitIndex);
                } else {
                    // In state 23, forfeitIndex is reassigned on every build: to 29 when
                    // initialized, otherwise to 29 plus randomBelow(10).
                    if (initialized) {
                        forfeitIndex = 29;
                    } else {
                        forfeitIndex = 29 + randomBelow(10);
                    }

                    text = banks[5].getEntry(forfeitIndex);
                }

                // the "%%" placeholder is replaced by the name
                String template = new String(text);
                StringBuffer buffer = new StringBuffer(template);
                // indexOf finds only the first "%%", so any later markers stay in the text. The
                // inserted name is the loser slot's bytes.
                int marker = template.indexOf("%%");
                buffer.delete(marker, marker + 2);
                buffer.insert(marker, new String(slotNames[loser]));
                MenuItem message = MenuItem.createText(menu, rect, buffer.toString().getBytes(), 4, 133);
                messageBox.add(message);
                message.id = 2255;
                menu.addItem(messageBox);
                break;
            }
            // A list of up to eight visible rows inside panel 501. A header entry 1001 comes
            // first, then one entry per name/count pair in banks[bankIndex], with ids 1002
            // upward, each followed by a right-aligned count text.
            case 536870913: {
                rect.set(0, 24, 176, fontHeight(391));
                int id = isQuestion ? 94 : 95;
                menu.addItem(MenuItem.createText(menu, rect, texts.getEntry(id), 4, 391));
                int items = 8;
                int lineHeight = fontHeight(133);
                rect.set(15, 60, 147, items * lineHeight);
                MenuItem menuItem = MenuItem.createPanel(menu, rect, 32, -1);
                menuItem.id = 501;
                menuItem.layout = 6;
                int[] _onoffs = new int[1];
                _onoffs[0] = 45;
                byte[] bytes;
                if (isQuestion) {
                    bytes = texts.getEntry(24);
                } else {
                    bytes = texts.getEntry(25);
                }

                // The bank stores two entries per item, so count() / 2 is the item count. Six
                // entries give three items and the suffix " (17)", from 20 - 3.
                bytes = concatBytes(bytes, new StringBuffer().append(" (").append(20 - banks[bankIndex].count() / 2).append(")").toString().getBytes());
                rect.set(0, 0, menuItem.width, lineHeight);
                MenuItem clipped = MenuItem.createEntry(menu, 1001, rect, bytes, packShort(11, 1), 514, 2, _onoffs);
                menuItem.add(clipped);
                menuItem.selected = clipped;
                rect.offset(0, rect.height);
                String suffix = "(000)";
                // The count column is sized once for a three-digit "(000)", so every row reserves
                // the same width no matter what the actual count is.
                int countWidth = measureText(suffix.getBytes(), 133) + 1;

                for (int entry = 0; entry < banks[bankIndex].count() / 2; ++entry) {
                    bytes = banks[bankIndex].getEntry(entry * 2);
                    if (bytes == null) {
                        break;
                    }

                    int i = measureText(bytes, 133) + 1;
                    // Names that do not fit between the 11-pixel indent and the count column are
                    // truncated. Shorter names get "..." appended, built one dot per pass of the
                    // loop below.
                    if (i > menuItem.width - 11 - countWidth) {
                        bytes = truncateText(bytes, 133, menuItem.width - 11 - countWidth);
                    } else {
                        suffix = "";
                        int dotCount = 0;

                        // The loop stops after three passes, so the appended suffix is always
                        // exactly three dots.
                        while (true) {
                            if (dotCount >= 3) {
                                bytes = concatBytes(bytes, suffix.getBytes());
                                break;
                            }

                            suffix = new StringBuffer().append(suffix).append('.').toString();
                            ++dotCount;
                        }
                    }

                    // The count is the first byte of the pair's second entry. It is appended as a
                    // number, so a byte above 127 prints as negative.
                    byte countValue = banks[bankIndex].getEntry(entry * 2 + 1)[0];
                    String countLabel = new StringBuffer().append("(").append(countValue).append(")").toString();
                    clipped = MenuItem.createEntry(menu, 1001 + entry + 1, rect, bytes, packShort(11, 1), 133, 2, _onoffs);
                    menuItem.add(clipped);
                    rect.moveTo(menuItem.width - countWidth, rect.top);
                    rect.setSizeClamped(countWidth, -1);
                    MenuItem countItem = MenuItem.createText(menu, rect, countLabel.getBytes(), 4, 133);
                    menuItem.add(countItem);
                    rect.moveTo(0, rect.bottom());
                    rect.setSizeClamped(menuItem.width - countWidth, -1);
                }

                // The selection is taken as an index into children, shifted by one past the
                // header: -1 gives the header, and n gives children[n + 1]. Children alternate
                // between entries and count texts.
                if (ResourceBank.selection == -1) {
                    menuItem.selected = menuItem.children[0];
                } else {
                    menuItem.selected = menuItem.children[ResourceBank.selection + 1];
                }

                menu.addItem(menuItem);
                // When the selected child ends below the panel, the scroll rectangle moves up by
                // the overflow. A bottom of 130 in a 112-pixel panel shifts it by -18.
                if (menuItem.selected.bottom() > menuItem.height) {
                    menuItem.scrollRect.offset(0, -(menuItem.selected.bottom() - menuItem.height));
                    menuItem.refresh();
                }
                break;
            }
            // Slot list: one 16-pixel row per entry in slotNames (eight rows), with ids 50 to
            // 57. Empty slots show entry 68, and the row at focusIndex starts selected.
            case 536870914: {
                rect.set(0, 24, 176, fontHeight(391));
                menu.addItem(MenuItem.createText(menu, rect, texts.getEntry(62), 4, 391));
                rect.set(24, 58, 176, 132);
                MenuItem menuItem = MenuItem.createPanel(menu, rect, 32, -1);
                rect.setSizeClamped(17, 126);
                rect.offset(14, 4);
                menu.addItem(MenuItem.createImage(menu, rect, 44));
                rect.set(0, 3, menuItem.width, 16);
                int[] onoffs = new int[2];
                onoffs[0] = 45;

                // The loop count follows slotNames.length, so the number of rows follows the
                // size of the slot arrays.
                for (int slot = 0; slot < slotNames.length; ++slot) {
                    onoffs[1] = packRgb(46, 14, 0);
                    MenuItem item;
                    if (slotNames[slot] != null) {
                        item = MenuItem.createEntry(menu, 50 + slot, rect, slotNames[slot], packShort(38, 2), 133, 10, onoffs);
                    } else {
                        item = MenuItem.createEntry(menu, 50 + slot, rect, texts.getEntry(68), packShort(38, 2), 133, 10, onoffs);
                    }

                    menuItem.add(item);
                    if (focusIndex == slot) {
                        menuItem.selected = item;
                    }

                    // Slots marked in inGame get bit 16 set on their entry's flags.
                    if (inGame[slot]) {
                        item.flags |= 16;
                    }

                    rect.offset(0, rect.height);
                }

                menu.addItem(menuItem);
                break;
            }
            // Name-entry dialog for slot focusIndex. The prompt is entry 63 when the slot already
            // has a name and 64 when it is empty. Input item 2257 is prefilled from pendingName, and
            // a counter shows how much of 10 remains.
            case 536870915: {
                rect.copyFrom(titleRect);
                MenuItem menuItem = MenuItem.createBox(menu, rect, 3522303);
                menu.addItem(menuItem);
                byte[] prompt;
                if (slotNames[focusIndex] != null) {
                    prompt = texts.getEntry(63);
                } else {
                    prompt = texts.getEntry(64);
                }

                rect.setSizeClamped(measureText(prompt, 391), fontHeight(391));
                rect.alignTo(menuItem, -2147483600);
                menu.addItem(MenuItem.createText(menu, rect, prompt, 4, 391));
                rect.copyFrom(dialogRect);
                menu.addItem(MenuItem.createBox(menu, rect, 4967423));
                Rect inner = rect.inset(1, 1);
                menu.addItem(MenuItem.createBox(menu, inner, 10128));
                inner.setSizeClamped(18, 37);
                inner.alignTo(dialogRect, -2147483600);
                // Moving left by half the width centres the 18-pixel image 47 on the dialog's
                // alignment point. The input panel then starts right after it.
                inner.offset(-inner.width / 2, 0);
                MenuItem caret = MenuItem.createImage(menu, inner, 47);
                menu.addItem(caret);
                caret.id = 300;
                inner.offset(inner.width, 0);
                MenuItem inputBox = MenuItem.createPanel(menu, inner, 256, -1);
                inner.setSizeClamped(36, 37);
                MenuItem caret2 = MenuItem.createImage(menu, inner, 47);
                inputBox.add(caret2);
                caret2.moveTo(-caret2.width / 2, 0);
                menu.addItem(inputBox);
                inputBox.id = 301;
                inner.copyFrom(inputBox);
                // The text panel is 90 wide and starts 45 left of the input box, so it is centred
                // there. It is later moved right by half its width, and its width is set to 0.
                inner.offset(-45, 0);
                inner.setSizeClamped(90, -1);
                MenuItem text;
                (text = MenuItem.createPanel(menu, inner, 2, -1)).color = 765183;
                inner.setSizeClamped(-1, fontHeight(133));
                inner.moveTo(0, 0);
                inner.alignTo(text, 32);
                MenuItem nameInput = MenuItem.createInput(menu, inner, pendingName != null ? pendingName : "".getBytes(), 10, 7, 133, 16711935);
                nameInput.inputMode = 4;
                text.add(nameInput);
                if (pendingName != null) {
                    // When there is prefilled text, the input's value is set to its byte length.
                    nameInput.value = pendingName.length;
                }

                nameInput.id = 2257;
                inner.copyFrom(text);
                text.offset(text.width / 2, 0);
                text.width = 0;
                text.id = 2255;
                menu.addItem(text);
                inner.set(0, 75, 176, 0);
                // Entry 66 is followed by the 1-based slot number, so focusIndex 0 shows " 1".
                menu.addItem(MenuItem.createText(menu, inner,
                        concatBytes(texts.getEntry(66), new StringBuffer().append(" ").append(focusIndex + 1).toString().getBytes()), 4, 132));
                keyRepeat = 0;
                byte[] numbers = texts.getEntry(27);
                // formatText gets the number of characters still free out of 10, taken from the
                // input item's current text length.
                byte[] remaining = formatText(26, 10 - nameInput.getText().length());
                // The label and the count are centred as one group: with widths 40 and 30, x =
                // (176 - 40 - 30) >> 1 = 53.
                inner.set(176 - measureText(numbers, 132) - measureText(remaining, 132) >> 1, 150, measureText(numbers, 132) + 1, fontHeight(132));
                caret = MenuItem.createText(menu, inner, numbers, 4, 132);
                menu.addItem(caret);
                caret.id = 456;
                inner.offset(inner.width + 2, 0);
                // The count text reserves an extra "000" width, so there is room for the number
                // formatted into entry 26.
                inner.setSizeClamped(measureText(remaining, 132) + measureText("000".getBytes(), 132), fontHeight(132));
                caret2 = MenuItem.createText(menu, inner, remaining, 4, 132);
                menu.addItem(caret2);
                caret2.id = 457;
                break;
            }
            // Horizontal image picker. Frame image 53 (82x61) is centred at y 82, and a 64x48
            // strip of image entries with ids from 1000 sits inside it. Arrow images 37 and 38
            // flank the strip, and optional bonus entries appear in front when hasCamera.
            case 536870916: {
                byte[] promo = texts.getEntry(65);
                rect.setSizeClamped(measureText(promo, 391), fontHeight(391));
                rect.moveTo(0, 31);
                rect.alignTo(fullScreenRect, 16);
                rect.offset(6, 0);
                menu.addItem(MenuItem.createText(menu, rect, promo, 4, 391));
                rect.moveTo(0, 82);
                rect.setSizeClamped(82, 61);
                rect.alignTo(fullScreenRect, 16);
                MenuItem promoBox = MenuItem.createImage(menu, rect, 53);
                MenuItem ok;
                // Image 39, with id 300, is added before the frame and placed by aligning to the
                // frame, then fixed at y 89.
                if (hasCamera) {
                    rect.setSizeClamped(55, 42);
                    rect.alignTo(promoBox, -2147483632);
                    rect.moveTo(rect.left, 89);
                    ok = MenuItem.createImage(menu, rect, 39);
                    menu.addItem(ok);
                    ok.id = 300;
                }

                menu.addItem(promoBox);
                rect.copyFrom(promoBox);
                rect.setSizeClamped(64, 48);
                rect.offset(9, 7);
                MenuItem icon = MenuItem.createPanel(menu, rect, -2147483576, -1);
                rect.copyFrom(icon);
                rect.moveTo(0, 0);
                int[] opts = new int[3];
                int[] available = availableIds();

                // the bonus entries take one or two extra slots in front of the regular ones
                int itemCount = 17;
                // One extra slot is added when neither images[118 + focusIndex] nor images[130] is
                // loaded, and two when either one is.
                if (hasCamera) {
                    itemCount = 17 + (images[118 + focusIndex] == null && images[130] == null ? 1 : 2);
                }

                // Mapping from index to image id. With hasCamera, index 0 is image 52, and
                // index 1 is 130 if loaded, else 118 + focusIndex if loaded, else available[0].
                // Later indexes use available shifted back by one or two. For example, with only
                // 118 + focusIndex loaded there are 19 items, index 2 is available[0] and index 18
                // is available[16].
                for (int itemIndex = 0; itemIndex < itemCount; ++itemIndex) {
                    if (hasCamera && 1000 + itemIndex == 1000) {
                        opts[2] = 52;
                    } else if (!hasCamera || 1000 + itemIndex != 1001 || images[130] == null) {
                        if (hasCamera && 1000 + itemIndex == 1001 && images[118 + focusIndex] != null) {
                            opts[2] = 118 + focusIndex;
                        } else if (!hasCamera || 1000 + itemIndex <= 1000) {
                            opts[2] = available[itemIndex];
                        } else if (images[118 + focusIndex] == null && images[130] == null) {
                            opts[2] = available[itemIndex - 1];
                        } else {
                            opts[2] = available[itemIndex - 2];
                        }
                    } else {
                        opts[2] = 130;
                    }

                    // Ids of -1 get no entry and do not advance rect, so the entries that remain
                    // stay packed together.
                    if (opts[2] != -1) {
                        ok = MenuItem.createEntry(menu, 1000 + itemIndex, rect, null, 0, 133, 1, opts);
                        // The entry whose image id equals pictureId is selected, and the
                        // strip's scroll rectangle moves left by that entry's x, bringing it to
                        // the strip's left edge.
                        if (opts[2] == pictureId) {
                            if (icon.scrollRect == null) {
                                icon.scrollRect = new Rect(icon);
                                icon.scrollRect.moveTo(0, 0);
                            }

                            icon.scrollRect.offset(-rect.left, 0);
                            icon.selected = ok;
                        } else if (hasCamera && 1000 + itemIndex == 1000 && pictureId < 0) {
                            icon.selected = ok;
                        }

                        rect.offset(ok.width, 0);
                        icon.add(ok);
                    }
                }

                menu.addItem(icon);
                if (hasCamera) {
                    rect.moveTo(0, 150);
                    byte[] hint = texts.getEntry(67);
                    rect.setSizeClamped(176, fontHeight(133));
                    MenuItem hintItem = MenuItem.createText(menu, rect, hint, 4, 133);
                    menu.addItem(hintItem);
                    hintItem.id = 457;
                    // The hint text 457 is visible only while the selected entry is the first
                    // bonus entry, id 1000.
                    if (icon.selected.id != 1000) {
                        hintItem.visible = false;
                    }
                }

                rect.copyFrom(icon);
                rect.setSizeClamped(11, 26);
                // The arrows are vertically centred on the 61-pixel frame, less 7: (61 - 26) / 2 -
                // 7 = 17 - 7 = 10. The left arrow sits 9 pixels before the strip, and the right
                // one 93 pixels further along.
                rect.offset(-rect.width - 9, (61 - rect.height) / 2 - 7);
                menu.addItem(MenuItem.createImage(menu, rect, 37));
                rect.setSizeClamped(11, 26);
                rect.offset(93, 0);
                menu.addItem(MenuItem.createImage(menu, rect, 38));
                break;
            }
            // Ranking table: header entry 108, two labels spread across the 155-pixel width, and a
            // focused list with one 21-pixel row per slot in slotOrder() order. Each row shows the
            // rank, name and score, plus badge image 58 for active slots.
            case 536870920: {
                byte[] headerX = texts.getEntry(108);
                rect.set(10, 17, 155, fontHeight(257));
                MenuItem headerItem = MenuItem.createText(menu, rect, headerX, 4, 257);
                menu.addItem(headerItem);
                rect.offset(0, headerItem.height + 9);
                byte[] buttonLabel = texts.getEntry(109);
                rect.setSizeClamped(measureText(buttonLabel, 133) + 1, fontHeight(133));
                MenuItem buttonOne = MenuItem.createText(menu, rect, buttonLabel, 4, 133);
                menu.addItem(buttonOne);
                rect.setSizeClamped(measureText(texts.getEntry(108), 133) + 1, fontHeight(133));
                MenuItem buttonTwo = MenuItem.createText(menu, rect, texts.getEntry(108), 4, 133);
                menu.addItem(buttonTwo);
                // The free width is split into three equal gaps. Label widths 50 and 40 give (155
                // - 50 - 40) / 3 = 21, and the second label starts a further 5 + gap after the
                // first one's right edge.
                int gap = (155 - buttonOne.width - buttonTwo.width) / 3;
                buttonOne.offset(5 + gap, 0);
                buttonTwo.moveTo(5 + gap + buttonOne.right(), buttonTwo.top);
                int[] rankings = slotOrder();
                rect.top = buttonOne.bottom() + 10;
                rect.left = 11;
                rect.setSizeClamped(155, 105);
                MenuItem listMenu;
                (listMenu = MenuItem.createPanel(menu, rect, 1056, -1)).layout = 6;
                menu.focused = listMenu;
                int rowTextStyle = 0;
                // The text is padded to a fixed 21-pixel row pitch, with half the padding above.
                // If fontHeight(0) is 11, text sits at y 5 and the next row's text at y 26.
                int rowHeight = 21 - fontHeight(rowTextStyle);
                rect.set(4, rowHeight / 2, 16, fontHeight(rowTextStyle));

                for (int rank = 0; rank < rankings.length; ++rank) {
                    MenuItem rankItem = MenuItem.createText(menu, rect,
                            new StringBuffer().append("").append(slotRank(rankings, rankings[rank])).append('.').toString().getBytes(), 1, rowTextStyle);
                    listMenu.add(rankItem);
                    // Arguments are evaluated before set runs, so the name starts at 16 + 2 = 18
                    // and its width uses the old left of 4.
                    rect.set(rect.width + 2, rect.top, listMenu.width - rect.left, rect.height);
                    MenuItem nameItem = MenuItem.createText(menu, rect, slotNames[rankings[rank]], 1, 133);
                    listMenu.add(nameItem);
                    rect.setSizeClamped(measureText("0000".getBytes(), rowTextStyle) + 1, -1);
                    // The score is right-aligned to end 4 pixels before the 19-pixel badge column
                    // at the panel's right edge.
                    rect.moveTo(listMenu.width - 19 - rect.width - 4, rect.top);
                    MenuItem scoreItem = MenuItem.createText(menu, rect, new StringBuffer().append("").append(scores[rankings[rank]]).toString().getBytes(), 2, rowTextStyle);
                    listMenu.add(scoreItem);
                    rect.set(listMenu.width - 19, rect.top - rowHeight / 2, 19, 21);
                    if (canSkip[rankings[rank]]) {
                        MenuItem onlineBadge = MenuItem.createImage(menu, rect, 58);
                        listMenu.add(onlineBadge);
                    }

                    // The next row starts from the bottom of the 21-pixel badge rectangle, which
                    // is set even when no badge is added, plus half the padding.
                    rect.set(4, rect.bottom() + rowHeight / 2, 16, fontHeight(rowTextStyle));
                }

                menu.addItem(listMenu);
                break;
            }
            default:
                break;
        }

        // Runs after every state, with a value from randomBelow(3).
        buildLevelSelect(menu, randomBelow(3));
    }
}
