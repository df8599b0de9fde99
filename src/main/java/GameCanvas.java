import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  private static long startTime;
  private static long lastTime;
  public static long elapsedTime;
  private static final Random random = new Random();
  public static Image[] images = new Image[126];
  public static final int[][] cellSizes = new int[126][2];
  public static ResourceArchive resources;
  private static ResourceArchive auxArchive;
  public static ResourceArchive textArchive;
  public static ResourceArchive[] entities;
  public static ResourceArchive levelArchive;

  public static Screen currentScreen = null;
  public static Screen nextLayer = null;

  /**
   * The 209-pixel play area sits above an 11-pixel softkey strip; together they fill the 220-pixel
   * full rect.
   */
  public static final Rect screenRect = new Rect(0, 0, 176, 209);
  public static final Rect fullRect = new Rect(0, 0, 176, 220);
  public static final Rect softkeyRect = new Rect(0, 209, 176, 11);
  public static final Rect titleRect = new Rect(17, 20, 142, 37);
  public static final Rect bodyRect = new Rect(17, 62, 142, 112);
  public static Rect contentRect = new Rect(6, 15, 164, 178);
  public static Rect tempRect = new Rect();

  public static boolean busy2 = false;

  public static int[] easeCurve;
  public static int[] layout;

  private static long pauseTime;
  private static long resumeTime;
  private static int frameCount;
  public static boolean altLabel;
  public static boolean paused;
  public static int bankIndex;
  public static boolean actionPending;
  public static boolean running;
  public static boolean busy4;
  public static String cheatName;
  public static boolean loaded;
  public static boolean[] soundDone;
  public static boolean initialized;
  public static boolean menuActive;
  public static boolean gameOver;

  private static byte[][] slotData = new byte[8][];
  private static int[] slotIds = new int[8];
  private static int[] counts = new int[8];
  private static boolean[] checked = new boolean[8];
  private static boolean[] slotActive = new boolean[8];
  private static boolean[] slotPlaying = new boolean[8];

  public static int selectedId;
  public static byte[] nameBuffer;
  public static int roundCount;
  public static byte[] textBuffer;
  public static byte inputChar;
  public static int selection;
  public static int currentPage;
  public static int leftIndex;
  public static int rightIndex;
  public static int soundId;
  private static Asset asset;
  public static boolean closing = false;
  private static int blockSize = 32;
  private static ResourceArchive menuArchive;
  public static int screenState;
  public static int screenParam;
  public static Player musicPlayer;
  public static int musicId;
  private static boolean musicLooping;
  public static int volume;
  private static long musicStartTime;
  public static Player effectPlayer;
  public static int effectId = -1;
  private static final int[] fontHeights = new int[3];
  private static final int[] fontWidths = new int[3];
  private static byte[][][] fontGlyphs = new byte[3][][];
  private static char[][] fontChars = new char[3][];
  private static int scrollX;
  private static int scrollY;
  public static int scrollMax;
  private static int dialogFocus;
  private static int menuIndex;
  private static int menuTop;
  private static int menuCount;
  public static byte pressedKey = -1;
  public static byte releasedKey = -1;
  private static Rect[] animStart = new Rect[21];
  private static Rect[] animEnd = new Rect[21];
  private static Rect[] animCurrent = new Rect[21];
  private static int[] animTime = new int[21];
  private static int[] animDuration = new int[21];
  private static int[] animDelay = new int[21];
  private static int animCount;
  public static boolean animating;
  public static Rect dirtyRect = new Rect(0, 0, 0, 0);
  public static int dirtyCount;
  public static boolean fullRepaint;
  private static long lastKeyTime;
  private static int keyRepeat;
  public static int keyState;
  public static int keyCode;
  public static boolean keyHeld;
  public static boolean suspended;
  private static boolean hidden;
  private static Rect clipRect;
  private static boolean clipped;
  public static String statusText;
  public static boolean debug;
  private static int lastCommand;

  static {
    System.currentTimeMillis();
    suspended = false;
    hidden = false;
    clipRect = new Rect();
    statusText = "";
    debug = false;
    lastCommand = -1;
  }

  private static final void clearSlot(int slot) {
    slotData[slot] = null;
    slotIds[slot] = -1;
    counts[slot] = 0;
    checked[slot] = true;
    slotActive[slot] = false;
    slotPlaying[slot] = false;
    // Slot images sit at indices 107 to 114 of images.
    images[107 + slot] = null;
    // Saves after every slot, so clearAllSlots saves eight times.
    saveRecord(1);
  }

  private static final void clearAllSlots() {
    for (int i = 0; i < slotData.length; i++) {
      clearSlot(i);
    }
    currentPage = 0;
  }

  private static final void setSlotName(byte[] name) {
    slotData[currentPage] = name;
  }

  private static final void setSlotId(int id) {
    slotIds[currentPage] = id;
  }

  /**
   * Clears activity and scores but keeps names and ids.
   */
  private static final void resetSlots() {
    for (int i = 0; i < slotData.length; i++) {
      slotActive[i] = false;
      slotPlaying[i] = false;
      counts[i] = 0;
      checked[i] = true;
    }
    currentPage = 0;
    leftIndex = -1;
    rightIndex = -1;
  }

  private static final void commitSlot(int unused) {
    setSlotName(nameBuffer);
    setSlotId(selectedId);
    saveRecord(1);
  }

  // Active slots ordered by descending count.
  private static final int[] rankedSlots() {
    int[] order = new int[countActive()];
    for (int i = 0; i < order.length; i++) {
      order[i] = -1;
    }
    for (int slot = 0; slot < 8; slot++) {
      if (slotActive[slot]) {
        for (int pos = 0; pos < order.length; pos++) {
          if (order[pos] == -1) {
            order[pos] = slot;
            break;
          }
          // Strictly greater, so among equal counts the lower slot number stays ahead: counts
          // 5,7,5 for slots 0..2 order as 1,0,2.
          if (counts[slot] > counts[order[pos]]) {
            // Shifts the tail right by one to open position pos; the last entry is still -1 at
            // this point, so nothing placed is lost.
            for (int k = order.length - 1; k > pos; k--) {
              order[k] = order[k - 1];
            }
            order[pos] = slot;
            break;
          }
        }
      }
    }
    return order;
  }

  // Equal counts share the same rank.
  private static final int rankOf(int[] ranking, int slot) {
    int[] order;
    if (ranking == null) {
      order = rankedSlots();
    } else {
      order = ranking;
    }
    int rank = 0;
    for (int i = 0; i < order.length; i++) {
      rank++;
      // A count equal to the previous one does not advance the rank, so counts 7,5,5,3 give ranks
      // 1,2,2,3. A slot missing from the order gets the rank of the last entry, and an empty order
      // gives 0.
      if (i != 0 && counts[order[i]] == counts[order[i - 1]]) {
        rank--;
      }
      if (order[i] == slot) {
        break;
      }
    }
    return rank;
  }

  /**
   * Like resetSlots, but keeps slotActive and rightIndex.
   */
  private static final void resetScores() {
    for (int i = 0; i < slotData.length; i++) {
      counts[i] = 0;
      checked[i] = true;
      slotPlaying[i] = false;
    }
    leftIndex = -1;
    currentPage = 0;
  }

  private static final int countActive() {
    int count = 0;
    for (int i = 0; i < 8; i++) {
      if (slotActive[i]) {
        count++;
      }
    }
    return count;
  }

  private static final int countPlaying() {
    int count = 0;
    for (int i = 0; i < 8; i++) {
      if (slotPlaying[i]) {
        count++;
      }
    }
    return count;
  }

  // Picks a random slot among those still playing.
  private static final int pickPlayingSlot() {
    int index = randomIndex(countPlaying());
    // Turns the drawn position among playing slots into a slot index: each non-playing slot met
    // before it pushes the index one further. With slots 1 and 3 playing, a draw of 1 skips slots
    // 0 and 2 and returns 3. At least one slot must be playing, or i runs past the arrays.
    for (int i = 0; i != index || !slotPlaying[index]; i++) {
      if (!slotPlaying[i]) {
        index++;
      }
    }
    return index;
  }

  private static final void startRound() {
    roundCount = 0;
    // Every active slot takes part in the new round.
    System.arraycopy(slotActive, 0, slotPlaying, 0, 8);
  }

  // Ids 81..97, with -1 for those taken by another slot.
  private static final int[] freeIds() {
    // Offers 17 ids, 81 to 97. An id held by the current page's own slot stays offered, so editing
    // a slot can keep its id.
    int[] ids = new int[17];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = 81 + i;
      int slot = 0;
      while (slot < slotIds.length) {
        if (ids[i] != slotIds[slot]) {
          slot++;
          continue;
        }
        if (slot != currentPage) {
          ids[i] = -1;
        }
        break;
      }
    }
    return ids;
  }

  private static final boolean hasSlots() {
    for (int i = 0; i < 8; i++) {
      if (slotData[i] != null) {
        return true;
      }
    }
    return false;
  }

  public static final void handleCommand(Screen screen) {
    switch (screen.command) {
      case 536870912:
        buildPanel(127, false);
        return;

      case 536870913:
        buildPanel(128, false);
        return;

      case 536870914:
        buildPanel(115, false);
        return;

      case 536870915:
        buildPanel(116, false);
        return;

      case 536870916:
        buildPanel(busy2 ? 117 : 118, false);
        return;

      case 536870917:
        // With no action pending and the current slot unchecked, no panel opens.
        if (!actionPending && !checked[currentPage]) {
          break;
        }
        buildPanel(actionPending ? 120 : 121, false);
        return;

      case 536870918:
        buildPanel(122, false);
        return;

      case 536870919:
        buildPanel(124, true);
        return;

      case 536870920:
        buildPanel(125, false);
        return;

      case 536870921:
        buildPanel(126, false);
        return;

      case 1073741824:
        buildPanel(110, false);
        return;

      case 1073741825:
        buildPanel(111, false);
        return;

      case 1073741826:
        buildPanel(129, false);
        return;

      case 1073741827:
        buildPanel(130, false);
        break;

      case 1073741828:
        buildPanel(114, false);
        return;

      case 1073741829:
        buildPanel(119, false);
        return;

      default:
        break;
    }
  }

  public static final void buildPanel(int panelId, boolean bottom) {
    Rect rect = new Rect();
    int topY;
    int contentY;

    // A bottom panel starts above the screen at -55, the caption height, and settles at y 10.
    // Otherwise it starts at the softkey line 209 and settles at 144.
    if (bottom) {
      topY = -55;
      contentY = 10;

    } else {

      topY = 209;
      contentY = 144;
    }

    rect.setSize(36, 37);

    rect.shift(-19, 0);
    rect.setRect(fullRect);
    rect.translate(-(rect.width + 108) / 2 - 8 + 1, 0);

    rect.y = topY;

    Widget box = Widget.createIcon(currentScreen, rect, 37);
    box.id = 350;

    rect.alignTo(box);
    rect.translate(rect.width, 0);

    Widget frame = Widget.createGroup(currentScreen, rect, 256, -1);

    rect.setSize(36, 37);
    rect.moveTo(0, 0);
    Widget icon = Widget.createIcon(currentScreen, rect, 37);
    frame.addChild(icon);
    // Moves left by half the 36-pixel width plus one, which is 19 pixels, the same offset the box
    // gets from shift(-19, 0).
    icon.moveBy(-(icon.width >> 1) - 1, 0);
    frame.id = 351;

    rect.alignTo(frame);
    rect.setSize(8, 55);
    rect.y = contentY;
    Widget caption = Widget.createIcon(currentScreen, rect, 38);
    caption.id = 353;

    rect.alignTo(caption);
    rect.translate(caption.width, 0);
    Widget caption2 = Widget.createGroup(currentScreen, rect, 256, -1);

    rect.moveTo(0, 0);
    caption2.addChild(Widget.createIcon(currentScreen, rect, 39));
    caption2.id = 354;

    rect.alignTo(caption);
    rect.translate(rect.width, 0);
    rect.setSize(108, -1);

    Widget bar = Widget.createGroup(currentScreen, rect, 256, -1);
    bar.color = 10128;
    bar.id = 355;

    rect.setSize(108, 3);
    rect.moveTo(0, 0);
    bar.addChild(Widget.createIcon(currentScreen, rect, 40));
    rect.moveTo(0, bar.height - rect.height);
    bar.addChild(Widget.createIcon(currentScreen, rect, 40));

    // The bar starts collapsed. The slide below targets width 108.
    bar.width = 0;

    rect.alignTo(bar);
    rect.width = 0;
    rect.y += 4;
    rect.height -= 6;
    rect.height = fontHeight(514) * 4;

    Widget text = Widget.createGroup(currentScreen, rect, 544, -1);
    if (panelId == 131 || panelId == 132) {
      // closePanel finds the text only by these ids, so new ones must stay at 268435456 plus 1 to
      // 10. Id 268435458 also resets dialogFocus on close.
      text.id = 268435458;

    } else if (panelId == 134) {
      text.id = 268435459;

    } else if (panelId == 133) {
      text.id = 268435460;

    } else if (panelId == 123) {
      text.id = 268435461;

    } else {
      text.id = 268435457;
    }

    rect.setSize(108, 0);
    rect.moveTo(0, 0);

    byte[] bytes = loadText(panelId);
    // Panel 111 gets entry 112 or 113 appended, chosen by altLabel.
    if (panelId == 111)
      bytes = concatBytes(bytes, altLabel ? resources.readEntry(112) : resources.readEntry(113));

    text.addChild(Widget.createText(currentScreen, rect, bytes, 12, 514));

    text.state = 603979782;

    rect.alignTo(box);
    rect.y = contentY + 9;
    slideWidget(box, rect, 1, 0, 300);

    rect.alignTo(frame);
    rect.y = contentY + 9;
    slideWidget(frame, rect, 1, 0, 300);

    rect.translate(caption.width << 1, 0);
    slideWidget(frame, rect, 1, 300, 1);

    rect.translate(108, 0);
    slideWidget(frame, rect, 1, 301, 299);

    rect.alignTo(caption);
    caption.width = 0;
    slideWidget(caption, rect, 1, 300, 1);

    rect.alignTo(caption2);
    caption2.width = 0;
    slideWidget(caption2, rect, 1, 300, 1);

    rect.translate(108, 0);
    slideWidget(caption2, rect, 1, 301, 299);

    rect.alignTo(text);
    rect.setSize(108, -1);
    slideWidget(text, rect, 1, 300, 300);

    rect.alignTo(bar);
    rect.setSize(108, -1);
    slideWidget(bar, rect, 1, 300, 300);

    currentScreen.addChild(bar);
    currentScreen.addChild(text);
    currentScreen.addChild(caption);
    currentScreen.addChild(caption2);
    currentScreen.addChild(box);
    currentScreen.addChild(frame);

    // The previous focus is stored on the text so closePanel can restore it. This must run before
    // focus is replaced.
    text.linked = currentScreen.focus;
    currentScreen.focus = text;

    soundId = -1;
    currentScreen.flags |= 16 | 32;
    // 10 marks a panel opening; closePanel sets 11.
    screenState = 10;
  }

  public static final void closePanel() {
    Widget panel = currentScreen.findById(350);
    int y;
    Rect rect = new Rect(panel);

    // 104 is about half of the 209-pixel play area. A panel in the lower half leaves downward to
    // 209, one in the upper half upward to -37, the box height.
    if (rect.y > 104) {
      y = 209;
    } else {
      y = -37;
    }

    rect.y = y;
    slideWidget(panel, rect, 1, 300, 300);

    slideWidget(panel, rect, Integer.MIN_VALUE, 600, 0);

    Widget frame = currentScreen.findById(351);
    rect.alignTo(frame);

    rect.x = currentScreen.findById(350).getHeight() + 16;
    slideWidget(frame, rect, 1, 0, 299);

    rect.x -= 16;
    slideWidget(frame, rect, 1, 299, 1);

    rect.y = y;
    slideWidget(frame, rect, 1, 300, 300);

    slideWidget(frame, rect, Integer.MIN_VALUE, 600, 0);

    Widget caption = currentScreen.findById(355);
    rect.alignTo(caption);
    rect.width = 0;
    slideWidget(caption, rect, 1, 0, 300);
    slideWidget(caption, rect, Integer.MIN_VALUE, 300, 0);

    Widget caption2 = currentScreen.findById(353);
    rect.alignTo(caption2);
    rect.width = 0;
    slideWidget(caption2, rect, 1, 299, 1);
    slideWidget(caption2, rect, Integer.MIN_VALUE, 300, 0);

    caption2 = currentScreen.findById(354);
    rect.alignTo(caption2);
    rect.translate(-108, 0);
    slideWidget(caption2, rect, 1, 0, 299);
    rect.width = 0;
    slideWidget(caption2, rect, 1, 299, 1);
    slideWidget(caption2, rect, Integer.MIN_VALUE, 300, 0);

    Widget text;
    // Looks up the panel text by bit 268435456 plus a low id from 1 to 10. text is null after the
    // loop if no panel text exists.
    for (int id = 1; (text = currentScreen.findById(id | 268435456)) == null && id < 10; id++)
      ;

    rect.alignTo(text);
    rect.width = 0;
    slideWidget(text, rect, 1, 0, 300);
    slideWidget(text, rect, Integer.MIN_VALUE, 300, 0);

    if (text.id == 268435458) dialogFocus = -1;

    currentScreen.focus = text.linked;
    currentScreen.flags |= 16 | 32;
    screenState = 11;
  }

  public static final byte[] loadText(int id) {
    byte[] bytes = resources.readEntry(id);

    String str;
    StringBuffer buffer;
    int i;
    int found;
    int next;
    byte[] value = null;
    // Each handled text must hold the listed number of "%%" markers; a missing one makes indexOf
    // return -1 and delete throw.
    switch (id) {
      case 122:
        str = new String(bytes);
        buffer = new StringBuffer(str);
        i = str.indexOf("%%");
        buffer.delete(i, i + 2);
        // The first byte of the entry is inserted as its decimal number, because insert takes the
        // byte as an int.
        buffer.insert(i, entities[bankIndex].readEntry(ResourceArchive.currentIndex + 1)[0]);
        bytes = buffer.toString().getBytes();
        break;

      case 126:
        str = new String(bytes);
        buffer = new StringBuffer(str);
        i = found = str.indexOf("%%");
        buffer.delete(i, i + 2);
        buffer.insert(i, new String(slotData[rightIndex]));
        // i is the position in the buffer and found the position in the original text. The gap
        // between markers is measured in the original, and the inserted name length is added on
        // top.
        i += slotData[rightIndex].length;
        found += 2;
        i += str.indexOf("%%", found) - found;
        buffer.delete(i, i + 2);
        buffer.insert(i, new String(slotData[leftIndex]));
        bytes = buffer.toString().getBytes();
        break;

      case 131:
      case 132:
        str = new String(bytes);
        buffer = new StringBuffer(str);

        i = found = str.indexOf("%%");
        buffer.delete(i, i + 2);
        buffer.insert(i, new String(slotData[currentPage]));
        i += slotData[currentPage].length;
        found += 2;
        next = str.indexOf("%%", found);
        i += next - found;
        buffer.delete(i, i + 2);
        buffer.insert(i, roundCount);
        i += String.valueOf(roundCount).length();
        found = next + 2;
        next = str.indexOf("%%", found);
        i += next - found;
        buffer.delete(i, i + 2);
        buffer.insert(i, counts[currentPage]);
        i += String.valueOf(counts[currentPage]).length();
        found = next + 2;
        i += str.indexOf("%%", found) - found;
        buffer.delete(i, i + 2);

        // Ranks 1 to 3 take suffix entries 102 to 104, any other rank takes 105. The number comes
        // first, so rank 2 gives "2" followed by entry 103.
        int rank = rankOf(null, currentPage);
        switch (rank) {
          case 1:
            value = resources.readEntry(102);
            break;

          case 2:
            value = resources.readEntry(103);
            break;

          case 3:
            value = resources.readEntry(104);
            break;
          default:
            value = resources.readEntry(105);
            break;
        }
        buffer.insert(
            i,
            new String(
                concatBytes(
                    String.valueOf(rank).getBytes(),
                    value)));
        bytes = buffer.toString().getBytes();
        break;

      default:
        break;
    }

    return bytes;
  }

  public static final void startSound() {
    if ((currentScreen.command & 1073741824) != 0) {
      // Bit-30 commands start the timer only while their soundDone flag is set, and they clear it;
      // stopSound sets it again. Bit-29 commands start it every time. The mask -1073741825 removes
      // bit 30 to leave the flag index.
      if (soundDone[currentScreen.command & -1073741825]) {
        soundDone[currentScreen.command & -1073741825] = false;
        // soundId holds the running timer; -1 means none, which the pause, resume and stop methods
        // check.
        soundId = Timers.addTimer(2000, 57, false);
        Timers.unpauseTimer(soundId);
      }
    } else if ((currentScreen.command & 536870912) != 0) {
      soundId = Timers.addTimer(2000, 57, false);
      Timers.unpauseTimer(soundId);
    }
  }

  public static final void pauseSound() {
    if (soundId != -1) Timers.pauseTimer(soundId);
  }

  public static final void resumeSound() {
    if (soundId != -1) Timers.unpauseTimer(soundId);
  }

  public static final void stopSound() {
    if (soundId != -1) {
      Timers.stopTimer(soundId);
      soundId = -1;

      if ((currentScreen.command & 1073741824) != 0)
        if (!soundDone[currentScreen.command & -1073741825])
          soundDone[currentScreen.command & -1073741825] = true;
    }
  }

  /**
   * Replaces the first "%%" with value in decimal, so a text "Level %%" with 3 becomes "Level 3".
   * The text must contain the marker.
   */
  public static final byte[] loadFormatted(int resource, int value) {
    byte[] bytes = resources.readEntry(resource);
    String str = new String(bytes);
    StringBuffer buffer = new StringBuffer(str);

    int i = str.indexOf("%%");
    buffer.delete(i, i + 2);
    buffer.insert(i, value);
    bytes = buffer.toString().getBytes();

    return bytes;
  }

  private static final void buildOptionsPanel(Screen screen) {
    int x = 0;
    // 209 is the top of the softkey strip.
    int y = 220 - 11;

    Rect rect = new Rect(x, y, 36, 37);
    rect.shift(-19, 0);
    Widget box = Widget.createIcon(screen, rect, 37);
    screen.addChild(box);
    box.id = 356;

    Widget frame = Widget.createGroup(screen, rect, 256, -1);
    rect.moveTo(0, 0);
    rect.setSize(36, 37);

    Widget icon = Widget.createIcon(screen, rect, 37);
    frame.addChild(icon);
    icon.moveBy(-(icon.width >> 1) - 1, 0);
    screen.addChild(frame);
    frame.id = 357;

    rect.alignTo(frame);
    rect.setSize(8, 55);
    Widget caption = Widget.createIcon(currentScreen, rect, 38);
    screen.addChild(caption);
    caption.id = 359;

    rect.setSize(8, 55);
    Widget caption2 = Widget.createIcon(currentScreen, rect, 39);
    screen.addChild(caption2);
    caption2.id = 360;

    rect.setSize(108, -1);
    Widget bar = Widget.createGroup(currentScreen, rect, 256, -1);
    bar.color = 10128;
    bar.id = 361;

    rect.setSize(108, 3);
    rect.moveTo(0, 0);
    bar.addChild(Widget.createIcon(currentScreen, rect, 40));
    rect.translate(rect.width, 0);
    bar.addChild(Widget.createIcon(currentScreen, rect, 40));
    rect.moveTo(0, bar.height - rect.height);
    bar.addChild(Widget.createIcon(currentScreen, rect, 40));
    rect.translate(rect.width, 0);
    bar.addChild(Widget.createIcon(currentScreen, rect, 40));
    screen.addChild(bar);

    rect.alignTo(bar);
    rect.shift(0, -7);
    Widget last = Widget.createGroup(screen, rect, -2147483104, -1);
    screen.addChild(last);
    last.color = 10128;
    last.id = 358;
    last.selectable = false;
  }
}
