import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * All state is static and shared by every screen builder; each slot array below holds one entry
 * per slot, slots 0 to 7. screenRect is 176x209 and fullRect 176x220, so fullRect adds an 11-pixel
 * strip below the screen area.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static Image[] images = new Image[126];
    public static ResourceArchive resources;
    private static ResourceArchive altTextTable;
    public static ResourceArchive bankTexts;
    public static ResourceArchive[] entities;
    public static ResourceArchive metrics;
    public static Screen currentScreen = null;
    public static final Rect screenRect = new Rect(0, 0, 176, 209);
    public static final Rect fullRect = new Rect(0, 0, 176, 220);
    public static boolean busy2 = false;
    public static int[] rankTable;
    private static long keyHoldStart;
    public static boolean altLabel;
    public static boolean dirty;
    public static int bankIndex;
    public static boolean actionPending;
    public static boolean busy4;
    public static boolean finished;
    public static boolean busy3;
    public static boolean pending;
    /**
     * slotData, slotIds, counts, checked, highlighted and pageMarked are parallel: index n in each
     * describes the same slot.
     */
    private static byte[][] slotData = new byte[8][];
    private static int[] slotIds = new int[8];
    private static int[] counts = new int[8];
    private static boolean[] checked = new boolean[8];
    private static boolean[] highlighted = new boolean[8];
    private static boolean[] pageMarked = new boolean[8];
    public static int frameCount2;
    public static byte[] defaultData;
    public static byte[] bufferTemp;
    public static byte levelCode;
    public static int timer;
    public static int currentPage;
    public static int leftIndex;
    private static CameraCanvas currentMenu;
    private static byte[][][] textCache = new byte[3][][];
    private static int cacheCursor;
    public static int selection;
    private static int dialogFocus;
    private static int pendingTrack;
    /**
     * -1 means no state or dialog type has been set yet.
     */
    public static byte stateCode = -1;
    public static byte dialogType = -1;
    /**
     * buttonRects and layout are parallel and both sized 21.
     */
    private static Rect[] buttonRects = new Rect[21];
    private static int[] layout = new int[21];
    private static int previousState;
    public static Rect dirtyRect = new Rect(0, 0, 0, 0);
    public static int gameState;
    public static String statusText;
    public static boolean enabled;
    private static int tick;

    // Builds the screen with the given id. Flag bits: 2 reuses the current screen,
    // 4 repaints the current screen into images[105], 8 uses images[105] as background,
    // 0x10 moves widget 999 into the new screen, 0x20 suppresses the arrange animation.
    private static final Screen createScreen(int screenId, int intArg, int flags) {
        // Widget 999 is hidden while the current screen is painted into images[105], so it is left
        // out of the snapshot. It is shown again afterwards. Setting all redraw flags and making
        // dirtyRect cover screenRect makes paint draw the whole 176x209 area rather than only
        // stale regions.
        if ((flags & 4) != 0) {
            Widget hidden;
            if ((hidden = currentScreen.findWidget(999)) != null) {
                hidden.visible = false;
            }
            dirtyRect.copyFrom(screenRect);
            Graphics gfx = images[105].getGraphics();
            currentScreen.redrawFlags |= 0xff;
            currentScreen.paint(gfx);
            if (hidden != null) {
                hidden.visible = true;
            }
        }
        Screen screen;
        // With flag 2 the same Screen object is kept and only its stateCode changes, so the
        // builders below add to the widgets it already has. Such a screen also gets no transition
        // and no animated arrange at the end.
        if ((flags & 2) != 0) {
            (screen = currentScreen).stateCode = screenId;
        } else {
            screen = new Screen(screenId);
        }
        if ((flags & 8) != 0) {
            if (images[105] == null) {
                dirtyRect.copyFrom(screenRect);
                Graphics gfx = images[105].getGraphics();
                currentScreen.redrawFlags |= 0xff;
                currentScreen.paint(gfx);
            }
            screen.background = images[105];
        }
        // Unlink widget 999 from its current place and carry it into the new screen
        Widget indicator;
        // The widget's neighbours are joined before it is added again, so it sits in only one
        // sibling chain. Both prevSibling and nextSibling must be non-null here. The container
        // that held it, an owner or a parent, has its count lowered by one.
        if ((flags & 0x10) != 0 && (indicator = currentScreen.findWidget(999)) != null) {
            indicator.prevSibling.nextSibling = indicator.nextSibling;
            indicator.nextSibling.prevSibling = indicator.prevSibling;
            if (indicator.owner != null) {
                indicator.owner.width--;
            } else {
                indicator.parent.childCount--;
            }
            screen.addWidget(indicator);
        }
        Rect rect = new Rect();
        switch (screenId) {
            case 1:
                rect.setSize(176, 220);
                rect.moveTo(0, 0);
                screen.addWidget(Widget.createIcon(screen, rect, 99));
                break;
            case 2:
                {
                    int index = 0;
                    Rect barRect = new Rect(0, 187, 176, 22);
                    Widget bar = Widget.createGroup(screen, barRect, 2, -1);
                    screen.addWidget(bar);
                    barRect.setBounds(0, 0, 176, 22);
                    Widget logo = Widget.createIcon(screen, barRect, 100);
                    bar.addChild(logo);
                    // Moves the logo left by half its width; a width of 100 shifts it by -50.
                    logo.shift(-logo.width >> 1, 0);
                    slideIn(logo, barRect, 1, 0, 300);
                    byte[] text = resources.readEntry(11);
                    barRect.setSize(-1, fontHeight(121));
                    barRect.alignTo(bar, 48);
                    Widget label;
                    (label = Widget.createText(screen, barRect, text, 4, 121)).id = 2255;
                    bar.addChild(label);
                    label.moveTo(-label.width >> 1, label.y);
                    slideIn(label, barRect, 1, 0, 300);
                    screen.addWidget(bar);
                    screen.setNavigation(32, -1, 33);
                    // barRect is taken from the bar while it still has its width. The bar is then
                    // collapsed to width 0 and centred on fullRect before slideIn runs.
                    barRect.placeAfter(bar);
                    bar.width = 0;
                    bar.alignTo(fullRect, 16);
                    slideIn(bar, barRect, 1, 0, 300);
                    break;
                }
            case 3:
                gameState = 0;
                buildSplashScreen(screen);
                break;
            case 4:
                {
                    int textId;
                    // altLabel picks text 12 or 11; case 5 picks 16 or 15 the same way from dirty.
                    if (altLabel) {
                        textId = 12;
                    } else {
                        textId = 11;
                    }
                    buildMessageDialog(screen, 9, textId, 12);
                    screen.setNavigation(32, -1, 33);
                    break;
                }
            case 5:
                {
                    int textId;
                    if (dirty) {
                        textId = 16;
                    } else {
                        textId = 15;
                    }
                    buildMessageDialog(screen, 10, textId, 12);
                    screen.setNavigation(32, -1, 33);
                    break;
                }
            case 6:
                {
                    Object holder = null;
                    byte[] text;
                    // Nothing is added to the new screen here. The text of the first child of
                    // widget 802 on the current screen is replaced, so that widget must exist with
                    // at least one child. Track 4 chooses between entries 13 and 14; any other
                    // track chooses between 17 and 18.
                    if (pendingTrack == 4) {
                        if (altLabel) {
                            text = resources.readEntry(13);
                        } else {
                            text = resources.readEntry(14);
                        }
                    } else if (dirty) {
                        text = resources.readEntry(17);
                    } else {
                        text = resources.readEntry(18);
                    }
                    currentScreen.findWidget(802).children[0].setBytes(text);
                    showPage(2000);
                    break;
                }
            case 7:
                buildMessageDialog(screen, 0, busy2 ? 1 : 2, 1);
                screen.setNavigation(-1, -1, 36);
                break;
            case 8:
                buildMessageDialog(screen, 58, 59, 4);
                screen.setNavigation(-1, -1, 36);
                break;
            case 9:
                buildMessageDialog(screen, 60, 61, 4);
                screen.setNavigation(-1, -1, 36);
                break;
            case 10:
                buildMessageDialog(screen, 30, 31, 4);
                screen.setNavigation(32, -1, 33);
                break;
            case 11:
                buildScreen(screen);
                // previousState is saved before gameState becomes 10, so the earlier state can be
                // restored later.
                previousState = gameState;
                gameState = 10;
                break;
            case 12:
                buildMessageDialog(screen, 5, busy2 ? 6 : 7, 1);
                screen.setNavigation(-1, 47, 54);
                break;
            case 13:
                buildHomeScreen(screen);
                screen.setNavigation(-1, 42, 36);
                break;
            case 19:
            case 20:
                // Cases 19 and 20 clear dialogFocus and then fall through into the case 14
                // builder. Case 14 leaves dialogFocus unchanged.
                dialogFocus = -1;
            case 14:
                {
                    Widget grid = Widget.createGroup(screen, screenRect, 128, 58);
                    Object holder = null;
                    int[] style = new int[4];
                    rect.setBounds(49, 60, 127, 149);
                    Object spare = null;
                    // order is read with order[0] as the leader and the last entry as last place.
                    // Case 20 reads order[1] and order[length - 2], so it needs at least two
                    // entries.
                    int[] order = sortedSelection();
                    for (int slot = 0; slot < 8; slot++) {
                        // Each slot gets icon 60 + slot at coordinates from metrics tables 10 and
                        // 11, so both tables need at least 8 entries.
                        style[2] = packRgb(60 + slot, metrics.readInts(10)[slot], metrics.readInts(11)[slot]);
                        byte[] name;
                        // A slot shows its name when one of these holds: in 14 it is highlighted;
                        // in 19 it ties the leader's count, so every tied leader is shown; in 20
                        // it ties last place's count and is not leftIndex. Otherwise style[3] = -1
                        // and a null name leave the label empty.
                        if (screen.stateCode == 14 && highlighted[slot] || screen.stateCode == 19 && counts[slot] == counts[order[0]]
                                || screen.stateCode == 20 && counts[slot] == counts[order[order.length - 1]] && slot != leftIndex) {
                            // rect does not change inside the loop. With rect at (49,60), 100 -
                            // rect.x = 51, 146 - rect.y = 86 and 196 - rect.y = 136, which turn
                            // the absolute points (100,146) and (100,196) into offsets inside the
                            // label. (100,146) is where photo widget 300 is placed.
                            style[3] = packRgb(slotIds[slot], 100 - rect.x, 146 - rect.y);
                            name = ellipsizeText(slotData[slot], 514, 64);
                        } else {
                            style[3] = -1;
                            name = null;
                        }
                        grid.addChild(Widget.createLabel(screen, slot, rect, name, packPair(100 - rect.x, 196 - rect.y), 514, 1, style));
                    }
                    screen.addWidget(grid);
                    switch (screen.stateCode) {
                        case 14:
                            // currentPage must be in 0..7 to index the eight grid children.
                            grid.focusChild = grid.children[currentPage];
                            break;
                        case 19:
                            grid.focusChild = grid.children[order[0]];
                            break;
                        case 20:
                            // If leftIndex is itself last, focus goes to the entry before it. This
                            // matches the naming rule above, which skips leftIndex.
                            if (leftIndex != order[order.length - 1]) {
                                grid.focusChild = grid.children[order[order.length - 1]];
                                break;
                            }
                            grid.focusChild = grid.children[order[order.length - 2]];
                            break;
                        default:
                            break;
                    }
                    Widget photo = Widget.createImage(screen, new Rect(100, 146, 64, 48), 16711935);
                    screen.addWidget(photo);
                    photo.id = 300;
                    rect.setBounds(9, 20, 158, 162);
                    Widget frame;
                    (frame = Widget.createSelector(screen, rect, 2, new int[]{-1, 59}, 300)).refreshSelection();
                    screen.addWidget(frame);
                    rect.setSize(86, 67);
                    rect.moveTo(-15, 209 - rect.height);
                    Widget speaker = Widget.createGroup(screen, rect, 256, 31);
                    rect.setBounds(15, 21, 62, 42);
                    Widget bubble = Widget.createIcon(screen, rect, 33);
                    speaker.addChild(bubble);
                    byte[] greeting = null;
                    switch (screen.stateCode) {
                        case 14:
                            greeting = resources.readEntry(39);
                            break;
                        case 19:
                            greeting = concatBytes(concatBytes(resources.readEntry(40), " 1".getBytes()),
                                    new String(resources.readEntry(102)).toUpperCase().getBytes());
                            break;
                        case 20:
                            {
                                byte[] prefix = resources.readEntry(40);
                                // Rank is one-based, plus one more when the two leaders tie. For
                                // example, rankOf returning 2 gives rank 3, or 4 after a tie. Rank
                                // 2 uses entry 103, rank 3 uses 104, and every other rank uses
                                // 105.
                                int rank = rankOf(order, order[order.length - 1]) + 1;
                                if (counts[order[0]] == counts[order[1]]) {
                                    rank++;
                                }
                                byte[] numbered = concatBytes(prefix, new StringBuffer().append(" ").append(rank).toString().getBytes());
                                switch (rank) {
                                    case 2:
                                        greeting = concatBytes(numbered, new String(resources.readEntry(103)).toUpperCase().getBytes());
                                        break;
                                    case 3:
                                        greeting = concatBytes(numbered, new String(resources.readEntry(104)).toUpperCase().getBytes());
                                        break;
                                    default:
                                        greeting = concatBytes(numbered, new String(resources.readEntry(105)).toUpperCase().getBytes());
                                        break;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    // greeting is non-null here because this block is only reached with stateCode
                    // 14, 19 or 20. The extra pixel keeps the last glyph inside the width.
                    rect.setSize(textWidth(greeting, 514) + 1, fontHeight(514));
                    rect.alignTo(bubble, -2147483600);
                    rect.x += 2;
                    speaker.addChild(Widget.createText(screen, rect, greeting, 1, 514));
                    screen.addWidget(speaker);
                    speaker.id = 211;
                    if (screen.stateCode == 14) {
                        byte[] caption = resources.readEntry(106);
                        int index = 0;
                        rect.setSize(textWidth(caption, 122) + 1, fontHeight(122));
                        // Right-aligned 3 pixels from the 176-pixel edge: x = 176 - width - 3.
                        rect.moveTo(176 - rect.width - 3, 2);
                        screen.addWidget(Widget.createText(screen, rect, caption, 1, 122));
                        int total;
                        // position = total - marked + 1; 5 selected with 2 marked shows "4/5".
                        int position = (total = countSelected()) - countMarked() + 1;
                        byte[] progress = new StringBuffer().append(position).append("/").append(total).toString().getBytes();
                        rect.shift(0, rect.height + 2);
                        rect.setSize(textWidth(progress, 514) + 1, fontHeight(514));
                        rect.moveTo(176 - rect.width - 3, rect.y);
                        screen.addWidget(Widget.createText(screen, rect, progress, 1, 514));
                    }
                    if (screen.stateCode == 14) {
                        screen.setNavigation(39, -1, 54);
                    } else {
                        screen.setNavigation(40, -1, -1);
                    }
                    break;
                }
            case 15:
                {
                    // Track 1073741829 builds the underlying screen before the dialog; cases
                    // 536870912 and 15 do the same.
                    if (pendingTrack == 1073741829) {
                        buildScreen(screen);
                    }
                    int textId = 91;
                    // Text 92 is used when the leader's count is 0 on track 14, or on tracks
                    // 536870914, 1073741829 and 22. Every other case uses 91.
                    if (pendingTrack == 14 && counts[sortedSelection()[0]] == 0 || pendingTrack == 536870914
                            || pendingTrack == 1073741829 || pendingTrack == 22) {
                        textId = 92;
                    }
                    // layoutMode 1 is set on track 22 when the current screen has no widget 302.
                    // Case 22 later reads that mode to place the field above the photo.
                    if (pendingTrack == 22 && currentScreen.findWidget(302) == null) {
                        screen.layoutMode = 1;
                    }
                    buildMessageDialog(screen, -1, textId, 4);
                    screen.setNavigation(32, -1, 33);
                    break;
                }
            case 16:
                {
                    buildScreen(screen);
                    screen.addWidget(buildPlayerCard(screen));
                    rect.setSize(176, 67);
                    rect.moveTo(0, 209 - rect.height);
                    Widget panel = Widget.createGroup(screen, rect, 64, -1);
                    rect.setSize(86, 67);
                    rect.moveTo(0, 0);
                    int[] style;
                    (style = new int[3])[0] = packRgb(33, 15, 21);
                    style[2] = 31;
                    byte[] leftText = resources.readEntry(43);
                    Widget leftButton = Widget.createLabel(screen, 211, rect, leftText,
                            packPair(15 + (62 - textWidth(leftText, 514) >> 1), 21 + (42 - fontHeight(514) >> 1)), 514, 3, style);
                    panel.addChild(leftButton);
                    panel.focusChild = leftButton;
                    rect.setSize(86, 67);
                    rect.moveTo(panel.width - rect.width, 0);
                    style[0] = packRgb(33554465, rect.width - 15 - 62, 21);
                    style[2] = 32;
                    byte[] rightText = resources.readEntry(44);
                    // Mirrors the left button in an 86-wide rect: the bubble starts at 86 - 15 -
                    // 62 = 9, so a text 30 wide gets x = 71 - (92 >> 1) = 25.
                    panel.addChild(Widget.createLabel(screen, 210, rect, rightText,
                            packPair(rect.width - 15 - (62 + textWidth(rightText, 514) >> 1), 21 + (42 - fontHeight(514) >> 1)), 514,
                            3, style));
                    screen.addWidget(panel);
                    screen.focus = panel;
                    screen.setNavigation(43, -1, 44);
                    break;
                }
            case 18:
                {
                    Rect frameRect = new Rect(fullRect);
                    screen.addWidget(Widget.createImage(screen, frameRect, 10896));
                    frameRect.setSize(176, 168);
                    frameRect.fitTo(fullRect);
                    Widget frame = Widget.createIcon(screen, frameRect, 68);
                    screen.addWidget(frame);
                    rect.setSize(55, 147);
                    rect.moveTo(frameRect.x - 1, 21);
                    int[] leftFrames;
                    (leftFrames = new int[2])[0] = -1;
                    leftFrames[1] = 72;
                    Widget left;
                    (left = Widget.createArraySelector(screen, rect, 2, leftFrames, 300, 50)).refreshSelection();
                    screen.addWidget(left);
                    rect.setSize(58, 146);
                    rect.moveTo(119 + frameRect.x, 22);
                    int[] rightFrames;
                    (rightFrames = new int[2])[0] = -1;
                    rightFrames[1] = 71;
                    Widget right;
                    (right = Widget.createArraySelector(screen, rect, 2, rightFrames, 300, 51)).refreshSelection();
                    screen.addWidget(right);
                    rect.setSize(61, 22);
                    rect.moveTo(frameRect.x + 58, 0);
                    int[] topFrames;
                    (topFrames = new int[2])[0] = -1;
                    topFrames[1] = 73;
                    Widget top;
                    (top = Widget.createArraySelector(screen, rect, 2, topFrames, 300, 52)).refreshSelection();
                    screen.addWidget(top);
                    rect.setBounds(10, 10, 177, 177);
                    Object holder = null;
                    int index = 0;
                    int[] layers = new int[7];
                    boolean[] used = new boolean[7];
                    // Place frames 74..80 into the seven slots in random order
                    for (int layer = 0; layer < 7; layer++) {
                        // Layer k draws a pick in [0, 7 - k) and takes the pick-th unused slot, so
                        // frames 74..80 each land in a different slot. For example, pick 3 on
                        // layer 0 takes slot 3. Pick 3 on layer 1 then skips used slot 3 and takes
                        // slot 4.
                        int pick = randomBelow(7 - layer);
                        int skipped = 0;
                        int free = 0;
                        for (int slot = 0; slot < 7; slot++) {
                            if (!used[slot]) {
                                free++;
                                if (pick == free - 1) {
                                    used[slot] = true;
                                    layers[slot] = 74 + layer;
                                    break;
                                }
                            }
                        }
                    }
                    Widget sequence;
                    (sequence = Widget.createSequence(screen, rect, 0, layers, metrics.readEntry(0), 50)).id = 5003;
                    screen.addWidget(sequence);
                    // The mover starts 25 pixels left of x = 0, so with its width of 25 it begins
                    // fully off screen. The title at -94 is placed the same way.
                    rect.setBounds(-25, 0, 25, 24);
                    Widget mover;
                    (mover = Widget.createIcon(screen, rect, 74)).id = 5002;
                    screen.addWidget(mover);
                    rect.setBounds(frameRect.x + 70, 157, 36, 16);
                    screen.addWidget(Widget.createIcon(screen, rect, 69));
                    rect.setBounds(frame.x + 14, frame.y + 41, 148, 99);
                    screen.addWidget(Widget.createIcon(screen, rect, 70));
                    rect.setBounds(-94, 186, 94, 29);
                    Widget title = Widget.createIcon(screen, rect, 33554489);
                    screen.addWidget(title);
                    title.id = 5000;
                    screen.setNavigation(-1, -1, 34);
                    break;
                }
            case 21:
                buildMessageDialog(screen, -1, 90, 4);
                screen.setNavigation(55, -1, 56);
                break;
            case 22:
                {
                    buildScreen(screen);
                    rect.setSize(125, 145);
                    rect.alignTo(fullRect, 48);
                    // The card is centred, raised 16 pixels, then moved 1000 pixels up. It comes
                    // back only when the track is not 21; on track 21 it stays off screen.
                    rect.y -= 16;
                    rect.y -= 1000;
                    Widget card;
                    (card = Widget.createGroup(screen, rect, 2, 103)).id = 100000000;
                    screen.addWidget(card);
                    Rect anchor = null;
                    if (pendingTrack != 21) {
                        card.y += 1000;
                        anchor = screen.findWidget(300);
                        // Move the card down the drawing order to just before widget 300
                        for (int pos = screen.count - 1; pos >= 0; pos--) {
                            if (screen.widgets[pos] == card) {
                                while (true) {
                                    if (pos < 0) {
                                        break;
                                    }
                                    screen.widgets[pos] = screen.widgets[pos - 1];
                                    if (screen.widgets[pos - 1] == anchor) {
                                        screen.widgets[pos - 1] = card;
                                        break;
                                    }
                                    pos--;
                                }
                                break;
                            }
                        }
                    }
                    byte[] name = slotData[leftIndex];
                    rect.setBounds(22, 22, 110, fontHeight(0));
                    rect.alignTo(card, 16);
                    card.addChild(Widget.createText(screen, rect, name, 4, 0));
                    int index = 0;
                    rect.setSize(90, 108);
                    rect.alignTo(fullRect, 16);
                    rect.y = 72;
                    Widget field = Widget.createIcon(screen, rect, 101);
                    screen.addWidget(field);
                    screen.focus = field;
                    field.id = 302;
                    // The field, cup and title are all raised by the same lift so they stay in
                    // line.
                    int lift = field.measure();
                    field.y -= lift;
                    // anchor is only assigned when the track is not 21, and this test repeats that
                    // check. In layout mode 1 the photo's bottom edge sits at y = 200 and the
                    // field sits directly above it. The field is then renumbered 303.
                    if (pendingTrack != 21 && currentScreen.layoutMode == 1) {
                        anchor.y = 200 - anchor.height;
                        field.y = anchor.y - field.height;
                        Widget target = screen.findWidget(212);
                        // Move the field down the drawing order to just before widget 212
                        for (int pos = screen.count - 1; pos >= 0; pos--) {
                            if (screen.widgets[pos] == field) {
                                while (true) {
                                    if (pos < 0) {
                                        break;
                                    }
                                    screen.widgets[pos] = screen.widgets[pos - 1];
                                    if (screen.widgets[pos - 1] == target) {
                                        screen.widgets[pos - 1] = field;
                                        break;
                                    }
                                    pos--;
                                }
                                break;
                            }
                        }
                        field.id = 303;
                    }
                    rect.setSize(94, 94);
                    rect.moveTo(-42, 85);
                    Widget cup = Widget.createIcon(screen, rect, 33554489);
                    screen.addWidget(cup);
                    cup.id = 5000;
                    cup.y -= lift;
                    rect.x = 124;
                    rect.setSize(94, 29);
                    Widget title = Widget.createIcon(screen, rect, 57);
                    screen.addWidget(title);
                    title.id = 5001;
                    title.y -= lift;
                    // The middle action is 50 in layout mode 1 and 49 otherwise.
                    if (pendingTrack != 21 && currentScreen.layoutMode == 1) {
                        screen.setNavigation(-1, 50, 54);
                        break;
                    }
                    screen.setNavigation(-1, 49, 54);
                    break;
                }
            case 23:
                buildScreen(screen);
                if (finished) {
                    screen.setNavigation(-1, 51, 54);
                    break;
                }
                screen.setNavigation(-1, -1, 54);
                break;
            case 536870912:
                if (pendingTrack == 1073741829) {
                    buildScreen(screen);
                }
                buildOptionsPanel(screen);
                screen.setNavigation(35, -1, 36);
                break;
            case 536870913:
                buildScreen(screen);
                buildSelectionPanel(screen);
                screen.setNavigation(53, 35, 36);
                break;
            case 536870914:
                buildScreen(screen);
                // Highlighted slots are copied into pageMarked before the panel is built. The left
                // action 47 is offered only when more than one slot is selected.
                for (int slot = 0; slot < 8; slot++) {
                    if (highlighted[slot]) {
                        pageMarked[slot] = true;
                    }
                }
                buildSelectionPanel(screen);
                screen.setNavigation(countSelected() > 1 ? 47 : -1, 35, 54);
                break;
            case 536870915:
                buildScreen(screen);
                if (defaultData != null) {
                    screen.setNavigation(-1, 49, 36);
                    break;
                }
                screen.setNavigation(-1, -1, 36);
                break;
            case 536870916:
                buildScreen(screen);
                // Widgets 212 and 213 take their x from metrics table 6 at y = 9. The photo moves
                // up by one height only while its top is below y = 72.
                if (currentScreen.focus.id == 801) {
                    screen.findWidget(212).moveTo(metrics.readInts(6)[0], 9);
                    screen.findWidget(213).moveTo(metrics.readInts(6)[1], 9);
                    Rect photoRect;
                    if (screen.activeId() == 1000 && screen.focus.id != 268435457 && (photoRect = screen.findWidget(300)).y > 72) {
                        photoRect.shift(0, -photoRect.height);
                    }
                }
                screen.setNavigation(-1, 35, 36);
                break;
            case 536870917:
                {
                    buildScreen(screen);
                    screen.addWidget(buildPlayerCard(screen));
                    if (currentScreen != null) {
                        buildDialogScreen(screen, false);
                    }
                    int rightAction = -1;
                    // The right action is 51 whenever an action is pending or play has finished.
                    // Otherwise it is 46 if the current page is checked, and -1 if not.
                    if (!actionPending && !finished) {
                        if (checked[currentPage]) {
                            rightAction = 46;
                        }
                    } else {
                        rightAction = 51;
                    }
                    screen.setNavigation(45, -1, rightAction);
                    break;
                }
            case 536870918:
            case 536870919:
                {
                    if (screen.stateCode == 536870918) {
                        buildRecordPanel(screen);
                        screen.setNavigation(-1, 52, -1);
                        break;
                    }
                    // Widgets 1348, 1349 and 1350 are removed before the counter panel is added in
                    // their place.
                    screen.removeWidget(screen.findWidget(1348));
                    screen.removeWidget(screen.findWidget(1349));
                    screen.removeWidget(screen.findWidget(1350));
                    int index = 0;
                    rect.setBounds(0, 155, 144, 54);
                    rect.fitTo(screenRect);
                    Widget panel = Widget.createGroup(screen, rect, 2, -1);
                    screen.addWidget(panel);
                    screen.focus = panel;
                    rect.fitTo(panel);
                    Widget counter;
                    (counter = Widget.createCounter(screen, rect, 42, 1, 5, 1, packRgb(46, 18, 26), 47, 2)).index = 1;
                    panel.addChild(counter);
                    counter.id = 254;
                    byte[] hint = resources.readEntry(107);
                    rect.setBounds(0, counter.y + 3, textWidth(hint, 123), 0);
                    rect.alignTo(counter, 16);
                    panel.addChild(Widget.createText(screen, rect, hint, 4, 123));
                    dialogFocus = 268435458;
                    screen.setNavigation(-1, 47, -1);
                    break;
                }
            case 536870920:
                buildScreen(screen);
                screen.setNavigation(-1, 47, 54);
                break;
            case 536870921:
                buildScreen(screen);
                if (finished) {
                    screen.setNavigation(48, 51, 56);
                    break;
                }
                screen.setNavigation(48, -1, 56);
                break;
            case 1073741824:
                buildStartMenu(screen);
                screen.setNavigation(-1, 35, -1);
                break;
            case 1073741825:
                buildOptionsPanel(screen);
                screen.setNavigation(35, -1, 36);
                break;
            case 1073741826:
                // Coming back from track 1073741827 undoes what case 1073741827 did: widgets 456
                // and 457 are shown again, and the toggle loads 43 or 44 instead of 96 or 97.
                if (pendingTrack == 1073741827) {
                    pendingTrack = 1073741826;
                    Widget first;
                    (first = screen.findWidget(456)).visible = true;
                    Widget second;
                    (second = screen.findWidget(457)).visible = true;
                    Widget toggle = screen.findWidget(2256);
                    if (actionPending) {
                        toggle.loadData(43);
                    } else {
                        toggle.loadData(44);
                    }
                    screen.focus = layoutSlideIn(screen);
                    screen.findWidget(2257).activate();
                    screen.setNavigation(49, -1, 36);
                    break;
                }
                // Entries come in pairs: the text at entryIndex and a one-byte level in the entry
                // after it. With no entry selected, level 5 is used, the lowest value the arrows
                // allow.
                if (ResourceArchive.entryIndex == -1) {
                    bufferTemp = "".getBytes();
                    levelCode = 5;
                } else {
                    bufferTemp = entities[bankIndex].readEntry(ResourceArchive.entryIndex);
                    levelCode = entities[bankIndex].readEntry(ResourceArchive.entryIndex + 1)[0];
                }
                buildScreen(screen);
                buildDialogScreen(screen, true);
                // Left action 49 is offered only when widget 2257 has entries.
                screen.setNavigation(screen.findWidget(2257).count > 0 ? 49 : -1, -1, 36);
                break;
            case 1073741827:
                {
                    Widget toggle = currentScreen.findWidget(2256);
                    if (actionPending) {
                        toggle.loadData(96);
                    } else {
                        toggle.loadData(97);
                    }
                    Widget first;
                    if ((first = currentScreen.findWidget(456)) != null) {
                        first.visible = false;
                    }
                    Widget second;
                    if ((second = currentScreen.findWidget(457)) != null) {
                        second.visible = false;
                    }
                    Widget timerPanel;
                    // The panel is built only when it does not exist yet, so entering again on a
                    // reused screen does not add a second one.
                    if ((timerPanel = screen.findWidget(1348)) == null) {
                        Rect anchor = screen.findWidget(601);
                        rect.setBounds(7, anchor.y, 162, 106);
                        Widget panel = Widget.createGroup(screen, rect, 2, -1);
                        screen.addWidget(panel);
                        panel.id = 1348;
                        int index = 0;
                        // The width fits "0:00" in font 121, plus one pixel.
                        rect.width = textWidth("0:00".getBytes(), 121) + 1;
                        rect.height = fontHeight(121);
                        rect.alignTo(panel, 16);
                        // Centres the counter vertically: an anchor of 100, a toggle of 20 and a
                        // counter 16 high give (100 + 20 - 16) >> 1 = 52.
                        rect.y = anchor.height + toggle.measure() - rect.height >> 1;
                        Widget counter = Widget.createCounter(screen, rect, 25, 5, 120, 5, -1, -1, 0);
                        panel.addChild(counter);
                        panel.focusChild = counter;
                        counter.fontId = 121;
                        counter.id = 250;
                        counter.index = levelCode;
                        rect.placeAfter(counter);
                        rect.setSize(13, 7);
                        // The 13x7 arrow is centred over the counter, 2 pixels above it. A counter
                        // 33 wide gives an x shift of 10. The down arrow below uses the same
                        // centring, placed under the counter.
                        rect.shift(counter.width - rect.width >> 1, -rect.height - 2);
                        Widget upIcon;
                        (upIcon = Widget.createIcon(screen, rect, 6)).id = 332;
                        panel.addChild(upIcon);
                        // At 120 there is no up arrow and at 5 no down arrow; these are the same
                        // bounds passed to createCounter above.
                        if (levelCode == 120) {
                            upIcon.visible = false;
                        }
                        rect.placeAfter(counter);
                        rect.setSize(13, 7);
                        rect.shift(counter.width - rect.width >> 1, counter.height);
                        Widget downIcon;
                        (downIcon = Widget.createIcon(screen, rect, 7)).id = 333;
                        panel.addChild(downIcon);
                        // x = 88 is the middle of the 176-pixel screen. The panel starts with
                        // width 0 there before layoutSlideIn.
                        panel.x = 88;
                        panel.width = 0;
                        if (levelCode == 5) {
                            downIcon.visible = false;
                        }
                    }
                    screen.focus = layoutSlideIn(screen);
                    break;
                }
            case 1073741828:
                {
                    buildMessageDialog(screen, 3, 4, 1);
                    Widget selector = Widget.createSelector(screen, rect, 1, new int[]{16, 17, 18, 33554449, 33554448}, 0);
                    screen.addWidget(selector);
                    selector.visible = false;
                    screen.setNavigation(34, 37, 36);
                    break;
                }
            case 1073741829:
                buildScreen(screen);
                buildOptionsPanel(screen);
                screen.setNavigation(54, 38, 36);
                break;
            default:
                break;
        }
        // Only a newly created screen starts a transition on the old one: 5 when widget 999 was
        // carried over, 1 otherwise.
        if ((flags & 2) == 0 && currentScreen != null) {
            if ((flags & 0x10) != 0) {
                currentScreen.startTransition(5);
            } else {
                currentScreen.startTransition(1);
            }
        }
        // The arrange animation runs only for a new screen without flag 0x20.
        if ((flags & 2) == 0 && (flags & 0x20) == 0) {
            screen.arrange(true);
        } else {
            screen.arrange(false);
        }
        // The whole 176x220 display is marked dirty, including the 11-pixel strip outside
        // screenRect.
        dirtyRect.copyFrom(fullRect);
        return screen;
    }
}
