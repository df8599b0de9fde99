/*
 * Builds the widget trees for the game's menu, help, splash, timeout and result screens, and
 * queues the timed effects that slide and resize their panels. Each builder takes a fresh
 * MenuScreen, adds Widgets positioned with Rect arithmetic, and often reads the outgoing
 * currentScreen to reuse items or ids from it. Static fields carry state between screens:
 * requestedTrack is set by several builders, reelSymbol links the score screen to the later
 * result layout, and menuChoice and cursorIndex restore a previous selection. Ids such as 601,
 * 602, 603, 801, 804, 1348 and 2255 are assigned here so later code can find the same widgets
 * with findItemById.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * 主游戏Canvas.
 */
public final class Game extends Canvas implements Runnable, PlayerListener {

    public static boolean controllerMode = false;
    private static long timestamp = 0L;
    private static final Random random = new Random();
    public static Image[] images = new Image[98];  // 98 image slots
    /**
     * Width in column 0 and height in column 1 for each image slot; buildMainMenu adds these to
     * its table offsets to size each icon's hit box.
     */
    public static final int[][] imageSizes = new int[98][2];
    public static Resources resourceLoader;
    private static Resources bankArchive;
    public static Resources imageArchive;
    public static Resources[] blocks;
    public static Resources dataTable;
    public static MenuScreen currentScreen = null;
    /**
     * Covers the area above footerRect, while displayRect is 299 high and so also spans the
     * 18-pixel footer strip.
     */
    public static final Rect playAreaRect = new Rect(0, 0, 240, 281);
    public static final Rect displayRect = new Rect(0, 0, 240, 299);
    /** Bottom strip: x=0 y=281 w=240 h=18 */
    public static final Rect footerRect = new Rect(0, 281, 240, 18);
    public static Rect boardRect = new Rect(8, 15, 224, 250);
    /**
     * Receives a copy of the splash panel's fitted rectangle in buildSplashScreen so other code
     * can reuse that position.
     */
    public static Rect scratchRect = new Rect();
    public static boolean cameraAvailable = true;
    public static boolean soundEnabled = false;
    public static boolean hintsEnabled = true;
    public static boolean bonusMode = false;
    public static boolean finishedFlag = false;
    public static boolean[] hintPending;
    /**
     * The three per-slot arrays are sized 8; handleSelection ranks slots by blockCounts to pick
     * currentIndex.
     */
    private static int[] blockIds = new int[8];
    private static int[] blockCounts = new int[8];
    private static boolean[] blockUsed = new boolean[8];
    public static byte[] dataBuffer;
    /**
     * Child index of the slot chosen by handleSelection, used to pick the widget that gets the
     * closing effect.
     */
    public static int currentIndex = -1;
    public static int winnerIndex = -1;
    public static int loserIndex = -1;
    public static MenuController gameScene;
    /**
     * Track requested by a screen builder: 0 after the help screen, 6 on the timeout screen
     * when sound is on, 7 after a slot selection; -1 means none set.
     */
    public static int requestedTrack = -1;
    public static Player music;
    private static int lastSoundId;
    public static int musicTimer = -1;
    /**
     * Frame index chosen on the score screen, reused by layoutResultScreen so both screens show
     * the same picture instead of a new random one.
     */
    public static int reelSymbol = -1;
    /**
     * Compared with the help screen's resource ids to restore which icon was selected last time.
     */
    public static byte menuChoice = -1;
    /**
     * Index of the list-menu button to select again when the menu is rebuilt; -1 matches no
     * button.
     */
    public static byte cursorIndex = -1;
    private static int previousState;
    public static int cursorOffset = 0;

