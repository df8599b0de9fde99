/*
 * Builds each game screen as a SoftKeyBar of MenuItems from a numeric state code, drawing on
 * static state that every screen shares: images, resource banks, the current scene, fixed layout
 * rectangles and per-player tables of eight entries. createScreen applies its flag bits first: it
 * can capture the current scene into images[116], reuse the scene, set that image as the
 * background, or move item 999 across. A state switch then adds the items, often through the fill
 * and build helpers. Last, it notifies the old scene, reloads images and marks the whole display
 * dirty before returning the new bar.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Every field is static, so all screen builders read and write one shared set of game and layout
 * values; createScreen reaches other state only through these fields and the current scene.
 */
public final class App extends Canvas implements Runnable, PlayerListener
{
	private static long loopCount;
	private static long lastTick;

	/** Random number */
	private static final Random randomGen = new Random();

	/** Images */
	public static Image[] images = new Image[137];
	/**
	 * One two-int row for each of the 137 slots in images, so an image index also indexes this
	 * table.
	 */
	public static final int[][] imageSizes = new int[137][2];

	/** Resource banks */
	public static ResourceBank texts;
	private static ResourceBank dataBank;
	public static ResourceBank menuBank;
	/**
	 * Indexed by bankIndex when state 1073741826 loads entryText and entrySeconds from the entry
	 * at ResourceBank.currentEntry.
	 */
	public static ResourceBank[] banks;
	/**
	 * Several states read tables from this bank: int tables 10 and 11 give per-player values,
	 * table 6 gives two x positions, and text 0 feeds the state-18 grid.
	 */
	public static ResourceBank activeBank;

	/**
	 * The screen currently shown. createScreen reads it without a null check whenever flag 2, 4 or
	 * 0x10 is set and in states such as 4, 5, 6 and 15, so it must already exist in those cases.
	 */
	public static SoftKeyBar scene = null;
	public static SoftKeyBar activeMenu = null;

	/** Root screens */
	public static final Rect screenRect = new Rect(0, 0, 176, 209);
	/**
	 * The three rectangles stack on one 176-pixel-wide display: screenRect covers rows 0 to 208,
	 * bottomBarRect starts at row 209 and is 11 high, and together they make the 220 rows of
	 * fullScreenRect.
	 */
	public static final Rect fullScreenRect = new Rect(0, 0, 176, 220);
	public static final Rect bottomBarRect = new Rect(0, 209, 176, 11);
	public static final Rect dialogRect = new Rect(17, 62, 142, 112);

	public static boolean hasCamera;
	public static int[] bubbleOffsets;
	private static int loadProgress;
	public static boolean soundEnabled;
	public static boolean hintsOn;
	public static int bankIndex;
	public static boolean isQuestion;
	public static boolean initialized;
	public static String cheatName;

	/**
	 * The six arrays of length 8 hold one entry per player, and the state 14, 19 and 20 loops
	 * index them with p from 0 to 7. slotNames gives name text, pictureIds an image id, scores the
	 * value that ranking compares, and inGame picks which players state 14 shows.
	 */
	private static byte[][] slotNames = new byte[8][];
	private static int[] pictureIds = new int[8];
	private static int[] scores = new int[8];
	private static boolean[] canSkip = new boolean[8];
	private static boolean[] inGame = new boolean[8];
	/**
	 * State 536870914 sets an entry to true for each player whose inGame entry is set, before
	 * it builds the results screen.
	 */
	private static boolean[] yetToPlay = new boolean[8];

	/**
	 * When this is non-null, state 536870915 gives the bar a middle label (49); otherwise that
	 * slot is -1.
	 */
	public static byte[] pendingName;
	public static byte[] entryText;
	/**
	 * Holds a spinner value whose ends are 5 and 120. State 1073741827 hides the up arrow at 120
	 * and the down arrow at 5, and state 1073741826 falls back to 5 when there is no current bank
	 * entry.
	 */
	public static byte entrySeconds;
	public static int forfeitIndex;
	/**
	 * Chooses the selected child of the state-14 player list and the canSkip entry that
	 * state 536870917 checks.
	 */
	public static int focusIndex;
	/**
	 * The winner's slot. State 22 takes its name from slotNames[winner], and state 20 leaves this
	 * player out of the lowest-score group.
	 */
	public static int winner;
	private static int fontIndex;

	public static int mascotImage;

	/**
	 * Set to -1 by states 19 and 20 and to 268435458 by state 536870919.
	 */
	private static int nextState;
	/**
	 * Compared only against values that are also state codes in the switch below (4, 14, 21, 22,
	 * 536870914, 1073741827, 1073741829), and state 1073741826 writes 1073741826 into it.
	 */
	private static int returnState;
	private static int[] ii = new int[21];
	/**
	 * State 11 copies gameStage into this field before it overwrites gameStage with 10.
	 */
	private static int previousStage;

	/** Screen */
	public static Rect dirtyRect = new Rect(0, 0, 0, 0);
	public static int gameStage;

