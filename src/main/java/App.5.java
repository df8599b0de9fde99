/*
 * Builds the widget trees for several screens on a SoftKeyBar. Each builder creates MenuItems
 * whose rectangles come from the shared static layout rects, attaches them to the bar or to a
 * parent item, and gives them numeric tags. buildScoreScreen creates items tagged 601, 602 and 603
 * and queues timed effects that animate them in. buildInfoScreen and buildResultScreen later look
 * up those same tags and queue effects that shrink them away, so the score screen must already be
 * on the scene or bar. Static fields carry state between builders: activeButton and menuChoice
 * choose the focused entry, mascotImage carries the mascot image id, and queuedTrack queues the
 * track to play.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class App extends Canvas implements Runnable, PlayerListener
{
    private static long loopCount;
    private static long lastTick;
    private static final Random random = new Random();

    /**
     * Indexed by image id. imageSizes holds the matching width in [0] and height in [1], which
     * buildHelpScreen uses to size each entry's bounding box.
     */
    public static Image[] images = new Image[137];
    public static final int[][] imageSizes = new int[137][2];
    public static ResourceBank texts;
    private static ResourceBank activeScreen;
    public static ResourceBank dataBank;
    public static ResourceBank[] banks;
    public static ResourceBank activeBank;

    public static SoftKeyBar scene = null;
    public static SoftKeyBar activeMenu = null;

    /**
     * The 209-pixel-high screen plus the 11-pixel bottom bar that starts at y 209 make up the
     * 220-pixel fullScreenRect.
     */
    public static final Rect screenRect = new Rect(0, 0, 176, 209);
    public static final Rect fullScreenRect = new Rect(0, 0, 176, 220);
    public static final Rect bottomBarRect = new Rect(0, 209, 176, 11);

    public static final Rect titleRect = new Rect(17, 20, 142, 37);
    public static final Rect dialogRect = new Rect(17, 62, 142, 112);

    public static Rect contentRect = new Rect(6, 15, 164, 178);
    /**
     * buildMainMenu overwrites this with the main menu panel's aligned rectangle.
     */
    public static Rect clipRect = new Rect();

    public static int[] bubbleOffsets;

    private static int loadProgress;
    public static boolean soundEnabled;
    public static boolean hintsOn;
    public static boolean isQuestion;

    public static boolean initialized;
    private static byte[][] slotNames = new byte[8][];
    private static int[] scores = new int[8];
    private static boolean[] inGame = new boolean[8];

    public static byte[] entryText;
    public static int forfeitIndex;
    public static int winner;
    public static int queuedTrack;
    private static int fontIndex;

    /**
     * buildScoreScreen stores the chosen mascot image id here so later screens reuse it.
     * buildInfoScreen treats -1 as "none chosen" and picks a random one.
     */
    public static int mascotImage;

    private static int returnState;
    /**
     * buildHelpScreen compares this with each entry's value id to restore focus. -1 matches none
     * of the ids used, so no child gets focus.
     */
    public static byte menuChoice = -1;
    /**
     * The index of the entry to focus in the two-entry screens. -1 matches no loop index.
     */
    public static byte activeButton = -1;
    private static int previousStage;
    public static int keyRepeat;


    // -----------------------------------------------------------------------
    // buildSettingsScreen
    // -----------------------------------------------------------------------
    private static final void buildSettingsScreen(SoftKeyBar bar) {

        // Works on a copy so that the later set and move calls never change the shared
        // contentRect.
        Rect area = new Rect();
        area.copyFrom(contentRect);

        // --- root frame panel ---
        MenuItem frame = MenuItem.create(bar, area, 34, -1);
        // Element 0 is 25. The other three are packed with offset pairs (82,0), (82,88) and
        // (0,88), the same layout buildMainMenu gives its logo, which uses 33 instead of 88.
        int[] frameData = new int[4];
        frameData[0] = 25;
        frameData[1] = packRgb(33554457, 82, 0);
        frameData[2] = packRgb(50331673, 82, 88);
        frameData[3] = packRgb(16777241, 0, 88);

        frame.data = frameData;
        bar.addItem(frame);
        bar.focused = frame;
        frame.tag = 801;

        // Corner pieces placed at the four corners of the area
        MenuItem list = MenuItem.create(bar, area, 2,
                new int[][]{{-1}, {
                    packRgb(30, 3, 4),
                    packRgb(30, area.width - 9 - 3 - 1, 4),
                    packRgb(30, 3, area.height - 9 - 4),
                    packRgb(30, area.width - 9 - 3 - 1, area.height - 9 - 4)
                }}, 300, 50);
        bar.addItem(list);
        list.tag = 803;
        list.arrange();

        // --- title text ---
        if (bar.state == 1073741829 || bar.state == 536870912 || bar.state == 1073741825) {
            int imgId = 0;
            switch (bar.state) {
                case 536870912:
                    imgId = 23;
                    break;
                case 1073741825:
                    imgId = 8;
                    break;
                case 1073741829:
                    imgId = 80;
                    break;
            }
            // The width leaves a 14-pixel left margin and a 12-pixel right margin. For example, a
            // 164-wide frame gives a 138-wide title.
            area.set(14, 16, frame.width - 14 - 12, 0);
            MenuItem icon = MenuItem.create(bar, area, texts.get(imgId),
                                            4, 0x101);
            frame.addChild(icon);
        }

        // --- menu entries ---
        int entryCount = 0;
        int[] entryIds = null;
        // Each handled state overrides this default. For any other state, entryCount stays 0 and
        // entryIds stays null, so the layout loops below never run.
        int style = 0x85;

        switch (bar.state) {
            case 536870912:
                style = 0x101;
                entryCount = 2;
                entryIds = new int[2];
                entryIds[0] = 94;
                entryIds[1] = 95;
                break;
            case 1073741825:
                style = 0x101;
                entryCount = 2;
                entryIds = new int[2];
                entryIds[0] = 9;
                entryIds[1] = 10;
                break;
            case 1073741829:
                style = 0;
                entryCount = 6;
                entryIds = new int[6];
                entryIds[0] = 81;
                entryIds[1] = 82;
                entryIds[2] = 83;
                entryIds[3] = 84;
                entryIds[4] = 85;
                entryIds[5] = 86;
                break;
        }

        int[] entryData = {packRgb(45, 10, 0)};

        switch (bar.state) {
            case 536870912:
                // The first entry starts 20 pixels above the frame's vertical middle, and each
                // next entry goes 15 pixels below the previous one. Focus goes to the entry whose
                // index equals activeButton.
                area.set(19, frame.height / 2 - 20, frame.width, 0);
                for (int index = 0; index < entryCount; index++) {
                    MenuItem item = MenuItem.create(bar, entryIds[index],
                                                    area, texts.get(entryIds[index]),
                                                    25, style, 2, entryData);
                    frame.addChild(item);
                    area.top += item.height + 15;
                    if (index == activeButton) {
                        frame.focusedChild = item;
                    }
                }
                break;

            case 1073741825:
                area.set(19, frame.height / 2 - 20, frame.width, 0);
                for (int index = 0; index < entryCount; index++) {
                    MenuItem item = MenuItem.create(bar, entryIds[index],
                                                    area, texts.get(entryIds[index]),
                                                    25, style, 2, entryData);
                    frame.addChild(item);
                    area.top += item.height + 15;
                    if (index == activeButton) {
                        frame.focusedChild = item;
                    }
                }
                break;

            case 1073741829:
                // The list starts below the title row: 16 pixels of top margin, the
                // fontHeight(257) height, then 16 more. Entries here are packed 5 pixels apart
                // and never take focus from activeButton.
                area.set(14, 16 + fontHeight(257) + 16,
                         frame.width - 12 - 14, 0);
                area.alignTo(frame, 16);
                for (int index = 0; index < entryCount; index++) {
                    MenuItem entry = MenuItem.create(bar, entryIds[index],
                            area, texts.get(entryIds[index]), 25, style, 2, entryData);
                    frame.addChild(entry);
                    area.top += entry.height + 5;
                }
                break;
        }

        // --- bottom bar ---
        area.setSizeClamped(23, 49);
        area.alignHCenterIn(contentRect);
        area.moveTo(area.left, contentRect.bottom() - 15);
        MenuItem bottomBar = MenuItem.createSimple(bar, area, 29);
        bar.addItem(bottomBar);
        bottomBar.tag = 804;
    }

    // -----------------------------------------------------------------------
    // buildHelpScreen
    // -----------------------------------------------------------------------
    private static final void buildHelpScreen(SoftKeyBar bar) {

        Rect area = new Rect();

        // Two full-screen items go in first, so they sit before the scrollbar and the instructions
        // in the bar's item order.
        MenuItem phantom = MenuItem.create(bar, fullScreenRect, 0);
        bar.addItem(phantom);

        MenuItem holder = MenuItem.create(bar, fullScreenRect, 162, 8);
        bar.addItem(holder);

        // Parallel arrays: entry i uses valueIds[i] as its id and focus key, iconIds[i] and
        // descIds[i] as image ids, and index i into activeBank offset tables 1/2 (icon x/y) and
        // 4/5 (description x/y).
        int[] valueIds = {38, 8, 37, 0, 58, 60, 30};
        int[] iconIds = {16, 17, 18, 19, 20, 21, 22};
        int[] descIds = {9, 10, 11, 12, 13, 14, 15};

        // Each entry's rectangle covers both its icon image and its description image.
        int[] localData = new int[4];
        int[] buttonX = activeBank.getOffsets(1);
        int[] buttonY = activeBank.getOffsets(2);

        for (int index = 0; index < valueIds.length; index++) {

            // The entry box is the union of the icon and description rectangles. For an icon at x
            // 10 of width 20 and a description at x 40 of width 50, left is 10 and width is
            // max(30, 80)=80.
            int areaLeft = Math.min(buttonX[index],
                                   activeBank.getOffsets(4)[index]);
            int areaTop = Math.min(buttonY[index],
                                   activeBank.getOffsets(5)[index]);

            int areaWidth = Math.max(buttonX[index] + imageSizes[iconIds[index]][0]
                                     - areaLeft,
                                     activeBank.getOffsets(4)[index] + imageSizes[descIds[index]][0]
                                     - areaLeft);
            int areaHeight = Math.max(buttonY[index] + imageSizes[iconIds[index]][1]
                                      - areaTop,
                                      activeBank.getOffsets(5)[index] + imageSizes[descIds[index]][1]
                                      - areaTop);

            area.set(areaLeft, areaTop, areaWidth, areaHeight);

            // Both image positions are stored relative to the box's top-left corner. Slots 0 and 1
            // of localData are never assigned here, so they stay 0.
            localData[2] = packRgb(descIds[index],
                                    activeBank.getOffsets(4)[index] - areaLeft,
                                    activeBank.getOffsets(5)[index] - areaTop);
            localData[3] = packRgb(iconIds[index],
                                    buttonX[index] - areaLeft,
                                    buttonY[index] - areaTop);
            MenuItem entry = MenuItem.create(bar, valueIds[index],
                    area, null, 0, 0x85, 1, localData);

            holder.addChild(entry);
            if (menuChoice == valueIds[index]) {
                holder.focusedChild = entry;
            }
            // The holder's scroll origin is reset to zero on every pass.
            holder.scrollArea.left = 0;
            holder.scrollArea.top = 0;
        }

        // Shift children by a negative horizontal scroll offset
        for (int index = 0; index < valueIds.length; index++) {
            if (holder.scrollArea.left < 0) {
                holder.children[index].left -= holder.scrollArea.left;
            }
        }

        // --- scroll bar ---
        area.set(132, 0, 38, 209);
        MenuItem scrollbar = MenuItem.create(bar, area, 2,
                new int[]{-1, 23, 24}, 200, 0x35);
        bar.addItem(scrollbar);
        scrollbar.arrange();

        queuedTrack = 0;

        MenuItem instructions = MenuItem.create(bar, area, 1,
                                              new int[]{26, 27, 28, 33554459, 33554458},
                                              0);
        bar.addItem(instructions);
        instructions.enabled = false;
    }

    // -----------------------------------------------------------------------
    // buildMainMenu
    // -----------------------------------------------------------------------
    private static final void buildMainMenu(SoftKeyBar bar) {

        // The 164x123 menu panel is positioned within the screen, and its final rectangle is kept
        // in clipRect.
        Rect area = new Rect(contentRect);
        area.setSizeClamped(164, 123);
        area.alignTo(screenRect, 48);
        clipRect.copyFrom(area);

        MenuItem panel = MenuItem.create(bar, area, 32, -1);

        // From here the area is in panel-relative coordinates, so the logo fills the panel from
        // its own origin.
        area.moveTo(0, 0);
        MenuItem logo = MenuItem.createSimple(bar, area, -1);
        logo.data = new int[4];
        logo.data[0] = 25;
        logo.data[1] = packRgb(33554457, 82, 0);
        logo.data[2] = packRgb(50331673, 82, 33);
        logo.data[3] = packRgb(16777241, 0, 33);
        panel.addChild(logo);

        bar.addItem(panel);
        panel.tag = 801;

        // The area was moved to the origin, so right() equals its width. For a 164-wide panel, the
        // ad panel starts at x 153.
        area.set(area.right() - 11, 88, 94, 29);
        MenuItem adPanel = MenuItem.createSimple(bar, area, 68);
        bar.addItem(adPanel);
        adPanel.tag = 804;

        // --- inner frame within the panel ---
        area.copyFrom(panel);
        Rect listArea = area.inset(11, 11);
        MenuItem menuItems = MenuItem.create(bar, listArea, 256, -1);
        menuItems.tag = 1243;

        // The backdrop is always 273x205. The second packed entry stores how far that exceeds the
        // list area in each axis, and the third uses the fixed offsets (91, 68).
        int[] frameData = {131, packRgb(131, 273 - listArea.width,
                                       205 - listArea.height),
                          packRgb(131, 91, 68)};


        listArea.set(0, 0, 273, 205);
        MenuItem backdrop = MenuItem.create(bar, listArea, 2, frameData, 100);
        menuItems.addChild(backdrop);
        // Offsetting by the size difference makes the backdrop's bottom-right corner meet the
        // list's bottom-right corner. Because the backdrop is larger, the offsets are negative,
        // for example 142-273=-131.
        backdrop.offset(menuItems.width - backdrop.width,
                         menuItems.height - backdrop.height);
        backdrop.arrange();

        bar.addItem(menuItems);

        listArea.copyFrom(menuItems);
        listArea.moveTo(0, 0);
        // The text item covers the whole list at its origin and is disabled, so it shows text
        // without taking input.
        MenuItem dialog = MenuItem.create(bar, listArea,
                texts.get(137), 12, 0);
        menuItems.addChild(dialog);
        dialog.tag = 2255;
        dialog.enabled = false;
    }

    // -----------------------------------------------------------------------
    // showSplash
    // -----------------------------------------------------------------------
    private static final void showSplash(SoftKeyBar bar) {
        bar.addItem(MenuItem.createSimple(bar, fullScreenRect, 109));
        // Sound on also sets queuedTrack to 6 and passes 12000 to startWait instead of 3000.
        if (soundEnabled) {
            queuedTrack = 6;
            startWait(12000);
        } else {
            startWait(3000);
        }
    }

    // -----------------------------------------------------------------------
    // buildScoreScreen
    // -----------------------------------------------------------------------
    private static final void buildScoreScreen(SoftKeyBar bar, boolean isResult) {

        // The style flag depends on isQuestion, and so does the text id below (43 versus 44).
        Rect area = new Rect(0, 59, 176, 106);
        MenuItem panel = MenuItem.create(bar, area, 256,
                                       isQuestion ? 0x41 : 0x40);
        panel.tag = 601;
        panel.alignTo(screenRect, 16);

        byte[] terms = isQuestion ? texts.get(43) : texts.get(44);
        area.set(5, 10, panel.width - 10, 0);
        MenuItem progressLabel = MenuItem.create(bar, area, terms,
                                                4, 0x84);
        progressLabel.tag = 2256;
        panel.addChild(progressLabel);

        bar.addItem(panel);

        // The 7-wide strip is right-aligned to the panel. A panel at left 0 and width 176 puts it
        // at x 169.
        area.set(0, panel.top, 7, 106);
        area.left = panel.right() - area.width;
        MenuItem shield = MenuItem.createSimple(bar, area, 66);
        shield.tag = 602;
        bar.addItem(shield);

        // --- content panel ---
        area.set(shield.width,
                 panel.top + progressLabel.bottom() + 5,
                 panel.width - 2 * shield.width,
                 4 * fontHeight(132));

        MenuItem contentPanel;
        if (isResult) {
            contentPanel = MenuItem.create(bar, area, 512, -1);
        } else {
            contentPanel = MenuItem.create(bar, area, 544, -1);
        }
        contentPanel.tag = 603;
        area.set(0, 0, contentPanel.width, 0);

        // Resolve the text to display in the content panel
        byte[] displayText;
        if (isResult) {
            displayText = entryText;
        } else {
            // In the non-result case, ResourceBank.selected is reset to -1 first once initialized
            // is set. The text then comes from getActive or getAlt depending on isQuestion.
            if (initialized) {
                ResourceBank.selected = -1;
            }
            if (isQuestion) {
                displayText = ResourceBank.getActive();
            } else {
                displayText = ResourceBank.getAlt();
            }
        }

        MenuItem dialog;
        if (isResult) {
            dialog = MenuItem.create(bar, area, displayText,
                    100, 199, 132, 0xFF00FF);
            // An empty text leaves the item with zero height, so it falls back to one line of
            // fontHeight(132).
            if (dialog.height == 0) {
                dialog.height = fontHeight(132);
            }
            dialog.tag = 2257;
        } else {
            area.height = 0;
            dialog = MenuItem.create(bar, area, displayText, 4, 0x84);
            // Only texts of four lines or fewer are aligned inside the panel. Longer ones keep
            // their top position.
            if (dialog.count <= 4) {
                dialog.alignTo(contentPanel, 32);
            }
            dialog.tag = 2255;
        }

        contentPanel.layoutMode = 6;
        contentPanel.addChild(dialog);
        bar.addItem(contentPanel);
        bar.focused = contentPanel;

        // Scroll the content panel so that the last line is visible
        if (isResult) {
            dialog.scrollOffset = dialog.baseOffset;
            // pageIndex is the last line (0 when there are none). If the lines overflow the panel,
            // the scroll area moves up by the overflow. For example, 6 lines of 12 pixels in a
            // 48-pixel panel shift it by -24.
            dialog.pageIndex = dialog.count == 0
                                ? 0 : dialog.count - 1;


            if ((dialog.pageIndex + 1) * fontHeight(dialog.level)
                    > contentPanel.height) {
                contentPanel.scrollArea.offset(0,
                    -((dialog.pageIndex + 1) * fontHeight(dialog.level)
                      - contentPanel.height));
            }
            contentPanel.layoutMode = 6;
        }

        // --- score label and value ---
        if (isResult) {
            keyRepeat = 0;
            byte[] scoreLabel = texts.get(27);
            // The counter text is built from 100 minus the length of the dialog text.
            byte[] counterFormat = formatText(26,
                            100 - dialog.text().length());

            // Centres the label and counter as one run across the 176-pixel width. Widths of 40
            // and 30 give x (176-70)>>1 = 53.
            int labelX = (176 - measureText(scoreLabel, 132)
                         - measureText(counterFormat, 132))
                        >> 1;

            // Panel-relative: the row's bottom sits 6 pixels above the panel's bottom edge.
            area.set(labelX, panel.height,
                    measureText(scoreLabel, 132) + 1,
                    fontHeight(132));
            area.offset(0, -area.height - 6);

            MenuItem scoreText = MenuItem.create(bar, area, scoreLabel,
                                                4, 0x84);
            panel.addChild(scoreText);
            scoreText.tag = 456;

            area.offset(area.width + 2, 0);
            // The value box is wide enough for the format text plus three digits.
            area.setSizeClamped(measureText(counterFormat, 132) + measureText("000".getBytes(), 132),
                           fontHeight(132));

            MenuItem scoreValue = MenuItem.create(bar, area,
                        counterFormat, 4, 0x84);
            panel.addChild(scoreValue);
            scoreValue.tag = 457;
        }

        // --- mascot sprite ---
        MenuItem mascot = scene.findItem(5000);
        int mascotId;
        if (mascot == null) {
            area.set(0, 155, 94, 29);
            mascot = MenuItem.createSimple(bar, area, 67);
            mascotId = 85 + randomBelow(7);
        } else if (mascot.left < 0) {
            mascot.left = 0;
            mascot.top = 155;
            mascotId = mascotImage;
        } else {
            MenuItem leftChar = scene.findItem(5002);
            mascotId = unpackBlue(leftChar.data[0]);
        }
        mascotImage = mascotId;

        // The 25x24 sprite is split into two 12-pixel halves stacked at y 155 and 167. For a
        // 12-pixel half the lower id gets ((-12<<8)&0xFF00) = 0xF400 added.
        Rect charRect = new Rect(75, 155, 25, 24);
        charRect.height /= 2;
        MenuItem char1 = MenuItem.createSimple(bar, charRect, mascotId);
        bar.addItem(char1);
        charRect.top += charRect.height;
        MenuItem char2 = MenuItem.createSimple(bar, charRect,
                mascotId + ((-charRect.height << 8) & 0xFF00));
        bar.addItem(char2);
        // The mascot is added after both halves, so it follows them in the bar's item order.
        bar.addItem(mascot);

        // Item 5001 starts just beyond the right edge at x 176. Its three effects, staggered at 0,
        // 1000 and 2000, move it to x 83, then up to just above the panel, then right to x
        // 83+94+12 = 189.
        Rect halfRect = new Rect(176, mascot.top - char1.height,
                94, 29);
        MenuItem splitScreen = MenuItem.createSimple(bar, halfRect,
                                                    68);
        bar.addItem(splitScreen);
        splitScreen.tag = 5001;

        halfRect.left = 176 - halfRect.width + 1;
        queueEffect(splitScreen, halfRect, 1, 0, 1000);
        halfRect.top = panel.top - halfRect.height;
        queueEffect(splitScreen, halfRect, 1, 1000, 1000);
        halfRect.left += halfRect.width + (char1.width >> 1);
        queueEffect(splitScreen, halfRect, 1, 2000, 1000);

        // --- mascot effects ---
        area.copyFrom(mascot);
        // For a result screen, each sprite first starts at the screen bottom (y 209) and is
        // brought back to its place. Every sprite is later sent off to the left or right at 2000.
        if (isResult) {
            mascot.top = 209;
            queueEffect(mascot, area, 1, 0, 1000);
        }
        area.left -= mascot.width;
        queueEffect(mascot, area, 1, 2000, 1000);

        // --- char1 effects ---
        area.copyFrom(char1);
        if (isResult) {
            char1.top = 209;
            queueEffect(char1, area, 1, 0, 1000);
        }
        area.top = panel.top - area.height;
        queueEffect(char1, area, 1, 1000, 1000);
        area.left += halfRect.width + (char1.width >> 1);
        queueEffect(char1, area, 1, 2000, 1000);

        // --- char2 effects ---
        area.copyFrom(char2);
        if (isResult) {
            char2.top = 209 + char1.height;
            queueEffect(char2, area, 1, 0, 1000);
        }
        area.left = -area.width;
        queueEffect(char2, area, 1, 2000, 1000);

        // --- phase 1: panel ---
        Rect baseRect = new Rect(panel);
        panel.left = 81;
        panel.width = shield.width * 3 / 2;
        panel.top = baseRect.bottom();
        panel.height = 0;

        area.copyFrom(panel);
        area.top = baseRect.top;
        area.height = baseRect.height;

        queueEffect(panel, area, 1, 1000, 1000);

        baseRect.width -= shield.width / 2;
        queueEffect(panel, baseRect, 1, 2000, 1000);

        // Restore original width for final state
        baseRect.width += shield.width / 2;
        queueEffect(panel, baseRect, 1, 3000, 1);

        // --- phase 2: shield ---
        Rect rightRect = new Rect(shield);
        // The area is copied before the strip is collapsed to zero height at its bottom. The first
        // effect therefore restores its height at x 89 (81+7+1), and the second moves it back to
        // its original rectangle.
        shield.left = panel.left + shield.width + 1;

        area.copyFrom(shield);
        shield.top = shield.bottom();
        shield.height = 0;

        queueEffect(shield, area, 1, 1000, 1000);
        queueEffect(shield, rightRect, 1, 2000, 1000);

        // --- phase 3 ---
        Rect targetRect = new Rect();
        targetRect.left = 15;

        queueEffect(targetRect, area, 8, 2000, 1);

        // --- phase 4: content panel ---
        area.copyFrom(contentPanel);
        contentPanel.width = 0;
        contentPanel.left = panel.left + shield.width;

        queueEffect(contentPanel, area, 1, 2000, 1000);
    }

    // -----------------------------------------------------------------------
    // buildInfoScreen
    // -----------------------------------------------------------------------
    private static final void buildInfoScreen(SoftKeyBar bar) {

        Rect area = new Rect();

        // Reverses buildScoreScreen's opening: items 601 and 602 must already be on scene, while
        // 603 and 1348 are optional and null-checked.
        queuedTrack = 16;

        // --- animate panel and shield ---
        Rect panel = scene.findItem(601);
        panel.width -= 3;
        Rect fromRect = new Rect(panel);
        fromRect.width = 10;
        fromRect.left = 81;

        queueEffect(panel, fromRect, 1, 0, 1000);
        fromRect.top = panel.bottom();
        fromRect.height = 0;
        queueEffect(panel, fromRect, 1, 1000, 1000);

        Rect shield = scene.findItem(602);
        area.copyFrom(shield);
        // Item 602 follows just right of that strip (x 81 plus its width plus 1) and then
        // collapses the same way.
        area.left = fromRect.left + shield.width + 1;

        queueEffect(shield, area, 1, 0, 1000);
        area.top = area.bottom();
        area.height = 0;
        queueEffect(shield, area, 1, 1000, 1000);

        // --- animate content area ---
        MenuItem result = scene.findItem(603);
        if (result != null) {
            area.copyFrom(result);
            area.width = 0;
            // Each content item shrinks to zero width, aligned within the screen, over the first
            // effect.
            area.alignTo(screenRect, 16);
            queueEffect(result, area, 1, 0, 1000);
        }

        MenuItem timePanel = scene.findItem(1348);
        if (timePanel != null) {
            area.copyFrom(timePanel);
            area.width = 0;
            area.alignTo(screenRect, 16);
            queueEffect(timePanel, area, 1, 0, 1000);
        }

        area.set(0, 155, 94, 29);
        MenuItem mascot = MenuItem.createSimple(bar, area, 67);
        // It starts one width left of x 0 (-94), slides to x 0, then drops to y 209 at 2000.
        mascot.left -= mascot.width;
        queueEffect(mascot, area, 1, 0, 1000);
        area.top = 209;
        queueEffect(mascot, area, 1, 2000, 1000);

        // --- character sprites (mascotId) ---
        int mascotId;
        // Reuses the id saved by buildScoreScreen so the same character leaves. -1 falls back to a
        // random id from 85 to 91.
        if (mascotImage != -1) {
            mascotId = mascotImage;
        } else {
            mascotId = 85 + randomBelow(7);
        }
        Rect charRect = new Rect(75, 155, 25, 24);
        charRect.height /= 2;
        // Both halves start just off the left edge (x -25), move to x 75, then exit below the
        // screen.
        charRect.left = -charRect.width;
        MenuItem character1 = MenuItem.createSimple(bar, charRect, mascotId);
        bar.addItem(character1);
        charRect.top += charRect.height;
        MenuItem character2 = MenuItem.createSimple(bar, charRect,
                mascotId + ((-charRect.height << 8) & 0xFF00));
        bar.addItem(character2);
        bar.addItem(mascot);

        area.copyFrom(character2);
        area.left = 75;
        queueEffect(character2, area, 1, 0, 1000);
        area.top = 209 + area.height;
        queueEffect(character2, area, 1, 2000, 1000);

        Rect halfRect = new Rect(176, panel.top - 29, 94, 29);
        MenuItem splitScreen = MenuItem.createSimple(bar, halfRect, 68);
        bar.addItem(splitScreen);
        splitScreen.tag = 5001;
        // Unlike the score screen's x 83, the split item stops at x 82. It later goes to 176+12 =
        // 188.
        halfRect.left = 176 - halfRect.width;
        queueEffect(splitScreen, halfRect, 1, 0, 1000);
        halfRect.top = mascot.top - character1.height;
        queueEffect(splitScreen, halfRect, 1, 1000, 1000);
        halfRect.left = 176 + (character1.width >> 1);
        queueEffect(splitScreen, halfRect, 1, 2000, 1000);

        // --- character animations ---
        character1.moveTo(176, panel.top - area.height);
        area.copyFrom(character1);
        area.left = 75;
        queueEffect(character1, area, 1, 0, 1000);
        area.top = 155;
        queueEffect(character1, area, 1, 1000, 1000);
        area.top = 209;
        queueEffect(character1, area, 1, 2000, 1000);
    }

    // -----------------------------------------------------------------------
    // buildResultScreen
    // -----------------------------------------------------------------------
    public static final void buildResultScreen(SoftKeyBar bar) {

        // Looks the items up on bar rather than scene, and casts the found 601 item to MenuItem.
        // All effects start at 0 and only shrink widths or move, without the height collapse of
        // buildInfoScreen.
        Rect area = bar.findItem(601);
        MenuItem panel = (MenuItem) area;
        area.width -= 3;
        Rect targetRect = new Rect(panel);
        targetRect.left = 81;
        targetRect.width = 10;

        queueEffect(panel, targetRect, 1, 0, 1000);

        MenuItem shield = bar.findItem(602);
        Rect srcRect = new Rect(shield);
        srcRect.left = targetRect.left + srcRect.width + 1;

        queueEffect(shield, srcRect, 1, 0, 1000);

        MenuItem content;
        // For state 1073741827 the collapsing item is 1348. Otherwise it is 603. Either way it
        // shrinks to zero width at x 88.
        if (bar.state == 1073741827) {
            content = bar.findItem(1348);
        } else {
            content = bar.findItem(603);
        }

        srcRect.copyFrom(content);
        srcRect.left = 88;
        srcRect.width = 0;

        queueEffect(content, srcRect, 1, 0, 1000);

        queuedTrack = 16;
    }
}