    /** 关卡选择菜单构建. */
    private static final void buildListMenu(MenuScreen screen) {
        Rect rect = new Rect();
        rect.copyFrom(boardRect);
        // The main panel gets four corner frames at offsets (0,0), (112,0), (0,125) and (112,125),
        // so the pieces meet to cover a 224 by 250 area.
        Widget item = Widget.newWidget(screen, rect, 34, -1);
        item.args = new int[4];
        item.args[0] = packItem(9, 0, 0);
        item.args[1] = packItem(536870921, 112, 0);
        item.args[2] = packItem(268435465, 0, 125);
        item.args[3] = packItem(805306377, 112, 125);
        screen.addItem(item);
        screen.focusedItem = item;
        item.id = 801;
        // Four small markers are placed 5 pixels in and 8 down from each corner; with rect still
        // equal to boardRect (224 by 250) the right ones sit at x = 224 - 12 - 5 - 1 = 206 and the
        // bottom ones at y = 250 - 12 - 8 = 230.
        Widget corners = Widget.newWidget(screen, rect, 2, new int[][] { { -1 }, { packItem(11, 5, 8), packItem(11, rect.width - 12 - 5 - 1, 8), packItem(11, 5, rect.height - 12 - 8), packItem(11, rect.width - 12 - 5 - 1, rect.height - 12 - 8) } }, 300, 50);
        screen.addItem(corners);
        corners.id = 803;
        corners.layout();
        // Only these three screen types get a title; titleId picks the title resource and, for any
        // other type, the block is skipped and titleId is never used.
        if (screen.type == 1073741829 || screen.type == 536870912 || screen.type == 1073741825) {
            int titleId = 0;
            switch (screen.type) {
                case 536870912: { titleId = 21; break; }
                case 1073741825: { titleId = 6; break; }
                case 1073741829: { titleId = 79; break; }
            }
            // The title is inset 20 pixels from both sides of the panel, and for type 536870912
            // pushed 20 pixels lower to leave space above.
            rect.set(20, 21, item.width - 20 - 20, 0);
            if (screen.type == 536870912) rect.offset(0, 20);
            Widget title = Widget.newWidget(screen, rect, resourceLoader.loadBytes(titleId), 4, 257);
            item.addChild(title);
        }
        // count stays 0 and resIds null for an unlisted screen type, so the button loops below add
        // nothing for such a type.
        int count = 0, font = 95;
        int[] resIds = null;
        switch (screen.type) {
            case 536870912:
                font = 257; count = 2;
                resIds = new int[]{93, 94};
                break;
            case 1073741825:
                font = 257; count = 2;
                resIds = new int[]{7, 8};
                break;
            case 1073741829:
                font = 0; count = 6;
                resIds = new int[]{80, 81, 82, 83, 84, 85};
                break;
        }
        // All buttons share the same 15-pixel gap, link type 2 and the single link argument 27.
        int spacing = 15, linkType = 2;
        int[] linkArgs = { 27 };

        switch (screen.type) {
            case 536870912:
                rect.set(19, item.height / 2 - 20, item.width, 0);
                // Buttons stack downward, each starting spacing pixels below the last; the one
                // whose index equals cursorIndex becomes the panel's selection.
                for (int i = 0; i < count; i++) {
                    Widget button = Widget.newWidget(screen, resIds[i], rect, resourceLoader.loadBytes(resIds[i]), spacing, font, linkType, linkArgs);
                    item.addChild(button);
                    rect.y += button.height + spacing;
                    if (i == cursorIndex)
                        item.selected = button;
                }
                break;
            case 1073741825:
                rect.set(19, item.height / 2 - 20, item.width, 0);
                for (int i = 0; i < count; i++) {
                    Widget button = Widget.newWidget(screen, resIds[i], rect, resourceLoader.loadBytes(resIds[i]), spacing, font, linkType, linkArgs);
                    item.addChild(button);
                    rect.y += button.height + spacing;
                    if (i == cursorIndex)
                        item.selected = button;
                }
                break;
            case 1073741829:
                // The six buttons start below the title, whose offset is 21 plus fontHeight(257) plus
                // 38, use a fixed 5-pixel gap, and restore no selection.
                rect.set(20, 21 + fontHeight(257) + 38, item.width - 20 - 20, 0);
                rect.fitTo(item, 16);
                for (int i = 0; i < count; i++) {
                    Widget button = Widget.newWidget(screen, resIds[i], rect, resourceLoader.loadBytes(resIds[i]), spacing, font, linkType, linkArgs);
                    item.addChild(button);
                    rect.y += button.height + 5;
                }
                break;
        }
        // The back button is sized 32 by 67, clipped to boardRect, then moved to 15 pixels above
        // boardRect's bottom.
        rect.setSize(32, 67);
        rect.intersect(boardRect);
        rect.setPosition(rect.x, boardRect.bottom() - spacing);
        Widget backBtn = Widget.newItem(screen, rect, 10);
        screen.addItem(backBtn);
        backBtn.id = 804;
    }

