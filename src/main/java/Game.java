/*
 * Keeps the game's shared static state and the helpers that act on it. It manages eight parallel
 * slot arrays (name bytes, id, count and free/used/marked states), ranks slots by count and picks
 * a random marked slot. It builds a message screen on top of currentScreen, whose widgets
 * relayoutMenu later finds again by fixed ids to move them off screen. The message text comes from
 * resource templates whose "%%" markers are filled with slot names and numbers. A Stats timer is
 * tied to the current screen's id bits. The helpers share state only through static fields:
 * currentIndex selects the slot that the setters write to, and buildScreen and relayoutMenu must
 * be called as a pair because of the widget ids and focus chain they share.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Almost every field is static, so all helpers below read and write one shared set of state
 * whichever Game instance is on screen; only updating belongs to an instance.
 */
public final class Game extends Canvas implements Runnable, PlayerListener {
    public static boolean controllerMode = false;
    private static long frameCount;
    public static boolean inputLocked = false;
    private static long lastTick = 0L;
    public static long effectStartTime = 0L;
    private static final Random random = new Random();
    /**
     * Image cache indexed by resource number; entries 79 to 86 belong to the eight slots, because
     * resetSlot clears images[79 + slot].
     */
    public static Image[] images = new Image[98];
    /**
     * One width/height pair per image, sized from images.length so both arrays always have the
     * same length.
     */
    public static final int[][] imageSizes = new int[images.length][2];
    public static Resources resourceLoader;
    private static Resources bankArchive;
    public static Resources imageArchive;
    public static Resources[] blocks;
    public static Resources dataTable;
    public static MenuScreen currentScreen = null;
    /**
     * The 240x281 play area sits above an 18-pixel footer that starts at y 281; together they give
     * the 299-pixel height of displayRect (281 + 18 = 299).
     */
    public static final Rect playAreaRect = new Rect(0, 0, 240, 281);
    public static final Rect displayRect = new Rect(0, 0, 240, 299);
    public static final Rect footerRect = new Rect(0, 281, 240, 18);
    public static final Rect titleRect = new Rect(17, 20, 206, 37);
    public static final Rect contentRect = new Rect(17, 62, 206, 152);
    public static final Rect panelRect = new Rect(29, 60, 193, 357);
    public static Rect boardRect = new Rect(8, 15, 224, 250);
    public static Rect scratchRect = new Rect();
    public static boolean cameraAvailable = true;
    public static int[] easeCurve;
    public static int[] slidePositions;
    private static long pauseTime = 0L;
    private static long pausedDuration = 0L;
    private static int loadProgress = 0;
    public static boolean soundEnabled = false;
    public static boolean hintsEnabled = true;
    public static int selectedIndex = -1;
    public static boolean bonusMode = false;
    public static boolean extraKeys = false;
    public static boolean finishedFlag = false;
    /**
     * Indexed by a screen id with its 0x40000000 bit cleared; true means startTimer will start a
     * timer for that screen the next time it runs.
     */
    public static boolean[] hintPending;
    /**
     * Eight parallel arrays, one entry per slot 0 to 7: name bytes, id, count, and the free, used
     * and marked states.
     */
    private static byte[][] blockData = new byte[8][];
    private static int[] blockIds = new int[8];
    private static int[] blockCounts = new int[8];
    private static boolean[] blockFree = new boolean[8];
    private static boolean[] blockUsed = new boolean[8];
    private static boolean[] blockMarked = new boolean[8];
    public static int defaultBlockId;
    public static byte[] buffer;
    public static int totalScore;
    public static byte[] dataBuffer;
    public static byte timeLimit;
    public static int cursor = -1;
    /**
     * Slot that setSlotData and setSlotId write to; the reset helpers put it back to 0.
     */
    public static int currentIndex = -1;
    /**
     * winnerIndex and loserIndex are slot indexes whose names fill text 124; the reset helpers
     * set them to -1.
     */
    public static int winnerIndex = -1;
    public static int loserIndex = -1;
    /**
     * Handle of the Stats timer held for the current screen, or -1 when none is held.
     */
    public static int timerId = -1;
    public static MenuController gameScene;
    private static int progressSteps = 32;
    private static Resources soundArchive;
    public static int requestedTrack = -1;
    public static int currentTrack = -1;
    public static Player music;
    private static int lastSoundId;
    private static boolean playing = false;
    public static int musicTimer = -1;
    private static long lastMusicEvent;
    public static Player cachedPlayer;
    public static int retryCount;
    private static final int[] glyphHeights = new int[3];
    private static final int[] spaceWidths = new int[3];
    private static byte[][][] frameData = new byte[3][][];
    private static char[][] glyphCodes = new char[3][];
    private static int fontId;
    private static int fontImageIndex;
    public static int reelSymbol = -1;
    private static int nextScreenId = -1;
    private static int previousScreen = -1;
    private static int lastFlags = 0;
    private static int pendingOptions = -1;
    public static byte menuChoice = -1;
    public static byte cursorIndex = -1;
    /**
     * Six parallel arrays of 21 entries; one index describes one effect across all six.
     */
    private static Rect[] effectTargets = new Rect[21];
    private static Rect[] effectSources = new Rect[21];
    private static Rect[] effectCopies = new Rect[21];
    private static int[] effectFlags = new int[21];
    private static int[] effectDurations = new int[21];
    private static int[] effectTimers = new int[21];
    private static int previousState;
    public static int transitionScreen = -1;
    public static int outgoingCount = -1;
    private static int listDelay = 1000;
    private static int tickDelay = 1000;
    public boolean updating = false;
    public static Rect clipBounds = new Rect(0, 0, 0, 0);
    public static int pageTimer = -1;
    public static boolean effectsDone = false;
    private static long lastKeyTime;
    private static int cooldown = 0;
    public static int cursorOffset = 0;
    public static int gameState = 2;
    public static boolean paused = false;
    private static boolean forcingPaint = false;
    private static boolean paintBusy = false;
    public static String errorLog = "";
    public static boolean exitRequested = false;
    public static boolean restartRequested = false;
    private static int pendingCommand = -1;

