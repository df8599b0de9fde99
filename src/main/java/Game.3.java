/*
 * Holds the shared static state and helpers behind a canvas game: a bitmap-font text renderer,
 * record-store persistence and builders for menu screens. Fonts are parsed once per index by
 * loadFont into per-font glyph-code and frame tables. drawText, textWidth, charWidth and ellipsize
 * all find glyphs through the binary search in findGlyph; their font argument packs the font table
 * index in bits 8 and up and an index into images in the low byte. Save data is four records:
 * initSaveData creates them on first run, and loadSaveData and storeSaveData read or write a
 * subset chosen by bit flags 1, 2 and 4. The build methods add widgets to a MenuScreen, placing
 * them from the rectangles declared here.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Game extends Canvas implements Runnable, PlayerListener {

    private static long lastTick = 0;
    private static final Random random = new Random();
    /**
     * drawChar uses the low byte of the font argument to pick the image here that holds a font's
     * glyphs.
     */
    public static Image[] images = new Image[98];
    public static final int[][] imageSizes = new int[98][2];
    public static Resources resourceLoader;
    private static Resources bankArchive;
    public static Resources[] blocks;
    public static Resources dataTable;
    public static MenuScreen currentScreen = null;
    /**
     * The play area is 281 high; footerRect starts at y 281 and is 18 high, so 281 + 18 = 299
     * gives the height of displayRect.
     */
    public static final Rect playAreaRect = new Rect(0, 0, 240, 281);
    public static final Rect displayRect = new Rect(0, 0, 240, 299);
    public static final Rect footerRect = new Rect(0, 281, 240, 18);
    public static final Rect titleRect = new Rect(17, 20, 206, 37);
    public static final Rect contentRect = new Rect(17, 62, 206, 152);
    public static final Rect panelRect = new Rect(29, 60, 193, 357);
    public static Rect boardRect = new Rect(8, 15, 224, 250);
    public static Rect scratchRect = new Rect();
    public static int[] slidePositions;

    private static long elapsedTime = 0;
    public static boolean hintsEnabled = true;
    public static int selectedIndex = -1;
    public static boolean bonusMode = false;
    /**
     * Eight save slots, each a name of at most 10 bytes plus an int id, stored in record 1 as 8 ×
     * (10 + 4) = 112 bytes, the size initSaveData allocates.
     */
    private static byte[][] blockData = new byte[8][];
    private static int[] blockIds = new int[8];

    public static int winnerIndex = -1;
    public static int currentTrack = -1;
    private static int lastSoundId;
    public static int musicTimer = -1;

    // Bitmap font tables, indexed by font id (font >> 8)
    private static final int[] glyphHeights = new int[3];
    /**
     * Used as the pixel advance of a space for each font: drawText, textWidth and charWidth add it
     * instead of looking up a glyph.
     */
    private static final int[] spaceWidths = new int[3];
    /**
     * Per font and glyph: byte 0 is the part count, byte 1 an x offset, byte 2 the advance minus
     * one, then 6 bytes per part giving source x, source y, width, height, x offset and y offset.
     */
    private static byte[][][] frameData = new byte[3][][];
    private static char[][] glyphCodes = new char[3][];
    private static int fontId;
    private static int fontImageIndex;
    private static int scratchValue;
    public static String errorLog;

    /**
     * Returns at once if the font index is already loaded, so repeat calls are cheap and never
     * reparse. Layout read from offset: a 2-byte glyph count, a 2-byte height, then per glyph a
     * 2-byte code followed by a record of count × 6 + 3 bytes whose first byte is its own part
     * count. A glyph with 2 parts therefore takes 2 + 15 bytes. Codes must be in ascending order
     * because findGlyph searches them by halving.
     */
    public static final boolean loadFont(byte[] data, int fontIndex, int offset) {
        if (glyphCodes[fontIndex] != null) {
            return true;
        }
        int pos = offset;
        char glyphCount = makeChar(data[pos], data[pos + 1]);
        glyphCodes[fontIndex] = new char[glyphCount];
        frameData[fontIndex] = new byte[glyphCount][];
        pos += 2;
        glyphHeights[fontIndex] = makeChar(data[pos], data[pos + 1]);
        spaceWidths[fontIndex] = 4;
        // Font 0 always gets a space advance of 2, narrower than the 4 that other fonts get.
        spaceWidths[0] = 2;
        glyphHeights[0]++;
        glyphHeights[2]++;
        pos += 2;
        for (int i = 0; i < glyphCount; i++) {
            char code = makeChar(data[pos], data[pos + 1]);
            glyphCodes[fontIndex][i] = code;
            pos += 2;
            byte count;
            // size covers the 3 header bytes plus 6 per part, and the copy starts at the count
            // byte itself, so the header lands at indices 0–2.
            int size = (count = data[pos]) * 6 + 3;
            frameData[fontIndex][i] = new byte[size];
            System.arraycopy(data, pos, frameData[fontIndex][i], 0, size);
            // Walks parts from the last one backwards; for each, the four bytes at length − k·6 −
            // 3 down to length − k·6 − 6 are source x, source y, width and height, which are
            // passed through toUnsigned.
            for (int k = 0; k < count; k++) {
                for (int j = 1; j <= 4; j++) {
                    frameData[fontIndex][i][frameData[fontIndex][i].length - k * 6 - 2 - j] = (byte) Game.unsignedByte(
                            frameData[fontIndex][i][frameData[fontIndex][i].length - k * 6 - 2 - j]);
                }
            }
            pos += size;
        }
        return true;
    }

    /**
     * Binary search over the sorted codes of font fontIndex >> 8. A character outside the
     * first-to-last code range returns -1 without searching. lo and hi narrow around mid until the
     * code matches; a miss returns -1, and an index that runs past the array is caught and also
     * gives -1.
     */
    private static final int findGlyph(char c, int fontIndex) {
        char[] codes = glyphCodes[fontIndex >> 8];
        if (c >= codes[0] && c <= codes[codes.length - 1]) {
            int mid = codes.length / 2;
            int lo = 0;
            int hi = codes.length;
            char cur;
            for (; (cur = codes[mid]) != c; mid = (lo + hi) / 2) {
                if (cur < c) {
                    lo = mid + 1;
                } else if (cur > c) {
                    hi = mid - 1;
                }
                try {
                    if (lo < hi || codes[lo] == c || c == ' ') {
                        continue;
                    }
                    return -1;
                } catch (Exception e1) {
                    return -1;
                }
            }
            return mid;
        }
        return -1;
    }

    /**
     * Reads fontId and fontImageIndex, which drawText sets, so it is only correct when called from
     * drawText for the same font. A missing glyph draws a filled box 5 wide in color 65280 and
     * advances 5.
     */
    private static final int drawChar(char c, int x, int y, Graphics g, int font) {
        int glyph;
        if ((glyph = findGlyph(c, font)) < 0) {
            g.setColor(65280);
            g.fillRect(x, y, 5, glyphHeights[fontId]);
            return 5;
        }
        // Byte 1 is subtracted here; drawText starts its offset at the first glyph's byte 1, so
        // the first character's parts begin exactly at x.
        int gx = x - frameData[fontId][glyph][1];
        int n = 1;
        for (int k = 0; k < frameData[fontId][glyph][0]; k++) {
            // Font 1 uses its loaded height as the baseline; font 2 uses 12 and all others 14.
            // Each part is drawn at y + h − partHeight + yOffset, so parts sit on a shared bottom
            // line.
            int h = glyphHeights[fontId];
            if (fontId != 1) {
                if (fontId == 2) {
                    h = 12;
                } else {
                    h = 14;
                }
            }
            // The anchor value 20 is Graphics.TOP | LEFT, so the destination point is the part's
            // top-left corner.
            g.drawRegion(images[fontImageIndex], frameData[fontId][glyph][n + 2] & 0xff,
                    frameData[fontId][glyph][n + 3] & 0xff, frameData[fontId][glyph][n + 4],
                    frameData[fontId][glyph][n + 5], 0, gx + frameData[fontId][glyph][n + 6],
                    y + h - frameData[fontId][glyph][n + 5] + frameData[fontId][glyph][n + 7], 20);
            n += 6;
        }
        return frameData[fontId][glyph][2] + 1;
    }

    /**
     * Sets the shared fontId and fontImageIndex first, which drawChar depends on. For example,
     * font 0x105 selects table 1 and images[5]. Carriage returns and line feeds are skipped
     * without advancing, so the text draws on one line from start up to end, exclusive.
     */
    public static final void drawText(byte[] text, int start, int end, int x, int y, Graphics g, int font) {
        fontId = font >> 8;
        fontImageIndex = font & 0xff;
        int offset = 0;
        int glyph;
        if ((glyph = findGlyph((char) text[start], font)) != -1) {
            offset = frameData[fontId][glyph][1];
        }
        for (int pos = start; pos < end; pos++) {
            char c;
            if ((c = (char) text[pos]) == '\r' || c == '\n') {
                continue;
            }
            if (c == ' ') {
                offset += spaceWidths[fontId];
                continue;
            }
            offset += drawChar(c, x + offset, y, g, font);
        }
    }

    public static final int textWidth(byte[] text, int font) {
        return textWidth(text, 0, text.length, font);
    }

    /**
     * Uses the same advances as drawText: space adds the font's space width, a known glyph adds
     * byte 2 + 1. Unknown characters add nothing here, though drawChar advances 5 for them.
     */
    public static final int textWidth(byte[] text, int start, int end, int font) {
        int width = 0;
        for (int pos = start; pos < end; pos++) {
            char c;
            if ((c = (char) text[pos]) == ' ') {
                width += spaceWidths[font >> 8];
            } else {
                int glyph;
                if ((glyph = findGlyph(c, font)) != -1) {
                    width += frameData[font >> 8][glyph][2] + 1;
                }
            }
        }
        return width;
    }

    /**
     * Byte 32 is a space and returns the space advance without searching. A character with no
     * glyph adds nothing, as in textWidth.
     */
    public static final int charWidth(byte b, int font) {
        if (b == 32) {
            return spaceWidths[font >> 8];
        }
        int glyph = findGlyph((char) b, font);
        return glyph == -1 ? 0 : frameData[font >> 8][glyph][2] + 1;
    }

    public static final byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Builds minutes, a colon, and seconds padded to two digits. For 125: 125 / 60 = 2 gives "2:",
     * 125 % 60 = 5 is below 10 so "0" is added, then "5", giving "2:05".
     */
    public static final byte[] formatTime(int seconds) {
        String text = new StringBuffer().append("").append(seconds / 60).append(":").toString();
        if (seconds % 60 < 10) {
            text = new StringBuffer().append(text).append("0").toString();
        }
        return new StringBuffer().append(text).append(seconds % 60).toString().getBytes();
    }

    // Creates the record store with empty records on first run; returns false if it was just created
    private static final boolean initSaveData() {
        RecordStore store = null;
        boolean ok = true;
        try {
            // On a new store the four addRecord calls get ids 1 to 4 in order. loadSaveData and
            // storeSaveData address the records by exactly those ids.
            if ((store = RecordStore.openRecordStore("AMATruthOrDare", true)).getNumRecords() < 1) {
                byte[] bs = new byte[112];
                store.addRecord(bs, 0, bs.length);
                Game.hintsEnabled = true;
                byte[] bs1 = new byte[1];
                store.addRecord(bs1, 0, bs1.length);
                byte[] bs2 = new byte[2186];
                // blocks must already be an array of at least 8 entries; fresh entries 6 and 7 are
                // stored here and also serialized into records 3 and 4.
                Resources block = new Resources(null, true, false);
                blocks[6] = block;
                block.writeTo(bs2);
                store.addRecord(bs2, 0, bs2.length);
                byte[] bs3 = new byte[2186];
                Resources second;
                blocks[7] = second = new Resources(null, true, false);
                second.writeTo(bs3);
                store.addRecord(bs3, 0, bs3.length);
                ok = false;
            } else {
                ok = true;
            }
        } catch (RecordStoreException e1) {
            // If opening the store itself failed, store is null; the resulting exception from the
            // close attempt is swallowed and ok is still returned.
            try {
                store.closeRecordStore();
                return ok;
            } catch (Exception e2) {
                return ok;
            }
        } catch (Throwable e1) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
            throw e1;
        }
        try {
            store.closeRecordStore();
        } catch (Exception e1) {
        }
        return ok;
    }

    /**
     * flags selects the records to read: 1 for slot names and ids, 2 for the hints setting, 4 for
     * the two saved Resources blocks. The store is always closed before leaving. Every path that
     * returns gives false, so callers cannot use the result to tell whether reading worked.
     */
    private static final boolean loadSaveData(int flags) {
        RecordStore store = null;
        l1:
        {
            try {
                try {
                    store = RecordStore.openRecordStore("AMATruthOrDare", false);
                    if ((flags & 1) != 0) {
                        byte[] record = store.getRecord(1);
                        int pos = 0;
                        byte[] nameBuf = new byte[10];
                        int spare = 0;
                        for (int slot = 0; slot < 8; slot++) {
                            if (record[pos] == 0) {
                                blockData[slot] = null;
                            } else {
                                System.arraycopy(record, pos, nameBuf, 0, 10);
                                int len;
                                // The 10-byte name field is cut at its first zero byte: "BOB"
                                // followed by seven zero bytes gives a 3-byte name.
                                for (len = 0; len < nameBuf.length && nameBuf[len] != 0; len++)
                                    ;
                                blockData[slot] = new byte[len];
                                System.arraycopy(nameBuf, 0, blockData[slot], 0, len);
                            }
                            pos += 10;
                            blockIds[slot] = 0;
                            blockIds[slot] |= Game.unsignedByte(record[pos++]);
                            blockIds[slot] |= Game.unsignedByte(record[pos++]) << 8;
                            blockIds[slot] |= Game.unsignedByte(record[pos++]) << 16;
                            blockIds[slot] |= Game.unsignedByte(record[pos++]) << 24;
                            // Ids of 79 or more are replaced by -2.
                            if (blockIds[slot] >= 79) {
                                blockIds[slot] = -2;
                            }
                        }
                    }
                    if ((flags & 2) != 0) {
                        // Record 2 holds one byte, and only the value 1 means true.
                        Game.hintsEnabled = store.getRecord(2)[0] == 1;
                    }
                    if ((flags & 4) != 0) {
                        byte[] record = store.getRecord(3);
                        // Entries 6 and 7 are replaced by new Resources objects parsed from
                        // records 3 and 4.
                        Game.blocks[6] = new Resources(new ByteArrayInputStream(record), true, false);
                        byte[] record1 = store.getRecord(4);
                        Game.blocks[7] = new Resources(new ByteArrayInputStream(record1), true, false);
                    }
                } catch (Exception e1) {
                    // Any Exception leaves the block through the label so the store is closed
                    // after it.
                    break l1;
                }
            } catch (Throwable e1) {
                if (store != null) {
                    try {
                        store.closeRecordStore();
                    } catch (Exception e2) {
                    }
                }
                throw e1;
            }
            if (store != null) {
                try {
                    store.closeRecordStore();
                    return false;
                } catch (Exception e1) {
                    return false;
                }
            }
            return false;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e1) {
            }
        }
        return false;
    }

    /**
     * Uses setRecord on ids 1 to 4, so the store and its records must already exist, which
     * initSaveData ensures. Returns true only when every requested record was written. On failure
     * the exception text is appended to errorLog and false is returned.
     */
    private static final boolean storeSaveData(int flags) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("AMATruthOrDare", false);
            if ((flags & 1) != 0) {
                byte[] bs = new byte[112];
                int pos = 0;
                for (int slot = 0; slot < 8; slot++) {
                    byte[] name;
                    // An empty slot is written as ten zero bytes, which loadSaveData reads back as
                    // a null name.
                    if ((name = blockData[slot]) == null) {
                        name = new byte[10];
                        for (int k = 0; k < name.length; k++) {
                            name[k] = 0;
                        }
                    }
                    // Short names are padded with NULs to 10 bytes: "BOB" gets 7. A name longer
                    // than 10 bytes is copied whole and runs into the id bytes, so names must be
                    // at most 10 bytes.
                    if (name.length < 10) {
                        name = padString(new String(name), 10 - name.length).getBytes();
                    }
                    System.arraycopy(name, 0, bs, pos, name.length);
                    pos += 10;
                    // The id follows the name with its lowest byte first.
                    bs[pos++] = (byte) (blockIds[slot] & 0xff);
                    bs[pos++] = (byte) (blockIds[slot] >> 8 & 0xff);
                    bs[pos++] = (byte) (blockIds[slot] >> 16 & 0xff);
                    bs[pos++] = (byte) (blockIds[slot] >> 24 & 0xff);
                }
                store.setRecord(1, bs, 0, bs.length);
            }
            if ((flags & 2) != 0) {
                byte[] bs;
                (bs = new byte[1])[0] = (byte) (Game.hintsEnabled ? 1 : 0);
                store.setRecord(2, bs, 0, bs.length);
            }
            if ((flags & 4) != 0) {
                byte[] bs = new byte[2186];
                Game.blocks[6].writeTo(bs);
                store.setRecord(3, bs, 0, bs.length);
                byte[] bs1 = new byte[2186];
                Game.blocks[7].writeTo(bs1);
                store.setRecord(4, bs1, 0, bs1.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e1) {
            Game.errorLog = new StringBuffer().append(Game.errorLog).append(e1).toString();
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e2) {
                }
            }
            return false;
        }
    }

    // Cuts the text and appends "..." when it is wider than maxWidth
    private static final byte[] ellipsize(byte[] text, int font, int maxWidth) {
        // Lowering maxWidth by one keeps at least one pixel of margin.
        maxWidth--;
        if (textWidth(text, font) <= maxWidth) {
            return text;
        }
        int ellipsisWidth = textWidth("...".getBytes(), font);
        int cut;
        // Starting at 4, cut grows while the prefix plus "..." still fits, then steps back one.
        // Example: maxWidth 40 gives a limit of 39; with characters 6 wide and "..." 9 wide, cut 5
        // gives 30 + 9 = 39 and fits, cut 6 gives 45 and stops, so 5 characters are kept and the
        // result is 39 wide.
        for (cut = 4; cut < text.length && ellipsisWidth + textWidth(text, 0, cut, font) <= maxWidth; cut++)
            ;
        cut--;
        byte[] out = new byte[cut + 3];
        int k;
        for (k = 0; k < cut; k++) {
            out[k] = text[k];
        }
        for (; k < out.length; k++) {
            // 46 is the ASCII code for '.', filling the last three bytes.
            out[k] = 46;
        }
        return out;
    }

    private static final String padString(String s, int count) {
        for (int k = 0; k < count; k++) {
            s = new StringBuffer().append(s).append('\0').toString();
        }
        return s;
    }

    // Builds a text screen with an optional header and a scrollable body
    private static final void buildPlayScreen(MenuScreen screen, int headerId, int bodyId, int bodyStyle) {
        Rect rect = new Rect();
        Widget top;
        (top = Widget.create(screen, Game.boardRect, 256, -1)).attrs = new int[4];
        top.attrs[0] = Game.packItem(9, 0, 0);
        // The four frames are placed at offsets (0,0), (112,0), (0,125) and (112,125) on the board
        // widget, one per quarter of the 224 × 250 board.
        top.attrs[1] = Game.packItem(536870921, 112, 0);
        top.attrs[2] = Game.packItem(268435465, 0, 125);
        top.attrs[3] = Game.packItem(805306377, 112, 125);
        screen.addWidget(top);
        top.command = 801;
        rect.copyFrom(Game.boardRect);
        // Its four frames sit 5 pixels in from each corner of the board, using the width and
        // height of rect, which was just copied from boardRect.
        Widget bottom = Widget.create(screen, rect, 2,
                new int[][]{{-1},
                        {Game.packItem(11, 5, 7), Game.packItem(11, rect.width - 12 - 5 - 1, 8), Game.packItem(11, 5, rect.height - 12 - 8 + 3),
                                Game.packItem(11, rect.width - 12 - 5 - 1, rect.height - 12 - 8 + 3)}}, 300, 50);
        screen.addWidget(bottom);
        bottom.command = 803;
        bottom.layout();
        if (headerId != -1) {
            byte[] headerText = resourceLoader.loadResource(headerId);
            // With a header, the body starts below it: for a 20-pixel header its height is 250 −
            // 21 − 20 − 8 − 9 − 11 − 5 = 176, and its width is always 224 − 40 = 184.
            rect.setBounds(20, 21, Game.boardRect.width - 20 - 20, fontHeight(257));
            rect.inset(Game.boardRect, 16);
            Widget header = Widget.createText(screen, rect, headerText, 4, 257);
            top.addChild(header);
            rect.setBounds(Game.boardRect.x + 20, Game.boardRect.y + header.getHeight() + 8, Game.boardRect.width - 20 - 20,
                    Game.boardRect.height - 21 - header.height - 8 - 9 - 11 - 5);
            // The height is rounded down to a whole number of fontHeight(0) rows; for example, 176
            // with a row of 18 becomes 162.
            rect.resize(-1, rect.height / fontHeight(0) * fontHeight(0));
        } else {
            // Without a header the body is 250 − 22 − 5 = 223 high before rounding, starting at
            // 28, 26.
            rect.setBounds(Game.boardRect.x + 20, Game.boardRect.y + 11, Game.boardRect.width - 20 - 20, Game.boardRect.height - 22 - 5);
            rect.resize(-1, rect.height / fontHeight(0) * fontHeight(0));
            rect.inset(Game.boardRect, -2147483616);
        }
        Widget body = Widget.create(screen, rect, 1056, -1);
        screen.addWidget(body);
        body.command = 802;
        // The body gets focus, so input goes to the text area rather than to the frame widgets.
        screen.focusedItem = body;
        // The text child is built at 0, 0 and added under body, not at the body's screen position.
        rect.moveTo(0, 0);
        Widget content = Widget.createText(screen, rect, resourceLoader.loadResource(bodyId), bodyStyle, 0);
        // Chooses between two setups depending on whether the text is shorter than the body area.
        if (body.height > content.height) {
            content.attach(body, 32);
        } else {
            body.flags = 33554434;
        }
        body.addChild(content);
        // The back widget is 32 by 67, fitted into the board and then moved to 15 above the
        // board's bottom.
        rect.resize(32, 67);
        rect.fitTo(Game.boardRect);
        rect.moveTo(rect.x, Game.boardRect.bottom() - 15);
        Widget back;
        (back = Widget.createEmpty(screen, rect, 10)).command = 804;
        screen.addWidget(back);
    }

    private static final void buildTimerScreen(MenuScreen screen) {
        Rect rect = new Rect();
        Rect panelBounds;
        (panelBounds = new Rect()).resize(118, 57);
        panelBounds.inset(Game.displayRect, 16);
        // The panel is 118 × 57 and sits 7 above the bottom of the 281-pixel play area, at y 281 −
        // 57 − 7 = 217.
        panelBounds.y = 281 - panelBounds.height - 7;
        Rect arrowRect;
        (arrowRect = new Rect()).resize(62, 55);
        // Each 62 × 55 arrow overlaps the panel by 11 pixels and ends 3 pixels below it: y = 217 +
        // 57 − 55 + 3 = 222.
        arrowRect.moveTo(panelBounds.x - arrowRect.width + 11, panelBounds.y + panelBounds.height - arrowRect.height + 3);
        Widget leftArrow = Widget.create(screen, arrowRect, 258, 40);
        screen.addWidget(leftArrow);
        leftArrow.command = 1349;
        arrowRect.x = panelBounds.right() - 11;
        Widget rightArrow = Widget.create(screen, arrowRect, 258, 536870952);
        screen.addWidget(rightArrow);
        rightArrow.command = 1350;
        int slot;
        // Indices 6 and up map to saved block 6 when bonusMode is on, otherwise to 7.
        if ((slot = Game.selectedIndex) >= 6) {
            slot = Game.bonusMode ? 6 : 7;
        }
        int seconds = blocks[slot].getSeconds();
        // Same minutes:seconds format as formatTime: 65 seconds gives "1:" + "0" + "5" = "1:05".
        byte[] timeText = new String(new StringBuffer().append(seconds / 60).append(":")
                .append(seconds % 60 / 10 == 0 ? "0" : "").append(seconds % 60).toString()).getBytes();
        rect.setBounds(12, 25, 37, 11);
        rect.offset(-3, -2);
        Widget leftLabel = Widget.createText(screen, rect, timeText, 1, 94);
        leftArrow.addChild(leftLabel);
        rect.offset(11, 0);
        Widget rightLabel = Widget.createText(screen, rect, timeText, 1, 94);
        rightArrow.addChild(rightLabel);
        Widget panel = Widget.create(screen, panelBounds, 2, 39);
        screen.addWidget(panel);
        screen.focusedItem = panel;
        panel.command = 1348;
        rect.setBounds(10, 5, panel.width, Game.fontHeight(95));
        Widget titleLabel;
        (titleLabel = Widget.createText(screen, rect, concat(resourceLoader.loadResource(100), "100".getBytes()), 1, 95)).command = 253;
        panel.addChild(titleLabel);
        rect.setBounds(12, 38, 45, 12);
        int totalMs = seconds * 1000;
        // Adding 999 makes the millisecond total round up: 65 seconds becomes 65999.
        totalMs += 999;
        Widget leftSpinner;
        (leftSpinner = Widget.createSpinner(screen, rect, 70, 999, totalMs, 200, Game.packItem(42, 1, 2), -1, 0)).command = 250;
        panel.addChild(leftSpinner);
        rect.setBounds(62, 38, 45, 12);
        Widget rightSpinner;
        (rightSpinner = Widget.createSpinner(screen, rect, 70, 999, totalMs, 200, Game.packItem(41, 1, 2), 37, 0)).command = 251;
        panel.addChild(rightSpinner);
        // Each spinner is linked to the time label on its arrow, and the right label is linked to
        // the title.
        leftSpinner.link = leftLabel;
        rightSpinner.link = rightLabel;
        rightLabel.link = titleLabel;
        // rect keeps the arrow's laid-out position before x is moved onto the panel edge, and
        // addEffect is given that saved rectangle.
        rect.copyFromWidget(leftArrow);
        leftArrow.x = panel.x;
        Game.addEffect(leftArrow, rect, 1, 500, 300);
        rect.copyFromWidget(rightArrow);
        rightArrow.x = panel.right() - rightArrow.width;
        Game.addEffect(rightArrow, rect, 1, 500, 300);
    }

    private static final void buildOptionsScreen(MenuScreen screen, int mode) {
        // The two column x positions come from slidePositions entries 2 and 3, so slidePositions
        // must be filled before this runs.
        Rect rect = new Rect(Game.slidePositions[2], 11, 107, 256);
        Widget first;
        (first = Widget.createEmpty(screen, rect, -1)).attrs = new int[2];
        first.attrs[0] = Game.packItem(19, 0, 0);
        first.attrs[1] = Game.packItem(268435475, 0, 128);
        screen.addWidget(first);
        first.command = 212;
        rect.setBounds(Game.slidePositions[3], 11, 148, 256);
        Widget second;
        (second = Widget.createEmpty(screen, rect, -1)).attrs = new int[2];
        second.attrs[0] = Game.packItem(20, 0, 0);
        second.attrs[1] = Game.packItem(268435476, 0, 128);
        screen.addWidget(second);
        second.command = 213;
        rect.setBounds(0, 0, 240, 280);
        Widget third;
        (third = Widget.createEmpty(screen, rect, -1)).attrs = new int[4];
        third.attrs[0] = Game.packItem(12, 0, 12);
        third.attrs[1] = Game.packItem(536870924, 225, 12);
        third.attrs[2] = Game.packItem(13, 0, 0);
        third.attrs[3] = Game.packItem(268435469, 0, 268);
        screen.addWidget(third);
        rect.setBounds(0, 0, 240, 280);
        Widget panel = Widget.create(screen, rect, 256, -1);
        screen.addWidget(panel);
        panel.command = 999;
        // Tables 13 and 14 of dataTable must each have at least 32 entries, one x and one y per
        // frame.
        int[] xs = dataTable.getTable(13);
        int[] ys = dataTable.getTable(14);
        int[] frames = new int[32];
        for (int k = 0; k < frames.length; k++) {
            frames[k] = packItem(0, xs[k], ys[k]);
        }
        rect.copyFromWidget(panel);
        rect.moveTo(0, 0);
        int y = 60;
        // Mode 0 moves the grid down to y 100; any other mode uses 60, and the slot-mask table is
        // 15 + mode.
        if (mode == 0) {
            y = 100;
        }
        Widget grid;
        (grid = Widget.createGrid(screen, rect, 2, buildSlotMasks(15 + mode, frames), y, 55)).layout();
        panel.addChild(grid);
    }

}