    /** 构建带七个图标按钮的界面. */
    private static final void buildMainMenu(MenuScreen screen) {
        Rect rect = new Rect();
        Widget background = Widget.newWidget(screen, displayRect, 0);
        screen.addItem(background);
        Widget icons = Widget.newWidget(screen, displayRect, 162, 4);
        screen.addItem(icons);
        int[] resIds = new int[7];
        resIds[0] = 36;
        resIds[1] = 6;
        resIds[2] = 35;
        resIds[3] = 0;
        resIds[4] = 57;
        resIds[5] = 59;
        resIds[6] = 28;
        int[] frameIds = new int[7];
        // The frame indices run 5, 6, 7, 8 for the first four icons and then 7, 6, 5 for the last
        // three, since 11 - i gives 7 at i = 4 and 5 at i = 6.
        for (int i = 0; i < 7; i++)
            if (i < 4)
                frameIds[i] = 5 + i;
            else
                frameIds[i] = 11 - i;
        int[] linkArgs = new int[3];
        // Tables 1 and 2 hold each icon's x and y offsets, indexed in the same order as resIds.
        int[] ax = dataTable.loadTable(1);
        int[] ay = dataTable.loadTable(2);
        for (int i = 0; i < resIds.length; i++) {
            // The hit box spans from the origin to the icon's far corner, so its width is the
            // table x plus the image width for that frame.
            rect.set(0, 0, ax[i] + imageSizes[frameIds[i]][0], ay[i] + imageSizes[frameIds[i]][1]);
            // The last three icons reuse frames 7 down to 5 and are packed with flag 1 instead,
            // while the first four use plain packItem.
            if (i < 4)
                linkArgs[2] = packItem(frameIds[i], ax[i], ay[i]);
            else
                linkArgs[2] = packFrameWithFlag(frameIds[i], ax[i], ay[i], 1);
            // linkArgs is one array shared by every button and overwritten on each pass, so the
            // buttons hold the same array object.
            Widget button = Widget.newWidget(screen, resIds[i], rect, (byte[]) null, 0, 95, 1, linkArgs);
            icons.addChild(button);
            if (menuChoice == resIds[i])
                icons.selected = button;
            icons.content.x = 0;
            icons.content.y = 0;
        }
        for (int i = 0; i < resIds.length; i++)
            if (icons.content.x < 0)
                icons.children[i].x -= icons.content.x;
        requestedTrack = 0;
    }