    static {
        System.currentTimeMillis();
    }

    /**
     * Returns one slot to empty: no data, id -1, count 0, free, neither used nor marked, and its
     * image at 79 + slot dropped; then calls storeSaveData(1). The slot must be 0 to 7.
     */
    private static final void resetSlot(int slot) {
        blockData[slot] = null;
        blockIds[slot] = -1;
        blockCounts[slot] = 0;
        blockFree[slot] = true;
        blockUsed[slot] = false;
        blockMarked[slot] = false;
        images[79 + slot] = null;
        storeSaveData(1);
    }

    /**
     * Calls storeSaveData once per slot, eight times in all, before pointing currentIndex back at
     * slot 0.
     */
    private static final void resetAllSlots() {
        for (int index = 0; index < blockData.length; index++)
            resetSlot(index);
        currentIndex = 0;
    }

    /**
     * Writes to the slot named by currentIndex, so callers must set currentIndex first; setSlotId
     * works the same way.
     */
    private static final void setSlotData(byte[] data) {
        blockData[currentIndex] = data;
    }

    private static final void setSlotId(int id) {
        blockIds[currentIndex] = id;
    }

    /**
     * Clears each slot's per-round state (count, used, marked, free) but keeps its data and id. It
     * then resets currentIndex to 0 and both name indexes to -1.
     */
    private static final void resetSlotFlags() {
        for (int index = 0; index < blockData.length; index++) {
            blockUsed[index] = false;
            blockMarked[index] = false;
            blockCounts[index] = 0;
            blockFree[index] = true;
        }
        currentIndex = 0;
        winnerIndex = -1;
        loserIndex = -1;
    }

    /**
     * Stores buffer as the data and defaultBlockId as the id of the slot at currentIndex, then
     * calls storeSaveData(1).
     */
    private static final void initDefaultSlot(int slot) {
        setSlotData(buffer);
        setSlotId(defaultBlockId);
        storeSaveData(1);
    }