	/**
	 * Builds the screen for the given state. Flag 2 reuses the current scene, flag 4 captures
	 * the current scene into the background image, flag 8 uses that image as background,
	 * flag 0x10 moves the menu bar (item 999) over to the new screen.
	 */
	private static final SoftKeyBar createScreen(final int state, final int currentState, final int flags) {
        // Flag 4 hides item 999 so it is not painted into the snapshot. It then forces a full
        // repaint with dirtyFlags 0xff and paints the scene into images[116], which has to be a
        // mutable image because MIDP getGraphics throws on immutable ones. Last, it restores the
        // item's visibility.
        if ((flags & 4) != 0)
        {
            MenuItem menuBar;
            if ((menuBar = scene.findItem(999)) != null)
                menuBar.visible = false;
            dirtyRect.union(screenRect);
            final Graphics dc = images[116].getGraphics();
            scene.dirtyFlags |= 0xff;
            scene.paint(dc);
            if (menuBar != null)
                menuBar.visible = true;
        }
        SoftKeyBar menu;
        // With flag 2 the current scene object is changed in place: its existing items stay, the
        // case adds to them, and the end of the method skips the old-scene event and reloads
        // images with false.
        if ((flags & 2) != 0)
            (menu = scene).state = state;
        else
            menu = new SoftKeyBar(state);
        if ((flags & 8) != 0)
        {
            if (images[116] == null)
            {
                dirtyRect.union(screenRect);
                images[116] = Image.createImage(176, 209);
                final Graphics dc2 = images[116].getGraphics();
                scene.dirtyFlags |= 0xff;
                scene.paint(dc2);
            }
            // The new bar keeps a reference to images[116] itself, so a later flag-4 capture
            // repaints the background of any screen still holding that image.
            menu.background = images[116];
        }
        MenuItem menuBar;
        // Flag 0x10 moves the live item 999 out of the old scene into the new bar, and it also
        // makes the closing event to the old scene 5 instead of 1.
        if ((flags & 0x10) != 0 && (menuBar = scene.findItem(999)) != null)
        {
            // unlink the menu bar from the old scene before adding it to the new one
            menuBar.prev.next = menuBar.next;
            menuBar.next.prev = menuBar.prev;
            // The container the item leaves loses one from its count. When owner is null, the item
            // hangs directly under its app, and that object's gameStage counter is decremented
            // instead.
            if (menuBar.owner != null)
                menuBar.owner.itemCount--;
            else
                menuBar.app.gameStage--;
            menu.addItem(menuBar);
        }
        // One scratch rectangle serves every case, and each case resets its position or size
        // before it builds an item from it.
        Rect itemRect = new Rect();
        switch (state)
        {
            case 1:
                // A 176 by 220 label covers the full display, bottom bar included.
                itemRect.setSizeClamped(176, 220);
                itemRect.moveTo(0, 0);
                menu.addItem(MenuItem.newLabel(menu, itemRect, 110));
                break;
            case 2: {
                // The bar is 22 rows high and starts at row 187, so it ends at row 209, where the
                // bottom bar begins.
                Rect barRect = new Rect(0, 187, 176, 22);
                final MenuItem logo = MenuItem.newItem(menu, barRect, 2, -1);
                menu.addItem(logo);
                barRect.set(0, 0, 176, 22);
                final MenuItem text = MenuItem.newLabel(menu, barRect, 111);
                logo.addChild(text);
                // Shifting left by half its width centres the label on the logo's origin; for a
                // 60-pixel-wide label the offset is -30.
                text.offset(-text.width >> 1, 0);
                animateIn(text, barRect, 1, 0, 300);
                final byte[] buttonText = texts.getText(11);
                barRect.setSizeClamped(-1, fontHeight(132));
                barRect.alignTo(logo, 48);
                MenuItem control;
                (control = MenuItem.newItem(menu, barRect, buttonText, 4, 132)).command = 2255;
                logo.addChild(control);
                // The button is centred the same way, by moving it left by half its width and
                // keeping its top.
                control.moveTo(-control.width >> 1, control.top);
                animateIn(control, barRect, 1, 0, 300);
                menu.addItem(logo);
                menu.setLabels(32, -1, 33);
                // barRect saves the logo's laid-out bounds before the logo is collapsed to zero
                // width and realigned on the full screen, and animateIn then gets those saved
                // bounds together with the changed item.
                barRect.copyFrom(logo);
                logo.width = 0;
                logo.alignTo(fullScreenRect, 16);
                animateIn(logo, barRect, 1, 0, 300);
                break;
            }
            case 3:
                gameStage = 0;
                showSplash(menu);
                break;
            case 4: {
                MenuItem oldItem;
                // Item 807 is taken out of the outgoing scene, not the new one, before the end
                // screen is built.
                if ((oldItem = scene.findItem(807)) != null)
                    scene.removeItem(oldItem);
                int textId;
                if (soundEnabled)
                    textId = 12;
                else
                    textId = 11;
                buildEndScreen(menu, 9, textId, 12);
                menu.setLabels(32, -1, 33);
                break;
            }
            case 5: {
                MenuItem oldItem;
                if ((oldItem = scene.findItem(807)) != null)
                    scene.removeItem(oldItem);
                int textId;
                if (hintsOn)
                    textId = 16;
                else
                    textId = 15;
                buildEndScreen(menu, 10, textId, 12);
                menu.setLabels(32, -1, 33);
                break;
            }
            case 6: {
                // Nothing is added to the new bar here. The case changes the text of the first
                // child of item 802 in the current scene and then calls startWait(2000).
                byte[] text2;
                // When returnState is 4, soundEnabled chooses text 13 or 14; otherwise hintsOn
                // chooses text 17 or 18.
                if (returnState == 4)
                {
                    if (soundEnabled)
                        text2 = texts.getText(13);
                    else
                        text2 = texts.getText(14);
                }
                else if (hintsOn)
                    text2 = texts.getText(17);
                else
                    text2 = texts.getText(18);
                scene.findItem(802).children[0].setText(text2);
                startWait(2000);
                break;
            }
            case 7:
                buildEndScreen(menu, 0, hasCamera ? 1 : 2, 1);
                menu.setLabels(-1, -1, 36);
                break;
            case 8:
                buildEndScreen(menu, 58, 59, 4);
                menu.setLabels(-1, -1, 36);
                break;
            case 9:
                buildEndScreen(menu, 60, 61, 4);
                menu.setLabels(-1, -1, 36);
                break;
            case 10:
                buildEndScreen(menu, 30, 31, 4);
                menu.setLabels(32, -1, 33);
                break;
            case 11:
                buildScreen(menu);
                // The previous gameStage is kept in previousStage before this screen replaces it
                // with 10; state 3 is the other place that writes gameStage, setting it to 0.
                previousStage = gameStage;
                gameStage = 10;
                break;
            case 12: {
                MenuItem oldItem;
                if ((oldItem = scene.findItem(807)) != null)
                    scene.removeItem(oldItem);
                buildEndScreen(menu, 5, hasCamera ? 6 : 7, 1);
                menu.setLabels(-1, 47, 54);
                break;
            }
            case 13:
                fillInfoScreen(menu);
                menu.setLabels(-1, 42, 36);
                break;
            // States 19 and 20 reset nextState and then fall through, sharing the player-list layout
            // of state 14 and differing only in the switch statements on menu.state.
            case 19:
            case 20:
                nextState = -1;
            case 14: {
                MenuItem list = MenuItem.newItem(menu, screenRect, 128, 69);
                int[] values = new int[4];
                // The list area starts at (49,60), and each child's offsets are given relative to
                // that corner.
                itemRect.set(49, 60, 127, 149);
                // State 19 shows each player whose score ties that of ranking's first entry. State
                // 20 shows each player whose score ties that of ranking's last entry, except
                // the winner. State 14 shows players whose inGame entry is set.
                int[] ranking = slotOrder();
                for (int p = 0; p < 8; p++)
                {
                    // Only slots 2 and 3 of values are written. Slot 2 packs image 71+p with the
                    // player's two ints from activeBank tables 10 and 11, and the same array is
                    // reused for every player.
                    values[2] = packRgb(71 + p, activeBank.getInts(10)[p], activeBank.getInts(11)[p]);
                    byte[] label;
                    if (menu.state == 14 && inGame[p] || menu.state == 19 && scores[p] == scores[ranking[0]]
                            || menu.state == 20 && scores[p] == scores[ranking[ranking.length - 1]] && p != winner)
                    {
                        // The offsets turn the absolute point (100,146), where the frame below
                        // sits, into list-relative values: 100-49 = 51 and 146-60 = 86.
                        values[3] = packRgb(pictureIds[p], 100 - itemRect.left, 146 - itemRect.top);
                        // The name is truncated with width 64, the same width as the 64-pixel
                        // frame at (100,146). Players who are not shown get no label, and slot 3
                        // is set to -1.
                        label = truncateText(slotNames[p], 514, 64);
                    }
                    else
                    {
                        values[3] = -1;
                        label = null;
                    }
                    // The packed position is (100-49, 196-60) = (51,136), again in coordinates
                    // relative to the list's corner.
                    list.addChild(MenuItem.newItem(menu, p, itemRect, label, packShort(100 - itemRect.left, 196 - itemRect.top), 514, 1, values));
                }
                menu.addItem(list);
                switch (menu.state)
                {
                    case 14:
                        list.selected = list.children[focusIndex];
                        break;
                    case 19:
                        list.selected = list.children[ranking[0]];
                        break;
                    // If winner is itself the last entry of ranking, the selection falls back to
                    // the second-to-last entry, which needs a ranking of at least two.
                    case 20:
                        if (winner != ranking[ranking.length - 1])
                        {
                            list.selected = list.children[ranking[ranking.length - 1]];
                            break;
                        }
                        list.selected = list.children[ranking[ranking.length - 2]];
                        break;
                    default:
                        break;
                }
                MenuItem frame = MenuItem.newItem(menu, new Rect(100, 146, 64, 48), 16711935);
                menu.addItem(frame);
                frame.command = 300;
                itemRect.set(9, 20, 158, 162);
                MenuItem panel;
                (panel = MenuItem.newItem(menu, itemRect, 2, new int[]{-1, 70}, 300)).arrange();
                menu.addItem(panel);
                itemRect.setSizeClamped(86, 67);
                // An 86 by 67 bar moved to top 209-67 = 142 sits on the bottom bar, and its left
                // 15 pixels are off screen at x -15.
                itemRect.moveTo(-15, 209 - itemRect.height);
                MenuItem titleBar = MenuItem.newItem(menu, itemRect, 256, 40);
                itemRect.set(15, 21, 62, 42);
                MenuItem titleIcon = MenuItem.newLabel(menu, itemRect, 42);
                titleBar.addChild(titleIcon);
                byte[] title = null;
                switch (menu.state)
                {
                    case 14:
                        title = texts.getText(39);
                        break;
                    case 19: {
                        // Builds text 40, then " 1", then text 102 in upper case.
                        title = concatBytes(concatBytes(texts.getText(40), " 1".getBytes()),
                                new String(texts.getText(102)).toUpperCase().getBytes());
                        break;
                    }
                    case 20: {
                        byte[] prefix = texts.getText(40);
                        // When ranking holds distinct values, indexOf returns the last index, so
                        // place equals ranking.length; a tie between the first two scores adds
                        // one. For a three-entry ranking, place is 3 and picks text 104, or 4 with
                        // a tie and falls to text 105.
                        int place = indexOf(ranking, ranking[ranking.length - 1]) + 1;
                        if (scores[ranking[0]] == scores[ranking[1]])
                            place++;
                        byte[] numbered = concatBytes(prefix, new StringBuffer().append(" ").append(place).toString().getBytes());
                        switch (place)
                        {
                            case 2:
                                title = concatBytes(numbered, new String(texts.getText(103)).toUpperCase().getBytes());
                                break;
                            case 3:
                                title = concatBytes(numbered, new String(texts.getText(104)).toUpperCase().getBytes());
                                break;
                            default:
                                title = concatBytes(numbered, new String(texts.getText(105)).toUpperCase().getBytes());
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The title is sized to its measured width plus 1 and the height of font 771,
                // placed against the icon and then nudged 2 pixels right.
                itemRect.setSizeClamped(measureText(title, 771) + 1, fontHeight(771));
                itemRect.alignTo(titleIcon, -2147483600);
                itemRect.left += 2;
                titleBar.addChild(MenuItem.newItem(menu, itemRect, title, 1, 771));
                menu.addItem(titleBar);
                titleBar.command = 211;
                if (menu.state == 14)
                {
                    byte[] roundText = texts.getText(106);
                    itemRect.setSizeClamped(measureText(roundText, 133) + 1, fontHeight(133));
                    itemRect.moveTo(176 - itemRect.width - 3, 2);
                    menu.addItem(MenuItem.newItem(menu, itemRect, roundText, 1, 133));
                    int total;
                    // The round counter reads current/total. For example, 8 players with 3
                    // remaining gives 8-3+1 = 6, so it shows "6/8".
                    int current = (total = countActive()) - countMarked() + 1;
                    byte[] bytes = new StringBuffer().append(current).append("/").append(total).toString().getBytes();
                    itemRect.offset(0, itemRect.height + 2);
                    itemRect.setSizeClamped(measureText(bytes, 514) + 1, fontHeight(514));
                    // Both round lines are right-aligned with a 3-pixel margin: x = 176 - width -
                    // 3.
                    itemRect.moveTo(176 - itemRect.width - 3, itemRect.top);
                    menu.addItem(MenuItem.newItem(menu, itemRect, bytes, 1, 514));
                }
                if (menu.state == 14)
                    menu.setLabels(39, -1, 54);
                else
                    menu.setLabels(40, -1, -1);
                break;
            }
            case 15: {
                if (returnState == 1073741829)
                    buildScreen(menu);
                int textId = 91;
                // Text 92 replaces 91 in four cases: when returnState is 14 and the score of
                // ranking's first entry is 0, or when returnState is 536870914, 1073741829 or 22.
                if (returnState == 14 && scores[slotOrder()[0]] == 0 || returnState == 536870914 || returnState == 1073741829 || returnState == 22)
                    textId = 92;
                // layoutMode 1 is later read from scene by state 22 to choose its alternative
                // avatar placement and labels.
                if (returnState == 22 && scene.findItem(302) == null)
                    menu.layoutMode = 1;
                buildEndScreen(menu, -1, textId, 4);
                menu.setLabels(32, -1, 33);
                break;
            }
            case 16: {
                buildScreen(menu);
                menu.addItem(buildPageMenu(menu));
                itemRect.setSizeClamped(176, 67);
                // A 176 by 67 container whose top is 209-67 = 142, so it ends at the bottom bar.
                itemRect.moveTo(0, 209 - itemRect.height);
                final MenuItem container = MenuItem.newItem(menu, itemRect, 64, -1);
                itemRect.setSizeClamped(86, 67);
                itemRect.moveTo(0, 0);
                int[] valueList;
                (valueList = new int[3])[0] = packRgb(42, 15, 21);
                valueList[2] = 40;
                final byte[] labelText2 = texts.getText(43);
                // Java's operator order gives (62 - w) >> 1, which centres the label in a 62 by 42
                // box at (15,21). With text width 40 the x offset is 15 + 11 = 26.
                final MenuItem leftButton = MenuItem.newItem(menu, 211, itemRect, labelText2, packShort(15 + (62 - measureText(labelText2, 771) >> 1), 21 + (42 - fontHeight(771) >> 1)), 771, 3,
                        valueList);
                container.addChild(leftButton);
                container.selected = leftButton;
                itemRect.setSizeClamped(86, 67);
                // The right button starts at container.width - 86, which is 90 for the 176-pixel
                // container.
                itemRect.moveTo(container.width - itemRect.width, 0);
                valueList[0] = packRgb(43, itemRect.width - 15 - 63, 21);
                valueList[2] = 41;
                final byte[] labelText3 = texts.getText(44);
                // The right label's x is 86 - 15 - ((63 + w) >> 1). With text width 40 that is 71
                // - 51 = 20.
                container.addChild(MenuItem.newItem(menu, 210, itemRect, labelText3, packShort(itemRect.width - 15 - (63 + measureText(labelText3, 771) >> 1), 21 + (42 - fontHeight(771) >> 1)),
                        771, 3, valueList));
                menu.addItem(container);
                menu.menuBar = container;
                menu.setLabels(43, -1, 44);
                break;
            }
            case 18: {
                Rect frameRect = new Rect(fullScreenRect);
                menu.addItem(MenuItem.newItem(menu, frameRect, 10896));
                frameRect.setSizeClamped(176, 168);
                // The 176 by 168 board is placed inside the full 176 by 220 display; the side and
                // top panels below are positioned from frameRect.left.
                frameRect.placeWithin(fullScreenRect);
                MenuItem board = MenuItem.newLabel(menu, frameRect, 79);
                menu.addItem(board);
                itemRect.setSizeClamped(55, 147);
                itemRect.moveTo(frameRect.left - 1, 21);
                int[] leftIds;
                (leftIds = new int[2])[0] = -1;
                leftIds[1] = 83;
                MenuItem leftPanel;
                (leftPanel = MenuItem.newItem(menu, itemRect, 2, leftIds, 300, 50)).arrange();
                menu.addItem(leftPanel);
                itemRect.setSizeClamped(58, 146);
                itemRect.moveTo(119 + frameRect.left, 22);
                int[] rightIds;
                (rightIds = new int[2])[0] = -1;
                rightIds[1] = 82;
                MenuItem rightPanel;
                (rightPanel = MenuItem.newItem(menu, itemRect, 2, rightIds, 300, 51)).arrange();
                menu.addItem(rightPanel);
                itemRect.setSizeClamped(61, 22);
                itemRect.moveTo(frameRect.left + 58, 0);
                int[] topIds;
                (topIds = new int[2])[0] = -1;
                topIds[1] = 84;
                MenuItem topPanel;
                (topPanel = MenuItem.newItem(menu, itemRect, 2, topIds, 300, 52)).arrange();
                menu.addItem(topPanel);
                itemRect.set(10, 10, 177, 177);
                int[] pieceIds = new int[7];
                boolean[] used = new boolean[7];
                // place the seven pieces into random free slots
                for (int piece = 0; piece < 7; piece++)
                {
                    // Each pass picks one index among the 7 - piece slots still free.
                    int pick = randomBelow(7 - piece);
                    int skipped = 0;
                    int free = 0;
                    // The walk counts free slots until it reaches the picked one. For example,
                    // pick 3 fills slot 3 for the first piece; if the next pick is also 3, slot 3
                    // is skipped as used and slot 4 is filled. Each id from 85 to 91 ends up in
                    // exactly one slot.
                    for (int slot = 0; slot < 7; slot++)
                    {
                        if (!used[slot])
                        {
                            free++;
                            if (pick == free - 1)
                            {
                                used[slot] = true;
                                pieceIds[slot] = 85 + piece;
                                break;
                            }
                        }
                    }
                }
                MenuItem grid;
                (grid = MenuItem.newItem(menu, itemRect, 0, pieceIds, activeBank.getText(0), 50)).command = 5003;
                menu.addItem(grid);
                itemRect.set(-25, 0, 25, 24);
                MenuItem cursor;
                (cursor = MenuItem.newLabel(menu, itemRect, 85)).command = 5002;
                menu.addItem(cursor);
                itemRect.set(frameRect.left + 70, 157, 36, 16);
                menu.addItem(MenuItem.newLabel(menu, itemRect, 80));
                itemRect.set(board.left + 14, board.top + 41, 148, 99);
                menu.addItem(MenuItem.newLabel(menu, itemRect, 81));
                itemRect.set(-94, 186, 94, 29);
                MenuItem button = MenuItem.newLabel(menu, itemRect, 67);
                menu.addItem(button);
                button.command = 5000;
                menu.setLabels(-1, -1, 34);
                break;
            }
            case 21:
                buildEndScreen(menu, -1, 90, 4);
                menu.setLabels(55, -1, 56);
                break;
            case 22: {
                buildScreen(menu);
                itemRect.setSizeClamped(125, 145);
                itemRect.alignTo(fullScreenRect, 48);
                itemRect.top -= 6;
                // The bubble starts 1000 pixels above its place and is moved back only when
                // returnState is not 21, so with 21 it stays off screen.
                itemRect.top -= 1000;
                MenuItem bubble;
                (bubble = MenuItem.newItem(menu, itemRect, 2, 114)).command = 100000000;
                menu.addItem(bubble);
                Rect anchor = null;
                if (returnState != 21)
                {
                    bubble.top += 1000;
                    anchor = menu.findItem(300);
                    // move the bubble in the drawing order to just below the anchor
                    for (int pos = menu.itemCount - 1; pos >= 0; pos--)
                    {
                        if (menu.items[pos] == bubble)
                        {
                            while (true)
                            {
                                if (pos < 0)
                                    break;
                                // Each step shifts the earlier entry up one slot. When that entry
                                // is the anchor, the bubble takes the anchor's old slot, so it
                                // ends directly before the anchor and the items between move up by
                                // one.
                                menu.items[pos] = menu.items[pos - 1];
                                if (menu.items[pos - 1] == anchor)
                                {
                                    menu.items[pos - 1] = bubble;
                                    break;
                                }
                                pos--;
                            }
                            break;
                        }
                    }
                }
                byte[] nameText = slotNames[winner];
                itemRect.set(22, 22, 110, fontHeight(0));
                itemRect.alignTo(bubble, 16);
                bubble.addChild(MenuItem.newItem(menu, itemRect, nameText, 4, 0));
                itemRect.setSizeClamped(90, 108);
                itemRect.alignTo(fullScreenRect, 16);
                itemRect.top = 72;
                MenuItem avatar = MenuItem.newLabel(menu, itemRect, 112);
                menu.addItem(avatar);
                menu.menuBar = avatar;
                avatar.command = 302;
                // The same shift is subtracted from the avatar and both buttons, so the three keep
                // their relative positions.
                int shift = avatar.getOffset();
                avatar.top -= shift;
                // The check on returnState repeats the earlier one because anchor is found only in
                // that branch. layoutMode comes from the outgoing scene, as set by state 15.
                if (returnState != 21 && scene.layoutMode == 1)
                {
                    // The anchor is placed to end at row 200, and the avatar is stacked directly
                    // above it.
                    anchor.top = 200 - anchor.height;
                    avatar.top = anchor.top - avatar.height;
                    MenuItem target = menu.findItem(212);
                    // move the avatar in the drawing order to just below the target
                    for (int pos = menu.itemCount - 1; pos >= 0; pos--)
                    {
                        if (menu.items[pos] == avatar)
                        {
                            while (true)
                            {
                                if (pos < 0)
                                    break;
                                menu.items[pos] = menu.items[pos - 1];
                                if (menu.items[pos - 1] == target)
                                {
                                    menu.items[pos - 1] = avatar;
                                    break;
                                }
                                pos--;
                            }
                            break;
                        }
                    }
                    // This layout gives the avatar command 303 instead of 302 and the middle label
                    // 50 instead of 49.
                    avatar.command = 303;
                }
                itemRect.setSizeClamped(94, 94);
                itemRect.moveTo(-42, 85);
                MenuItem leftButton = MenuItem.newLabel(menu, itemRect, 67);
                menu.addItem(leftButton);
                leftButton.command = 5000;
                leftButton.top -= shift;
                // The right button keeps the top of 85 set for the left one. The left button spans
                // x -42 to 52 and the right one 124 to 218, so both hang partly off the 176-pixel
                // screen.
                itemRect.left = 124;
                itemRect.setSizeClamped(94, 29);
                MenuItem rightButton = MenuItem.newLabel(menu, itemRect, 68);
                menu.addItem(rightButton);
                rightButton.command = 5001;
                rightButton.top -= shift;
                if (returnState != 21 && scene.layoutMode == 1)
                {
                    menu.setLabels(-1, 50, 54);
                    break;
                }
                menu.setLabels(-1, 49, 54);
                break;
            }
            case 23:
                buildScreen(menu);
                if (initialized)
                {
                    menu.setLabels(-1, 51, 54);
                    break;
                }
                menu.setLabels(-1, -1, 54);
                break;
            case 536870912:
                if (returnState == 1073741829)
                    buildScreen(menu);
                fillMenuScreen(menu);
                menu.setLabels(35, -1, 36);
                break;
            case 536870913:
                buildScreen(menu);
                fillResultsScreen(menu);
                menu.setLabels(53, 35, 36);
                break;
            case 536870914:
                buildScreen(menu);
                for (int p = 0; p < 8; p++)
                {
                    if (inGame[p])
                        yetToPlay[p] = true;
                }
                fillResultsScreen(menu);
                // The left label appears only when countActive reports more than one player.
                menu.setLabels(countActive() > 1 ? 47 : -1, 35, 54);
                break;
            case 536870915:
                buildScreen(menu);
                if (pendingName != null)
                {
                    menu.setLabels(-1, 49, 36);
                    break;
                }
                menu.setLabels(-1, -1, 36);
                break;
            case 536870916:
                buildScreen(menu);
                // The check reads the outgoing scene's menuBar. When its command is 801, items 212
                // and 213 are moved to row 9 at the x values in entries 0 and 1 of activeBank
                // table 6.
                if (scene.menuBar.command == 801)
                {
                    menu.findItem(212).moveTo(activeBank.getInts(6)[0], 9);
                    menu.findItem(213).moveTo(activeBank.getInts(6)[1], 9);
                    Rect panelRect;
                    // Panel 300 is lifted by its own height when three things hold: the focused
                    // command is 1000, the menu bar's command is not 268435457, and the panel's
                    // top is below row 82.
                    if (menu.getFocusedCommand() == 1000 && menu.menuBar.command != 268435457 && (panelRect = menu.findItem(300)).top > 82)
                        panelRect.offset(0, -panelRect.height);
                }
                menu.setLabels(-1, 35, 36);
                break;
            case 536870917: {
                buildScreen(menu);
                menu.addItem(buildPageMenu(menu));
                if (scene != null)
                    fillMessageScreen(menu, false);
                int rightLabel = -1;
                // The right label is 51 whenever isQuestion or initialized is set. Otherwise it is 46
                // when the focused player's channel is active, and -1 when it is not.
                if (!isQuestion && !initialized)
                {
                    if (canSkip[focusIndex])
                        rightLabel = 46;
                }
                else
                    rightLabel = 51;
                menu.setLabels(45, -1, rightLabel);
                break;
            }
            case 536870918:
            case 536870919: {
                if (menu.state == 536870918)
                {
                    fillEntryScreen(menu);
                    menu.setLabels(-1, 52, -1);
                    break;
                }
                // Items 1348 to 1350 are looked up in the new bar, which holds earlier items only
                // when flag 2 made it the current scene; 1348 is the spinner panel that state
                // 1073741827 adds.
                menu.removeItem(menu.findItem(1348));
                menu.removeItem(menu.findItem(1349));
                menu.removeItem(menu.findItem(1350));
                // A 144 by 54 panel starting at row 155 ends at row 209, just above the bottom
                // bar.
                itemRect.set(0, 155, 144, 54);
                itemRect.placeWithin(screenRect);
                MenuItem panel = MenuItem.newItem(menu, itemRect, 2, -1);
                menu.addItem(panel);
                menu.menuBar = panel;
                itemRect.placeWithin(panel);
                MenuItem slider;
                (slider = MenuItem.newItem(menu, itemRect, 42, 1, 5, 1, packRgb(56, 18, 26), 57, 2)).value = 1;
                panel.addChild(slider);
                slider.command = 254;
                byte[] caption = texts.getText(107);
                // The caption is sized to its measured width, placed 3 pixels below the slider's
                // top and then aligned against the slider.
                itemRect.set(0, slider.top + 3, measureText(caption, 134), 0);
                itemRect.alignTo(slider, 16);
                panel.addChild(MenuItem.newItem(menu, itemRect, caption, 4, 134));
                nextState = 268435458;
                menu.setLabels(-1, 47, -1);
                break;
            }
            case 536870920:
                buildScreen(menu);
                menu.setLabels(-1, 47, 54);
                break;
            case 536870921:
                buildScreen(menu);
                if (initialized)
                {
                    menu.setLabels(48, 51, 56);
                    break;
                }
                menu.setLabels(48, -1, 56);
                break;
            case 1073741824:
                fillStartScreen(menu);
                menu.setLabels(-1, 35, -1);
                break;
            case 1073741825: {
                MenuItem oldItem;
                if ((oldItem = scene.findItem(807)) != null)
                    scene.removeItem(oldItem);
                fillMenuScreen(menu);
                menu.setLabels(35, -1, 36);
                break;
            }
            case 1073741826:
                // When returnState is 1073741827, this case undoes that state's changes: it marks
                // returnState as 1073741826, shows arrows 456 and 457 again, swaps title texts 96/97
                // back to 43/44 and leaves the rest of the screen as it is.
                if (returnState == 1073741827)
                {
                    returnState = 1073741826;
                    MenuItem upArrow;
                    (upArrow = menu.findItem(456)).visible = true;
                    MenuItem downArrow;
                    (downArrow = menu.findItem(457)).visible = true;
                    MenuItem titleItem = menu.findItem(2256);
                    if (isQuestion)
                        titleItem.setTextId(43);
                    else
                        titleItem.setTextId(44);
                    menu.menuBar = findDefaultItem(menu);
                    menu.findItem(2257).refresh();
                    menu.setLabels(49, -1, 36);
                    break;
                }
                // An entry of -1 means no bank text, so entryText is empty and entrySeconds falls back
                // to 5. Otherwise entrySeconds is the first byte of the entry that follows the entry
                // text.
                if (ResourceBank.currentEntry == -1)
                {
                    entryText = "".getBytes();
                    entrySeconds = 5;
                }
                else
                {
                    entryText = banks[bankIndex].getText(ResourceBank.currentEntry);
                    entrySeconds = banks[bankIndex].getText(ResourceBank.currentEntry + 1)[0];
                }
                buildScreen(menu);
                fillMessageScreen(menu, true);
                // The left label 49 is shown only when item 2257 has been scrolled past position
                // 0.
                menu.setLabels(menu.findItem(2257).scrollPosition > 0 ? 49 : -1, -1, 36);
                break;
            case 1073741827: {
                // Title, arrows and spinner panel are changed on the outgoing scene's items. The
                // panel is built only when item 1348 is not already in the new bar, so repeated
                // calls with flag 2 do not stack copies.
                MenuItem titleItem = scene.findItem(2256);
                if (isQuestion)
                    titleItem.setTextId(96);
                else
                    titleItem.setTextId(97);
                MenuItem upArrow;
                if ((upArrow = scene.findItem(456)) != null)
                    upArrow.visible = false;
                MenuItem downArrow;
                if ((downArrow = scene.findItem(457)) != null)
                    downArrow.visible = false;
                MenuItem existing;
                if ((existing = menu.findItem(1348)) == null)
                {
                    Rect anchor = menu.findItem(601);
                    itemRect.set(7, anchor.top, 162, 106);
                    MenuItem panel = MenuItem.newItem(menu, itemRect, 2, -1);
                    menu.addItem(panel);
                    panel.command = 1348;
                    itemRect.width = measureText("0:00".getBytes(), 132) + 1;
                    itemRect.height = fontHeight(132);
                    itemRect.alignTo(panel, 16);
                    // Java's operator order gives (anchor.height + offset - height) >> 1. For
                    // example, a 100-pixel anchor, offset 0 and a 14-pixel spinner give a top of
                    // 43.
                    itemRect.top = anchor.height + titleItem.getOffset() - itemRect.height >> 1;
                    MenuItem spinner = MenuItem.newItem(menu, itemRect, 25, 5, 120, 5, -1, -1, 0);
                    panel.addChild(spinner);
                    panel.selected = spinner;
                    spinner.fontId = 132;
                    spinner.command = 250;
                    spinner.value = entrySeconds;
                    itemRect.copyFrom(spinner);
                    itemRect.setSizeClamped(13, 7);
                    // The 13 by 7 arrow is centred horizontally on the spinner and sits 2 pixels
                    // above it; the down arrow below is placed right at the spinner's bottom edge.
                    itemRect.offset(spinner.width - itemRect.width >> 1, -itemRect.height - 2);
                    MenuItem upButton;
                    (upButton = MenuItem.newLabel(menu, itemRect, 7)).command = 332;
                    panel.addChild(upButton);
                    if (entrySeconds == 120)
                        upButton.visible = false;
                    itemRect.copyFrom(spinner);
                    itemRect.setSizeClamped(13, 7);
                    itemRect.offset(spinner.width - itemRect.width >> 1, spinner.height);
                    MenuItem downButton;
                    (downButton = MenuItem.newLabel(menu, itemRect, 6)).command = 333;
                    panel.addChild(downButton);
                    panel.left = 88;
                    panel.width = 0;
                    if (entrySeconds == 5)
                        downButton.visible = false;
                }
                menu.menuBar = findDefaultItem(menu);
                break;
            }
            case 1073741828: {
                buildEndScreen(menu, 3, 4, 1);
                MenuItem overlay = MenuItem.newItem(menu, itemRect, 1, new int[]{26, 27, 28, 33554459, 33554458}, 0);
                menu.addItem(overlay);
                overlay.visible = false;
                menu.setLabels(34, 37, 36);
                break;
            }
            case 1073741829:
                buildScreen(menu);
                fillMenuScreen(menu);
                menu.setLabels(54, 38, 36);
                break;
            default:
                break;
        }
        // Only a newly created bar notifies the old scene: event 5 when item 999 was moved across,
        // event 1 otherwise.
        if ((flags & 2) == 0 && scene != null)
        {
            if ((flags & 0x10) != 0)
                scene.sendEvent(5);
            else
                scene.sendEvent(1);
        }
        // Images reload with true only for a new bar without flag 0x20; reusing the scene or
        // setting 0x20 passes false.
        if ((flags & 2) == 0 && (flags & 0x20) == 0)
            menu.reloadImages(true);
        else
            menu.reloadImages(false);
        // Every call marks the whole 176 by 220 display dirty, whatever the state.
        dirtyRect.union(fullScreenRect);
        return menu;
	}
}
