import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    public static Image[] images = new Image[126];
    public static final int[][] cellSizes = new int[126][2];
    public static ResourceArchive resources;
    private static ResourceArchive secondaryArchive;
    public static ResourceArchive[] entities;
    public static ResourceArchive metrics;
    public static final Rect screenRect = new Rect(0, 0, 176, 209);
    public static final Rect fullRect = new Rect(0, 0, 176, 220);
    public static final Rect headerBounds = new Rect(17, 20, 142, 37);
    public static final Rect bodyBounds = new Rect(17, 62, 142, 112);
    public static Rect clipRect = new Rect(6, 15, 164, 178);
    public static boolean busy2 = false;
    public static int[] layout;
    private static long timestamp;
    public static int bankIndex;
    public static boolean actionPending;
    public static boolean finished;
    public static boolean optionFlag;
    private static byte[][] slotData = new byte[8][];
    private static int[] counts = new int[8];
    private static boolean[] checked = new boolean[8];
    private static boolean[] highlighted = new boolean[8];
    public static int selectedItem;
    public static byte[] defaultData;
    public static int messageIndex;
    public static int currentPage;
    public static int leftIndex;
    public static int rightIndex;
    private static Controller controller;
    public static int scrollOffset;
    private static final int[] scratchValues = new int[3];
    private static int tickCount;
    public static int selectedMode;
    public static byte menuChoice = -1;
    public static byte stateCode = -1;
    private static Rect[] buttonRects = new Rect[21];
    private static int[] rowOffsets = new int[21];
    public static Rect dirtyRect = new Rect(0, 0, 0, 0);
    public static int counter;
    public static boolean dialogVisible;
    private static int pending;

    /**
     * Builds the widgets for s according to s.stateCode, using a backdrop and frame that every
     * state shares.
     */
    private static final void buildScreen(Screen s) {
        Rect rect = new Rect();
        rect.copyFrom(screenRect);
        s.addWidget(Widget.createImage(s, rect, 0));
        rect.setRect(11, 8, 155, 192);
        s.addWidget(Widget.createImage(s, rect, 33747));
        switch (s.stateCode) {
            case 16:
            {
                byte[] helpText = resources.readEntry(87);
                int textHeight = 0;
                rect.setRect(0, 75, textWidth(helpText, 257), 3 * fontHeight(257));
                rect.alignTo(fullRect, 16);
                Widget helpMsg = Widget.createText(s, rect, resources.readEntry(87), 4, 257);
                s.addWidget(helpMsg);

                rect.setSize(24, 32);
                // The star goes 5 pixels below the text's actual height, not the 3-line height
                // used to lay the text out.
                rect.shift(0, helpMsg.height + 5);
                rect.alignTo(fullRect, 16);
                Widget starIcon = Widget.createIcon(s, rect, 44);
                s.addWidget(starIcon);
            }
            break;

            case 22:
            {
                rect.setSize(157, 20);
                rect.alignTo(fullRect, 16);
                // y = 209 is the height of screenRect, so the arrow group starts below the main
                // area.
                rect.y = 209;
                Widget levelArrows = Widget.createGroup(s, rect, 256, 102);
                s.addWidget(levelArrows);
                levelArrows.id = 300;

                int textHeight = 0;
                rect.setSize(-1, fontHeight(122));
                rect.setPosition(0, 3);
                Widget levelText = Widget.createText(s, rect, slotData[leftIndex], 4, 122);
                levelArrows.addChild(levelText);
            }
            break;

            case 23:
            case 536870921:
            {
                rect.setRect(11, 18, 155, fontHeight(257));
                Widget detailTitle = Widget.createText(s,
                    rect,
                    s.stateCode == 536870921 ? resources.readEntry(88) : resources.readEntry(89),
                    4,
                    257);
                s.addWidget(detailTitle);

                if (s.stateCode == 23) {
                    detailTitle.shift(5, 0);
                }

                int textHeight = 0;
                rect.setRect(31, 38, 135, fontHeight(122));
                byte[] winsText = concatBytes(resources.readEntry(98), slotData[leftIndex]);
                Widget winsWidget = Widget.createText(s, rect, winsText, 1, 122);
                s.addWidget(winsWidget);

                rect.setPosition(31, 52);
                byte[] lossesText = concatBytes(resources.readEntry(99), slotData[rightIndex]);
                Widget lossesWidget = Widget.createText(s, rect, lossesText, 1, 122);
                s.addWidget(lossesWidget);

                // Integer division rounds the height down to whole rows, e.g. font height 13 gives
                // 111 / 13 = 8 rows and a height of 104.
                rect.setRect(25, 82, 127, 111 / fontHeight(122) * fontHeight(122));
                Widget optionsGroup = Widget.createGroup(s, rect, 32, -1);
                optionsGroup.state = 6;

                rect.setPosition(0, 0);
                rect.height = 0;

                byte[] quoteText;
                if (s.stateCode == 536870921) {
                    // The quote is drawn only while messageIndex is -1, so rebuilding this screen
                    // keeps the same quote. The last 10 entries of entities[5] are never drawn
                    // here.
                    if (messageIndex == -1) {
                        if (finished) {
                            messageIndex = 0;
                        } else {
                            messageIndex = randomBelow(entities[5].getCount() - 10);
                        }
                    }
                    quoteText = entities[5].readEntry(messageIndex);
                } else {
                    // This branch redraws on every build, choosing from entries 29 to 38 (29 +
                    // 0..9), or always 29 when finished.
                    if (finished) {
                        messageIndex = 29;
                    } else {
                        messageIndex = 29 + randomBelow(10);
                    }
                    quoteText = entities[5].readEntry(messageIndex);
                }

                String sprintfFormat = new String(quoteText);
                StringBuffer sb = new StringBuffer(sprintfFormat);
                // Each quote entry must contain "%%"; otherwise indexOf returns -1 and delete
                // throws. Only the first "%%" is replaced by the slot name.
                int placeholderPos = sprintfFormat.indexOf("%%");
                sb.delete(placeholderPos, placeholderPos + 2);
                sb.insert(placeholderPos, new String(slotData[rightIndex]));
                Widget instrWidget = Widget.createText(s, rect, sb.toString().getBytes(), 4, 122);
                optionsGroup.addChild(instrWidget);
                instrWidget.id = 2255;

                s.addWidget(optionsGroup);
            }
            break;

            case 536870913:
            {
                rect.setRect(0, 24, 176, fontHeight(380));
                int helpKey = actionPending ? 94 : 95;
                byte[] helpText = resources.readEntry(helpKey);
                Widget headerText = Widget.createText(s, rect, helpText, 4, 380);
                s.addWidget(headerText);

                int rowHeight = fontHeight(122);
                final int VISIBLE_ROWS = 8;
                rect.setRect(15, 60, 147, rowHeight * VISIBLE_ROWS);

                Widget memberGroup = Widget.createGroup(s, rect, 32, -1);
                memberGroup.id = 501;
                memberGroup.state = 6;

                int scrollBarWidth = 0;
                int[] separatorPos = new int[1];
                separatorPos[0] = 35;

                byte[] headerTemplate = actionPending ? resources.readEntry(24) : resources.readEntry(25);
                // The count shows 20 minus the number of pairs, e.g. 14 entries = 7 members prints
                // " (13)".
                int itemCount = 20 - entities[bankIndex].getCount() / 2;
                byte[] countSuffix = new StringBuffer().append(" (")
                    .append(itemCount)
                    .append(")")
                    .toString().getBytes();
                byte[] headerLabel = concatBytes(headerTemplate, countSuffix);
                rect.setRect(0, 0, memberGroup.width, rowHeight);
                Widget headerLabelWidget = Widget.createLabel(s, 1001, rect, headerLabel, packPair(11, 1), 514, 2, separatorPos);
                memberGroup.addChild(headerLabelWidget);
                memberGroup.focusChild = headerLabelWidget;
                rect.shift(0, rect.height);

                int maxArgWidth = textWidth("(000)".getBytes(), 122) + 1;

                byte[] memberName;
                // Entries come in pairs: even index holds a name, odd index holds its score. A
                // null name ends the list early.
                for (int i = 0; i < entities[bankIndex].getCount() / 2; i++) {
                    memberName = entities[bankIndex].readEntry(i * 2);
                    if (memberName == null) {
                        break;
                    }

                    byte[] displayName;
                    // The width budget subtracts the 11-pixel label indent and the score column.
                    // Names that fit get three dots appended instead of being cut.
                    if (textWidth(memberName, 122) + 1 > memberGroup.width - 11 - maxArgWidth) {
                        displayName = ellipsizeText(memberName, 122, memberGroup.width - 11 - maxArgWidth);
                    } else {
                        String ellipsis = "";
                        int dotCount = 3;
                        for (int j = 0; j < dotCount; j++) {
                            ellipsis = new StringBuffer().append(ellipsis).append('.').toString();
                        }
                        displayName = concatBytes(memberName, ellipsis.getBytes());
                    }

                    // Only the first byte of the score entry is shown, as a signed value from -128
                    // to 127.
                    byte scoreVal = entities[bankIndex].readEntry(i * 2 + 1)[0];
                    byte[] scoreLabel = new StringBuffer().append("(")
                        .append(scoreVal)
                        .append(")")
                        .toString().getBytes();

                    Widget memberNameWidget = Widget.createLabel(s, 1001 + i + 1, rect, displayName, packPair(11, 1), 122, 2, separatorPos);
                    memberGroup.addChild(memberNameWidget);

                    // Moves to the score column on the same row, then back to x = 0 on the next
                    // row below.
                    rect.setPosition(memberGroup.width - maxArgWidth, rect.y);
                    rect.setSize(maxArgWidth, -1);
                    Widget scoreWidget = Widget.createText(s, rect, scoreLabel, 4, 122);
                    memberGroup.addChild(scoreWidget);

                    rect.setPosition(0, rect.bottom());
                    rect.setSize(memberGroup.width - maxArgWidth, -1);
                }

                // A currentIndex of -1 focuses child 0, which is the header label.
                if (ResourceArchive.currentIndex == -1) {
                    memberGroup.focusChild = memberGroup.children[0];
                } else {
                    memberGroup.focusChild = memberGroup.children[ResourceArchive.currentIndex / 2 + 1];
                }

                s.addWidget(memberGroup);
                // If the focused row ends below the visible area, content moves up by exactly the
                // overflow, e.g. bottom 120 in a height of 104 shifts it up by 16.
                if (memberGroup.focusChild.bottom() > memberGroup.height) {
                    memberGroup.container.shift(0, -(memberGroup.focusChild.bottom() - memberGroup.height));
                    memberGroup.updateOverflow();
                }
            }
            break;

            case 536870914:
            {
                rect.setRect(0, 24, 176, fontHeight(380));
                byte[] headerText = resources.readEntry(62);
                Widget heading = Widget.createText(s, rect, headerText, 4, 380);
                s.addWidget(heading);

                rect.setRect(24, 44, 176, 134);
                Widget levelGroup = Widget.createGroup(s, rect, 32, -1);

                rect.setSize(15, 124);
                rect.shift(14, 4);
                Widget flagIcon = Widget.createIcon(s, rect, 34);
                s.addWidget(flagIcon);

                rect.setRect(0, 3, levelGroup.width, 16);
                // One label is built per slot (8). Empty slots show entry 68.
                int maxLevel = slotData.length;

                // One argument array shared by all labels
                int[] levelArgs = new int[2];
                levelArgs[0] = 35;
                for (int i = 0; i < maxLevel; i++) {
                    levelArgs[1] = packRgb(36, 14, 0);

                    Widget levelLabel = Widget.createLabel(s,
                        50 + i,
                        rect,
                        slotData[i] != null ? slotData[i] : resources.readEntry(68),
                        packPair(36, 2),
                        122,
                        10,
                        levelArgs);
                    levelGroup.addChild(levelLabel);

                    if (currentPage == i) {
                        levelGroup.focusChild = levelLabel;
                    }

                    // Flag 0x10 is set only for slots marked in highlighted.
                    if (highlighted[i]) {
                        levelLabel.flags |= 0x10;
                    }

                    rect.shift(0, rect.height);
                }

                s.addWidget(levelGroup);
            }
            break;

            case 536870915:
            {
                rect.copyFrom(headerBounds);
                Widget headerBg = Widget.createImage(s, rect, 3522303);
                s.addWidget(headerBg);

                // The header text depends on whether the current slot already holds data.
                byte[] headerText = slotData[currentPage] != null ? resources.readEntry(63) : resources.readEntry(64);
                rect.setSize(textWidth(headerText, 380), fontHeight(380));
                rect.alignTo(headerBg, -2147483600);

                Widget headerLabel = Widget.createText(s, rect, headerText, 4, 380);
                s.addWidget(headerLabel);

                rect.copyFrom(bodyBounds);
                Widget bodyBg = Widget.createImage(s, rect, 4967423);
                s.addWidget(bodyBg);

                rect = rect.inset(1, 1);
                bodyBg = Widget.createImage(s, rect, 10128);
                s.addWidget(bodyBg);

                rect.setSize(18, 37);
                rect.alignTo(bodyBounds, -2147483600);
                // Moves left by half the icon width (9 for 18) so it is centred on the body's
                // alignment point.
                rect.shift(-rect.width / 2, 0);
                Widget playerIcon = Widget.createIcon(s, rect, 37);
                s.addWidget(playerIcon);
                playerIcon.id = 300;

                rect.shift(rect.width, 0);
                Widget opponentLabel = Widget.createGroup(s, rect, 256, -1);
                rect.setSize(36, 37);
                Widget opponentIcon = Widget.createIcon(s, rect, 37);
                opponentLabel.addChild(opponentIcon);
                // Centres the 36-wide icon on the group origin (x = -18).
                opponentIcon.setPosition(-opponentIcon.width / 2, 0);
                s.addWidget(opponentLabel);
                opponentLabel.id = 301;

                rect.copyFrom(opponentLabel);
                // Shifting by -45 and using width 90 centres the name box on the opponent group.
                rect.shift(-45, 0);
                rect.setSize(90, -1);
                Widget nameBox = Widget.createGroup(s, rect, 2, -1);
                nameBox.color = 765183;

                rect.setSize(-1, fontHeight(122));
                rect.setPosition(0, 0);
                rect.alignTo(nameBox, 32);
                byte[] defaultName = defaultData != null ? defaultData : "".getBytes();
                Widget nameInput = Widget.createInput(s, rect, defaultName, 10, 7, 122, 0xFF00FF);
                nameInput.limit = 4;
                nameBox.addChild(nameInput);

                // Places the input cursor after the prefilled text.
                if (defaultData != null) {
                    nameInput.index = defaultData.length;
                }

                nameInput.id = 2257;
                rect.copyFrom(nameBox);
                nameBox.shift(nameBox.width / 2, 0);
                nameBox.width = 0;
                nameBox.id = 2255;
                s.addWidget(nameBox);

                rect.setRect(0, 75, 176, 0);
                byte[] levelText = resources.readEntry(66);
                byte[] levelNumber = new StringBuffer().append(" ")
                    .append(currentPage + 1)
                    .toString().getBytes();
                byte[] fullText = concatBytes(levelText, levelNumber);

                Widget levelLabel = Widget.createText(s, rect, fullText, 4, 121);
                s.addWidget(levelLabel);

                counter = 0;

                byte[] okText = resources.readEntry(27);
                // Shows the characters left out of 10, e.g. 3 typed gives 7.
                byte[] infoText = loadFormatted(26, 10 - nameInput.getText().length());
                int combinedWidth = textWidth(okText, 121) + textWidth(infoText, 121);
                // Centres the OK text plus the info text on the 176-wide screen, e.g. a combined
                // width of 100 gives x = 38. The 2-pixel gap and the extra room are not counted.
                rect.setRect((176 - combinedWidth) >> 1, 150, textWidth(okText, 121) + 1, fontHeight(121));

                Widget okLabel = Widget.createText(s, rect, okText, 4, 121);
                s.addWidget(okLabel);
                okLabel.id = 456;

                rect.shift(rect.width + 2, 0);
                // The width of "000" is added so the info label has room for a longer number than
                // the first one.
                rect.setSize(textWidth(infoText, 121) + textWidth("000".getBytes(), 121), fontHeight(121));
                Widget infoLabel = Widget.createText(s, rect, infoText, 4, 121);
                s.addWidget(infoLabel);
                infoLabel.id = 457;
            }
            break;

            case 536870916:
            {
                dirtyRect.copyFrom(fullRect);
                byte[] titleText = resources.readEntry(65);

                rect.setSize(textWidth(titleText, 380), fontHeight(380));
                rect.setPosition(0, 23);
                rect.alignTo(fullRect, 16);
                rect.shift(6, 0);

                Widget titleLabel = Widget.createText(s, rect, titleText, 4, 380);
                s.addWidget(titleLabel);

                rect.setPosition(0, 72);
                rect.setSize(82, 61);
                rect.alignTo(fullRect, 16);

                Widget levelData = Widget.createIcon(s, rect, 43);

                if (busy2) {
                    rect.alignTo(levelData, -2147483632);
                    rect.setPosition(rect.x, 79);
                }
                s.addWidget(levelData);

                rect.copyFrom(levelData);
                rect.setSize(64, 48);
                rect.shift(9, 7);
                Widget gridGroup = Widget.createGroup(s, rect, -2147483576, -1);
                rect.copyFrom(gridGroup);
                rect.setPosition(0, 0);
                int[] labelArgs = new int[3];
                int[] labels = buildIdList();
                int itemCount = 17;

                // With busy2 set, one or two extra items come first: item 0 uses label 42, and
                // item 1 uses image 119 or the page image when either is loaded. With both
                // present, 119 wins.
                if (busy2) {
                    boolean hasState = images[107 + currentPage] != null || images[119] != null;
                    itemCount += hasState ? 2 : 1;
                }

                for (int i = 0; i < itemCount; i++) {
                    if (busy2 && 1000 + i == 1000) {
                        // First item: use label id 42
                        labelArgs[2] = 42;
                    } else if (busy2 && 1000 + i == 1001 && images[119] != null) {
                        labelArgs[2] = 119;
                    } else if (busy2 && 1000 + i == 1001 && images[107 + currentPage] != null) {
                        labelArgs[2] = 107 + currentPage;
                    } else if (busy2 && 1000 + i > 1000) {
                        boolean hasState = images[107 + currentPage] != null || images[119] != null;
                        // Later items read labels shifted back by the one or two inserted slots,
                        // so all 17 labels still appear. With two extras, item i = 5 shows
                        // labels[3].
                        labelArgs[2] = hasState ? labels[i - 2] : labels[i - 1];
                    } else {
                        labelArgs[2] = labels[i];
                    }

                    // Labels equal to -1 create no widget and do not advance rect, but widget ids
                    // still use 1000 + i, so ids can have gaps.
                    if (labelArgs[2] != -1) {
                        Widget itemLabel = Widget.createLabel(s, 1000 + i, rect, null, 0, 122, 1, labelArgs);
                        if (labelArgs[2] == selectedItem) {
                            if (gridGroup.container == null) {
                                gridGroup.container = new Rect(gridGroup);
                                gridGroup.container.setPosition(0, 0);
                            }
                            // The shift runs before rect advances, so rect.x is the selected
                            // item's own x. Moving the container left by it scrolls that item to
                            // the group's left edge.
                            gridGroup.container.shift(-rect.x, 0);
                            gridGroup.focusChild = itemLabel;
                        } else if (busy2 && 1000 + i == 1000 && selectedItem < 0) {
                            gridGroup.focusChild = gridGroup.children[i];
                        }

                        rect.shift(itemLabel.width, 0);
                        gridGroup.addChild(itemLabel);
                    }
                }

                s.addWidget(gridGroup);

                if (busy2) {
                    rect.setPosition(0, 150);
                    byte[] hint = resources.readEntry(67);

                    int hintWidth = 176;
                    rect.setSize(hintWidth, fontHeight(122));

                    Widget hintWidget = Widget.createText(s, rect, hint, 4, 122);
                    s.addWidget(hintWidget);
                    hintWidget.id = 457;

                    // The hint is shown only while the first item (id 1000) has focus.
                    if (gridGroup.focusChild.id != 1000) {
                        hintWidget.visible = false;
                    }
                }

                rect.copyFrom(gridGroup);
                rect.setSize(11, 26);
                // The left arrow sits 10 pixels left of the grid, lowered by (61 - 26) / 2 - 7 =
                // 10.
                rect.shift(-rect.width - 9 - 1, (61 - rect.height) / 2 - 7);

                Widget leftArrow = Widget.createIcon(s, rect, 29);
                s.addWidget(leftArrow);

                rect.setSize(11, 26);
                // 93 from the arrow's left edge puts it at grid x + 72, which is 8 pixels past the
                // 64-wide grid.
                rect.shift(93, 0);
                Widget rightArrow = Widget.createIcon(s, rect, 30);
                s.addWidget(rightArrow);
                dirtyRect.copyFrom(fullRect);
            }
            break;

            case 536870920:
            {
                rect.setRect(10, 17, 155, fontHeight(257));
                byte[] leaderboardTitle = resources.readEntry(108);
                Widget titleLabel = Widget.createText(s, rect, leaderboardTitle, 4, 257);
                s.addWidget(titleLabel);
                rect.shift(0, titleLabel.height + 9);

                byte[] rankLabel = resources.readEntry(109);
                int rankWidth = textWidth(rankLabel, 122) + 1;
                rect.setSize(rankWidth, fontHeight(122));
                Widget rankWidget = Widget.createText(s, rect, rankLabel, 4, 122);
                s.addWidget(rankWidget);

                int scoreWidth = textWidth(resources.readEntry(108), 122) + 1;
                rect.setSize(scoreWidth, fontHeight(122));
                byte[] scoreLabel = resources.readEntry(108); // same as title
                Widget scoreWidget = Widget.createText(s, rect, scoreLabel, 4, 122);
                s.addWidget(scoreWidget);

                // The free width is split into three gaps plus 5, e.g. widths 40 and 50 give (155
                // - 90) / 3 + 5 = 26.
                int margin = (155 - rankWidget.width - scoreWidget.width) / 3 + 5;
                rankWidget.shift(margin, 0);
                scoreWidget.setPosition(rankWidget.right() + margin, scoreWidget.y);

                int[] sortedIds = sortedSelection();
                rect.y = rankWidget.bottom() + 10;
                rect.x = 11;
                rect.setSize(155, 105);
                Widget leaderboardList = Widget.createGroup(s, rect, 1056, -1);
                leaderboardList.state = 6;
                s.focus = leaderboardList;

                // Each leaderboard row is 21 pixels tall with the text centred vertically, e.g.
                // font height 12 gives spacing 9 and a top offset of 4.
                int spacing = 21 - fontHeight(0);
                rect.setRect(4, spacing / 2, 16, fontHeight(0));

                for (int i = 0; i < sortedIds.length; i++) {
                    byte[] rankNum = new StringBuffer().append("")
                        .append(rankOf(sortedIds, sortedIds[i]))
                        .append('.')
                        .toString().getBytes();
                    Widget rankText = Widget.createText(s, rect, rankNum, 1, 0);
                    leaderboardList.addChild(rankText);

                    // x becomes the rank width plus 2 (18), not the rank's right edge.
                    rect.setRect(rect.width + 2, rect.y, leaderboardList.width - rect.x, rect.height);
                    byte[] playerName = slotData[sortedIds[i]];
                    Widget nameWidget = Widget.createText(s, rect, playerName, 1, 122);
                    leaderboardList.addChild(nameWidget);

                    rect.setSize(textWidth("0000".getBytes(), 0) + 1, -1);
                    // The score is right-aligned, leaving the 19-pixel check column plus a 4-pixel
                    // gap.
                    rect.setPosition(leaderboardList.width - 19 - rect.width - 4, rect.y);
                    byte[] scoreVal = new StringBuffer().append("")
                        .append(counts[sortedIds[i]])
                        .toString().getBytes();
                    Widget scoreValWidget = Widget.createText(s, rect, scoreVal, 2, 0);
                    leaderboardList.addChild(scoreValWidget);

                    // The check cell spans the full 21-pixel row, so y moves back up by the
                    // centring offset.
                    rect.setRect(leaderboardList.width - 19, rect.y - spacing / 2, 19, 21);
                    if (checked[sortedIds[i]]) {
                        Widget checkIcon = Widget.createIcon(s, rect, 48);
                        leaderboardList.addChild(checkIcon);
                    }

                    // The next row's text starts half the spacing below the previous 21-pixel
                    // cell.
                    rect.setRect(4, rect.bottom() + spacing / 2, 16, fontHeight(0));
                }
                s.addWidget(leaderboardList);
            }
            break;

            default:
                break;
        }
        // Runs for every state code, including those with no case above.
        buildOptionsScreen(s, randomBelow(3));
    }

    /**
     * Builds a framed list whose header and items depend on s.stateCode. Codes without a case get
     * only the frame, selector and arrow.
     */
    private static final void buildHelpScreen(Screen s) {
        Rect rect = new Rect();

        rect.copyFrom(clipRect);

        Widget helpList = Widget.createGroup(s, rect, 34, -1);
        helpList.values = new int[4];
        helpList.values[0] = 15;
        helpList.values[1] = packRgb(33554447, 82, 0);
        helpList.values[2] = packRgb(50331663, 82, 88);
        helpList.values[3] = packRgb(16777231, 0, 88);
        s.addWidget(helpList);
        s.focus = helpList;
        helpList.id = 801;

        // The four corner points are inset from the rect edges: x = 3 or width - 13, and y = 4 or
        // height - 13.
        Widget helpSelector = Widget.createSelector(s, rect, 2, new int[][]{
            {-1},
            {packRgb(20, 3, 4), packRgb(20, rect.width - 9 - 3 - 1, 4), packRgb(20, 3, rect.height - 9 - 4), packRgb(20, rect.width - 9 - 3 - 1, rect.height - 9 - 4)}}, 300, 50);
        s.addWidget(helpSelector);
        helpSelector.id = 803;
        helpSelector.refreshSelection();

        // Only these three codes get a header, and each reads its own resource entry.
        if (s.stateCode == 1073741829 || s.stateCode == 536870912 || s.stateCode == 1073741825) {
            int helpText = 0;
            switch (s.stateCode) {
                case 536870912:
                    helpText = 23;
                    break;
                case 1073741825:
                    helpText = 8;
                    break;
                case 1073741829:
                    helpText = 80;
                    break;
                default:
                    break;
            }

            // The header is inset 14 pixels on the left and 12 on the right.
            int textWidth = helpList.width - 14 - 12;
            rect.setRect(14, 16, textWidth, 0);
            byte[] header = resources.readEntry(helpText);
            Widget headerLabel = Widget.createText(s, rect, header, 4, 257);
            helpList.addChild(headerLabel);
        }

        int[] helpItemIds = null;
        int helpItemCount = 0;
        int labelWidth = 122;

        switch (s.stateCode) {
            case 536870912:
                helpItemCount = 2;
                labelWidth = 257;
                helpItemIds = new int[2];
                helpItemIds[0] = 94;
                helpItemIds[1] = 95;
                break;

            case 1073741825:
                helpItemCount = 2;
                labelWidth = 257;
                helpItemIds = new int[2];
                helpItemIds[0] = 9;
                helpItemIds[1] = 10;
                break;

            case 1073741829:
                helpItemCount = 6;
                labelWidth = 0;
                helpItemIds = new int[6];
                helpItemIds[0] = 81;
                helpItemIds[1] = 82;
                helpItemIds[2] = 83;
                helpItemIds[3] = 84;
                helpItemIds[4] = 85;
                helpItemIds[5] = 86;
                break;

            default:
                break;
        }

        int[] color = {35};

        switch (s.stateCode) {
            case 536870912:
            {
                // Both two-item lists start 20 pixels above the group's vertical centre, with 15
                // pixels between items.
                int centerY = helpList.height / 2;
                rect.setRect(19, centerY - 20, helpList.width, 0);

                for (int i = 0; i < helpItemCount; i++) {
                    byte[] itemText = resources.readEntry(helpItemIds[i]);
                    Widget itemWidget = Widget.createLabel(s, helpItemIds[i], rect, itemText, 15, labelWidth, 2, color);
                    helpList.addChild(itemWidget);
                    rect.y += itemWidget.height + 15;
                    // Here stateCode is the static GameCanvas field, not s.stateCode; it picks
                    // which item index gets focus, and its default of -1 leaves focus unset.
                    if (i == stateCode) {
                        helpList.focusChild = itemWidget;
                    }
                }
            }
            break;

            case 1073741825:
            {
                int centerY = helpList.height / 2;
                rect.setRect(19, centerY - 20, helpList.width, 0);

                for (int i = 0; i < helpItemCount; i++) {
                    byte[] itemText = resources.readEntry(helpItemIds[i]);
                    Widget itemWidget = Widget.createLabel(s, helpItemIds[i], rect, itemText, 15, labelWidth, 2, color);
                    helpList.addChild(itemWidget);
                    rect.y += itemWidget.height + 15;
                    if (i == stateCode) {
                        helpList.focusChild = itemWidget;
                    }
                }
            }
            break;

            case 1073741829:
            {
                // Items start 4 pixels below the header line at y = 16.
                int itemY = 16 + fontHeight(257) + 4;
                rect.setRect(14, itemY, helpList.width - 12 - 14, 0);
                rect.alignTo(helpList, 16);

                for (int i = 0; i < helpItemCount; i++) {
                    byte[] itemText = resources.readEntry(helpItemIds[i]);
                    Widget itemWidget = Widget.createLabel(s, helpItemIds[i], rect, itemText, 15, labelWidth, 2, color);
                    helpList.addChild(itemWidget);
                    rect.y += itemWidget.height + 5;
                }
            }
            break;

            default:
                break;
        }

        int iconHeight = 49;
        rect.setSize(23, iconHeight);
        // The icon is clipped into clipRect, then set 15 pixels above its bottom. At 49 pixels
        // tall, it reaches past that edge.
        rect.clipTo(clipRect);
        rect.setPosition(rect.x, clipRect.bottom() - 15);

        Widget arrowIcon = Widget.createIcon(s, rect, 19);
        s.addWidget(arrowIcon);
        arrowIcon.id = 804;
    }

    /**
     * Builds the summary menu from the positions in metrics rows 1, 2, 4 and 5, plus two
     * selectors.
     */
    private static final void buildSummaryScreen(Screen s) {
        Rect rect = new Rect();
        Widget bg = Widget.createImage(s, fullRect, 0);
        s.addWidget(bg);
        Widget menuGroup = Widget.createGroup(s, fullRect, 162, 8);
        s.addWidget(menuGroup);
        int[] groupState = new int[7];
        groupState[0] = 38;
        groupState[1] = 8;
        groupState[2] = 37;
        groupState[3] = 0;
        groupState[4] = 58;
        groupState[5] = 60;
        groupState[6] = 30;
        int[] menuImages = {9, 10, 11, 12, 16777227, 16777226, 16777225};
        int[] entrySizes = {-1, -1, -1, -1, -1, -1, -1};
        int[] iconState = new int[3];
        int[] xPositions = metrics.readInts(1);
        int[] yPositions = metrics.readInts(2);
        metrics.readInts(4);
        metrics.readInts(5);
        for (int i = 0; i < groupState.length; i++) {
            // Rows 4 and 5 hold a second position per item; taking the minimum with rows 1 and 2
            // lets the bounds rect cover both positions.
            int newX = Math.min(xPositions[i], metrics.readInts(4)[i]);
            int newY = Math.min(yPositions[i], metrics.readInts(5)[i]);

            int boundsW;
            int boundsH;

            // Entries 4 to 6 of menuImages are far above 125, the last valid cellSizes index, so
            // their size is taken from the mirrored entry 6 - i (4→2, 5→1, 6→0).
            if (i < 4) {
                boundsW = xPositions[i] + cellSizes[menuImages[i]][0] - newX;
                boundsH = yPositions[i] + cellSizes[menuImages[i]][1] - newY;
            } else {
                boundsW = xPositions[i] + cellSizes[menuImages[6 - i]][0] - newX;
                boundsH = yPositions[i] + cellSizes[menuImages[6 - i]][1] - newY;
            }

            rect.setRect(newX, newY, boundsW, boundsH);
            // The image is offset inside the widened rect by its distance from the rect origin, so
            // it still draws at xPositions[i], yPositions[i].
            iconState[2] = packRgb(menuImages[i], xPositions[i] - newX, yPositions[i] - newY);

            Widget item = Widget.createLabel(s, groupState[i], rect, null, 0, 122, 1, iconState);
            menuGroup.addChild(item);
            // menuChoice defaults to -1, which matches no item and leaves focus unset.
            if (menuChoice == groupState[i]) {
                menuGroup.focusChild = item;
            }
            menuGroup.container.x = 0;
            menuGroup.container.y = 0;
        }

        for (int i = 0; i < groupState.length; i++) {
            if (menuGroup.container.x < 0) {
                menuGroup.children[i].x -= menuGroup.container.x;
            }
        }

        rect.setRect(132, 0, 38, 209);
        Widget levelSelector = Widget.createDefaultSelector(s,
            rect,
            2,
            new int[]{-1,
                13,
                14}, 200);
        s.addWidget(levelSelector);
        levelSelector.refreshSelection();

        // scrollOffset is reset before the second selector is created.
        scrollOffset = -9;
        Widget loadingWidget = Widget.createDefaultSelector(s,
            rect,
            1,
            new int[]{
                16,
                17,
                18,
                33554449,
                33554448}, 0);
        s.addWidget(loadingWidget);
        // The loading selector is added hidden.
        loadingWidget.visible = false;
    }

}