    /**
     * Insertion sort of the used slots by count, highest first. Example: used slots 1, 3 and 5
     * with counts 2, 7 and 2. Slot 1 fills rank 0. Slot 3 beats 2, so it shifts slot 1 down and
     * gives [3, 1, -1]. Slot 5 ties with slot 1 and lands in the empty rank, giving [3, 1, 5].
     */
    private static final int[] sortedSlotOrder() {
        int[] order = new int[countUsedSlots()];
        for (int index = 0; index < order.length; index++)
            order[index] = -1;
        for (int index = 0; index < 8; index++) {
            if (!blockUsed[index])
                continue;
            for (int rank = 0; rank < order.length; rank++) {
                if (order[rank] == -1) {
                    order[rank] = index;
                    break;
                }
                // Because the test is strict, ties keep slot order: a later slot with an equal
                // count goes after the earlier one.
                if (blockCounts[index] > blockCounts[order[rank]]) {
                    for (int k = order.length - 1; k > rank; k--)
                        order[k] = order[k - 1];
                    order[rank] = index;
                    break;
                }
            }
        }
        return order;
    }

    /**
     * Dense 1-based rank of a slot, where equal counts share a rank and the next count follows on
     * directly. Counts 7, 2, 2, 1 give ranks 1, 2, 2, 3. A null order is built here with
     * sortedSlotOrder.
     */
    private static final int slotRank(int[] order, int slot) {
        if (order == null)
            order = sortedSlotOrder();
        int rank = 0;
        for (int k = 0; k < order.length; k++) {
            rank++;
            // slots with equal counts share a rank
            if (k != 0 && blockCounts[order[k]] == blockCounts[order[k - 1]])
                rank--;
            if (order[k] == slot)
                break;
        }
        return rank;
    }

    /**
     * Like resetSlotFlags, but keeps blockUsed and loserIndex, so the set of slots in play
     * survives.
     */
    private static final void clearSlotCounts() {
        for (int index = 0; index < blockData.length; index++) {
            blockCounts[index] = 0;
            blockFree[index] = true;
            blockMarked[index] = false;
        }
        winnerIndex = -1;
        currentIndex = 0;
    }

    private static final int countUsedSlots() {
        int count = 0;
        for (int slot = 0; slot < 8; slot++)
            if (blockUsed[slot])
                count++;
        return count;
    }

    private static final int countMarkedSlots() {
        int count = 0;
        for (int slot = 0; slot < 8; slot++)
            if (blockMarked[slot])
                count++;
        return count;
    }

    /**
     * Returns the index of the r-th marked slot, counting from zero, where r is mod(marked).
     * Each unmarked index seen before the target pushes slot one further. Example: marks F,T,F,T
     * with r = 1. Index 0 is unmarked, so slot becomes 2. Index 2 is unmarked, so slot becomes 3.
     * Index 3 equals slot and is marked, so the result is 3.
     */
    private static final int pickMarkedSlot() {
        int slot = mod(countMarkedSlots());
        for (int index = 0; index != slot || !blockMarked[slot]; index++)
            if (!blockMarked[index])
                slot++;
        return slot;
    }

    /**
     * Marks exactly the used slots, so pickMarkedSlot then draws only among slots in play; it also
     * zeroes totalScore.
     */
    private static final void resetMarks() {
        totalScore = 0;
        System.arraycopy(blockUsed, 0, blockMarked, 0, blockUsed.length);
    }

    /**
     * Candidate ids are 61 to 68, one per position. A candidate becomes -1 when the first slot
     * found holding it is not currentIndex; an id held by the current slot stays listed.
     */
    private static final int[] availableIds() {
        int[] ids = new int[8];
        for (int index = 0; index < ids.length; index++) {
            ids[index] = 61 + index;
            int slot = 0;
            while (slot < blockIds.length) {
                if (ids[index] != blockIds[slot]) {
                    slot++;
                    continue;
                }
                // an id taken by another slot is not available
                if (slot != currentIndex)
                    ids[index] = -1;
                break;
            }
        }
        return ids;
    }

    private static final boolean hasSlotData() {
        for (int index = 0; index < 8; index++)
            if (blockData[index] != null)
                return true;
        return false;
    }

