/*
 * Holds the shared state of one canvas-based game and, in the code here, switches screens and
 * queues the slide and highlight effects that go with each switch. setScreen is the hub. It may
 * only park a request, start a transition, build a new scene or adopt activeMenu. It then reads
 * the upper 16 flag bits to animate items of the current scene and sets that scene's state to 48,
 * or reads the lower 16 bits to animate the new scene's items in. createResultScreen,
 * handleSelection and showMenu queue effects for particular screens through queueEffect. All of
 * them share scene, focusIndex, queuedTrack and the pending fields.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Every field is static, so all instances and helpers share one game state, and the static block
 * below sets the fixed rectangles and arrays when the class is initialised.
 */
public final class App extends Canvas implements Runnable, PlayerListener {
    private static long lastTick;
    private static final Random random;
    public static Image[] images;
    public static final int[][] imageSizes;
    public static ResourceBank texts;
    public static ResourceBank dataBank;
    public static ResourceBank[] banks;
    public static ResourceBank activeBank;
    public static SoftKeyBar scene;
    public static SoftKeyBar activeMenu;
    public static final Rect bottomBarRect;
    public static final Rect dialogRect;
    public static Rect contentRect;
    /**
     * Only indexes 0 to 3 are read: 0 and 1 give arrow x positions for lower flag 512, and 2 and 3
     * for upper flag 1024, so at least four entries are needed.
     */
    public static int[] bubbleOffsets;
    private static int loadProgress;
    public static boolean hintsOn;
    /**
     * Indexed by the slot numbers that slotOrder returns, so with eight entries each slot value
     * must lie in 0 to 7.
     */
    private static int[] scores;
    private static boolean[] inGame;
    public static byte[] pendingName;
    public static int focusIndex;
    public static int winner;
    public static int queuedTrack;
    private static int fontIndex;
    /**
     * setScreen stores the requested state here, not a position, when it only plays the outgoing
     * animation.
     */
    private static int nextState;
    private static int returnState;
    /**
     * Receives whatever flags setScreen left uncleared, or the masked flags when a transition was
     * started instead.
     */
    private static int pendingFlags;
    /**
     * Holds the transitionDirection saved together with nextState on a parked setScreen call.
     */
    private static int pendingTransition;
    public static int gameStage;

    /**
     * Moves item 601 to a 173-wide box at its own top, right-aligns item 602 to that box and
     * spreads the chosen item across x 7 to 169, then sets queuedTrack to 15 and returns that
     * chosen item.
     */
    public static final MenuItem createResultScreen(SoftKeyBar sftKeyBar) {
        Rect menuScore = sftKeyBar.findItem(601);
        Rect rect = new Rect(0, menuScore.top, 173, 106);
        App.queueEffect(menuScore, rect, 1, 0, 1000);
        rect.width += 3;
        // The same rect, now 176 wide, is queued again with the last two arguments 1000 and 1
        // instead of 0 and 1000.
        App.queueEffect(menuScore, rect, 1, 1000, 1);
        // Unlike 601, this item is looked up on App.scene rather than on sftKeyBar.
        Rect shield = App.scene.findItem(602);
        Rect bounds = new Rect(shield);
        // Aligns the right edge of 602 with rect.right(), which is read after the width grew by 3.
        bounds.left = rect.right() - shield.width;
        App.queueEffect(shield, bounds, 1, 0, 1000);
        MenuItem matched;
        // Only this exact state selects item 1348; every other state uses 603.
        if (sftKeyBar.state == 1073741827) {
            matched = sftKeyBar.findItem(1348);
        } else {
            matched = sftKeyBar.findItem(603);
        }
        // Reuses bounds, so the earlier effect for 602 was queued with the same Rect object that
        // is changed here.
        bounds.set(7, matched.top, 162, matched.height);
        App.queueEffect(matched, bounds, 1, 0, 1000);
        App.queuedTrack = 15;
        return matched;
    }