    /** 构建带边框、按钮和动画区域的对话框. */
    public static final void buildSplashScreen(MenuScreen screen) {
        Rect rect = new Rect(boardRect);
        // The 204 by 163 panel is fitted into playAreaRect, and its result is saved in
        // scratchRect before rect is reused as a local origin-based rectangle.
        rect.setSize(204, 163);
        rect.fitTo(playAreaRect, 48);
        scratchRect.copyFrom(rect);
        Widget panel = Widget.newWidget(screen, rect, 32, -1);
        rect.setPosition(0, 0);
        Widget border = Widget.newItem(screen, rect, -1);
        border.args = new int[4];
        border.args[0] = packItem(9, 0, 0);
        // The right and bottom corner frames are offset from the border's own size, so the four
        // pieces meet whatever size the border ends up with.
        border.args[1] = packItem(536870921, border.width - 112, 0);
        border.args[2] = packFrameWithFlag(268435465, 0, border.height - 125, 0);
        border.args[3] = packItem(805306377, border.width - 112, border.height - 125);
        panel.addChild(border);
        screen.addItem(panel);
        panel.id = 801;
        // The button is placed 11 pixels left of the panel's right edge, at a fixed y of 120, in a
        // 130 by 39 box.
        rect.set(rect.right() - 11, 120, 130, 39);
        Widget button = Widget.newItem(screen, rect, 536870958);
        screen.addItem(button);
        button.id = 804;
        rect.copyFrom(panel);
        // inner is the panel minus an 11-pixel margin on every side; the MenuController is built in
        // that area before inner is reset to the origin for the child frame.
        Rect inner = rect.inset(11, 11);
        // Garbage collection is requested and the thread pauses 30 ms before the MenuController is
        // created; an interrupted sleep is ignored.
        System.gc();
        try {
            Thread.sleep(30L);
        } catch (Exception e) {
        }
        gameScene = new MenuController(inner, cMIDlet.instance);
        inner.setPosition(0, 0);
        // The frame starts hidden with id 2255 so other code can find it and show it later.
        Widget frame = Widget.newWidget(screen, inner, resourceLoader.loadBytes(135), 12, 0);
        panel.addChild(frame);
        frame.id = 2255;
        frame.visible = false;
    }

    /** 显示画面并按设置启动延时. */
    private static final void buildTimeoutScreen(MenuScreen screen) {
        Widget m = Widget.newItem(screen, displayRect, 69);
        screen.addItem(m);
        // With sound on, the screen waits 12000 ms and requests track 6; without sound it waits
        // only 3000 ms and leaves requestedTrack untouched.
        if (soundEnabled) {
            requestedTrack = 6;
            startPageTimer(12000);
        } else
            startPageTimer(3000);
    }