    /**
     * Maps a screen id to the text resource for its message screen. Ids with bit 0x20000000 and
     * ids with bit 0x40000000 form two groups, and unlisted ids build nothing.
     */
    public static final void handleCommand(MenuScreen menu) {
        switch (menu.screenId) {
        case 536870912:
            buildScreen(125, false);
            break;
        case 536870913:
            buildScreen(126, false);
            break;
        case 536870914:
            buildScreen(114, false);
            break;
        case 536870915:
            buildScreen(115, false);
            break;
        case 536870916:
            buildScreen(116, false);
            break;
        case 536870917:
            // Shows text 118 in bonus mode; otherwise text 119, and only while the current slot is
            // free. Outside bonus mode a slot that is not free builds no screen.
            if (bonusMode || blockFree[currentIndex])
                buildScreen(bonusMode ? 118 : 119, false);
            break;
        case 536870918:
            buildScreen(120, false);
            break;
        case 536870919:
            // The only command that places the message at the top of the screen rather than the
            // bottom.
            buildScreen(122, true);
            break;
        case 536870920:
            buildScreen(123, false);
            break;
        case 536870921:
            buildScreen(124, false);
            break;
        case 1073741824:
            buildScreen(109, false);
            break;
        case 1073741825:
            buildScreen(110, false);
            break;
        case 1073741826:
            buildScreen(127, false);
            break;
        case 1073741827:
            buildScreen(128, false);
            break;
        case 1073741828:
            buildScreen(113, false);
            break;
        case 1073741829:
            buildScreen(117, false);
            break;
        }
    }

    /**
     * Builds an animated message screen on currentScreen: title bar 350, panel 351, left edge 353,
     * right edge 354, sub-menu 355 and a text panel whose id depends on the text id. Each widget
     * is animated through addEffect calls with a rect adjusted step by step. relayoutMenu
     * depends on these exact ids.
     */
    public static final void buildScreen(int id, boolean atTop) {
        Rect r = new Rect();
        int titleTop;
        int menuTop;
        // true starts the title at -77 and the menu at 15, near the top; false starts them at 281,
        // the bottom of the play area, and 189.
        if (atTop) {
            titleTop = -77;
            menuTop = 15;
        } else {
            titleTop = 281;
            menuTop = 189;
        }
        int offset = 0;
        r.setSize(24, 49);
        r.setRect(displayRect);
        r.moveBy(-98, 0);
        r.y = titleTop;
        Widget titleBar;
        (titleBar = Widget.button(currentScreen, r, 29)).id = 350;
        r.alignTo(titleBar);
        r.moveBy(r.x, 0);
        Widget panel = Widget.panel(currentScreen, r, 256, 536870941);
        r.setSize(24, 49);
        r.moveBy(36, 0);
        panel.id = 351;
        r.alignTo(panel);
        r.setSize(12, 77);
        r.y = menuTop;
        Widget leftEdge;
        (leftEdge = Widget.button(currentScreen, r, 536870942)).id = 353;
        r.alignTo(leftEdge);
        r.moveBy(leftEdge.x, 0);
        Widget rightEdge = Widget.panel(currentScreen, r, 256, -1);
        r.moveTo(0, 0);
        rightEdge.addChild(Widget.button(currentScreen, r, 30));
        rightEdge.id = 354;
        r.alignTo(leftEdge);
        r.moveBy(r.x, 0);
        r.setSize(148, -1);
        Widget subMenu;
        (subMenu = Widget.panel(currentScreen, r, 256, -1)).style = 10128;
        subMenu.id = 355;
        r.setSize(148, 5);
        r.moveTo(0, 0);
        subMenu.addChild(Widget.button(currentScreen, r, 31));
        r.moveTo(0, subMenu.width - r.width);
        subMenu.addChild(Widget.button(currentScreen, r, 31));
        subMenu.x = 0;
        r.alignTo(subMenu);
        r.moveBy(0, 2);
        r.x = 0;
        r.y += 5;
        r.width -= 10;
        r.width = fontHeight(94) * 4;
        Widget text = Widget.panel(currentScreen, r, 544, -1);
        // relayoutMenu finds the text panel by probing these 0x1000000x ids. 0x10000002 (texts 129
        // and 130) also makes it clear nextScreenId.
        if (id == 129 || id == 130)
            text.id = 268435458;
        else if (id == 132)
            text.id = 268435459;
        else if (id == 131)
            text.id = 268435460;
        else if (id == 121)
            text.id = 268435461;
        else
            text.id = 268435457;
        r.setSize(148, 0);
        r.moveTo(0, 0);
        byte[] msg = loadFormattedText(id);
        // Text 110 gets the sound state appended: text 111 when sound is on, 112 when it is off.
        if (id == 110)
            msg = concat(msg, soundEnabled ? resourceLoader.read(111) : resourceLoader.read(112));
        text.addChild(Widget.text(currentScreen, r, msg, 12, 94));
        text.color = 603979779;
        r.alignTo(titleBar);
        r.y = menuTop + 14;
        addEffect(titleBar, r, 1, 0, 512);
        r.alignTo(panel);
        r.y = menuTop + 14;
        addEffect(panel, r, 1, 0, 512);
        r.moveBy(leftEdge.x << 1, 0);
        addEffect(panel, r, 1, 512, 1);
        r.moveBy(148, 0);
        addEffect(panel, r, 1, 513, 511);
        r.alignTo(leftEdge);
        leftEdge.x = 0;
        addEffect(leftEdge, r, 1, 512, 1);
        r.alignTo(rightEdge);
        rightEdge.x = 0;
        addEffect(rightEdge, r, 1, 512, 1);
        r.moveBy(148, 0);
        addEffect(rightEdge, r, 1, 513, 511);
        r.alignTo(text);
        r.setSize(148, -1);
        addEffect(text, r, 1, 512, 512);
        r.alignTo(subMenu);
        r.setSize(148, -1);
        addEffect(subMenu, r, 1, 512, 512);
        currentScreen.addWidget(subMenu);
        currentScreen.addWidget(text);
        currentScreen.addWidget(leftEdge);
        currentScreen.addWidget(rightEdge);
        currentScreen.addWidget(titleBar);
        currentScreen.addWidget(panel);
        // Pushes the text panel onto the focus chain and keeps the previous focus in text.next;
        // relayoutMenu pops it back.
        text.next = currentScreen.focusedItem;
        currentScreen.focusedItem = text;
        timerId = -1;
        currentScreen.dirtyFlags |= 48;
    }

