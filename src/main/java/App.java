/*
 * Holds the game's shared static state on a canvas that also runs as a thread body and listens for
 * player events. Eight parallel per-slot arrays hold a byte text, an id, a score and three flags
 * for each slot. The clear, reset, commit, rank and count helpers act on them, mostly through
 * `focusIndex`. The dialog code builds a six-piece panel in the `scene` bar, animates it in, and
 * queues track 17 in `queuedTrack`. `closeDialog` animates that same panel out and queues
 * track 18, so it needs a prior `buildDialog`. The text helpers fill "%%"
 * placeholders from slot data, and the hint helpers keep one `Timers` handle in `hintTimer`,
 * tied to flag bits in `scene.state`.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class App extends Canvas implements Runnable, PlayerListener {
    private static long lastLoopTime;
    private static long loopCount;
    private static long lastTick;
    public static long gameTime;
    private static final Random random;
    public static Image[] images;
    /**
     * One width/height pair per entry of `images`, so both arrays have 137 rows.
     */
    public static final int[][] imageSizes;
    public static ResourceBank texts;
    private static ResourceBank activeScreen;
    public static ResourceBank dataBank;
    public static ResourceBank[] banks;
    public static ResourceBank activeBank;
    public static SoftKeyBar scene;
    public static SoftKeyBar activeMenu;
    /**
     * Going by the constructor numbers, `screenRect` (height 209) and `bottomBarRect` (top 209,
     * height 11) stack into the 220-high `fullScreenRect`.
     */
    public static final Rect screenRect;
    public static final Rect fullScreenRect;
    public static final Rect bottomBarRect;
    public static final Rect titleRect;
    public static final Rect dialogRect;
    public static Rect contentRect;
    public static Rect clipRect;
    public static boolean hasCamera;
    public static int[] easeTable;
    public static int[] bubbleOffsets;
    private static long hideTime;
    private static long lastPauseMillis;
    private static int loadProgress;
    public static boolean soundEnabled;
    public static boolean hintsOn;
    public static int bankIndex;
    public static boolean isQuestion;
    public static boolean altKeyMap;
    public static boolean initialized;
    public static String cheatName;
    public static boolean prefillBanks;
    /**
     * Indexed by `scene.state` with bit 0x40000000 cleared. `startHint` clears an entry when it
     * starts the hint timer, and `stopHint` sets it again.
     */
    public static boolean[] hintPending;
    /**
     * `slotNames` through `yetToPlay` are parallel arrays indexed by slot 0..7. A cleared slot
     * has a null text, id -1, score 0, `canSkip` true and both other flags false.
     */
    private static byte[][] slotNames;
    private static int[] pictureIds;
    private static int[] scores;
    private static boolean[] canSkip;
    private static boolean[] inGame;
    private static boolean[] yetToPlay;
    public static int pictureId;
    public static byte[] pendingName;
    public static int turnPoints;
    public static byte[] entryText;
    public static byte entrySeconds;
    public static int forfeitIndex;
    public static int focusIndex;
    public static int winner;
    public static int loser;
    /**
     * Handle of the timer started by `startHint`, or -1 when none is held. The start, resume and
     * pause helpers do nothing while it is -1.
     */
    public static int hintTimer;
    public static boolean isLoading;
    private static int loadTotal;
    private static ResourceBank soundBank;
    public static int queuedTrack;
    public static int currentTrack;
    private static Player player;
    private static int playingSound;
    private static boolean isRunning;
    public static int musicTimer;
    private static long frameStart;
    public static Player mainMusic;
    private static boolean musicLoaded;
    private static final int[] fontHeights;
    private static final int[] spaceWidths;
    private static byte[][][] glyphData;
    private static char[][] fontCharTables;
    private static int fontIndex;
    private static int fontImage;
    public static int mascotImage;
    private static int nextState;
    private static int returnState;
    private static int pendingFlags;
    private static int pendingTransition;
    public static byte menuChoice;
    public static byte activeButton;
    /**
     * The six effect arrays all have 21 entries and are indexed in step.
     */
    private static Rect[] effectTargets;
    private static Rect[] effectSources;
    private static Rect[] effectSnapshots;
    private static int[] effectFlags;
    private static int[] effectDurations;
    private static int[] effectIntervals;
    private static int previousStage;
    public static boolean updating;
    public static Rect dirtyRect;
    public static int waitTimer;
    public static boolean effectsDone;
    private static long frameStartTime;
    private static int pressCount;
    public static int keyRepeat;
    public static int gameStage;
    public static boolean suspended;
    private static boolean inRepaint;
    private static boolean painting;
    public static String soundLog;
    public static boolean keysBlocked;
    public static boolean stallDetected;
    private static int heldTimer;

    static {
        // Sizes here fix the invariants used below: 137 images, 8 slots, 4 animation entries and
        // 21 effect entries.
        random = new Random();
        images = new Image[137];
        imageSizes = new int[137][2];
        scene = null;
        activeMenu = null;
        screenRect = new Rect(0, 0, 176, 209);
        fullScreenRect = new Rect(0, 0, 176, 220);
        bottomBarRect = new Rect(0, 209, 176, 11);
        titleRect = new Rect(17, 20, 142, 37);
        dialogRect = new Rect(17, 62, 142, 112);
        contentRect = new Rect(6, 15, 164, 178);
        clipRect = new Rect();
        slotNames = new byte[8][];
        pictureIds = new int[8];
        scores = new int[8];
        canSkip = new boolean[8];
        inGame = new boolean[8];
        yetToPlay = new boolean[8];
        isLoading = false;
        loadTotal = 32;
        musicLoaded = false;
        fontHeights = new int[4];
        spaceWidths = new int[4];
        glyphData = new byte[4][][];
        fontCharTables = new char[4][];
        menuChoice = -1;
        activeButton = -1;
        effectTargets = new Rect[21];
        effectSources = new Rect[21];
        effectSnapshots = new Rect[21];
        effectFlags = new int[21];
        effectDurations = new int[21];
        effectIntervals = new int[21];
        dirtyRect = new Rect(0, 0, 0, 0);
        System.currentTimeMillis();
        App.inRepaint = false;
        new Rect();
        App.soundLog = "";
        App.keysBlocked = false;
        App.stallDetected = false;
        App.heldTimer = -1;
    }

    /**
     * Puts one slot back to its empty state across all six parallel arrays, drops that slot's
     * image and then calls `saveSaveData(1)`.
     */
    private static final void clearSlot(final int slot) {
        App.slotNames[slot] = null;
        App.pictureIds[slot] = -1;
        App.scores[slot] = 0;
        App.canSkip[slot] = true;
        App.inGame[slot] = false;
        App.yetToPlay[slot] = false;
        // 63 + 55 + slot gives 118 + slot, so slots 0..7 map to images 118..125, inside the
        // 137-entry array.
        App.images[63 + slot + 55] = null;
        saveSaveData(1);
    }

    /**
     * Because `clearSlot` calls `saveSaveData(1)` itself, clearing everything runs that call eight
     * times. The focus returns to slot 0 afterwards.
     */
    private static final void clearAll() {
        for (int slot = 0; slot < App.slotNames.length; ++slot) {
            clearSlot(slot);
        }
        App.focusIndex = 0;
    }

    /**
     * Writes into the focused slot, so `focusIndex` must already be 0..7.
     */
    private static final void setSlotName(final byte[] data) {
        App.slotNames[App.focusIndex] = data;
    }

    private static final void setSlotPicture(final int value) {
        App.pictureIds[App.focusIndex] = value;
    }

    /**
     * Unlike `clearSlot`, this keeps each slot's text and id and clears only the flags and scores.
     * It also sets both `winner` and `loser` to -1.
     */
    private static final void resetSlots() {
        for (int slot = 0; slot < App.slotNames.length; ++slot) {
            App.inGame[slot] = false;
            App.yetToPlay[slot] = false;
            App.scores[slot] = 0;
            App.canSkip[slot] = true;
        }
        App.focusIndex = 0;
        App.winner = (App.loser = -1);
    }

    /**
     * Saves `pendingName` and `pictureId` as the focused slot's text and id, then calls
     * `saveSaveData(1)`. The argument is ignored.
     */
    private static final void commitSlot(final int unused) {
        setSlotName(App.pendingName);
        setSlotPicture(App.pictureId);
        saveSaveData(1);
    }

    // Active slots sorted by score, highest first.
    private static final int[] slotOrder() {
        // An insertion sort. The array is sized to the number of active slots and starts as all
        // -1, and each active slot is placed before the first entry with a lower score. For
        // example, with active scores slot0=5, slot2=9 and slot3=5, the array goes [0,-1,-1], then
        // [2,0,-1], then [2,0,3].
        final int[] order = new int[countActive()];
        for (int i = 0; i < order.length; ++i) {
            order[i] = -1;
        }
        for (int slot = 0; slot < 8; ++slot) {
            if (App.inGame[slot]) {
                for (int j = 0; j < order.length; ++j) {
                    if (order[j] == -1) {
                        order[j] = slot;
                        break;
                    }
                    // The comparison is strict, so on equal scores the lower slot number stays
                    // first.
                    if (App.scores[slot] > App.scores[order[j]]) {
                        // The right shift overwrites the last cell. That cell is still -1, because
                        // only as many slots are inserted as the array has cells.
                        for (int k = order.length - 1; k > j; --k) {
                            order[k] = order[k - 1];
                        }
                        order[j] = slot;
                        break;
                    }
                }
            }
        }
        return order;
    }

    // Rank of the slot; equal scores share a rank.
    private static final int slotRank(int[] order, final int slot) {
        // Gives dense 1-based ranks: sorted scores 9,5,5,3 give ranks 1,2,2,3. Passing null sorts
        // afresh. An empty order yields 0, and a slot that is absent gets the rank of the last
        // entry.
        int rank = 0;
        if (order == null) {
            order = slotOrder();
        }
        for (int i = 0; i < order.length; ++i) {
            ++rank;
            if (i != 0 && App.scores[order[i]] == App.scores[order[i - 1]]) {
                --rank;
            }
            if (order[i] == slot) {
                break;
            }
        }
        return rank;
    }

    /**
     * Clears scores and marks but keeps the active flags, texts, ids and `loser`. Only
     * `winner` drops to -1.
     */
    private static final void resetPositions() {
        for (int i = 0; i < App.slotNames.length; ++i) {
            App.scores[i] = 0;
            App.canSkip[i] = true;
            App.yetToPlay[i] = false;
        }
        App.winner = -1;
        App.focusIndex = 0;
    }

    /**
     * Counts the slots with `inGame` set. `slotOrder` sizes its result from this count.
     */
    private static final int countActive() {
        int count = 0;
        for (int i = 0; i < 8; ++i) {
            if (App.inGame[i]) {
                ++count;
            }
        }
        return count;
    }

    private static final int countMarked() {
        int count = 0;
        for (int i = 0; i < 8; ++i) {
            if (App.yetToPlay[i]) {
                ++count;
            }
        }
        return count;
    }

    // Picks a random marked slot.
    private static final int pickNextPlayer() {
        final int marked;
        // The random value r is treated as a count of marked slots to skip. The walk starts at r
        // and bumps `slot` for each unmarked index it passes, so it ends on the (r+1)-th marked
        // slot. With marks only at 1 and 3 and r=1, index 0 is unmarked (slot becomes 2), then
        // index 2 is unmarked (slot becomes 3), and 3 is returned. The loop needs at least one
        // marked slot and r below the marked count to stop inside the array.
        int slot = randomBelow(marked = countMarked());
        for (int i = 0; i != slot || !App.yetToPlay[slot]; ++i) {
            if (!App.yetToPlay[i]) {
                ++slot;
            }
        }
        return slot;
    }

    /**
     * Copies the active flags into the marks, so `pickNextPlayer` then picks among the active
     * slots. It also resets `turnPoints` to 0.
     */
    private static final void copyActiveToMarked() {
        App.turnPoints = 0;
        System.arraycopy(App.inGame, 0, App.yetToPlay, 0, 8);
    }

    // Ids 92..108, with -1 for those taken by another slot.
    private static final int[] availableIds() {
        // The scan stops at the first slot holding the id. If that slot is the focused one, the id
        // stays listed. For example, with `pictureIds[3]` = 95, entry 3 becomes -1 unless
        // `focusIndex` is 3.
        final int[] ids = new int[17];
        for (int i = 0; i < ids.length; ++i) {
            ids[i] = 92 + i;
            int slot = 0;
            while (slot < App.pictureIds.length) {
                if (ids[i] == App.pictureIds[slot]) {
                    if (slot != App.focusIndex) {
                        ids[i] = -1;
                        break;
                    }
                    break;
                }
                else {
                    ++slot;
                }
            }
        }
        return ids;
    }

    /**
     * True as soon as any slot holds a text, including one whose active flag is off.
     */
    private static final boolean hasData() {
        for (int i = 0; i < 8; ++i) {
            if (App.slotNames[i] != null) {
                return true;
            }
        }
        return false;
    }

    public static final void showHint(final SoftKeyBar softKeyBar) {
        // The states form two groups, 0x20000000 plus 0..9 and 0x40000000 plus 0..5, each mapped
        // to a text id for `buildDialog`. Only 0x20000007 opens the dialog at the top, and any
        // other state does nothing.
        switch (softKeyBar.state) {
            case 536870912: {
                buildDialog(127, false);
                return;
            }
            case 536870913: {
                buildDialog(128, false);
                return;
            }
            case 536870914: {
                buildDialog(115, false);
                return;
            }
            case 536870915: {
                buildDialog(116, false);
                return;
            }
            case 536870916: {
                buildDialog(App.hasCamera ? 117 : 118, false);
                return;
            }
            case 536870917: {
                // A dialog appears here only when `isQuestion` is set or the focused slot's
                // `canSkip` flag is on. `isQuestion` picks text 120 and otherwise text 121 is
                // used.
                if (App.isQuestion || App.canSkip[App.focusIndex]) {
                    buildDialog(App.isQuestion ? 120 : 121, false);
                }
                return;
            }
            case 536870918: {
                buildDialog(122, false);
                return;
            }
            case 536870919: {
                buildDialog(124, true);
                return;
            }
            case 536870920: {
                buildDialog(125, false);
                return;
            }
            case 536870921: {
                buildDialog(126, false);
                return;
            }
            case 1073741824: {
                buildDialog(110, false);
                return;
            }
            case 1073741825: {
                buildDialog(111, false);
                return;
            }
            case 1073741826: {
                buildDialog(129, false);
                return;
            }
            case 1073741827: {
                buildDialog(130, false);
                break;
            }
            case 1073741828: {
                buildDialog(114, false);
                return;
            }
            case 1073741829: {
                buildDialog(119, false);
                return;
            }
        }
    }

    /**
     * Builds the dialog from six scene items: a cap (id 350), a bar holding an icon (351), a side
     * cap (353), a side bar (354), a frame with top and bottom strips (355) and the text body. It
     * queues their transitions, adds them to the scene and moves focus to the body.
     */
    public static final void buildDialog(final int textId, final boolean atTop) {
        final Rect rect = new Rect();
        int startTop;
        int endTop;
        // A top dialog starts above the screen at -55 and settles at 18. Otherwise it starts at
        // 209, the bottom edge of `screenRect`, and settles at 136.
        if (atTop) {
            startTop = -55;
            endTop = 18;
        }
        else {
            startTop = 209;
            endTop = 136;
        }
        rect.setSizeClamped(36, 37);
        rect.grow(-19, 0);
        rect.alignHCenterIn(App.fullScreenRect);
        // Shifts the piece left by half of its own width plus the 108-wide panel, plus 7, so the
        // whole assembly sits centred.
        rect.offset(-(rect.width + 108) / 2 - 8 + 1, 0);
        rect.top = startTop;
        final MenuItem leftCap;
        (leftCap = MenuItem.createImage(App.scene, rect, 47)).id = 350;
        rect.copyFrom(leftCap);
        rect.offset(rect.width, 0);
        final MenuItem leftBar = MenuItem.createContainer(App.scene, rect, 256, -1);
        rect.setSizeClamped(36, 37);
        rect.moveTo(0, 0);
        final MenuItem leftBarIcon = MenuItem.createImage(App.scene, rect, 47);
        leftBar.addChild(leftBarIcon);
        leftBarIcon.moveTo(-(leftBarIcon.width >> 1) - 1, 0);
        leftBar.id = 351;
        rect.copyFrom(leftBar);
        rect.setSizeClamped(8, 55);
        rect.top = endTop;
        final MenuItem sideCap;
        (sideCap = MenuItem.createImage(App.scene, rect, 48)).id = 353;
        rect.copyFrom(sideCap);
        rect.offset(sideCap.width, 0);
        final MenuItem sideBar = MenuItem.createContainer(App.scene, rect, 256, -1);
        rect.moveTo(0, 0);
        sideBar.addChild(MenuItem.createImage(App.scene, rect, 49));
        sideBar.id = 354;
        rect.copyFrom(sideCap);
        rect.offset(rect.width, 0);
        rect.setSizeClamped(108, -1);
        final MenuItem frame;
        (frame = MenuItem.createContainer(App.scene, rect, 256, -1)).background = 10128;
        frame.id = 355;
        rect.setSizeClamped(108, 3);
        rect.moveTo(0, 0);
        frame.addChild(MenuItem.createImage(App.scene, rect, 50));
        rect.moveTo(0, frame.height - rect.height);
        frame.addChild(MenuItem.createImage(App.scene, rect, 50));
        // The frame starts at zero width. The transition queued later for it targets a width of
        // 108, so the panel opens out horizontally.
        frame.width = 0;
        rect.copyFrom(frame);
        rect.width = 0;
        rect.top += 4;
        rect.height -= 6;
        // The body's height comes from `fontHeight(514)` times four, and the same 514 is passed
        // to `createText`.
        rect.height = fontHeight(514) * 4;
        final MenuItem body = MenuItem.createContainer(App.scene, rect, 544, -1);
        // The body id records which text is shown: 131 or 132 give 0x10000002, 134 gives
        // 0x10000003, 133 gives 0x10000004, 123 gives 0x10000005 and all others 0x10000001.
        // `closeDialog` finds the body through this id range.
        if (textId == 131 || textId == 132) {
            body.id = 268435458;
        }
        else if (textId == 134) {
            body.id = 268435459;
        }
        else if (textId == 133) {
            body.id = 268435460;
        }
        else if (textId == 123) {
            body.id = 268435461;
        }
        else {
            body.id = 268435457;
        }
        rect.setSizeClamped(108, 0);
        rect.moveTo(0, 0);
        byte[] text = loadText(textId);
        // Text 111 gets text 112 or text 113 appended, chosen by `soundEnabled`.
        if (textId == 111) {
            text = concatBytes(text, App.soundEnabled ? App.texts.get(112) : App.texts.get(113));
        }
        body.addChild(MenuItem.createText(App.scene, rect, text, 12, 514));
        body.flags = 603979782;
        rect.copyFrom(leftCap);
        // The caps move to `endTop` + 9. For example, a bottom dialog ends at 145 and a top one at
        // 27.
        rect.top = endTop + 9;
        addTransition(leftCap, rect, 1, 0, 300);
        rect.copyFrom(leftBar);
        rect.top = endTop + 9;
        addTransition(leftBar, rect, 1, 0, 300);
        rect.offset(sideCap.width << 1, 0);
        addTransition(leftBar, rect, 1, 300, 1);
        rect.offset(108, 0);
        addTransition(leftBar, rect, 1, 301, 299);
        rect.copyFrom(sideCap);
        sideCap.width = 0;
        addTransition(sideCap, rect, 1, 300, 1);
        rect.copyFrom(sideBar);
        sideBar.width = 0;
        addTransition(sideBar, rect, 1, 300, 1);
        rect.offset(108, 0);
        addTransition(sideBar, rect, 1, 301, 299);
        rect.copyFrom(body);
        rect.setSizeClamped(108, -1);
        addTransition(body, rect, 1, 300, 300);
        rect.copyFrom(frame);
        rect.setSizeClamped(108, -1);
        addTransition(frame, rect, 1, 300, 300);
        App.scene.addItem(frame);
        App.scene.addItem(body);
        App.scene.addItem(sideCap);
        App.scene.addItem(sideBar);
        App.scene.addItem(leftCap);
        App.scene.addItem(leftBar);
        // Remembers the previously focused item, which `closeDialog` restores when the dialog
        // closes.
        body.previous = App.scene.focused;
        App.scene.focused = body;
        // Drops the timer handle, so the hint helpers do nothing until `startHint` stores a new
        // one.
        App.hintTimer = -1;
        // Adds dirty bits 0x10 and 0x20 while keeping any that were already set.
        App.scene.dirtyFlags |= 0x10 | 0x20;
        App.queuedTrack = 17;
    }

    /**
     * Reverses `buildDialog`: it finds the pieces by their fixed ids, queues transitions that
     * slide the caps off screen and shrink the panel pieces to zero width, then restores the
     * earlier focus.
     */
    public static final void closeDialog() {
        final MenuItem leftCap = App.scene.findItem(350);
        final Rect rect;
        final int endTop;
        // A cap below 104 belongs to a bottom dialog (settled at 145), so it leaves through 209. A
        // top dialog (settled at 27) leaves through -37.
        if ((rect = new Rect(leftCap)).top > 104) {
            endTop = 209;
        }
        else {
            endTop = -37;
        }
        rect.top = endTop;
        addTransition(leftCap, rect, 1, 300, 300);
        addTransition(leftCap, rect, Integer.MIN_VALUE, 600, 0);
        final MenuItem leftBar = App.scene.findItem(351);
        rect.copyFrom(leftBar);
        rect.left = App.scene.findItem(350).right() + 16;
        addTransition(leftBar, rect, 1, 0, 299);
        rect.left -= 16;
        addTransition(leftBar, rect, 1, 299, 1);
        rect.top = endTop;
        addTransition(leftBar, rect, 1, 300, 300);
        addTransition(leftBar, rect, Integer.MIN_VALUE, 600, 0);
        final MenuItem frame = App.scene.findItem(355);
        rect.copyFrom(frame);
        rect.width = 0;
        addTransition(frame, rect, 1, 0, 300);
        addTransition(frame, rect, Integer.MIN_VALUE, 300, 0);
        final MenuItem sideCap;
        rect.copyFrom(sideCap = App.scene.findItem(353));
        rect.width = 0;
        addTransition(sideCap, rect, 1, 299, 1);
        addTransition(sideCap, rect, Integer.MIN_VALUE, 300, 0);
        final MenuItem sideBar;
        rect.copyFrom(sideBar = App.scene.findItem(354));
        rect.offset(-108, 0);
        addTransition(sideBar, rect, 1, 0, 299);
        rect.width = 0;
        addTransition(sideBar, rect, 1, 299, 1);
        addTransition(sideBar, rect, Integer.MIN_VALUE, 300, 0);
        MenuItem body;
        // The dialog body carries one of the ids 0x10000001..0x1000000A.
        for (int i = 1; (body = App.scene.findItem(i | 0x10000000)) == null && i < 10; ++i) {
        }
        rect.copyFrom(body);
        rect.width = 0;
        addTransition(body, rect, 1, 0, 300);
        addTransition(body, rect, Integer.MIN_VALUE, 300, 0);
        // Only a body showing text 131 or 132 resets `nextState` to -1.
        if (body.id == 268435458) {
            App.nextState = -1;
        }
        App.scene.focused = body.previous;
        App.scene.dirtyFlags |= 0x10 | 0x20;
        App.queuedTrack = 18;
    }

    // Loads a text and fills its "%%" placeholders where the text needs them.
    public static final byte[] loadText(final int id) {
        // Each placeholder is deleted and replaced in the buffer. Its later positions are found in
        // the unmodified string and shifted by how much the earlier inserts grew the text. A text
        // lacking an expected "%%" gives index -1, and `StringBuffer.delete` then throws.
        byte[] text = App.texts.get(id);
        switch (id) {
            case 122: {
                final String s = new String(text);
                final StringBuffer sb = new StringBuffer(s);
                final int first = s.indexOf("%%");
                sb.delete(first, first + 2);
                // `StringBuffer` has no byte overload, so the first byte of the bank entry widens
                // to int and is inserted as a decimal number.
                sb.insert(first, App.banks[App.bankIndex].get(ResourceBank.baseId + 1)[0]);
                text = sb.toString().getBytes();
                break;
            }
            case 126: {
                final String s = new String(text);
                final StringBuffer sb = new StringBuffer(s);
                final int first = s.indexOf("%%");
                sb.delete(first, first + 2);
                sb.insert(first, new String(App.slotNames[App.loser]));
                final int afterFirst = first + App.slotNames[App.loser].length;
                final int searchFrom = first + 2;
                // The second placeholder's offset is rebased past the inserted name. For "A%%B%%"
                // with the name "xyz", first=1 and `afterFirst`=4. The second "%%" sits at 4 in
                // the original, one character past `searchFrom`=3, so second=5, which is where
                // "%%" sits in "AxyzB%%".
                final int second = afterFirst + (s.indexOf("%%", searchFrom) - searchFrom);
                s.indexOf("%%", searchFrom);
                sb.delete(second, second + 2);
                sb.insert(second, new String(App.slotNames[App.winner]));
                text = sb.toString().getBytes();
                break;
            }
            case 131:
            case 132: {
                final String s = new String(text);
                final StringBuffer sb = new StringBuffer(s);
                final int first = s.indexOf("%%");
                sb.delete(first, first + 2);
                sb.insert(first, new String(App.slotNames[App.focusIndex]));
                final int afterFirst = first + App.slotNames[App.focusIndex].length;
                final int searchFrom2 = first + 2;
                final int second = afterFirst + (s.indexOf("%%", searchFrom2) - searchFrom2);
                final int found2 = s.indexOf("%%", searchFrom2);
                sb.delete(second, second + 2);
                // The second placeholder takes `turnPoints` and the third the focused slot's score,
                // both as decimal text. Their printed lengths feed the offset of the next
                // placeholder.
                sb.insert(second, App.turnPoints);
                final int afterSecond = second + new StringBuffer().append("").append(App.turnPoints).toString().length();
                final int searchFrom3 = found2 + 2;
                final int third = afterSecond + (s.indexOf("%%", searchFrom3) - searchFrom3);
                final int found3 = s.indexOf("%%", searchFrom3);
                sb.delete(third, third + 2);
                sb.insert(third, App.scores[App.focusIndex]);
                final int afterThird = third + new StringBuffer().append("").append(App.scores[App.focusIndex]).toString().length();
                final int searchFrom4 = found3 + 2;
                final int fourth = afterThird + (s.indexOf("%%", searchFrom4) - searchFrom4);
                sb.delete(fourth, fourth + 2);
                final int rank;
                byte[] suffix;
                // The fourth placeholder gets the slot's rank followed by a suffix text. Ranks 1,
                // 2 and 3 use texts 102, 103 and 104, and any other rank uses 105, so rank 2
                // becomes "2" plus text 103.
                switch (rank = slotRank(null, App.focusIndex)) {
                    case 1: {
                        suffix = App.texts.get(47 + 55);
                        break;
                    }
                    case 2: {
                        suffix = App.texts.get(48 + 55);
                        break;
                    }
                    case 3: {
                        suffix = App.texts.get(49 + 55);
                        break;
                    }
                    default: {
                        suffix = App.texts.get(50 + 55);
                        break;
                    }
                }
                sb.insert(fourth, new String(concatBytes(new StringBuffer().append("").append(rank).toString().getBytes(), suffix)));
                text = sb.toString().getBytes();
                break;
            }
        }
        return text;
    }

    public static final void startHint() {
        // When `scene.state` has bit 0x40000000, masking with 0xBFFFFFFF clears that bit to give
        // the flag index, so 0x40000002 uses `hintPending[2]`. A timer starts only while that
        // flag is set, and the flag is then cleared. States with bit 0x20000000 always start the
        // timer.
        if ((App.scene.state & 0x40000000) != 0x0) {
            if (App.hintPending[App.scene.state & 0xBFFFFFFF]) {
                App.hintPending[App.scene.state & 0xBFFFFFFF] = false;
                App.hintTimer = Timers.addTimer(2000, 57, false);
                Timers.resumeTimer(App.hintTimer);
                return;
            }
        }
        else if ((App.scene.state & 0x20000000) != 0x0) {
            App.hintTimer = Timers.addTimer(2000, 57, false);
            Timers.resumeTimer(App.hintTimer);
        }
    }

    /**
     * Pauses the held timer without dropping the handle, so `resumeHint` can run it again.
     */
    public static final void pauseHint() {
        if (App.hintTimer != -1) {
            Timers.pauseTimer(App.hintTimer);
        }
    }

    public static final void resumeHint() {
        if (App.hintTimer != -1) {
            Timers.resumeTimer(App.hintTimer);
        }
    }

    /**
     * Stops the timer and forgets the handle. For a 0x40000000 state it also sets that state's
     * flag again, undoing the clear made by `startHint`.
     */
    public static final void stopHint() {
        if (App.hintTimer != -1) {
            Timers.stopTimer(App.hintTimer);
            App.hintTimer = -1;
            if ((App.scene.state & 0x40000000) != 0x0 && !App.hintPending[App.scene.state & 0xBFFFFFFF]) {
                App.hintPending[App.scene.state & 0xBFFFFFFF] = true;
            }
        }
    }

    // Loads a text and puts the number in place of its "%%".
    public static final byte[] formatText(final int id, final int value) {
        // Only the first "%%" is replaced, with the number in decimal, so "Level %%" with 3
        // becomes "Level 3". A text without "%%" gives index -1 and makes `delete` throw.
        final byte[] text = App.texts.get(id);
        final String s = new String(text);
        final StringBuffer sb = new StringBuffer(s);
        final int index = s.indexOf("%%");
        sb.delete(index, index + 2);
        sb.insert(index, value);
        return sb.toString().getBytes();
    }

}