    /** 结果界面构建及其入场动画. */
    private static final void buildScoreScreen(MenuScreen screen, boolean first) {
        Rect rect = new Rect(0, 79, 240, 146);
        Widget card = Widget.newWidget(screen, rect, 256, -1);
        card.args = new int[2];
        // Bonus mode selects the alternate pair of background frames and the alternate title
        // resource.
        if (bonusMode) {
            card.args[0] = packItem(44, 0, 0);
            card.args[1] = packItem(536870956, 120, 0);
        } else {
            card.args[0] = packItem(43, 0, 0);
            card.args[1] = packItem(536870955, 120, 0);
        }
        card.id = 601;
        card.fitTo(playAreaRect, 16);
        byte[] data;
        if (bonusMode)
            data = resourceLoader.loadBytes(41);
        else
            data = resourceLoader.loadBytes(42);
        rect.set(5, 10, card.width - 10, 0);
        rect.offset(0, 5);
        Widget title = Widget.newWidget(screen, rect, data, 4, 94);
        title.id = 2256;
        card.addChild(title);
        screen.addItem(card);
        rect.set(0, card.y, 11, 146);
        rect.x = card.right() - rect.width;
        Widget edge = Widget.newItem(screen, rect, 45);
        edge.id = 602;
        screen.addItem(edge);
        // The text area sits between the two side strips of width edge.width and below the title,
        // and is five lines tall at font 94's line height.
        rect.set(edge.width, card.y + title.bottom(), card.width - 2 * edge.width, 5 * fontHeight(94));
        Widget body;
        if (first)
            body = Widget.newWidget(screen, rect, 512, -1);
        else
            body = Widget.newWidget(screen, rect, 544, -1);
        body.id = 603;
        rect.set(0, 0, body.width, 0);
        byte[] content;
        // On the first build the text comes from dataBuffer; otherwise it is reloaded from a
        // stored slot, after cacheIndex is reset to -1 when finishedFlag is set.
        if (first)
            content = dataBuffer;
        else {
            if (finishedFlag)
                Resources.cacheIndex = -1;
            if (bonusMode)
                content = Resources.loadSlotA();
            else
                content = Resources.loadSlotB();
        }
        Widget text;
        if (first) {
            // An empty text gives the widget zero height, so it is given one line's height to stay
            // visible.
            text = Widget.newWidget(screen, rect, content, 100, 199, 94, 16711935);
            if (text.height == 0)
                text.height = fontHeight(94);
            text.id = 2257;
        } else {
            rect.height = 0;
            text = Widget.newWidget(screen, rect, content, 4, 94);
            // Five lines or fewer are fitted into the text area; longer text keeps its own height.
            if (text.count <= 5)
                text.fitTo(body, 32);
            text.id = 2255;
        }
        body.mode = 3;
        body.addChild(text);
        screen.addItem(body);
        screen.focusedItem = body;
        if (first) {
            text.hint = text.hintSize;
            // The page is set to the last line, and the content scrolls up by the overflow: with
            // 10 lines of 16 pixels in an 80-pixel area it offsets by -(160 - 80) = -80 so the
            // last line shows.
            text.page = text.count == 0 ? 0 : text.count - 1;
            if ((text.page + 1) * fontHeight(text.fontId) > body.height)
                body.content.offset(0, -((text.page + 1) * fontHeight(text.fontId) - body.height));
            body.mode = 3;
        }
        if (first) {
            cursorOffset = 0;
            byte[] labelText = resourceLoader.loadBytes(25);
            // The counter shows 100 minus the current text length, the same 100 passed when the
            // text widget was built.
            byte[] countText = formatText(24, 100 - text.getText().length());
            // The label and value are centred together: their combined width is subtracted from
            // 240 and halved, then the pair is lifted 10 pixels above the panel's bottom line.
            rect.set(240 - textWidth(labelText, 94) - textWidth(countText, 94) >> 1, card.height, textWidth(labelText, 94) + 6, fontHeight(94));
            rect.offset(0, -rect.height - 10);
            Widget label = Widget.newWidget(screen, rect, labelText, 4, 94);
            card.addChild(label);
            label.id = 456;
            rect.offset(rect.width + 2, 0);
            // The value box is widened by the width of "111" so the number has room to change
            // without resizing the box.
            rect.setSize(textWidth(countText, 94) + textWidth("111".getBytes(), 94), fontHeight(94));
            Widget value = Widget.newWidget(screen, rect, countText, 4, 94);
            card.addChild(value);
            value.id = 457;
        }
        Widget oldBanner = null, banner = null;
        int symbol;
        // If the outgoing screen still has item 5000 on screen, its rectangle and the frame index
        // in item 5002 are reused and both items are removed; otherwise the button uses a default
        // place and a random index in 54 plus mod(7).
        if ((oldBanner = currentScreen.findItemById(5000)) != null && oldBanner.x >= 0) {
            rect.copyFrom(oldBanner);
            currentScreen.removeItem(oldBanner);
            banner = Widget.newItem(screen, rect, 46);
            Widget symbolItem = currentScreen.findItemById(5002);
            symbol = unpackIndex(symbolItem.args[0]);
            currentScreen.removeItem(symbolItem);
        } else {
            if (oldBanner != null)
                currentScreen.removeItem(oldBanner);
            rect.set(0, 199, 130, 39);
            banner = Widget.newItem(screen, rect, 46);
            symbol = 54 + mod(7);
        }
        reelSymbol = symbol;
        Rect halfRect = new Rect(103, 196, 31, 31);
        // The 31 by 31 picture is split in two: the top part is 31 / 2 = 15 high, and the lower
        // part starts 15 pixels down and is 16 high, drawn with a -16 vertical frame offset so it
        // shows the image's lower half.
        halfRect.height /= 2;
        Widget upperHalf = Widget.newItem(screen, halfRect, symbol);
        screen.addItem(upperHalf);
        halfRect.y += halfRect.height;
        halfRect.height++;
        Widget lowerHalf = Widget.newItem(screen, halfRect, packItem(symbol, 0, -halfRect.height));
        screen.addItem(lowerHalf);
        screen.addItem(banner);
        Rect captionRect = new Rect(240, banner.y - upperHalf.height, 130, 39);
        Widget caption = Widget.newItem(screen, captionRect, 536870958);
        screen.addItem(caption);
        caption.id = 5001;
        captionRect.x = 240 - captionRect.width + 1;
        // Effects on one widget are staggered at 0, 1000 and 2000 with 1000 each, so the moves run
        // one after another.
        addEffect(caption, captionRect, 1, 0, 1000);
        captionRect.y = card.y - captionRect.height;
        addEffect(caption, captionRect, 1, 1000, 1000);
        captionRect.x += captionRect.width + (upperHalf.width >> 1);
        addEffect(caption, captionRect, 1, 2000, 1000);
        rect.copyFrom(banner);
        if (first) {
            // On the first build these pieces start at y = 281, the footer's top, and slide up
            // into place.
            banner.y = 281;
            addEffect(banner, rect, 1, 0, 1000);
        }
        rect.x -= banner.width;
        addEffect(banner, rect, 1, 2000, 1000);
        rect.copyFrom(upperHalf);
        if (first) {
            upperHalf.y = 281;
            addEffect(upperHalf, rect, 1, 0, 1000);
        }
        rect.y = card.y - rect.height;
        addEffect(upperHalf, rect, 1, 1000, 1000);
        rect.x += captionRect.width + (upperHalf.width >> 1);
        addEffect(upperHalf, rect, 1, 2000, 1000);
        rect.copyFrom(lowerHalf);
        if (first) {
            lowerHalf.y = 281 + upperHalf.height;
            addEffect(lowerHalf, rect, 1, 0, 1000);
        }
        rect.x = -rect.width;
        addEffect(lowerHalf, rect, 1, 2000, 1000);
        // The panel is collapsed to a zero-height strip at x = 109 along its bottom edge, then
        // grows to full height at 1000, widens to all but half a strip at 2000, and takes its full
        // width at 3000.
        Rect cardTarget = new Rect(card);
        card.x = 109;
        card.width = edge.width * 3 / 2;
        card.y = cardTarget.bottom();
        card.height = 0;
        rect.copyFrom(card);
        rect.y = cardTarget.y;
        rect.height = cardTarget.height;
        addEffect(card, rect, 1, 1000, 1000);
        cardTarget.width -= edge.width / 2;
        addEffect(card, cardTarget, 1, 2000, 1000);
        cardTarget.width += edge.width / 2;
        addEffect(card, cardTarget, 1, 3000, 1);
        Rect edgeTarget = new Rect(edge);
        edge.x = card.x + edge.width + 1;
        rect.copyFrom(edge);
        edge.y = edge.bottom();
        edge.height = 0;
        addEffect(edge, rect, 1, 1000, 1000);
        addEffect(edge, edgeTarget, 1, 2000, 1000);
        rect.copyFrom(body);
        // The text area starts with zero width beside the strip and expands to its full rectangle
        // at 2000.
        body.width = 0;
        body.x = card.x + edge.width;
        addEffect(body, rect, 1, 2000, 1000);
    }