    /**
     * Sends the widgets made by buildScreen off screen and restores the focus that buildScreen
     * saved. It must follow a buildScreen on the same currentScreen, because every widget is
     * looked up by id.
     */
    public static final void relayoutMenu() {
        Widget titleBar = currentScreen.findItemById(350);
        Rect r = new Rect(titleBar);
        // A title bar below y 140 came from the bottom and leaves through 281; otherwise it leaves
        // through -49, one title height (49) above the top edge.
        int top = r.y > 140 ? 281 : -49;
        r.y = top;
        addEffect(titleBar, r, 1, 512, 512);
        addEffect(titleBar, r, Integer.MIN_VALUE, 1024, 0);
        Widget panel = currentScreen.findItemById(351);
        r.alignTo(panel);
        r.height = currentScreen.findItemById(350).height() + 24;
        addEffect(panel, r, 1, 0, 511);
        r.height -= 24;
        addEffect(panel, r, 1, 511, 1);
        r.y = top;
        addEffect(panel, r, 1, 512, 512);
        addEffect(panel, r, Integer.MIN_VALUE, 1024, 0);
        Widget subMenu = currentScreen.findItemById(355);
        r.alignTo(subMenu);
        r.x = 0;
        addEffect(subMenu, r, 1, 0, 512);
        addEffect(subMenu, r, Integer.MIN_VALUE, 512, 0);
        Widget leftEdge = currentScreen.findItemById(353);
        r.alignTo(leftEdge);
        r.x = 0;
        addEffect(leftEdge, r, 1, 511, 1);
        addEffect(leftEdge, r, Integer.MIN_VALUE, 512, 0);
        Widget rightEdge = currentScreen.findItemById(354);
        r.alignTo(rightEdge);
        r.moveBy(-148, 0);
        addEffect(rightEdge, r, 1, 0, 511);
        r.x = 0;
        addEffect(rightEdge, r, 1, 511, 1);
        addEffect(rightEdge, r, Integer.MIN_VALUE, 512, 0);
        int index = 1;
        Widget text;
        // the message widget carries one of the ids 0x10000001..0x1000000A
        while ((text = currentScreen.findItemById(0x10000000 | index)) == null && index < 10)
            index++;
        r.alignTo(text);
        text.color = 0;
        r.x = 0;
        addEffect(text, r, 1, 0, 512);
        addEffect(text, r, Integer.MIN_VALUE, 512, 0);
        // Message screens for texts 129 and 130 also clear nextScreenId when they close.
        if (text.id == 268435458)
            nextScreenId = -1;
        // Pops the focus that buildScreen pushed.
        currentScreen.focusedItem = text.next;
        currentScreen.dirtyFlags |= 48;
    }

