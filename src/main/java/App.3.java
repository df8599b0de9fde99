/*
 * Draws text with bitmap fonts, keeps player data in a record store, and builds several menu
 * screens out of MenuItem trees. loadFont fills parallel static tables for each font: sorted
 * character codes, glyph records, placeholder heights and space widths. A font handle packs the
 * table index in its high byte and the image index in its low byte. drawText stores both halves in
 * fontIndex and fontImage before drawGlyph reads them. The save store holds four records that
 * createSaveStore adds and the load and save methods then read or rewrite, chosen by flag bits.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class App extends Canvas implements Runnable, PlayerListener {
  private static long timestamp;

  private static final Random random = new Random();

  /**
   * Sprite sheets for the font parts; drawGlyph picks one by the low byte of the font handle.
   */
  public static Image[] images = new Image[137];

  public static final int[][] imageSizes = new int[137][2];

  public static DataBank texts;

  private static DataBank activeScreen;

  public static DataBank[] banks;

  public static DataBank activeBank;

  public static SoftKeyBar activeMenu = null;
  public static final Rect fullScreenRect = new Rect(0, 0, 176, 220);
  /**
   * The bottom bar covers y 209 to 219, so the screen builders keep their content above y 209.
   */
  public static final Rect bottomBarRect = new Rect(0, 209, 176, 11);
  public static Rect contentRect = new Rect(6, 15, 164, 178);

  public static int[] bubbleOffsets;

  private static long hideTime;

  private static int loadProgress;

  public static boolean hintsOn;

  public static int bankIndex;

  public static boolean isQuestion;

  public static String cheatName;

  public static boolean prefillBanks;

  /**
   * Up to eight saved names; null marks an empty slot. Each is stored as a 10-byte NUL-padded
   * field in record 1.
   */
  private static byte[][] slotNames = new byte[8][];

  /**
   * One value per name slot, stored as the four bytes that follow each name; loading turns any
   * value of 118 or more into -2.
   */
  private static int[] pictureIds = new int[8];
  private static boolean[] canSkip = new boolean[8];
  private static boolean[] yetToPlay = new boolean[8];
  public static int winner;
  /**
   * Per font table, the height of the filled box drawn in place of a missing glyph.
   */
  private static final int[] fontHeights = new int[4];
  /**
   * Per font table, the advance used for a space; loadFont sets 4, and table 3 always gets 2.
   */
  private static final int[] spaceWidths = new int[4];

  /**
   * Per font table and glyph: byte 0 is the part count, byte 1 a left offset subtracted from x,
   * byte 2 the width (the advance is width + 1), then six bytes per part: source x, source y,
   * width, height, x offset, y offset.
   */
  private static byte[][][] glyphData = new byte[4][][];

  /**
   * Character codes in the order the font data lists them; findGlyph's binary search only works if
   * they are ascending.
   */
  private static char[][] fontCharTables = new char[4][];
  /**
   * fontIndex is the font table and fontImage the image index, both set by drawText for drawGlyph to
   * read.
   */
  private static int fontIndex;
  private static int fontImage;
  private static int returnState;
  private static int[] effectDurations = new int[21];

  /**
   * Reads one font table starting at offset: a 2-byte glyph count, a 2-byte placeholder height,
   * then for each glyph a 2-byte character code followed by its record. A table already loaded is
   * kept and true is returned at once. Any other load also returns true.
   */
  public static final boolean loadFont(byte[] data, int font, int offset) {
    if (fontCharTables[font] != null) {
      return true;
    }

    int pos = offset;

    char count = makeChar(data[pos], data[pos + 1]);
    fontCharTables[font] = new char[count];
    glyphData[font] = new byte[count][];
    pos += 2;

    fontHeights[font] = makeChar(data[pos], data[pos + 1]);
    spaceWidths[font] = 4;
    spaceWidths[3] = 2;

    pos += 2;

    for (int i = 0; i < count; i++) {
      char c = makeChar(data[pos], data[pos + 1]);
      fontCharTables[font][i] = c;
      pos += 2;
      byte parts = data[pos];

      // The record starts at the part-count byte, so a glyph with 2 parts takes 3 + 2 * 6 = 15
      // bytes and its record index 0 is the count.
      int length = 3 + parts * 6;
      glyphData[font][i] = new byte[length];
      System.arraycopy(data, pos, glyphData[font][i], 0, length);
      // Passes the first four bytes of each part (source x, source y, width, height) through
      // unsignedByte. Parts are counted from the end of the record: for one part, j = 0 touches
      // indices 6, 5, 4 and 3.
      for (int j = 0; j < parts; j++) {
        for (int k = 1; k <= 4; k++) {
          glyphData[font][i][glyphData[font][i].length - j * 6 - 2 - k] = (byte)unsignedByte(glyphData[font][i][glyphData[font][i].length - j * 6 - 2 - k]);
        }
      }

      // Skips the record. With the 2 bytes of the code already skipped, each glyph takes 2 +
      // length bytes of the data.
      pos += length;
    }
    return true;
  }

  /**
   * Binary search of the table named by font >> 8. It returns the glyph's index, or -1 when the
   * character lies outside the table's first and last codes or is not found.
   */
  private static final int findGlyph(char ch, int font) {
    char[] chars = fontCharTables[font >> 8];

    if (ch < chars[0] || ch > chars[chars.length - 1]) {
      return -1;
    }

    int low = 0;
    int high = chars.length;
    int mid = chars.length / 2;

    // Example with codes {A, B, C} and ch 'C': mid starts at 1, 'B' < 'C' gives low = 2, then mid
    // = (2 + 3) / 2 = 2, which matches.
    do {
      if (chars[mid] == ch) {
        return mid;
      }

      if (chars[mid] < ch) {
        low = mid + 1;
      } else if (chars[mid] > ch) {
        high = mid - 1;
      }

      // If high falls to -1 or low passes the last index, chars[low] throws, and that is also
      // treated as not found.
      try {
        if (low >= high &&
          chars[low] != ch && ch != ' ') {
          return -1;
        }
      } catch (Exception exception) {
        return -1;
      }

      mid = (low + high) / 2;
    } while (true);
  }

  /**
   * Draws every part of one glyph from the current image and returns the horizontal advance. It
   * relies on fontIndex and fontImage, which only drawText sets.
   */
  private static final int drawGlyph(char ch, int x, int y, Graphics g, int font) {
    int glyph = findGlyph(ch, font);

    if (glyph < 0) {
      // An unknown character becomes a green 5-pixel-wide box, as tall as the table's placeholder
      // height, and advances 5.
      g.setColor(65280);
      g.fillRect(x, y, 5, fontHeights[fontIndex]);
      return 5;
    }

    x -= glyphData[fontIndex][glyph][1];

    int offset = 1;
    for (int i = 0; i < glyphData[fontIndex][glyph][0]; i++) {

      int baseline = 0;

      // Parts are bottom-aligned on a fixed baseline per table: 15 for table 1, 9 for table 2, 11
      // otherwise.
      if (fontIndex == 1) {
        baseline = 15;
      } else if (fontIndex == 2) {
        baseline = 9;
      } else {
        baseline = 11;
      }
      // Source x and y are read unsigned. Example: table 2 with part height 7 and y offset 0 puts
      // the part's top at y + 2 and its bottom at y + 9.
      g.drawRegion(images[fontImage], glyphData[fontIndex][glyph][offset + 2] & 0xFF, glyphData[fontIndex][glyph][offset + 3] & 0xFF, glyphData[fontIndex][glyph][offset + 4], glyphData[fontIndex][glyph][offset + 5], 0, x + glyphData[fontIndex][glyph][offset + 6], y + baseline - glyphData[fontIndex][glyph][offset + 5] + glyphData[fontIndex][glyph][offset + 7], 0);

      offset += 6;
    }
    return glyphData[fontIndex][glyph][2] + 1;
  }

  /**
   * Draws text[start] up to end - 1, starting at x. The font handle's high byte picks the table
   * and its low byte picks the image. Line breaks are skipped, not wrapped.
   */
  public static final void drawText(byte[] text, int start, int end, int x, int y, Graphics g, int font) {
    fontIndex = font >> 8;
    fontImage = font & 0xFF;

    int glyph = findGlyph((char)text[start], font);
    int dx = 0;

    // Starting dx at the first glyph's left offset cancels the offset drawGlyph subtracts, so the
    // first glyph lands exactly at x.
    if (glyph != -1) {
      dx = glyphData[fontIndex][glyph][1];
    }

    for (int i = start; i < end; i++) {
      char c = (char)text[i];

      if (c != '\r' && c != '\n')
      {
        if (c == ' ') {
          dx += spaceWidths[fontIndex];
        } else {
          dx += drawGlyph(c, x + dx, y, g, font);
        }
      }
    }
  }

  public static final int measureText(byte[] text, int font) {
    return measureRange(text, 0, text.length, font);
  }

  /**
   * Adds width + 1 for each known glyph and the table's space width for each space. Characters not
   * found add nothing here, although drawGlyph advances 5 for them.
   */
  public static final int measureRange(byte[] text, int start, int end, int font) {
    int width = 0;

    for (int i = start; i < end; i++) {

      char c = (char)text[i];

      if (c == ' ') {
        width += spaceWidths[font >> 8];
      } else {

        int glyph = findGlyph(c, font);

        if (glyph == -1) {
          continue;
        }
        width += glyphData[font >> 8][glyph][2] + 1;
      }
    }

    return width;
  }

  /**
   * Only a space is handled without lookup. A byte not in the font table adds nothing, as in
   * measureRange.
   */
  public static final int measureChar(byte ch, int font) {
    if (ch == 32) {
      return spaceWidths[font >> 8];
    }

    int glyph = findGlyph((char)ch, font);

    return glyph == -1 ? 0 : glyphData[font >> 8][glyph][2] + 1;
  }

  public static final byte[] concatBytes(byte[] first, byte[] second) {
    byte[] result = new byte[first.length + second.length];
    System.arraycopy(first, 0, result, 0, first.length);
    System.arraycopy(second, 0, result, first.length, second.length);
    return result;
  }

  /**
   * Formats seconds as minutes:seconds with two-digit seconds, e.g. 125 gives "2:05" and 600 gives
   * "10:00".
   */
  public static final byte[] formatTime(int seconds) {
    String str = "";
    str = new StringBuffer().append(str).append(seconds / 60).append(":").toString();
    if (seconds % 60 < 10) {
      str = new StringBuffer().append(str).append("0").toString();
    }
    str = new StringBuffer().append(str).append(seconds % 60).toString();
    return str.getBytes();
  }

  /**
   * Opens the store, creating it if needed. If it has no records, adds the names record (112 bytes
   * = 8 × 14), the 1-byte flag record, and two 2186-byte banks, which become records 1 to 4.
   * Returns false only when it has just filled an empty store.
   */
  private static final boolean createSaveStore() {
    RecordStore store = null;
    boolean existed = true;

    try {
      store = RecordStore.openRecordStore("AMATruthOrDare", true);
      if (store.getNumRecords() < 1) {
        byte[] data = new byte[112];
        store.addRecord(data, 0, data.length);

        // hintsOn becomes true in memory, while the stored flag byte stays 0.
        hintsOn = true;
        data = new byte[1];
        store.addRecord(data, 0, data.length);

        DataBank bank = null;

        data = new byte[2186];
        bank = new DataBank(null);
        banks[6] = bank;
        // When prefillBanks is set, each new bank gets nine pairs appended. Each pair reads bank 0,
        // and bankIndex is left at 0 afterwards.
        if (prefillBanks) {
          for (int i = 0; i < 9; i++) {
            bankIndex = 0;
            bank.append(DataBank.availableIds());
            bank.append(banks[bankIndex].get(DataBank.lastIndex + 1));
          }
        }
        bank.write(data);
        store.addRecord(data, 0, data.length);

        data = new byte[2186];
        bank = new DataBank(null);
        banks[7] = bank;
        if (prefillBanks) {
          for (int i = 0; i < 9; i++) {
            bankIndex = 0;
            bank.append(DataBank.hasData());
            bank.append(banks[bankIndex].get(DataBank.lastIndex + 1));
          }
        }
        bank.write(data);
        store.addRecord(data, 0, data.length);
        existed = false;
      } else {
        existed = true;
      }
    } catch (RecordStoreException recordStoreException) {
      // the result keeps the value it had when the error occurred
    } finally {
      try {
        store.closeRecordStore();
      } catch (Exception exception) {}
    }

    return existed;
  }

  /**
   * Reads only the parts picked by flags: bit 1 for names and values (record 1), bit 2 for hintsOn
   * (record 2), bit 4 for banks 6 and 7 (records 3 and 4). It always returns false. An error stops
   * the reading, and whatever was already read stays in place.
   */
  private static final boolean loadSaveData(int flags) {
    RecordStore store = null;

    try {
      store = RecordStore.openRecordStore("AMATruthOrDare", false);
      int pos = 0;
      byte[] record = null;

      if ((flags & 0x1) != 0) {
        // eight entries: a zero-padded 10-byte name followed by four value bytes
        record = store.getRecord(1);
        pos = 0;
        byte[] name = new byte[10];

        for (int i = 0; i < 8; i++) {
          // A name whose first byte is 0 marks an empty slot.
          if (record[pos] == 0) {
            slotNames[i] = null;
          } else {

            System.arraycopy(record, pos, name, 0, 10);

            int length = 0;
            // Trims at the first NUL, e.g. "BOB" followed by seven zeros gives a 3-byte name.
            for (length = 0; length < name.length && name[length] != 0; length++);
            slotNames[i] = new byte[length];
            System.arraycopy(name, 0, slotNames[i], 0, length);
          }
          pos += 10;

          pictureIds[i] = 0;
          pictureIds[i] = pictureIds[i] | unsignedByte(record[pos++]);
          pictureIds[i] = pictureIds[i] | unsignedByte(record[pos++]) << 8;
          pictureIds[i] = pictureIds[i] | unsignedByte(record[pos++]) << 16;
          pictureIds[i] = pictureIds[i] | unsignedByte(record[pos++]) << 24;

          if (pictureIds[i] >= 118) {
            pictureIds[i] = -2;
          }
        }
      }

      if ((flags & 0x2) != 0) {
        record = store.getRecord(2);
        hintsOn = (record[0] == 1);
      }

      if ((flags & 0x4) != 0) {
        record = store.getRecord(3);
        // Banks 6 and 7 are replaced by new objects, so references held to the old banks no longer
        // see saved data.
        banks[6] = new DataBank(new ByteArrayInputStream(record));
        record = store.getRecord(4);
        banks[7] = new DataBank(new ByteArrayInputStream(record));
      }

    } catch (Exception exception) {
    } finally {

      try {
        if (store != null) {
          store.closeRecordStore();
        }
      } catch (Exception exception) {}
    }

    return false;
  }

  /**
   * Writes the parts picked by the same flag bits that loadSaveData reads, in the same layout.
   * setRecord needs records 1 to 4 to exist already, so createSaveStore must have run first. It
   * returns true on success and false, with the store closed, on any exception.
   */
  private static final boolean saveSaveData(int flags) {
    RecordStore store = null;

    try {
      store = RecordStore.openRecordStore("AMATruthOrDare", false);
      int pos = 0;
      byte[] data = null;

      if ((flags & 0x1) != 0) {
        data = new byte[112];

        pos = 0;

        for (int i = 0; i < 8; i++) {

          byte[] name = slotNames[i];
          if (name == null) {
            name = new byte[10];
            for (int j = 0; j < name.length; j++) {
              name[j] = 0;
            }
          }

          // A short name is padded with NUL characters to 10 bytes, e.g. "BOB" gains seven, so
          // every slot stays 14 bytes apart.
          if (name.length < 10)
            name = padRight(new String(name), 10 - name.length).getBytes();
          System.arraycopy(name, 0, data, pos, name.length);
          pos += 10;

          data[pos++] = (byte)(pictureIds[i] & 0xFF);
          data[pos++] = (byte)(pictureIds[i] >> 8 & 0xFF);
          data[pos++] = (byte)(pictureIds[i] >> 16 & 0xFF);
          data[pos++] = (byte)(pictureIds[i] >> 24 & 0xFF);
        }
        store.setRecord(1, data, 0, data.length);
      }

      if ((flags & 0x2) != 0) {
        data = new byte[1];
        // Only 1 and 0 are written, matching the test for 1 when the flag is read back.
        data[0] = (byte)(hintsOn ? 1 : 0);
        store.setRecord(2, data, 0, data.length);
      }

      if ((flags & 0x4) != 0) {
        data = new byte[2186];
        banks[6].write(data);
        store.setRecord(3, data, 0, data.length);

        data = new byte[2186];
        banks[7].write(data);
        store.setRecord(4, data, 0, data.length);
      }

      store.closeRecordStore();
      return true;
    } catch (Exception exception) {
      if (store != null) {
        try {
          store.closeRecordStore();
        } catch (Exception exception1) {}
      }

      return false;
    }
  }

  /**
   * Returns text itself if it fits in maxWidth - 1 pixels. Otherwise it returns the longest prefix
   * that fits together with a trailing "...". At least 3 characters are kept even when none fit.
   */
  private static final byte[] truncateText(byte[] text, int font, int maxWidth) {
    maxWidth--;
    int width = measureText(text, font);

    if (width <= maxWidth) {
      return text;
    }

    int ellipsisWidth = measureText("...".getBytes(), font);
    int length;
    // The loop stops at the first length that no longer fits. Example: if 6 characters plus "..."
    // fit but 7 do not, it stops at 7, length becomes 6 and the result is 9 bytes.
    for (length = 4; length < text.length &&
      ellipsisWidth + measureRange(text, 0, length, font) <= maxWidth; length++);

    length--;

    byte[] result = new byte[length + "...".length()];

    int i;
    for (i = 0; i < length; i++) {
      result[i] = text[i];
    }

    for (; i < result.length; i++) {
      // 46 is the byte for '.', which fills the three ellipsis places.
      result[i] = 46;
    }
    return result;
  }

  /**
   * Appends count NUL characters to s; saveSaveData uses it to pad names to the fixed 10-byte
   * field.
   */
  private static final String padRight(String s, int count) {
    for (int i = 0; i < count; i++) {
      s = new StringBuffer().append(s).append('\0').toString();
    }

    return s;
  }

  /**
   * Builds a framed text screen inside contentRect: a background with id 801, a border with 803, a
   * focused text area with 802, and an icon with 804. titleId -1 leaves out the title, so the text
   * area starts higher and is taller.
   */
  private static final void buildEndScreen(SoftKeyBar bar, int titleId, int textId, int textStyle) {
    Rect rect = new Rect();
    MenuItem background = MenuItem.create(bar, contentRect, 256, -1);
    background.values = new int[4];
    background.values[0] = 25;
    background.values[1] = packRgb(33554457, 82, 0);
    background.values[2] = packRgb(50331673, 82, 88);
    background.values[3] = packRgb(16777241, 0, 88);
    bar.addItem(background);
    background.id = 801;

    rect.copyFrom(contentRect);

    // The four packed values place corner pieces 3 and width - 13 across, 4 and height - 13 down,
    // inside the frame.
    MenuItem border = MenuItem.create(bar, rect, 2, new int[][] { { -1 }, { packRgb(30, 3, 4), packRgb(30, rect.width - 9 - 3 - 1, 4), packRgb(30, 3, rect.height - 9 - 4), packRgb(30, rect.width - 9 - 3 - 1, rect.height - 9 - 4) } }, 300, 50);

    bar.addItem(border);
    border.id = 803;
    border.layout();

    if (titleId != -1) {
      byte[] titleText = texts.get(titleId);
      rect.set(9 + 5, 16, contentRect.width - 9 - 5 - 12, fontHeight(257));
      rect.alignTo(contentRect, 16);
      MenuItem title = MenuItem.create(bar, rect, titleText, 4, 257);
      background.addChild(title);
      // The text area starts 10 pixels below the title's bottom, and its height is what remains of
      // contentRect after the title, the gaps and the margins.
      rect.set(contentRect.left + 9 + 5, contentRect.top + title.bottom() + 10, contentRect.width - 9 - 5 - 12, contentRect.height - 16 - title.height - 10 - 9 - 11);
      // Rounds the height down to a whole multiple of fontHeight(0), e.g. 130 becomes 120 if that
      // returned 12.
      rect.setSizeClamped(-1, rect.height / fontHeight(0) * fontHeight(0));
    }
    else {

      rect.set(contentRect.left + 9 + 5, contentRect.top + 11, contentRect.width - 12 - 12, contentRect.height - 11 - 11);

      rect.setSizeClamped(-1, rect.height / fontHeight(0) * fontHeight(0));
      rect.alignTo(contentRect, -2147483616);
    }

    MenuItem textArea = MenuItem.create(bar, rect, 1056, -1);
    bar.addItem(textArea);
    textArea.id = 802;
    bar.focused = textArea;

    rect.moveTo(0, 0);
    MenuItem text = MenuItem.create(bar, rect, texts.get(textId), textStyle, 0);
    // The two branches depend on whether the text area is taller than the text item.
    if (textArea.height > text.height) {
      text.attach(textArea, 32);
    } else {
      textArea.flags = 33554436;
    }
    textArea.addChild(text);

    // The icon is 23 × 49, centered in contentRect and then placed 15 pixels above its bottom.
    rect.setSizeClamped(37 - 14, 61 - 12);
    rect.centerIn(contentRect);
    rect.moveTo(rect.left, contentRect.bottom() - 15);
    MenuItem icon = MenuItem.createIcon(bar, rect, 29);
    icon.id = 804;
    bar.addItem(icon);
  }

  /**
   * Builds the timer screen. A panel of 87 × 41 sits 7 pixels above the bottom bar (top = 209 - 41
   * - 7 = 161), with two 53 × 43 buttons that overlap its left and right edges by 11 pixels. Each
   * button has a copy of the duration label, and the panel holds a title and two sliders.
   */
  private static final void buildTimeScreen(SoftKeyBar bar) {
    Rect rect = new Rect();
    Rect panelRect = new Rect();
    panelRect.setSizeClamped(87, 41);
    panelRect.alignTo(fullScreenRect, 16);
    panelRect.top = 209 - panelRect.height - 7;

    Rect buttonRect = new Rect();
    buttonRect.setSizeClamped(53, 43);
    buttonRect.moveTo(panelRect.left - buttonRect.width + 11, panelRect.top + panelRect.height - buttonRect.height + 3);
    MenuItem leftButton = MenuItem.create(bar, buttonRect, 258, 60);
    bar.addItem(leftButton);
    leftButton.id = 1349;
    buttonRect.left = panelRect.right() - 11;
    MenuItem rightButton = MenuItem.create(bar, buttonRect, 258, 61);
    bar.addItem(rightButton);
    rightButton.id = 1350;

    // Bank indexes 6 and above collapse to bank 6 when isQuestion is set and to bank 7 otherwise.
    int bank = bankIndex;
    if (bank >= 6) {
      bank = isQuestion ? 6 : 7;
    }

    int duration = banks[bank].getDuration();

    String str = "";
    str = new StringBuffer().append(str).append(duration / 60).toString();
    str = new StringBuffer().append(str).append(":").toString();
    // Same m:ss form as formatTime, e.g. a duration of 65 gives "1:05".
    str = new StringBuffer().append(str).append((duration % 60 / 10 == 0) ? "0" : "").toString();
    str = new StringBuffer().append(str).append(duration % 60).toString();
    byte[] timeText = str.getBytes();
    rect.set(9, 20, 30, 11);
    MenuItem leftLabel = MenuItem.create(bar, rect, timeText, 1, 514);
    leftButton.addChild(leftLabel);
    rect.offset(8, 0);
    MenuItem rightLabel = MenuItem.create(bar, rect, timeText, 1, 514);
    rightButton.addChild(rightLabel);

    MenuItem panel = MenuItem.create(bar, panelRect, 2, 59);
    bar.addItem(panel);
    bar.focused = panel;
    panel.id = 1348;

    rect.set(10, 3, panel.width, fontHeight(0x1 | 0x80 | 0x4));
    MenuItem title = MenuItem.create(bar, rect, concatBytes(texts.get(101), "100".getBytes()), 1, 133);

    title.id = 253;
    panel.addChild(title);

    rect.set(8, 27, 34, 8);
    // The sliders run up to the duration in thousandths plus 999, e.g. 75 gives 75999.
    int maxValue = duration * 1000 + 999;

    MenuItem leftSlider = MenuItem.create(bar, rect, 70, 999, maxValue, 200, packRgb(
          63, 1, 2), -1, 0);
    leftSlider.id = 250;
    panel.addChild(leftSlider);
    rect.set(44, 27, 33, 8);
    MenuItem rightSlider = MenuItem.create(bar, rect, 70, 999, maxValue, 200, packRgb(
          62, 1, 2), 57, 0);
    rightSlider.id = 251;
    panel.addChild(rightSlider);

    // The links chain each slider to its button's label, and the right label on to the title.
    leftSlider.link = leftLabel;
    rightSlider.link = rightLabel;
    rightLabel.link = title;

    // rect keeps each button's place before its left edge is moved to the panel edge; both are
    // then passed to buildPageMenu.
    rect.copyFrom(leftButton);
    leftButton.left = panel.left;
    queueEffect(leftButton, rect, 1, 500, 300);

    rect.copyFrom(rightButton);
    rightButton.left = panel.right() - rightButton.width;
    queueEffect(rightButton, rect, 1, 500, 300);
  }

  /**
   * Builds the level-select screen: two side panes placed by bubbleOffsets[2] and [3], a
   * full-screen backdrop, and a container with id 999 holding the list for the chosen level.
   */
  private static final void buildLevelSelect(SoftKeyBar bar, int level) {
    Rect rect = new Rect(bubbleOffsets[2], 9, 77, 190);
    MenuItem leftPane = MenuItem.createIcon(bar, rect, 35);

    bar.addItem(leftPane);
    leftPane.id = 212;
    rect.set(bubbleOffsets[3], 9, 111, 190);
    MenuItem rightPane = MenuItem.createIcon(bar, rect, 36);

    bar.addItem(rightPane);
    rightPane.id = 213;
    rect.set(0, 0, 176, 209);
    bar.addItem(MenuItem.createIcon(bar, rect, 31));

    rect.set(0, 0, 176, 209);
    MenuItem container = MenuItem.create(bar, rect, 256, -1);
    bar.addItem(container);
    container.id = 999;

    // Value lists 13 and 14 of activeBank are read as 32 x and y coordinates, so each must hold at
    // least 32 entries.
    int[] xs = activeBank.getValues(13);
    int[] ys = activeBank.getValues(14);
    int[] positions = new int[32];
    for (int i = 0; i < positions.length; i++) {
      positions[i] = packRgb(0, xs[i], ys[i]);
    }
    rect.copyFrom(container);
    rect.moveTo(0, 0);

    int rowHeight = 60;
    // Level 0 uses 100-pixel rows and every other level 60; the rows come from list 15 + level.
    if (level == 0)
      rowHeight = 100;
    MenuItem list = MenuItem.create(bar, rect, 2, buildItemRows(15 + level, positions), rowHeight, 55);

    list.layout();
    container.addChild(list);
  }
}