    /** 结果界面布局. */
    private static final void layoutResultScreen(MenuScreen screen) {
        Rect rect = new Rect();
        Rect card = currentScreen.findItemById(601);
        // Trimming 5 pixels first means the collapse starts from the same width that
        // findHighlightedItem later widens back by 5.
        card.width -= 5;
        Rect cardTarget = new Rect(card);
        // The panel shrinks to a 16-wide column at x = 109 and then to zero height along its
        // bottom, the reverse of the score screen's entrance.
        cardTarget.width = 16;
        cardTarget.x = 109;
        addEffect(card, cardTarget, 1, 0, 1000);
        cardTarget.y = card.bottom();
        cardTarget.height = 0;
        addEffect(card, cardTarget, 1, 1000, 1000);
        Rect edge = currentScreen.findItemById(602);
        rect.copyFrom(edge);
        rect.x = cardTarget.x + edge.width + 1;
        addEffect(edge, rect, 1, 0, 1000);
        rect.y = rect.bottom();
        rect.height = 0;
        addEffect(edge, rect, 1, 1000, 1000);
        Widget content = currentScreen.findItemById(603);
        if (content != null) {
            rect.copyFrom(content);
            rect.width = 0;
            rect.fitTo(playAreaRect, 16);
            addEffect(content, rect, 1, 0, 1000);
        }
        Widget slice = currentScreen.findItemById(1348);
        if (slice != null) {
            rect.copyFrom(slice);
            rect.width = 0;
            rect.fitTo(playAreaRect, 16);
            addEffect(slice, rect, 1, 0, 1000);
        }
        Widget banner = null;
        rect.set(0, 199, 130, 39);
        banner = Widget.newItem(screen, rect, 46);
        banner.x -= banner.width;
        addEffect(banner, rect, 1, 0, 1000);
        rect.y = 281;
        addEffect(banner, rect, 1, 2000, 1000);
        int symbol = 0;
        // A symbol chosen on the score screen is reused; only when none is set is a new random
        // index drawn.
        if (reelSymbol != -1)
            symbol = reelSymbol;
        else
            symbol = 54 + mod(7);
        Widget upperHalf = null;
        Rect halfRect = new Rect(103, 196, 31, 31);
        halfRect.height /= 2;
        halfRect.x = -halfRect.width;
        upperHalf = Widget.newItem(screen, halfRect, symbol);
        screen.addItem(upperHalf);
        halfRect.y += halfRect.height - 1;
        halfRect.height++;
        // The negative height is shifted into bits 8 to 16 and masked: with height 16, -16 << 8 &
        // 0x1ff00 gives 0x1F000, which is added to the frame index.
        Widget lowerHalf = Widget.newItem(screen, halfRect, symbol + (-halfRect.height << 8 & 0x1ff00));
        screen.addItem(lowerHalf);
        screen.addItem(banner);
        rect.copyFrom(lowerHalf);
        rect.x = 103;
        addEffect(lowerHalf, rect, 1, 0, 1000);
        rect.y = 281 + rect.height;
        addEffect(lowerHalf, rect, 1, 2000, 1000);
        Widget caption = null;
        Rect captionRect = new Rect(240, card.y - 39, 130, 39);
        caption = Widget.newItem(screen, captionRect, 536870958);
        screen.addItem(caption);
        caption.id = 5001;
        captionRect.x = 240 - captionRect.width;
        addEffect(caption, captionRect, 1, 0, 1000);
        captionRect.y = banner.y - upperHalf.height;
        addEffect(caption, captionRect, 1, 1000, 1000);
        captionRect.x = 240 + (upperHalf.width >> 1);
        addEffect(caption, captionRect, 1, 2000, 1000);
        // The upper picture starts at the right edge, just above the panel, slides to x = 103,
        // then down to y = 196, then off the bottom at 281.
        upperHalf.setPosition(240, card.y - rect.height);
        rect.copyFrom(upperHalf);
        rect.x = 103;
        addEffect(upperHalf, rect, 1, 0, 1000);
        rect.y = 196;
        addEffect(upperHalf, rect, 1, 1000, 1000);
        rect.y = 281;
        addEffect(upperHalf, rect, 1, 2000, 1000);
    }