    /**
     * Reads a text resource and fills its "%%" markers in order; ids without a case come back
     * unchanged. Each marker is removed and a value is inserted at the same place.
     */
    public static final byte[] loadFormattedText(int id) {
        byte[] bytes = resourceLoader.read(id);
        String s;
        StringBuffer sb;
        int at;
        int found;
        // each "%%" in the template is replaced in turn: "at" follows the edited buffer,
        // "found" the position in the original text
        switch (id) {
        case 120:
            s = new String(bytes);
            sb = new StringBuffer(s);
            at = s.indexOf("%%");
            sb.delete(at, at + 2);
            // The byte read here becomes an int inside StringBuffer.insert, so it is written as
            // its decimal number, not as a character.
            sb.insert(at, blocks[selectedIndex].read(Resources.textBase + 1)[0]);
            bytes = sb.toString().getBytes();
            break;
        case 124:
            s = new String(bytes);
            sb = new StringBuffer(s);
            // Tracing the offsets for the template "A%%B%%" with name "xy": the first marker is at
            // 1, and after the insert the buffer is "AxyB%%" with at = 3 and found = 3. The second
            // marker is at 4 in the original, so at += 4 - 3 gives 4, where "%%" now sits.
            at = found = s.indexOf("%%");
            sb.delete(at, at + 2);
            sb.insert(at, new String(blockData[loserIndex]));
            at += blockData[loserIndex].length;
            found += 2;
            at += s.indexOf("%%", found) - found;
            s.indexOf("%%", found);
            sb.delete(at, at + 2);
            sb.insert(at, new String(blockData[winnerIndex]));
            bytes = sb.toString().getBytes();
            break;
        case 129:
        case 130:
            s = new String(bytes);
            sb = new StringBuffer(s);
            at = found = s.indexOf("%%");
            sb.delete(at, at + 2);
            // Four markers, in order: the current slot's name, totalScore, the slot's count, and
            // its rank with a suffix.
            sb.insert(at, new String(blockData[currentIndex]));
            at += blockData[currentIndex].length;
            found += 2;
            at += s.indexOf("%%", found) - found;
            int found2 = s.indexOf("%%", found);
            sb.delete(at, at + 2);
            sb.insert(at, totalScore);
            at += new StringBuffer().append(totalScore).toString().length();
            found2 += 2;
            at += s.indexOf("%%", found2) - found2;
            int found3 = s.indexOf("%%", found2);
            sb.delete(at, at + 2);
            sb.insert(at, blockCounts[currentIndex]);
            at += new StringBuffer().append(blockCounts[currentIndex]).toString().length();
            found3 += 2;
            at += s.indexOf("%%", found3) - found3;
            sb.delete(at, at + 2);
            // Ranks 1, 2 and 3 take suffix texts 101, 102 and 103; every other rank takes 104.
            int rank = slotRank(null, currentIndex);
            byte[] str;
            switch (rank) {
            case 1:
                str = resourceLoader.read(101);
                break;
            case 2:
                str = resourceLoader.read(102);
                break;
            case 3:
                str = resourceLoader.read(103);
                break;
            default:
                str = resourceLoader.read(104);
                break;
            }
            // The rank's digits are joined to the suffix text, so rank 2 inserts "2" followed by
            // the bytes of resource 102.
            sb.insert(at, new String(concat(new StringBuffer().append(rank).toString().getBytes(), str)));
            bytes = sb.toString().getBytes();
        // Cases 129 and 130 fall through to default, which only clears locals; bytes already holds
        // the result.
        default:
            sb = null;
            s = null;
        }
        return bytes;
    }