    /**
     * Sets focusIndex by the bar's state and then highlights that entry of the first list. State
     * 14 picks the next player, 19 a random leader, 20 a random trailer other than App.winner, and
     * any other state keeps focusIndex.
     */
    private static final void handleSelection(SoftKeyBar sftKeyBar) {
        int tiedCount;
        switch (sftKeyBar.state) {
            case 14:
                focusIndex = pickNextPlayer();
                break;
            case 19: {
                int[] slots = slotOrder();
                // count the slots tied with the first one
                for (tiedCount = 1;
                     (tiedCount < slots.length) && (scores[slots[0]] == scores[slots[tiedCount]]);
                     tiedCount++);
                focusIndex = slots[randomBelow(tiedCount)];
                break;
            }
            case 20: {
                int[] slots = slotOrder();
                // count the slots tied with the last one
                for (tiedCount = 1;
                     (tiedCount < slots.length) && (scores[slots[slots.length - 1]] == scores[slots[(slots.length - 1) - tiedCount]]);
                     tiedCount++);
                int current;
                // Finds the position of App.winner in slots; the loop has no bound, so
                // App.winner must appear in slots.
                for (current = 0;
                     slots[current] != App.winner;
                     current++);
                // If randomBelow gives r, index becomes slots.length - 1 - r. With 8 slots and r =
                // 0 that is 7, the last place.
                int index = slots.length - randomBelow(tiedCount);
                index--;
                // Avoids picking App.winner itself by stepping to the next slot, or to the
                // previous one when it is last (7 becomes 6).
                if (index == current) {
                    index += (current != slots.length - 1) ? (1) : (-1);
                }
                focusIndex = slots[index];
                break;
            }
        }
        // focusIndex is used as an index into the entries of the first list, so it must be inside
        // that array.
        MenuItem entry = App.scene.findFirstList().entries[App.focusIndex];
        // This rect is not a scene item; only its left value, 7, is set for the type 8 effect.
        App.queueEffect(new Rect(7, 0, 0, 0), new Rect(0, 0, 0, 0), 8, 150, 0);
        App.queueEffect(entry, new Rect(0, 0, 0, 0), 2, 0, 2000);
    }

    /**
     * Replaces items 801 to 804 with one animated item tagged 807 that fills the content area from
     * the top down to height 209. It then queues a second item to appear after the animation.
     */
    private static final void showMenu(SoftKeyBar sftKeyBar) {
        Rect rect = new Rect();
        // Needs at least five ints in bank 12; each one is an absolute x that is made relative to
        // contentRect.left before packing.
        int[] data = activeBank.getInts(12);
        int[] anim = new int[]{App.packRgb(26, data[0] - contentRect.left, 19),
                               App.packRgb(27, data[1] - contentRect.left, 21),
                               App.packRgb(28, data[2] - contentRect.left, 18),
                               App.packRgb(33554459, data[3] - contentRect.left, 21),
                               App.packRgb(33554458, data[4] - contentRect.left, 19)};
		MenuItem menu = sftKeyBar.findItem(801);
		MenuItem menu2;
		if (null != menu) {
            sftKeyBar.removeItem(menu);
		}
        menu = sftKeyBar.findItem(802);
		if (null != menu) {
            sftKeyBar.removeItem(menu);
		}
        menu = sftKeyBar.findItem(803);
		if (null != menu) {
            sftKeyBar.removeItem(menu);
		}
		menu = sftKeyBar.findItem(804);
		if ((null != menu)) {
			sftKeyBar.removeItem(menu);
        }
        // Copies contentRect, moves it to y 0 and clamps its size with -1 and 209, giving the
        // frame for both new items.
        rect.copyFrom(contentRect);
        rect.moveTo(rect.left, 0);
        rect.setSizeClamped(-1, 209);
        menu2 = MenuItem.create(sftKeyBar, rect, 1, anim, 100);
        menu2.tag = 807;
        sftKeyBar.addItem(menu2);
        sftKeyBar.reloadImages(false);
        // Five frames at 100 each gives a start value of 500 for this effect.
        App.queueEffect(MenuItem.create(sftKeyBar, rect, 16711935), rect, 1, anim.length * 100, 0);
        // menu2 is released only after it was added and the images reloaded.
        menu2.release();
    }