    /** 为面板设置收起动画. */
    public static final void buildConfirmScreen(MenuScreen screen) {
        Widget edge = null;
        Widget content = null;
        Rect card = screen.findItemById(601);
        card.width -= 5;
        Rect cardTarget = new Rect(card);
        cardTarget.x = 109;
        cardTarget.width = 16;
        addEffect(card, cardTarget, 1, 0, 1000);
        edge = screen.findItemById(602);
        Rect target = new Rect(edge);
        target.x = cardTarget.x + edge.width + 1;
        addEffect(edge, target, 1, 0, 1000);
        // Type 1073741827 keeps its content in item 1348; every other type uses item 603.
        if (screen.type == 1073741827)
            content = screen.findItemById(1348);
        else
            content = screen.findItemById(603);
        target.copyFrom(content);
        // The content shrinks to zero width at x = 120, the screen's horizontal centre.
        target.x = 120;
        target.width = 0;
        addEffect(content, target, 1, 0, 1000);
    }

    /** 为面板设置展开动画并返回内容项. */
    public static final Widget findHighlightedItem(MenuScreen screen) {
        Rect cardTarget = null;
        Rect card = screen.findItemById(601);
        // The panel first grows back to 235 wide at x 0, then takes the last 5 pixels at 1000 in a
        // 1-length step, undoing the trim made when it was collapsed.
        cardTarget = new Rect(0, card.y, 235, 146);
        addEffect(card, cardTarget, 1, 0, 1000);
        cardTarget.width += 5;
        addEffect(card, cardTarget, 1, 1000, 1);
        Widget edge = currentScreen.findItemById(602);
        Rect target = new Rect(edge);
        target.x = cardTarget.right() - edge.width;
        addEffect(edge, target, 1, 0, 1000);
        Widget item;
        if (screen.type == 1073741827)
            item = screen.findItemById(1348);
        else
            item = screen.findItemById(603);
        // The content returns to an 11-pixel margin on both sides: 240 - 2 × 11 = 218 wide.
        target.set(11, item.y, 218, item.height);
        addEffect(item, target, 1, 0, 1000);
        return item;
    }