    /**
     * Starts a 2000 timer through Stats.createTimer(2000, 57, false) and keeps its handle in
     * timerId. For a 0x40000000 screen this happens only while its flag is true, and the flag is
     * cleared at once, so it happens once until stopTimer sets the flag again. A 0x20000000 screen
     * starts a timer on every call.
     */
    public static final void startTimer() {
        if ((currentScreen.screenId & 1073741824) != 0) {
            // Masking with -1073741825 clears bit 0x40000000, leaving the index into hintPending.
            if (hintPending[currentScreen.screenId & -1073741825]) {
                hintPending[currentScreen.screenId & -1073741825] = false;
                timerId = Stats.createTimer(2000, 57, false);
                Stats.runTimer(timerId);
            }
        } else if ((currentScreen.screenId & 536870912) != 0) {
            timerId = Stats.createTimer(2000, 57, false);
            Stats.runTimer(timerId);
        }
    }

    /**
     * suspendTimer and resumeTimer do nothing while no timer is held.
     */
    public static final void suspendTimer() {
        if (timerId != -1)
            Stats.pauseTimer(timerId);
    }

    public static final void resumeTimer() {
        if (timerId != -1)
            Stats.runTimer(timerId);
    }

    /**
     * Releases the held timer and forgets its handle. On a 0x40000000 screen it sets the flag back
     * to true, so the next startTimer starts a new timer.
     */
    public static final void stopTimer() {
        if (timerId != -1) {
            Stats.releaseTimer(timerId);
            timerId = -1;
            if ((currentScreen.screenId & 1073741824) != 0 && hintPending[currentScreen.screenId & -1073741825] == false)
                hintPending[currentScreen.screenId & -1073741825] = true;
        }
    }

    /**
     * Fills only the first "%%" of the text with the decimal form of value. A text with no marker
     * gives -1 from indexOf, which the delete call cannot accept.
     */
    public static final byte[] formatText(int id, int value) {
        byte[] bytes = resourceLoader.read(id);
        String s = new String(bytes);
        StringBuffer sb = new StringBuffer(s);
        int at = s.indexOf("%%");
        sb.delete(at, at + 2);
        sb.insert(at, value);
        bytes = sb.toString().getBytes();
        return bytes;
    }

    /**
     * Builds the widget set 356 to 361 for the given menu. It has a title bar, a panel with a
     * 24x49 button, widgets 359 and 360, a sub-menu with four image-31 buttons, and a text panel
     * 358 that starts hidden.
     */
    private static final void layoutMenuPanel(MenuScreen menu) {
        Rect r;
        (r = new Rect(0, 281, 48, 49)).shift(-24, 0);
        Widget titleBar = Widget.button(menu, r, 29);
        menu.addWidget(titleBar);
        titleBar.id = 356;
        Widget panel = Widget.panel(menu, r, 256, -1);
        r.moveTo(0, 0);
        r.setSize(24, 49);
        panel.addChild(Widget.button(menu, r, 536870941));
        menu.addWidget(panel);
        panel.id = 357;
        r.alignTo(panel);
        r.setSize(12, 77);
        Widget leftEdge = Widget.button(currentScreen, r, 536870942);
        menu.addWidget(leftEdge);
        leftEdge.id = 359;
        r.setSize(12, 77);
        Widget rightEdge = Widget.button(currentScreen, r, 30);
        menu.addWidget(rightEdge);
        rightEdge.id = 360;
        r.setSize(148, -1);
        Widget subMenu;
        (subMenu = Widget.panel(currentScreen, r, 256, -1)).style = 10128;
        subMenu.id = 361;
        r.setSize(148, 5);
        r.moveTo(0, 0);
        subMenu.addChild(Widget.button(currentScreen, r, 31));
        r.moveBy(r.x, 0);
        subMenu.addChild(Widget.button(currentScreen, r, 31));
        r.moveTo(0, subMenu.width - r.width);
        subMenu.addChild(Widget.button(currentScreen, r, 31));
        r.moveBy(r.x, 0);
        subMenu.addChild(Widget.button(currentScreen, r, 31));
        menu.addWidget(subMenu);
        r.alignTo(subMenu);
        r.shift(0, -11);
        Widget text = Widget.panel(menu, r, -2147483104, -1);
        menu.addWidget(text);
        text.style = 10128;
        text.id = 358;
        // Stays hidden until other code sets it visible; creating it here only reserves its place
        // and id.
        text.visible = false;
    }

}