    /**
     * Switches to the given state and plays the slide effects chosen by dirtyFlags. Bits in the
     * upper half animate the current scene and set its state to 48, and bits in the lower half
     * animate the new scene. The bits it handles are cleared before the rest goes to pendingFlags.
     */
    private static final void setScreen(int state, int dirtyFlags, int transitionDirection) {
        KeyState.reset();
        // Events 6 or 2 go to the old scene only when the state really changes, no upper-half
        // flags are set and bit 2 of transitionDirection is clear; bit 16 picks event 6.
        if ((scene != null) && (scene.state != state) && (dirtyFlags >> 16 == 0) && (transitionDirection & 2) == 0) {
            if ((transitionDirection & 16) != 0) {
                scene.sendEvent(6);
            }
            else {
                scene.sendEvent(2);
            }
        }
        // flags in the upper half only remember the requested screen
        if ((dirtyFlags >> 16 != 0) && (state != 48)) {
            nextState = state;
            pendingTransition = transitionDirection;
        } else {
            // The upper-half test can only be true here when state is 48, because other states
            // with upper flags took the branch above.
            if (((dirtyFlags >> 16) & 16384) != 0 || ((dirtyFlags >> 0) & 16384) != 0) {
                // The mask clears bit 14 and bit 30 (flag 16384 in both halves) and keeps all
                // other bits for pendingFlags.
                int maskedFlags = dirtyFlags & -1073758209;
                App.startTransition(state, transitionDirection, 49);
                pendingFlags = maskedFlags;
                return;
            }
            // With no pending activeMenu a new scene is built; otherwise activeMenu is handled and
            // becomes the scene only if the scene's state is then 49, and activeMenu is cleared in
            // both cases.
            if (activeMenu == null) {
                scene = buildScreen(state, dirtyFlags, transitionDirection);
                if (App.hintsOn) {
                    App.pauseHint();
                }
                if (App.gameStage == 10) {
                    App.resumeHint();
                }
            } else {
                if (App.hintsOn) {
                    App.pauseHint();
                }
                App.handleEvent(activeMenu);
                if (App.scene.state == 49) {
                    scene = activeMenu;
                }
                activeMenu = null;
            }
        }
        // This branch uses scene without a null check, so a scene must already exist when
        // upper-half flags are passed.
        if ((dirtyFlags >> 16) != 0) {
            if (((dirtyFlags >> 16) & 1024) != 0) {
                App.queuedTrack = 14;
                // Clears bit 26, which is upper flag 1024, so it is not passed on in pendingFlags.
                dirtyFlags &= -67108865;
                Rect bubble = new Rect(bubbleOffsets[2], 9, 77, 190);
                App.queueEffect(scene.findItem(212), bubble, 1, 0, 700);
                bubble.set(bubbleOffsets[3], 9, 111, 190);
                App.queueEffect(scene.findItem(213), bubble, 1, 0, 700);
            }
            if (((dirtyFlags >> 16) & 16) != 0) {
                // Clears bit 20 (upper flag 16); bits 21 and 22, cleared below, are upper flags 32
                // and 64.
                dirtyFlags &= -1048577;
                Rect target = new Rect();
                if (((dirtyFlags >> 16) & 32) != 0) {
                    dirtyFlags &= -2097153;
                    MenuItem menu = scene.findItem(210);
                    target.copyFrom(menu);
                    target.left += target.width;
					App.queueEffect(menu, target, 1, 0, 1000);
                }
                if (((dirtyFlags >> 16) & 64) != 0) {
                    dirtyFlags &= -4194305;
                    MenuItem menu2 = scene.findItem(211);
                    target.copyFrom(menu2);
                    target.left -= target.width;
					App.queueEffect(menu2, target, 1, 0, 1000);
                }
            }
            if (((dirtyFlags >> 16) & 8) != 0) {
                dirtyFlags &= -524289;
                Rect rect = new Rect();
                // Upper flag 4096 (bit 28) rebuilds the menu through showMenu instead of sliding
                // the existing items.
                if (((dirtyFlags >> 16) & 4096) != 0) {
                    dirtyFlags &= -268435457;
                    App.showMenu(scene);
                } else {
                    MenuItem menu = scene.findItem(801);
                    int direction = 0;
                    if (((dirtyFlags >> 16) & 32) != 0) {
                        dirtyFlags &= -2097153;
                        // Flag 32 slides the group right until contentRect.left reaches x 176;
                        // flag 64 slides it left by contentRect.right().
                        direction = 176 - contentRect.left;
                    } else if (((dirtyFlags >> 16) & 64) != 0) {
                        dirtyFlags &= -4194305;
                        direction = -contentRect.right();
                    }
					if ((null != menu)) {
                        MenuItem part;
                        if (null != (part = scene.findItem(803))) {
                            part.visible = false;
                        }
                        rect.copyFrom(menu);
                        rect.offset(direction, 0);
                        App.queueEffect(menu, rect, 1, 0, 700);
                        // Each slide is followed by a second effect of type Integer.MIN_VALUE that
                        // starts at 700, where the slide uses 0 and 700.
                        App.queueEffect(menu, menu, -2147483648, 700, 0);
                        if (null != (part = scene.findItem(804))) {
                            rect.copyFrom(part);
                            rect.offset(direction, 0);
                            App.queueEffect(part, rect, 1, 0, 700);
                            App.queueEffect(part, rect, -2147483648, 700, 0);
                        }
                        if (null != (part = scene.findItem(1243))) {
                            rect.copyFrom(part);
                            rect.offset(direction, 0);
                            App.queueEffect(part, rect, 1, 0, 700);
                            App.queueEffect(part, rect, -2147483648, 700, 0);
                        }
                        if (null != (part = scene.findItem(802))) {
                            rect.copyFrom(part);
                            rect.offset(direction, 0);
                            App.queueEffect(part, rect, 1, 0, 700);
                            App.queueEffect(part, rect, -2147483648, 700, 0);
                        }
                        App.queuedTrack = 12;
                    }
                }
            }
            // Marks the old scene with state 48; a later call with state 48 skips the parking
            // branch and builds the parked screen.
            scene.state = 48;
        }
        else {
            // Reached only with an empty upper half, so these effects act on the scene that was
            // just built or adopted.
            if ((dirtyFlags & 65535) != 0) {
                App.resumeHint();
                if (((dirtyFlags >> 0) & 512) != 0) {
                    MenuItem leftArrow = scene.findItem(212);
                    MenuItem rightArrow = scene.findItem(213);
                    dirtyFlags &= -513;
                    int leftX = bubbleOffsets[0];
                    int rightX = bubbleOffsets[1];
                    // For these states the arrows use fixed x values of -66 and 166 instead of
                    // bubbleOffsets.
                    if (state == 536870920 || state == 536870913 || state == 536870915 || state == 536870921 || state == 23
                            || state == 536870914 || state == 22) {
                        leftX = -66;
                        rightX = 166;
                    }
                    Rect eff1 = new Rect(leftX, 9, 77, 190);
                    App.queueEffect(leftArrow, eff1, 1, 0, 700);
                    eff1.set(rightX, 9, 111, 190);
                    App.queueEffect(rightArrow, eff1, 1, 0, 700);
					// Only the left value, 13, of this new rect is set; it is not a scene item.
					App.queueEffect(new Rect(13, 0, 0, 0), eff1, 8, 0, 1);
                }
                if (((dirtyFlags >> 0) & 16) != 0) {
                    dirtyFlags &= -17;
                    Rect eff2 = new Rect();
                    if (((dirtyFlags >> 0) & 64) != 0) {
                        dirtyFlags &= -65;
                        MenuItem menu = scene.findItem(210);
                        eff2.copyFrom(menu);
                        // The item itself is shifted by its width, and eff2 keeps its former
                        // bounds as the effect target.
                        menu.left += menu.width;
						App.queueEffect(menu, eff2, 1, 0, 1000);
                    }
                    if (((dirtyFlags >> 0) & 32) != 0) {
                        dirtyFlags &= -33;
                        MenuItem menu2 = scene.findItem(211);
                        eff2.copyFrom(menu2);
                        menu2.left -= menu2.width;
						App.queueEffect(menu2, eff2, 1, 0, 1000);
                    }
                }
                if (((dirtyFlags >> 0) & 8) != 0) {
                    dirtyFlags &= -9;
                    MenuItem menu = scene.findItem(801);
                    int direction;
                    Rect target;
                    MenuItem part;
                    target = new Rect();
                    direction = 0;
                    // In the lower half flag 64 gives the positive offset and 32 the negative one,
                    // the reverse of the upper half.
                    if (((dirtyFlags >> 0) & 64) != 0) {
                        dirtyFlags &= -65;
                        direction = 176 - contentRect.left;
                    } else {
                        if (((dirtyFlags >> 0) & 32) != 0) {
                            dirtyFlags &= -33;
                            direction = -contentRect.right();
                        }
                    }
					if (null != menu) {
                        if (null != (part = scene.findItem(803))) {
                            target.copyFrom(part);
                            part.offset(direction, 0);
                            // Item 803 is queued with 700 and 1, where its siblings use 0 and 700.
                            App.queueEffect(part, target, 1, 700, 1);
                        }
                        target.copyFrom(menu);
						menu.offset(direction, 0);
						App.queueEffect(menu, target, 1, 0, 700);
                        if (null != (part = scene.findItem(804))) {
                            target.copyFrom(part);
                            part.offset(direction, 0);
                            App.queueEffect(part, target, 1, 0, 700);
                        }
                        if (null != (part = scene.findItem(1243))) {
                            target.copyFrom(part);
                            part.offset(direction, 0);
                            App.queueEffect(part, target, 1, 0, 700);
                        }
                        if (null != (part = scene.findItem(802))) {
                            target.copyFrom(part);
                            part.offset(direction, 0);
							App.queueEffect(part, target, 1, 0, 700);
							// Focus goes to 802 when it exists, otherwise to 801.
							scene.focused = part;
                        }
                        else {
							scene.focused = menu;
                        }
						App.queueEffect(new Rect(11, 0, 0, 0), target, 8, 0, 1);
                    }
                }
				// Sets bits 16 and 32 in the scene's own dirtyFlags.
				scene.dirtyFlags |= 48;
            }
        }
        // Stores the flags left over after the handled bits were cleared.
        pendingFlags = dirtyFlags;
    }

    static {
        // Both image arrays hold 137 entries, and scores and inGame hold eight slots each;
        // the rectangles fix the bottom bar, the dialog and the content area.
        random = new Random();
        images = new Image[137];
        imageSizes = new int[137][2];
        bottomBarRect = new Rect(0, 209, 176, 11);
        dialogRect = new Rect(17, 62, 142, 112);
        contentRect = new Rect(6, 15, 164, 178);
        scores = new int[8];
        inGame = new boolean[8];
        App.scene = null;
        App.activeMenu = null;
    }
}