    /** 按界面类型选择目标槽位并启动动画. */
    private static final void handleSelection(MenuScreen screen) {
        switch (screen.type) {
            case 14:
                // Type 14 takes the slot pickMarkedSlot returns; types 19 and 20 choose among slots
                // ranked by blockCounts.
                currentIndex = pickMarkedSlot();
                break;
            case 19:
                int[] order = sortedSlotOrder();
                int k;
                // k counts how many leading slots in the order share the first slot's count:
                // counts 3, 3, 3, 5 give k = 3, and one of those three is picked.
                for (k = 1; k < order.length && blockCounts[order[0]] == blockCounts[order[k]]; k++)
                    ;
                currentIndex = order[mod(k)];
                break;
            case 20:
                order = sortedSlotOrder();
                // k counts the slots at the end of the order tied with the last one; the loop that
                // follows must find winnerIndex in the order, since it has no bound.
                for (k = 1; k < order.length && blockCounts[order[order.length - 1]] == blockCounts[order[order.length - 1 - k]]; k++)
                    ;
                int pos;
                for (pos = 0; order[pos] != winnerIndex; pos++)
                    ;
                int pick;
                // If the pick lands on winnerIndex's own slot it moves one place: up normally,
                // or down when that slot is last, so with 8 slots and pos 7 a pick of 7 becomes 6.
                if ((pick = order.length - mod(k) - 1) == pos)
                    if (pos != order.length - 1)
                        pick++;
                    else
                        pick--;
                currentIndex = order[pick];
                break;
        }
        Widget target = currentScreen.findContainer().children[currentIndex];
        requestedTrack = 7;
        // The chosen child shrinks to an empty rectangle over 2000 with effect type 2.
        addEffect(target, new Rect(0, 0, 0, 0), 2, 0, 2000);
    }

}
