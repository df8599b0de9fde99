/*
 * Implements a tree of rectangular widgets for a MIDP screen: scrolling groups, wrapped text,
 * multi-tap text inputs, labels, icons, counters, frame selectors and offset animations, all in
 * one class whose integer kind picks the behaviour. Static factories build each kind, and addChild
 * links a group's children into a circular sibling ring and grows a container rect whose offset
 * scrolls them. paint narrows the clip to getBounds and dispatches on kind. handleInput reads the
 * global BitFlags key and timer flags, changes state and returns 4, 8 or 16, where 8 also adds the
 * changed area to GameCanvas.dirtyRect. Many fields mean different things per kind, as noted at
 * each field.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;

/**
 * As a Rect, left, top, width and height are the widget's own box; once added through addChild
 * they are relative to the parent's container.
 */
public final class Widget extends Rect {

    /**
     * Only the factories below call this; the owning Screen is kept until addChild clears it for
     * nested widgets.
     */
    private Widget( Rect area, Screen screen ) {
        super(area);
        this.owner = screen;
    }

    /**
     * Builds a kind 1 group with room for 45 children. Flag bit 256 makes it unselectable, so a
     * parent's focus ring skips it. An iconValue other than -1 becomes the single packed entry in
     * values, which paintGroup draws through paintIcons behind the children.
     */
    public static final Widget createGroup( Screen screen, Rect area, int groupFlags, int iconValue ) {
        Widget widget = new Widget(area, screen);
        widget.kind = 1;
        widget.flags = groupFlags;
        if ((widget.flags & 256) != 0) {
            widget.selectable = false;
        } else {
            widget.selectable = true;
        }

        widget.children = new Widget[45];
        if (iconValue != -1) {
            widget.values = new int[1];
            widget.values[0] = iconValue;
        }

        return widget;
    }

    /**
     * Builds a kind 4 text block. align is kept in limit: bit 1 left-aligns, bit 2 right-aligns,
     * neither centres each line, and bit 8 centres the block vertically in a taller parent.
     * setBytes wraps the text and sets the height to fit.
     */
    public static final Widget createText( Screen screen, Rect area, byte[] text, int align, int font ) {
        Widget widget = new Widget(area, screen);
        widget.kind = 4;
        widget.limit = align;
        widget.fontId = font;
        if (text != null) {
            widget.setBytes(text);
        }

        return widget;
    }

    /**
     * Builds a kind 5 input whose data buffer has a fixed capacity; longer initial text is cut, so
     * "hello" with capacity 3 keeps "hel" and length 3. text must be non-null, because its length
     * is read before any test. Two timers are created: key 41 with period 500 for cursor blinking
     * and key 42 with period 1000 to end a multi-tap sequence. handleTextKeys tests those same
     * numbers with BitFlags.isFlagSet.
     */
    public static final Widget createInput( Screen screen, Rect area, byte[] text, int capacity, int inputFlags, int font, int background ) {
        Widget widget = new Widget(area, screen);
        widget.kind = 5;
        widget.flags = inputFlags;
        widget.data = new byte[capacity];
        widget.length = text.length < capacity ? text.length : capacity;
        System.arraycopy(text, 0, widget.data, 0, widget.length);
        widget.fontId = font;
        widget.color = background;
        widget.freshInput = true;
        widget.cursorOn = true;
        widget.timerId = Timers.addTimer(500, 41, false);
        widget.tapTimerId = Timers.addTimer(1000, 42, false);
        // Flag 8 turns the input into a time field: matchesMask checks each digit group against
        // the same span of minText and maxText, and validateTime reads hours from bytes 0-1 and
        // minutes from bytes 3-4.
        if ((widget.flags & 8) != 0) {
            widget.mask = "##/##";
            widget.minText = "00.00";
            widget.maxText = "23.59";
        }

        // Flag 16 (masked entry) counts the whole initial text as filled and starts the cursor at
        // its first byte.
        if ((widget.flags & 16) != 0) {
            widget.length = text.length;
            widget.index = 0;
        }

        widget.selectable = true;
        widget.position = 0;
        // Bits 64 and 128 (mask 192) select multi-line mode: the text is wrapped to the width, the
        // height is set to lineCount lines, and position then holds the cursor's line.
        if ((inputFlags & 192) != 0 && text != null) {
            widget.lineCount = widget.wrapText(widget.getText().getBytes(), font);
            widget.setSizeIfValid(-1, widget.lineCount * GameCanvas.fontHeight(font));
        }

        return widget;
    }

    /**
     * Builds a kind 9 label. offset is packed into position, with x in the low byte and y in the
     * next, so 773 shifts the text 5 right and 3 down. icons is copied: values[0] is the focus
     * marker, values[1] a second flagged icon, and values[2] onward plain decorations, as
     * paintLabel reads them.
     */
    public static final Widget createLabel( Screen screen, int widgetId, Rect area, byte[] text, int offset, int font, int labelFlags, int[] icons ) {
        Widget widget = new Widget(area, screen);
        widget.id = widgetId;
        widget.kind = 9;
        widget.fontId = font;
        widget.flags = labelFlags;
        widget.position = offset;
        widget.selectable = true;
        if (text != null) {
            widget.setBytes(text);
        }

        if (icons != null) {
            widget.values = new int[icons.length];
            System.arraycopy(icons, 0, widget.values, 0, icons.length);
        }

        return widget;
    }

    /**
     * The text's y offset, kept in the second byte of position.
     */
    public final int textOffsetY() {
        return position >> 8 & 255;
    }

    /**
     * Builds a kind 7 widget that draws the single packed icon value through paintIcons.
     */
    public static final Widget createIcon( Screen screen, Rect area, int iconValue ) {
        Widget widget = new Widget(area, screen);
        widget.kind = 7;
        widget.values = new int[1];
        widget.values[0] = iconValue;
        return widget;
    }

    /**
     * Builds a kind 4 widget with no text, so paintText only fills the rectangle with background,
     * unless background equals the no-fill value 16711935.
     */
    public static final Widget createFill( Screen screen, Rect area, int background ) {
        Widget widget = new Widget(area, screen);
        widget.color = background;
        widget.kind = 4;
        return widget;
    }

    /**
     * Builds a kind 12 animation. frames keeps image numbers in its blue channel. frameData holds,
     * for each frame, one unsigned x,y byte pair per entry, so entry i of frame f sits at bytes
     * (f*count+i)*2 and the byte after. The loop writes frame 0's positions into frames itself,
     * which values shares. The timer with key 56 is paused right after creation, so handleInput
     * advances frames only once it is resumed.
     */
    public static final Widget createAnimation( Screen screen, Rect area, int animFlags, int[] frames, byte[] frameData, int interval ) {
        Widget widget = new Widget(area, screen);
        widget.flags = animFlags;
        widget.values = frames;
        widget.data = frameData;
        widget.kind = 12;
        int count = frames.length;

        for (int i = 0; i < count; ++i) {
            int image = GameCanvas.blue(widget.values[i]);
            int x = GameCanvas.unsignedByte(frameData[(widget.index * count + i) * 2]);
            int y = GameCanvas.unsignedByte(frameData[(widget.index * count + i) * 2 + 1]);
            widget.values[i] = GameCanvas.packRgb(image, x, y);
        }

        widget.timerId = Timers.addTimer(interval, 56, true);
        Timers.pauseTimer(widget.timerId);
        return widget;
    }

    /**
     * Builds a kind 11 selector that shows one row of packed frames at a time. Modes 1 and 2 step
     * index up from 0; any other mode steps down from the last row. interval goes to span and
     * timerKey to maxValue, and no timer runs until refreshSelection.
     */
    public static final Widget createSelector( Screen screen, Rect area, int mode, int[][] frames, int interval, int timerKey ) {
        Widget widget = new Widget(area, screen);
        widget.kind = 11;
        widget.flags = mode;
        widget.rows = frames;
        widget.span = interval;
        widget.maxValue = timerKey;
        if (mode != 1 && mode != 2) {
            widget.index = frames.length - 1;
        } else {
            widget.index = 0;
        }

        return widget;
    }

    /**
     * Wraps each frame into a one-entry row, so {a, b} becomes {{a}, {b}} and each step shows a
     * single frame.
     */
    public static final Widget createArraySelector( Screen screen, Rect area, int mode, int[] frames, int interval, int timerKey ) {
        int[][] rowFrames = new int[frames.length][1];
        for (int i = 0; i < frames.length; ++i) {
            rowFrames[i][0] = frames[i];
        }

        return createSelector(screen, area, mode, rowFrames, interval, timerKey);
    }

    /**
     * Uses 49 as the selector's timer key.
     */
    public static final Widget createDefaultSelector( Screen screen, Rect area, int mode, int[] frames, int interval ) {
        return createArraySelector(screen, area, mode, frames, interval, 49);
    }

    /**
     * Rewinds index the same way createSelector chose it, then starts a timer with period span
     * under key maxValue, which handleInput case 11 tests on each call.
     */
    public final void refreshSelection() {
        if (flags != 1 && flags != 2) {
            index = rows.length - 1;
        } else {
            index = 0;
        }

        timerId = Timers.addTimer(span, maxValue, true);
    }

    /**
     * Builds a kind 10 counter. values[0] is the background frame and values[1] the bar cell that
     * paintSlider repeats. The minimum is stored in lastKey, the step in limit and the cell
     * spacing in span; index, the current value, starts at 0.
     */
    public static final Widget createCounter( Screen screen, Rect area, int counterFlags, int minValue, int maxValue, int step, int barValue, int backgroundValue, int spacing ) {
        Widget widget = new Widget(area, screen);
        widget.flags = counterFlags;
        widget.kind = 10;
        widget.selectable = true;
        widget.values = new int[2];
        widget.values[0] = backgroundValue;
        widget.values[1] = barValue;
        widget.maxValue = maxValue;
        widget.lastKey = minValue;
        widget.limit = step;
        widget.span = spacing;
        return widget;
    }

    /**
     * Uses limit both as the timer period and, in the flag-4 branch of handleCounterKeys, as the
     * amount added to index on each flag 46 tick.
     */
    public final void startTimer() {
        timerId = Timers.addTimer(limit, 46, true);
    }

    /**
     * Tears down this widget and, for groups, its subtree, disposing each child before its slot is
     * cleared. Bit 1 of mode also drops the child references and the sibling, parent and container
     * links. Bit 4 spares any widget whose id is 999, together with its timers and, for a group,
     * its children.
     */
    public final void dispose( int mode ) {
        if (kind == 1 && ((mode & 4) == 0 || id != 999)) {
            for (int i = 0; i < childCount; ++i) {
                children[i].dispose(mode);
                if ((mode & 1) != 0 && ((mode & 4) == 0 || children[i].id != 999)) {
                    children[i] = null;
                }
            }
        }

        if ((mode & 4) == 0 || id != 999) {
            // Timer ids go back to -1 so a later dispose, or a later test of timerId, sees no
            // timer.
            if (timerId != -1) {
                Timers.stopTimer(timerId);
                timerId = -1;
            }

            if (tapTimerId != -1) {
                Timers.stopTimer(tapTimerId);
                tapTimerId = -1;
            }
        }

        if ((mode & 1) != 0 && ((mode & 4) == 0 || id != 999)) {
            childCount = 0;
            prevSibling = null;
            nextSibling = null;
            focusChild = null;
            parent = null;
            container = null;
        }

    }

    /**
     * Kind 4 text uses the whole data array, since setBytes stores the caller's array as it is;
     * other kinds keep a fixed-size buffer with only the first length bytes in use.
     */
    public final String getText() {
        if (kind == 4) {
            return new String(data);
        } else {
            return new String(data, 0, length);
        }
    }

    /**
     * A resource entry that reads as null leaves the current text untouched.
     */
    public final void loadData( int resourceId ) {
        byte[] loaded;
        if ((loaded = GameCanvas.resources.readEntry(resourceId)) == null) {
            return;
        } else {
            setBytes(loaded);
        }
    }

    /**
     * Stores the array itself, not a copy, then lays out again. Kind 4 rewraps and resizes its
     * height to lineCount lines; kind 9 grows only when the text is taller than the widget; kind 5
     * keeps its size. When there is a parent, its area is added to the dirty rect.
     */
    public final void setBytes( byte[] bytes ) {
        data = bytes;
        if (kind == 4) {
            lineCount = wrapText(data, fontId);
            setSizeIfValid(-1, lineCount * GameCanvas.fontHeight(fontId));
            if (parent != null) {
                // When this text is the parent's only child, the parent's container is reset to a
                // 1 by 1 rect at the origin and grown to this text, which drops any scroll offset
                // and makes the scrollable height match the new text.
                if (parent.children[1] == null) {
                    parent.container = new Rect(0, 0, 1, 1);
                    parent.container.union(this);
                }

                // Bit 8 of limit centres the text vertically inside a taller parent, as addChild
                // also does.
                if ((limit & 8) != 0 && height < parent.height) {
                    alignWithin(parent, 32);
                }
            }
        } else if (kind != 5 && kind == 9 && data != null) {
            lineCount = wrapText(data, fontId);
            if (lineCount * GameCanvas.fontHeight(fontId) > height) {
                setSizeIfValid(-1, lineCount * GameCanvas.fontHeight(fontId));
            }
        }

        if (parent != null) {
            GameCanvas.dirtyRect.union(parent);
        }

    }

    // Fills lineOffsets with the line break positions that fit the text into the widget width.
    private final int wrapText( byte[] text, int font ) {
        // Returns the number of lines and also stores it in lineCount. lineOffsets[0] is 0 and
        // each later entry is a break position, so line n runs from lineOffsets[n] to
        // lineOffsets[n+1]. A break at a space or newline leaves that character at the start of
        // the next line, which paintText and the cursor code skip. Null text gives 0 and leaves
        // lineOffsets as it was.
        if (text == null) {
            lineCount = 0;
            return 0;
        }

        int maxWidth = width;
        int textLength = text.length;
        // Allots at least 4 slots, otherwise one per byte of text.
        lineOffsets = new int[Math.max(4, textLength)];
        int lines = 0;
        lineOffsets[lines++] = 0;
        int lastSpace = 0;
        lineCount = 0;

        for (int pos = 0; pos < textLength; ++pos) {
            char ch = (char) text[pos];
            if (ch == '\n') {
                int lineWidth = GameCanvas.rangeWidth(text, lineOffsets[lines - 1], pos, font) + 1;
                lineCount++;
                // A newline whose line fits is kept as a hard break at its own position.
                if (lineWidth <= maxWidth) {
                    lineOffsets[lines++] = pos;
                } else if (lastSpace <= lineOffsets[lines - 1]) {
                    // no space to break at: cut where the line overflows
                    for (pos = lineOffsets[lines - 1] + 1; GameCanvas.rangeWidth(text, lineOffsets[lines - 1], pos, font) < maxWidth; ++pos) {
                        ;
                    }

                    // The scan stops at the first position whose width reaches maxWidth. Stepping
                    // back once gives the last fitting break, and stepping back again lets the
                    // loop's ++pos resume exactly at the break. Example: with chars 9 wide and
                    // maxWidth 20, widths 9, 18 and 27 stop the scan at 3, the break goes at 2,
                    // and pos resumes at 2.
                    pos--;
                    lineOffsets[lines++] = pos;
                    pos--;
                } else {
                    // Otherwise the line breaks at the last space, and pos moves just before it,
                    // so the loop rescans from that space on the new line.
                    lineOffsets[lines++] = lastSpace;
                    pos = lastSpace - 1;
                }
            } else if (ch == ' ') {
                // An overlong line is detected when a space is reached; lastSpace then records
                // that space as the next candidate break.
                if (GameCanvas.rangeWidth(text, lineOffsets[lines - 1], pos, font) > maxWidth) {
                    if (lastSpace <= lineOffsets[lines - 1]) {
                        for (pos = lineOffsets[lines - 1] + 1; GameCanvas.rangeWidth(text, lineOffsets[lines - 1], pos, font) < maxWidth; ++pos) {
                            ;
                        }

                        pos--;
                        lineOffsets[lines++] = pos;
                        pos--;
                    } else {
                        lineOffsets[lines++] = lastSpace;
                        pos = lastSpace - 1;
                    }

                    ++lineCount;
                }

                lastSpace = pos;
            }

            // The last character closes the text. If the rest fits, textLength is added as the
            // final offset; if not, a break is made and pos rewinds, so the loop reaches this test
            // again for the remainder.
            if (pos == textLength - 1) {
                if (GameCanvas.rangeWidth(text, lineOffsets[lines - 1], textLength, font) > maxWidth) {
                    if (lastSpace <= lineOffsets[lines - 1]) {
                        for (pos = lineOffsets[lines - 1] + 1; GameCanvas.rangeWidth(text, lineOffsets[lines - 1], pos, font) < maxWidth; ++pos) {
                            ;
                        }

                        pos--;
                        lineOffsets[lines++] = pos;
                        pos--;
                        ++lineCount;
                    } else {
                        lineOffsets[lines++] = lastSpace;
                        pos = lastSpace - 1;
                        ++lineCount;
                    }
                } else {
                    lineOffsets[lines++] = textLength;
                    ++lineCount;
                }
            }
        }

        return lineCount;
    }

    /**
     * Fills the shared bounds field, so each call overwrites the previous result. A child's rect
     * is shifted by one level: its parent's position plus the parent's container offset, which is
     * how scrolling a group's container moves its children. addChild gives every parent a
     * container.
     */
    public final Rect getBounds() {
        bounds.setBounds(left, top, width, height);
        if (parent != null) {
            bounds.offset(parent.container.left + parent.left, parent.container.top + parent.top);
        }

        return bounds;
    }

    /**
     * Invisible widgets draw nothing. Otherwise the clip is narrowed to the widget's bounds.
     * savedClip, built from graphics beforehand, is applied again on both exits, so one widget's
     * clip does not stay on the Graphics for the next. Kinds without a painter draw nothing.
     */
    public final void paint( Graphics graphics ) {
        if (!visible) {
            return;
        }

        getBounds();
        Rect savedClip = new Rect(graphics);
        if (!bounds.clipTo(graphics)) {
            savedClip.applyClip(graphics);
            return;
        }

        switch (kind) {
            case 1:
                paintGroup(graphics);
                break;
            case 4:
                paintText(graphics);
                break;
            case 5:
                paintInput(graphics);
                break;
            case 7:
                paintIcons(graphics);
                break;
            case 9:
                paintLabel(graphics);
                break;
            case 10:
                paintSlider(graphics);
                break;
            case 11:
                paintSelector(graphics);
                break;
            case 12:
                paintAnimation(graphics);
                break;
            default:
                break;
        }

        savedClip.applyClip(graphics);
    }

    /**
     * Fills the box unless color is 16711935, then draws only the wrapped lines that can be seen
     * inside the parent, or inside the full screen rect when there is no parent.
     */
    private final void paintText( Graphics graphics ) {
        if (color != 16711935) {
            graphics.setColor(color);
            graphics.fillRect(bounds.left, bounds.top, width, height);
        }

        if (data == null) {
            return;
        }

        int firstLine = 0;
        Rect visibleArea = parent == null ? GameCanvas.fullRect : parent;

        for (; firstLine < lineCount && bounds.top + firstLine * GameCanvas.fontHeight(fontId) <= visibleArea.top - GameCanvas.fontHeight(fontId); ++firstLine) {
            ;
        }

        // span is reused here as the count of lines that fit in the parent; with no parent, every
        // line is drawn.
        span = parent != null ? parent.height / GameCanvas.fontHeight(fontId) : lineCount;
        int lastLine = firstLine + span - 1;
        int lineHeight = GameCanvas.fontHeight(fontId);
        graphics.translate(bounds.left, bounds.top);

        for (int line = firstLine; line <= lastLine && line < lineCount; ++line) {
            int start = lineOffsets[line];
            // A line that starts with the space or newline left by wrapText skips it, unless that
            // character is the whole line.
            if (data[lineOffsets[line]] == 32 && lineOffsets[line] + 1 != lineOffsets[line + 1]
                    || data[lineOffsets[line]] == 10 && lineOffsets[line] + 1 != lineOffsets[line + 1]) {
                start++;
            }

            int lineWidth = GameCanvas.rangeWidth(data, start, lineOffsets[line + 1], fontId) + 1;
            // Limit bit 1 left-aligns and bit 2 right-aligns; otherwise the line is centred, so
            // width 100 and line width 41 give x 29.
            int x = (limit & 1) != 0 ? 0 : (width - lineWidth) / 2;
            if ((limit & 2) != 0) {
                x = width - lineWidth;
            }

            int y = 0;
            // Labels add their packed text offset: the low byte of position to x and the next byte
            // to y.
            if (kind == 9) {
                x += position & 255;
                y = position >> 8 & 255;
            }

            GameCanvas.drawText(data, start, lineOffsets[line + 1], x, y + line * lineHeight, graphics, fontId);
        }

        graphics.translate(-bounds.left, -bounds.top);
    }

    /**
     * Single-line inputs centre their text both ways and underline it. Multi-line inputs (flag
     * mask 192) centre each line and take the cursor's text x from the cursor's line, position.
     * All drawing after the translate is relative to bounds.
     */
    private final void paintInput( Graphics graphics ) {
        graphics.translate(bounds.left, bounds.top);
        if (color != 16711935) {
            graphics.setColor(color);
            graphics.fillRect(0, 0, width, height);
        }

        int lineHeight = GameCanvas.fontHeight(fontId);
        int textY = 0;
        int textX;
        if ((flags & 192) == 0) {
            textX = width - GameCanvas.rangeWidth(data, 0, length, fontId) >> 1;
            textY = height - lineHeight >> 1;
        } else {
            textX = width - GameCanvas.rangeWidth(data, lineOffsets[position], lineOffsets[position + 1], fontId) >> 1;
        }

        // Flag 32 marks the whole text as selected and highlights behind it. The next character
        // key or delete replaces or clears that text, while cursor keys only drop the flag.
        if ((flags & 32) != 0) {
            graphics.setColor(9498256);
            graphics.fillRect(textX, 0, GameCanvas.rangeWidth(data, 0, length, fontId), height);
        }

        if ((flags & 192) != 0) {
            int firstLine = 0;
            Rect visibleArea = parent == null ? GameCanvas.fullRect : parent;

            for (; firstLine < lineCount && bounds.top + firstLine * lineHeight <= visibleArea.top - lineHeight; ++firstLine) {
                ;
            }

            // Uses the same visible-line search as paintText, but allows one extra line for a
            // partly shown last row.
            span = parent != null ? 1 + parent.height / lineHeight : lineCount;
            int lastLine = firstLine + span - 1;

            for (int line = firstLine; line <= lastLine && line < lineCount; ++line) {
                int lineWidth = GameCanvas.rangeWidth(data, lineOffsets[line], lineOffsets[line + 1], fontId);
                int lineX = width - lineWidth >> 1;
                // Each line is drawn at its own row from the widget top, not shifted by firstLine;
                // scrolling comes from the parent's container offset that getBounds applies.
                GameCanvas.drawText(data, lineOffsets[line], lineOffsets[line + 1], lineX, textY + line * lineHeight, graphics, fontId);
            }
        } else {
            GameCanvas.drawText(data, 0, length, textX, textY, graphics, fontId);
            graphics.setColor(16777215);
            graphics.drawLine(2, height - 1, width - 2, height - 1);
        }

        // The cursor is a vertical line placed at the width of the text before index. In
        // multi-line mode it sits on row position and is measured from that line's start; a line
        // that starts with a leftover space pulls it 2 pixels left.
        if (cursorOn) {
            int cursorX = textX + GameCanvas.rangeWidth(data, 0, index, fontId);
            int cursorHeight = lineHeight;
            int cursorY = height - cursorHeight >> 1;
            if ((flags & 192) != 0) {
                cursorY = lineHeight * position;
                cursorX = textX + GameCanvas.rangeWidth(data, lineOffsets[position], index, fontId);
                if (data[lineOffsets[position]] == 32) {
                    cursorX -= 2;
                }
            }

            graphics.setColor(255);
            graphics.drawLine(cursorX, cursorY, cursorX, cursorY + cursorHeight);
        }

        graphics.translate(-bounds.left, -bounds.top);
    }

    /**
     * Draws nothing without a parent, because the focus marker depends on parent.focusChild. Each
     * icon value packs x in red, y in green, image in blue and transform in alpha; entries whose
     * blue equals that of -1 are empty and skipped. Flag 1 draws values[2] onward, flag 2 draws
     * values[0] only while this label has its parent's focus, flags 8 and 16 together draw
     * values[1], and the text goes on top.
     */
    private final void paintLabel( Graphics graphics ) {
        if (parent == null) {
            return;
        }

        if ((flags & 1) != 0 && values != null && values.length > 2) {
            for (int i = 2; i < values.length; ++i) {
                if (GameCanvas.blue(values[i]) != GameCanvas.blue(-1)) {
                    int offsetX = GameCanvas.red(values[i]);
                    int offsetY = GameCanvas.green(values[i]);
                    int transform = GameCanvas.alpha(values[i]);
                    drawFrame(graphics, GameCanvas.blue(values[i]), bounds.left + offsetX, bounds.top + offsetY, transform);
                }
            }
        }

        if ((flags & 2) != 0 && parent.focusChild == this && values != null && values.length > 0) {
            int offsetX = GameCanvas.red(values[0]);
            int offsetY = GameCanvas.green(values[0]);
            // Flag 4 centres the icon vertically using its cell height: height 20 with a cell 12
            // high gives 4.
            int centerY = (flags & 4) == 0 ? 0 : height - GameCanvas.cellSizes[GameCanvas.blue(values[0])][1] >> 1;
            if (GameCanvas.blue(values[0]) != GameCanvas.blue(-1)) {
                int transform = GameCanvas.alpha(values[0]);
                drawFrame(graphics, GameCanvas.blue(values[0]), bounds.left + offsetX, bounds.top + offsetY + centerY, transform);
            }
        }

        if ((flags & 8) != 0 && (flags & 16) != 0 && values != null && values.length > 1) {
            int offsetX = GameCanvas.red(values[1]);
            int offsetY = GameCanvas.green(values[1]);
            int centerY = (flags & 4) == 0 ? 0 : height - GameCanvas.cellSizes[GameCanvas.blue(values[1])][1] >> 1;
            if (GameCanvas.blue(values[1]) != GameCanvas.blue(-1)) {
                int transform = GameCanvas.alpha(values[1]);
                drawFrame(graphics, GameCanvas.blue(values[1]), bounds.left + offsetX, bounds.top + offsetY + centerY, transform);
            }
        }

        if (data != null) {
            paintText(graphics);
        }
    }

    /**
     * Without icon values, the box is filled with color. Otherwise each packed value is drawn only
     * when its image is loaded, with red and green as the x and y offsets and alpha as the
     * transform.
     */
    private final void paintIcons( Graphics graphics ) {
        if (values == null) {
            graphics.setColor(color);
            graphics.fillRect(bounds.left, bounds.top, width, height);
        } else {
            for (int i = 0; i < values.length; ++i) {
                int image = GameCanvas.blue(values[i]);
                if (GameCanvas.images[image] != null) {
                    int offsetX = GameCanvas.red(values[i]);
                    int offsetY = GameCanvas.green(values[i]);
                    int transform = GameCanvas.alpha(values[i]);
                    // offsets past the screen size wrap to negative values
                    if (offsetY > 209) {
                        offsetY -= 256;
                    }

                    if (offsetX > 176) {
                        offsetX -= 256;
                    }

                    drawFrame(graphics, image, bounds.left + offsetX, bounds.top + offsetY, transform);
                }
            }

        }
    }

    /**
     * Transform 0 draws the whole image with drawImage. Any other value draws only the cell at the
     * image's top-left corner, sized by cellSizes[image], using that value as the Sprite
     * transform.
     */
    private final void drawFrame( Graphics graphics, int image, int x, int y, int transform ) {
        if (transform != 0) {
            // Transforms 16 and 17 are handled here rather than passed to drawRegion. They first
            // draw a Sprite.TRANS_MIRROR copy to the right of the cell (16) or a
            // TRANS_MIRROR_ROT180 copy below it (17), then draw the cell itself untransformed.
            if (transform == 16) {
                graphics.drawRegion(GameCanvas.images[image], 0, 0, GameCanvas.cellSizes[image][0], GameCanvas.cellSizes[image][1], Sprite.TRANS_MIRROR, x + GameCanvas.cellSizes[image][0], y, Graphics.TOP | Graphics.LEFT);
            }

            if (transform == 17) {
                graphics.drawRegion(GameCanvas.images[image], 0, 0, GameCanvas.cellSizes[image][0], GameCanvas.cellSizes[image][1], Sprite.TRANS_MIRROR_ROT180, x, y + GameCanvas.cellSizes[image][1], Graphics.TOP | Graphics.LEFT);
            }

            if (transform == 16 || transform == 17) {
                transform = 0;
            }

            graphics.drawRegion(GameCanvas.images[image], 0, 0, GameCanvas.cellSizes[image][0], GameCanvas.cellSizes[image][1], transform, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(GameCanvas.images[image], x, y, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Draws each entry of the row at index that is not -1; an index outside the rows draws
     * nothing.
     */
    private final void paintSelector( Graphics graphics ) {
        graphics.translate(bounds.left, bounds.top);
        if (index < rows.length && index > -1) {
            for (int i = 0; i < rows[index].length; ++i) {
                if (rows[index][i] != -1) {
                    int offsetX = GameCanvas.red(rows[index][i]);
                    int offsetY = GameCanvas.green(rows[index][i]);
                    int transform = GameCanvas.alpha(rows[index][i]);
                    drawFrame(graphics, GameCanvas.blue(rows[index][i]), offsetX, offsetY, transform);
                }
            }
        }

        graphics.translate(-bounds.left, -bounds.top);
    }

    /**
     * Draws each entry not equal to -1 at its current offsets, which createAnimation and
     * handleInput case 12 rewrite for each frame.
     */
    private final void paintAnimation( Graphics graphics ) {
        for (int i = 0; i < values.length; ++i) {
            if (values[i] != -1) {
                int offsetX = GameCanvas.red(values[i]);
                int offsetY = GameCanvas.green(values[i]);
                int image;
                int transform = GameCanvas.alpha(image = GameCanvas.blue(values[i]));
                drawFrame(graphics, GameCanvas.blue(image), bounds.left + offsetX, bounds.top + offsetY, transform);
            }
        }

    }

    /**
     * Draws the counter: values[0] as background, then bars from values[1], and with flag 16,
     * index as time text at the origin. Flag 32 draws index copies of the bar cell, each span plus
     * the cell width apart, so cell 8, span 2 and index 3 place them at x, x+10 and x+20.
     */
    private final void paintSlider( Graphics graphics ) {
        graphics.translate(bounds.left, bounds.top);
        if (values[0] != -1) {
            int transform = GameCanvas.alpha(values[0]);
            drawFrame(graphics, GameCanvas.blue(values[0]), 0, 0, transform);
        }

        if ((flags & 64) != 0 || (flags & 32) != 0) {
            int x = GameCanvas.red(values[1]);
            int y = GameCanvas.green(values[1]);
            if ((flags & 32) != 0) {
                for (int i = 0; i < index; ++i) {
                    int transform = GameCanvas.alpha(values[1]);
                    drawFrame(graphics, GameCanvas.blue(values[1]), x, y, transform);
                    x += span + GameCanvas.cellSizes[GameCanvas.blue(values[1])][0];
                }
            } else if ((flags & 64) != 0) {
                // Flag 64 instead fills a share of the width, fillEnd = index*width/(maxValue -
                // lastKey); index 5 in a range of 0 to 10 and width 100 clips at 50. At most 5
                // cells are drawn, with one extra pixel after the second and the third.
                int fillEnd = index * width / (maxValue - lastKey);
                graphics.setClip(x, 0, Math.min(fillEnd - x, width), height);

                for (int i = 0; i < index && x < fillEnd && i < 5; ++i) {
                    int transform = GameCanvas.alpha(values[1]);
                    drawFrame(graphics, GameCanvas.blue(values[1]), x, y, transform);
                    x += span + GameCanvas.cellSizes[GameCanvas.blue(values[1])][0];
                    if (i == 1 || i == 2) {
                        ++x;
                    }
                }
            }
        }

        if ((flags & 16) != 0) {
            byte[] timeText;
            GameCanvas.drawText(timeText = GameCanvas.formatTime(index), 0, timeText.length, 0, 0, graphics, fontId);
        }

        graphics.translate(-bounds.left, -bounds.top);
    }

    /**
     * Paints the background and the group icon, then either only the focused child (flag 128) or
     * each child in order, then the scroll arrows from state. The low byte of state is the arrow
     * image, and bit 268435456 hides the arrows.
     */
    private final void paintGroup( Graphics graphics ) {
        if (color != 16711935) {
            graphics.setColor(color);
            graphics.fillRect(left, top, width, height);
        }

        if (values != null) {
            paintIcons(graphics);
        }

        if ((flags & 128) != 0) {
            focusChild.paint(graphics);
            return;
        }

        for (int i = 0; i < childCount; ++i) {
            children[i].paint(graphics);
        }

        int icon;
        if ((icon = state & 255) != 0 && (state & 268435456) == 0) {
            // The clip is widened to the whole screen so the arrows can be drawn outside the
            // group's own box, below its bottom or above its top.
            graphics.setClip(0, 0, 176, 209);
            int arrowY = getBottom();
            int arrowX;
            // Bit 67108864 centres the arrows horizontally; otherwise they line up with the right
            // edge.
            if ((state & 67108864) != 0) {
                arrowX = left + (width - GameCanvas.cellSizes[icon][0] >> 1);
            } else {
                arrowX = getRight() - GameCanvas.cellSizes[icon][0];
            }

            // The lower arrow is drawn rotated 180 degrees. It shows for bit 33554432 (content
            // extends below, set by updateOverflow) or bit 134217728. Bits 536870912, 1073741824
            // and 8388608 choose a gap of 4, 5 or 1 pixels instead of 2.
            if ((state & 33554432) != 0 || (state & 134217728) != 0) {
                if ((state & 536870912) != 0) {
                    arrowY += 4;
                } else if ((state & 1073741824) != 0) {
                    arrowY += 5;
                } else if ((state & 8388608) != 0) {
                    arrowY++;
                } else {
                    arrowY += 2;
                }

                drawFrame(graphics, GameCanvas.blue(icon), arrowX, arrowY, Sprite.TRANS_ROT180);
            }

            // The upper arrow shows for bit 16777216 (content scrolled above, set by
            // updateOverflow) or bit 134217728, and is placed one cell height above the top with a
            // matching gap.
            if ((state & 16777216) != 0 || (state & 134217728) != 0) {
                int upperY = top - GameCanvas.cellSizes[icon][1];
                if ((state & 536870912) != 0) {
                    upperY -= 4;
                } else if ((state & 1073741824) != 0) {
                    upperY -= 4;
                } else if ((state & 8388608) != 0) {
                    upperY += 0;
                } else {
                    upperY -= 2;
                }

                int transform = GameCanvas.alpha(icon);
                drawFrame(graphics, GameCanvas.blue(icon), arrowX, upperY, transform);
            }
        }
    }

    /**
     * Runs one input pass by kind. It returns 4 when the kind has no handler, otherwise the
     * handler's result. A result of 16 is returned at once; a result of 8 first adds bounds, grown
     * by the parent's rect when there is one, to GameCanvas.dirtyRect. Groups handle navigation
     * and pass other keys to their focused child, so one call at the top reaches the focused leaf.
     */
    public final int handleInput() {
        int result = 0;
        Rect area = getBounds();
        switch (kind) {
            case 1:
                result = handleNavigation();
                updateOverflow();
                break;
            case 5:
                // An exception from text handling is printed and swallowed, leaving result as it
                // stood.
                try {
                    result = handleTextKeys();
                    // On the two screens with these type codes, the typed text decides leftLabel
                    // or centerLabel: empty text clears it, otherwise resource 49 is loaded.
                    // dirtyFlags bits 4 and 5 are set either way.
                    if (GameCanvas.currentScreen.type == 1073741826) {
                        String text = getText().trim();
                        GameCanvas.currentScreen.leftLabel = text.length() == 0 ? null : GameCanvas.resources.readEntry(49);
                        GameCanvas.currentScreen.dirtyFlags |= 48;
                        break;
                    }

                    if (GameCanvas.currentScreen.type == 536870915) {
                        String text = getText().trim();
                        GameCanvas.currentScreen.centerLabel = text.length() == 0 ? null : GameCanvas.resources.readEntry(49);
                        GameCanvas.currentScreen.dirtyFlags |= 48;
                    }
                    break;
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("ex: ").append(ex).toString());
                    ex.printStackTrace();
                    break;
                }
            case 10:
                result = handleCounterKeys();
                break;
            case 11:
                // maxValue holds the selector's timer key, so each tick steps index once: up for
                // modes 1 and 2, down for any other mode. Mode 2 wraps to 0 past the end, mode 1
                // stops its timer and stays on the last row, mode 4 wraps to the last row below 0,
                // and mode 3 stops at row 0. Example, three rows in mode 1: 0, 1, 2, then 3 is
                // pulled back to 2.
                if (BitFlags.isFlagSet(maxValue)) {
                    if (flags != 1 && flags != 2) {
                        index--;
                    } else {
                        index++;
                    }

                    result = 8;
                    if (index == rows.length) {
                        if (flags == 2) {
                            index = 0;
                            break;
                        }

                        if (flags == 1) {
                            Timers.stopTimer(timerId);
                            timerId = -1;
                            index--;
                        }
                        break;
                    }

                    if (index < 0) {
                        if (flags == 4) {
                            index = rows.length - 1;
                            break;
                        }

                        if (flags == 3) {
                            index++;
                            Timers.stopTimer(timerId);
                        }
                    }
                }
                break;
            case 12: {
                // Frames advance on timer flag 56 unless flag 17 is set. Frame f's pairs start at
                // byte f*count*2, so with count 3, frame 2 reads bytes 12 to 17. Once that start
                // passes the data, the timer is stopped and gameState set to 10; because timerId
                // then becomes -1, this happens only once.
                if (BitFlags.isFlagSet(17) || !BitFlags.isFlagSet(56)) {
                    break;
                }

                if (GameCanvas.overlayVisible) {
                    GameCanvas.setOverlay(false);
                }

                result = 8;
                index++;
                byte[] frameData = data;
                int frame = index;
                int count = values.length;
                int offset;
                if ((offset = frame * count << 1) < frameData.length - 1) {
                    for (int i = 0; i < count; ++i) {
                        int image = GameCanvas.blue(values[i]);
                        int x = GameCanvas.unsignedByte(frameData[offset++]);
                        int y = GameCanvas.unsignedByte(frameData[offset++]);
                        values[i] = GameCanvas.packRgb(image, x, y);
                    }

                    GameCanvas.dirtyRect.union(bounds);
                    break;
                }

                if (timerId >= 0) {
                    Timers.stopTimer(timerId);
                    timerId = -1;
                    GameCanvas.gameState = 10;
                }
                break;
            }
            default:
                return 4;
        }

        if (result == 16) {
            return 16;
        }

        if (result == 8) {
            if (parent != null) {
                area.union(parent);
            }
            GameCanvas.dirtyRect.union(area);
        }

        return result;
    }

    /**
     * Counters react by flag. With flag 8 and flag 2, keys 14 and 15 move index by limit inside
     * lastKey..maxValue, and going past an end returns 16 with the sound cancelled. With flag 8
     * and flag 1, keys 12 and 13 do the same, also show or hide arrow widgets 333 and 332 at the
     * ends, and write the value as time into linked. Flag 4 makes a countdown driven by timer flag
     * 46 and reversed by flag 47.
     */
    private final int handleCounterKeys() {
        int result = 4;
        int newIndex = index;
        int step = this.limit;
        if ((flags & 8) != 0) {
            if ((flags & 2) != 0) {
                if (BitFlags.isFlagSet(14)) {
                    newIndex -= step;
                    result = 8;
                    GameCanvas.pendingSound = 12;
                } else if (BitFlags.isFlagSet(15)) {
                    newIndex += step;
                    result = 8;
                    GameCanvas.pendingSound = 13;
                }

                if (newIndex >= lastKey && newIndex <= maxValue) {
                    index = newIndex;
                } else {
                    result = 16;
                    GameCanvas.pendingSound = -1;
                }
            }

            if ((flags & 1) != 0) {
                if (BitFlags.isFlagSet(12)) {
                    Widget arrow;
                    if (index == lastKey && (arrow = GameCanvas.currentScreen.findById(333)) != null) {
                        arrow.visible = true;
                    }

                    index += step;
                    if (index > maxValue) {
                        index = maxValue;
                        GameCanvas.pendingSound = -1;
                        return 16;
                    }

                    Widget otherArrow;
                    if (index == maxValue && (otherArrow = GameCanvas.currentScreen.findById(332)) != null) {
                        otherArrow.visible = false;
                    }

                    result = 8;
                    if (linked != null) {
                        linked.setBytes(GameCanvas.formatTime(index));
                    }
                } else if (BitFlags.isFlagSet(13)) {
                    Widget arrow;
                    if (index == maxValue && (arrow = GameCanvas.currentScreen.findById(332)) != null) {
                        arrow.visible = true;
                    }

                    index -= this.limit;
                    if (index < lastKey) {
                        index = lastKey;
                        GameCanvas.pendingSound = -1;
                        return 16;
                    }

                    Widget otherArrow;
                    if (index == lastKey && (otherArrow = GameCanvas.currentScreen.findById(333)) != null) {
                        otherArrow.visible = false;
                    }

                    result = 8;
                    if (linked != null) {
                        linked.setBytes(GameCanvas.formatTime(index));
                    }
                }
            }
        }

        if ((flags & 4) != 0) {
            if (BitFlags.isFlagSet(46)) {
                if (GameCanvas.overlayVisible) {
                    GameCanvas.setOverlay(false);
                }

                index += this.limit;
                // With flag 4, index counts up toward maxValue - lastKey. pendingSound 3 is set
                // when the remaining amount is an exact thousand from 2000 to 6000.
                if ((maxValue - lastKey - index) / 1000 <= 6 && (maxValue - lastKey - index) % 1000 == 0 && (maxValue - lastKey - index) / 1000 > 1) {
                    GameCanvas.pendingSound = 3;
                }

                // With under 100 left, unless a widget with id 251 follows to take over, the music
                // stops and the static timedOut is set.
                if (maxValue - lastKey - index < 100 && nextSibling.id != 251) {
                    try {
                        GameCanvas.musicPlayer.stop();
                        GameCanvas.pendingSound = -1;
                        timedOut = true;
                    } catch (MediaException ex) {
                    }
                }

                // Past the total, index is clamped and the timer stopped. A following sibling with
                // id 251 then takes its parent's focus and starts its own countdown, chaining the
                // two.
                if (index > maxValue - lastKey) {
                    index = maxValue - lastKey;
                    if (timerId != -1) {
                        Timers.stopTimer(timerId);
                        timerId = -1;
                    }

                    if (nextSibling.id == 251) {
                        parent.focusChild = nextSibling;
                        parent.focusChild.startTimer();
                    }
                }

                // Fires a cue a few times per countdown. rounds is (total/1000 - 5)/interval. With
                // total 60000 and interval 14 that is 55/14 = 3, the period is 14 + (55 % 14)/3 =
                // 18, and the cue fires while index/1000 is 0, 18 or 36, all below 55 - 14 = 41. A
                // widget whose id is not 251 also fires it on reaching the total.
                int interval = GameCanvas.isQuestion ? 15 : 14;
                int rounds;
                if ((rounds = ((maxValue - lastKey) / 1000 - 5) / interval) > 1
                        && index / 1000 % (interval + ((maxValue - lastKey) / 1000 - 5) % interval / rounds) == 0
                        && index / 1000 < (maxValue - lastKey) / 1000 - 5 - interval || id != 251 && index == maxValue - lastKey) {
                    if (maxValue - lastKey - index < 50 && GameCanvas.lastSoundId == 3) {
                        try {
                            GameCanvas.musicPlayer.stop();
                        } catch (MediaException ex) {
                        }
                    }

                    // The cue becomes flag 58 only when widget 250's maxValue in thousands is at
                    // least 5 plus the interval; otherwise any pending sound is cancelled.
                    if (GameCanvas.currentScreen.findById(250).maxValue / 1000 < 5 + (GameCanvas.isQuestion ? 15 : 14)) {
                        GameCanvas.pendingSound = -1;
                    } else {
                        BitFlags.setFlag(58);
                    }
                }

                // linked shows (maxValue - index)/1000 as time, and its own linked shows resource
                // 101 followed by the percent left: a total of 60000 with index 15000 gives 100 -
                // 25 = 75.
                if (linked != null) {
                    linked.setBytes(GameCanvas.formatTime((maxValue - index) / 1000));
                    if (linked.linked != null) {
                        int percent = 100 - 100 * index / (maxValue - lastKey);
                        linked.linked.setBytes(GameCanvas.concatBytes(GameCanvas.resources.readEntry(101), new StringBuffer().append("").append(percent).toString().getBytes()));
                    }
                }

                return 8;
            }

            // Flag 47 runs the count back toward lastKey and stops the timer there.
            if (BitFlags.isFlagSet(47)) {
                index -= this.limit;
                if (index < lastKey) {
                    index = lastKey;
                    if (timerId != -1) {
                        Timers.stopTimer(timerId);
                        timerId = -1;
                    }
                }

                return 8;
            }
        }

        return result;
    }

    /**
     * Maps the first set key flag to a keyChars row: flags 1 to 9 give rows 0 to 8, flag 10 gives
     * row 9, flag 0 gives row 10 and flag 11 gives row 11. With none set it gives -1. The result
     * is also left in pressedKey.
     */
    private final int readDigitKey() {
        pressedKey = -1;
        if (BitFlags.isFlagSet(1)) {
            pressedKey = 0;
        } else if (BitFlags.isFlagSet(2)) {
            pressedKey = 1;
        } else if (BitFlags.isFlagSet(3)) {
            pressedKey = 2;
        } else if (BitFlags.isFlagSet(4)) {
            pressedKey = 3;
        } else if (BitFlags.isFlagSet(5)) {
            pressedKey = 4;
        } else if (BitFlags.isFlagSet(6)) {
            pressedKey = 5;
        } else if (BitFlags.isFlagSet(7)) {
            pressedKey = 6;
        } else if (BitFlags.isFlagSet(8)) {
            pressedKey = 7;
        } else if (BitFlags.isFlagSet(9)) {
            pressedKey = 8;
        } else if (BitFlags.isFlagSet(10)) {
            pressedKey = 9;
        } else if (BitFlags.isFlagSet(0)) {
            pressedKey = 10;
        } else if (BitFlags.isFlagSet(11)) {
            pressedKey = 11;
        }

        return pressedKey;
    }

    /**
     * Checks the digit just placed at pos against the mask group it belongs to; true accepts. It
     * walks back over the '#' or '*' places before pos to find the group start, then compares that
     * span of text with the same span of minText and maxText. With mask "##/##" and limits "00.00"
     * and "23.59", pos 0 checks one digit in 0..2, pos 1 two digits in 00..23, pos 3 one digit in
     * 0..5, and pos 4 two digits in 00..59. A non-digit found during the walk accepts at once.
     */
    private final boolean matchesMask( String text, int pos ) {
        pos++;
        int start = pos;
        while (--start > 0 && (mask.charAt(start - 1) == '#' || mask.charAt(start - 1) == '*')) {
            if (text.charAt(start) < '0' || text.charAt(start) > '9') {
                return true;
            }
        }

        int minimum = Integer.valueOf(minText.substring(start, pos));
        int maximum = Integer.valueOf(maxText.substring(start, pos));
        int entered = Integer.valueOf(text.substring(start, pos));
        if (minimum <= entered && entered <= maximum) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the characters one keypad row can produce in the given input mode, in keyChars
     * order, or "" for no key or when nothing is allowed. Row 6 ("pqrs7") gives "pqrs" in mode 0
     * with flag 1 and "7" in mode 2 with flag 2; row 9 ("*") gives nothing in any mode.
     */
    private final String keyLetters( int key, int mode ) {
        String letters = "";
        if (key == -1) {
            return "";
        } else {
            int count;
            if ((count = keyChars[key].length()) == 0) {
                return "";
            } else {
                for (int i = 0; i < count; ++i) {
                    char ch = keyChars[key].charAt(i);
                    // inputMode 0 gives lower-case letters (needs flag 1), 1 gives upper-case
                    // and 2 gives digits (needs flag 2). Key 10 adds a space with flag 4; key 0
                    // adds its punctuation with flag 64 outside digit mode. Key 1 in mode 1 yields
                    // "ABC".
                    if ((flags & 1) != 0 && mode == 0 || mode == 1) {
                        if (key >= 1 && key <= 8 && (ch < '0' || ch > '9')) {
                            if (mode == 0) {
                                letters = new StringBuffer().append(letters).append(ch).toString();
                            } else if (mode == 1) {
                                letters = new StringBuffer().append(letters).append(Character.toUpperCase(ch)).toString();
                            }
                        } else if (ch == ' ' && (flags & 4) != 0) {
                            letters = new StringBuffer().append(letters).append(ch).toString();
                        }
                    }

                    if (mode == 2 && (flags & 2) != 0 && ch >= '0' && ch <= '9') {
                        letters = new StringBuffer().append(letters).append(ch).toString();
                    }

                    if (key == 0 && (flags & 64) != 0 && mode != 2 && ch != '1') {
                        letters = new StringBuffer().append(letters).append(ch).toString();
                    }
                }

                return letters;
            }
        }
    }

    // Multi-tap text entry: cursor movement, deletion and character input.
    private final int handleTextKeys() {
        // Handles a text input in a fixed order. Timer ticks for blinking and tap timeout come
        // first. Then, only on key flag 40, it handles a mode change (flag 11), delete (-16),
        // cursor moves (14 and 15, plus 12 and 13 in multi-line mode) and finally character keys.
        // freshInput is true when no multi-tap character is open, so the next digit key inserts a
        // new character instead of cycling the last one.
        int result = 4;
        if (GameCanvas.altKeys) {
            GameCanvas.altKeys = false;
        }

        Timers.resumeTimer(timerId);
        // While no multi-tap character is open, each blink tick re-arms the 500 timer and toggles
        // the cursor.
        if (BitFlags.isFlagSet(41) && freshInput) {
            Timers.setTimer(timerId, 0, 500, 41, false);
            cursorOn = !cursorOn;
            GameCanvas.dirtyRect.union(bounds);
        }

        // On tap timeout, the open multi-tap character is committed by setting freshInput, and the
        // cursor shows and blinks again.
        if (BitFlags.isFlagSet(42)) {
            cursorOn = true;
            Timers.setTimer(timerId, 0, 500, 41, false);
            Timers.resumeTimer(timerId);
            freshInput = true;
            result = 8;
        }

        if (!BitFlags.isFlagSet(40)) {
            return result;
        }

        int oldIndex = index;
        // Flag 11 cycles inputMode 0, 1, 2, 0 and shows the matching resource 27, 28 or 29 in
        // widget 456. lastKey is cleared so the next key starts a new character, even if it is the
        // same key.
        if (BitFlags.isFlagSet(11)) {
            GameCanvas.inputMode = (GameCanvas.inputMode + 1) % 3;
            Widget modeLabel;
            if ((modeLabel = GameCanvas.currentScreen.findById(456)) != null) {
                byte[] modeText = null;
                switch (GameCanvas.inputMode) {
                    case 0:
                        modeText = GameCanvas.resources.readEntry(27);
                        break;
                    case 1:
                        modeText = GameCanvas.resources.readEntry(28);
                        break;
                    case 2:
                        modeText = GameCanvas.resources.readEntry(29);
                        break;
                    default:
                        break;
                }

                modeLabel.setBytes(modeText);
                GameCanvas.dirtyRect.union(modeLabel);
            }

            if (!freshInput) {
                cursorOn = true;
                freshInput = true;
                Timers.setTimer(timerId, 0, 500, 41, false);
                Timers.resumeTimer(timerId);
            }

            lastKey = -1;
            Timers.setTimer(tapTimerId, 0, 1000, 42, false);
            Timers.resumeTimer(tapTimerId);
            return 8;
        }

        if (BitFlags.isFlagSet(-16)) {
            // Delete returns 16 when nothing changes, as at index 0. Flag 32 clears the whole
            // selected text. Otherwise the byte before the cursor is removed by shifting the rest
            // left: "abcd" with index 2 becomes "acd" with length 3 and index 1.
            int deleteResult = 16;
            if ((flags & 32) != 0) {
                length = 0;
                flags &= ~32;
                deleteResult = 8;
            } else if (index > 0) {
                int pos = index;
                while (pos != length) {
                    data[pos - 1] = data[pos++];
                }

                length--;
                index--;
                // Multi-line inputs rewrap and size both the parent's container and this widget to
                // at least one line. position is then set to the first line whose end offset
                // reaches index, and the container scrolls down a line when that line is above the
                // view.
                if ((flags & 192) != 0) {
                    lineCount = wrapText(getText().getBytes(), fontId);
                    parent.container.height = (lineCount == 0 ? 1 : lineCount) * GameCanvas.fontHeight(fontId);
                    position = 0;
                    while (lineOffsets[position + 1] < index) {
                        position++;
                    }

                    setSizeIfValid(-1, (lineCount == 0 ? 1 : lineCount) * GameCanvas.fontHeight(fontId));
                    if (GameCanvas.fontHeight(fontId) * (position + 1) + parent.container.top < GameCanvas.fontHeight(fontId)) {
                        parent.container.offset(0, GameCanvas.fontHeight(fontId));
                    }
                }

                cursorOn = true;
                freshInput = true;
                Timers.setTimer(timerId, 0, 500, 41, false);
                Timers.resumeTimer(timerId);
                deleteResult = 8;
            }

            Widget counter;
            // Widget 457 shows the space left, data.length - length, through resource 26; a
            // capacity of 20 with 5 used shows 15.
            if (deleteResult == 8 && (counter = GameCanvas.currentScreen.findById(457)) != null) {
                counter.setBytes(GameCanvas.loadFormatted(26, data.length - length));
                GameCanvas.dirtyRect.union(counter);
            }

            return deleteResult;
        }

        if (BitFlags.isFlagSet(14)) {
            if ((flags & 32) != 0) {
                flags &= ~32;
            }

            // Masked fields (flag 16) skip separator places: with "##/##", moving back from 3
            // passes 2 ('/') and stops at 1. Going below 0 restores the old index and returns 16.
            do {
                index--;
            } while ((flags & 16) != 0 && index >= 0 && mask.charAt(index) != '#' && mask.charAt(index) != '*');

            if (index < 0) {
                index = oldIndex;
                return 16;
            }

            // Reaching a line's start offset moves the cursor to the previous line, and the
            // container scrolls down a line if that line is above the view.
            if ((flags & 192) != 0 && index == lineOffsets[position]) {
                position--;
            }

            if (position < 0) {
                position = 0;
            }

            if (GameCanvas.fontHeight(fontId) * (position + 1) + parent.container.top < GameCanvas.fontHeight(fontId)) {
                parent.container.offset(0, GameCanvas.fontHeight(fontId));
            }

            cursorOn = true;
            Timers.setTimer(timerId, 0, 500, 41, false);
            Timers.resumeTimer(timerId);
            return 8;
        }

        if (BitFlags.isFlagSet(15)) {
            if ((flags & 32) != 0) {
                flags &= ~32;
            }

            // Forward moves skip separators the same way (from 1 they pass 2 and stop at 3) and
            // may not go past length.
            do {
                index++;
            } while ((flags & 16) != 0 && index < data.length - 1 && mask.charAt(index) != '#' && mask.charAt(index) != '*');

            if (index > length) {
                index = oldIndex;
                return 16;
            }

            // Passing a line's end offset moves the cursor to the next line; the container scrolls
            // up a line when the cursor's line would fall below the parent.
            if ((flags & 192) != 0 && index == lineOffsets[position + 1] + 1) {
                position++;
            }

            if (GameCanvas.fontHeight(fontId) * (position + 1) + parent.container.top > parent.height) {
                parent.container.offset(0, -GameCanvas.fontHeight(fontId));
            }

            cursorOn = true;
            Timers.setTimer(timerId, 0, 500, 41, false);
            Timers.resumeTimer(timerId);
            return 8;
        }

        if (BitFlags.isFlagSet(12) && (flags & 192) != 0) {
            if ((flags & 32) != 0) {
                flags &= ~32;
            }

            if (position > 0) {
                int cursorX = (width - GameCanvas.rangeWidth(data, lineOffsets[position] + 1, lineOffsets[position + 1], fontId) >> 1)
                        + GameCanvas.rangeWidth(data, lineOffsets[position] + 1, index, fontId);
                position--;
                int lineStart;
                if (position == 0) {
                    lineStart = lineOffsets[position];
                } else {
                    lineStart = lineOffsets[position] + 1;
                }

                int x = width - GameCanvas.rangeWidth(data, lineStart, lineOffsets[position + 1], fontId) >> 1;
                int column = 0;
                // find the column on the new line closest to the old cursor x
                scan: {
                    if (x < cursorX) {
                        do {
                            if (column >= lineOffsets[position + 1] - lineStart) {
                                break scan;
                            }
                            column++;
                        } while ((x += GameCanvas.charWidth(data[lineStart + column - 1], fontId)) <= cursorX);

                        if (x - GameCanvas.charWidth(data[lineStart + column - 1], fontId) / 2 >= cursorX) {
                            column--;
                        }
                    }
                }

                index = lineStart + column;
                if (index > lineOffsets[position + 1]) {
                    index = lineOffsets[position + 1];
                }

                if (GameCanvas.fontHeight(fontId) * (position + 1) + parent.container.top < GameCanvas.fontHeight(fontId)) {
                    parent.container.offset(0, GameCanvas.fontHeight(fontId));
                }

                cursorOn = true;
                Timers.setTimer(timerId, 0, 500, 41, false);
                Timers.resumeTimer(timerId);
                return 8;
            }

            return 16;
        }

        if (BitFlags.isFlagSet(13) && (flags & 192) != 0) {
            if ((flags & 32) != 0) {
                flags &= ~32;
            }

            // Moving down a line works the same way, and returns 16 when the current line already
            // ends at length.
            if (lineOffsets[position + 1] < length) {
                int cursorX;
                if (position == 0) {
                    cursorX = (width - GameCanvas.rangeWidth(data, lineOffsets[position], lineOffsets[position + 1], fontId) >> 1)
                            + GameCanvas.rangeWidth(data, lineOffsets[position], index, fontId);
                } else {
                    cursorX = (width - GameCanvas.rangeWidth(data, lineOffsets[position] + 1, lineOffsets[position + 1], fontId) >> 1)
                            + GameCanvas.rangeWidth(data, lineOffsets[position] + 1, index, fontId);
                }

                position++;
                int x = width - GameCanvas.rangeWidth(data, lineOffsets[position] + 1, lineOffsets[position + 1], fontId) >> 1;
                int column = 0;
                scan: {
                    if (x < cursorX) {
                        do {
                            if (column >= lineOffsets[position + 1] - lineOffsets[position] - 1) {
                                break scan;
                            }
                            column++;
                        } while ((x += GameCanvas.charWidth(data[lineOffsets[position] + 1 + column - 1], fontId)) <= cursorX);

                        if (x - GameCanvas.charWidth(data[lineOffsets[position] + 1 + column - 1], fontId) / 2 >= cursorX) {
                            column--;
                        }
                    }
                }

                index = lineOffsets[position] + 1 + column;
                if (index > lineOffsets[position + 1]) {
                    index = lineOffsets[position + 1];
                }

                if (GameCanvas.fontHeight(fontId) * (position + 1) + parent.container.top > parent.height) {
                    parent.container.offset(0, -GameCanvas.fontHeight(fontId));
                }

                cursorOn = true;
                Timers.setTimer(timerId, 0, 500, 41, false);
                Timers.resumeTimer(timerId);
                return 8;
            }

            return 16;
        }

        // Digit keys: flag 32 first empties the selected text. Pressing the key of the open
        // character again, while it has more than one letter and no timeout has committed it,
        // cycles that character in place, with maxValue as the letter index, so "abc" gives a, b,
        // c, a. After a timeout, the same key starts a new character at letter 0.
        if ((pressedKey = readDigitKey()) != -1) {
            if ((flags & 32) != 0) {
                length = 0;
                flags &= ~32;
            }

            if (pressedKey == lastKey) {
                if (pending.length() > 1) {
                    if (!freshInput) {
                        // same key pressed again: cycle the last character
                        maxValue = (maxValue + 1) % pending.length();
                        char ch = pending.charAt(maxValue);
                        data[index - 1] = (byte) ch;
                        cursorOn = false;
                        Timers.setTimer(tapTimerId, 0, 1000, 42, false);
                        Timers.resumeTimer(tapTimerId);
                        return 8;
                    }

                    maxValue = 0;
                }
            } else {
                // A different key on a full unmasked field returns 16; otherwise its letters for
                // the current inputMode become pending.
                if (length == data.length && (flags & 16) == 0) {
                    return 16;
                }

                pending = keyLetters(pressedKey, GameCanvas.inputMode);
                lastKey = pressedKey;
                maxValue = 0;
            }

            // Returns 16 when the buffer is full, except in a masked field with the cursor inside
            // the text, or when the key has no letters in this mode.
            if (length >= data.length && ((flags & 16) == 0 || index >= length) || pending.length() <= 0) {
                return 16;
            }

            // Inserts the first letter at index into a new copy and shifts the rest right by one,
            // so the byte at the end of the buffer falls off. The copy is checked before it
            // replaces data, so a rejected character leaves the text as it was.
            byte[] newData = new byte[data.length];
            System.arraycopy(data, 0, newData, 0, index);
            char ch = pending.charAt(0);
            newData[index] = (byte) ch;
            System.arraycopy(data, index, newData, index + 1, data.length - (index + 1));
            // Time fields reject copies that validateTime flags, and masked fields reject a digit
            // outside its group's range.
            if ((flags & 8) != 0 && validateTime(newData)) {
                return 16;
            }

            if ((flags & 16) != 0 && !matchesMask(new String(newData), index)) {
                return 16;
            }

            // A full masked field keeps its length, as the last byte falls off.
            if (length < data.length) {
                length++;
            }
            data = newData;
            Timers.setTimer(tapTimerId, 0, 1000, 42, false);
            Timers.resumeTimer(tapTimerId);
            cursorOn = false;
            freshInput = false;

            // The cursor advances past the new character and, in masked fields, past separators,
            // so typing at 1 in "##/##" lands at 3. The tap timer was just restarted, so the
            // character stays open for cycling.
            do {
                index++;
            } while ((flags & 16) != 0 && index < data.length - 1 && mask.charAt(index) != '#' && mask.charAt(index) != '*');

            // Multi-line inputs rewrap and resize as for delete, and scroll the container up a
            // line if the cursor's line falls below the parent.
            if ((flags & 192) != 0) {
                lineCount = wrapText(getText().getBytes(), fontId);
                parent.container.height = lineCount * GameCanvas.fontHeight(fontId);
                position = 0;
                while (lineOffsets[position + 1] < index) {
                    position++;
                }

                setSizeIfValid(-1, lineCount * GameCanvas.fontHeight(fontId));
                if (GameCanvas.fontHeight(fontId) * (position + 1) + parent.container.top > parent.height) {
                    parent.container.offset(0, -GameCanvas.fontHeight(fontId));
                }
            }

            Widget counter;
            if ((counter = GameCanvas.currentScreen.findById(457)) != null) {
                counter.setBytes(GameCanvas.loadFormatted(26, data.length - length));
                GameCanvas.dirtyRect.union(counter);
            }

            return 8;
        }

        // When no key was handled, the area is repainted with the cursor hidden and 4 is returned.
        GameCanvas.dirtyRect.union(bounds);
        cursorOn = false;
        return 4;
    }

    /**
     * Makes the next digit key start a new character rather than cycle the open one.
     */
    public final void markFresh() {
        freshInput = true;
    }

    /**
     * Unlinks child from the sibling ring, disposes it with mode 1 and closes the gap in children.
     * Removing the focused child leaves focusChild null instead of moving focus. A child not in
     * the array is ignored.
     */
    public final void removeChild( Widget child ) {
        for (int i = 0; i < childCount; ++i) {
            if (children[i] == child) {
                if (focusChild == child) {
                    focusChild = null;
                }
                child.prevSibling.nextSibling = child.nextSibling;
                child.nextSibling.prevSibling = child.prevSibling;
                child.dispose(1);

                for (; i < childCount - 1; ++i) {
                    children[i] = children[i + 1];
                }

                --childCount;
                return;
            }
        }

    }

    /**
     * Appends child and links it into a circular ring: its next is children[0] and its previous is
     * the child added before it, so with A, B and C the ring runs A, B, C and back to A, and a
     * sole child links to itself. owner is cleared and parent set. The first selectable child
     * takes focus. The container is created at 0,0 with this group's size on first use, and grows
     * to cover each child.
     */
    public final void addChild( Widget child ) {
        child.owner = null;
        child.parent = this;
        children[childCount++] = child;
        if (focusChild == null && child.selectable) {
            focusChild = child;
        }

        child.nextSibling = children[0];
        int prevIndex;
        if ((prevIndex = childCount - 2) < 0) {
            prevIndex = 0;
        }

        child.prevSibling = children[prevIndex];
        child.prevSibling.nextSibling = child;
        child.nextSibling.prevSibling = child;
        if (container == null) {
            container = new Rect(this);
            container.setPosition(0, 0);
        }

        container.union(child);
        // With an arrow image in state, a child whose bottom plus container.left passes the
        // group's height turns on the lower-arrow bit.
        if ((state & 255) != 0 && child.getBottom() + container.left > height) {
            state |= 33554432;
        }

        // Text children with limit bit 8 are centred vertically when they are shorter than the
        // group.
        if (child.kind == 4 && (child.limit & 8) != 0 && child.height < height) {
            child.alignWithin(this, 32);
        }

    }

    /**
     * Recomputes a group's arrow bits after navigation: 16777216 while the container is scrolled
     * above the top, and 33554432 while its bottom lies below the group's height. Each of the two
     * masks clears only its own bit.
     */
    public final void updateOverflow() {
        if (kind != 1) {
            return;
        }

        if (container == null) {
            return;
        }

        if (container.top < 0) {
            state |= 16777216;
        } else {
            state &= 0xfeffffff;
        }

        if (container.getBottom() > height) {
            state |= 33554432;
            return;
        }

        state &= 0xfdffffff;
    }

    /**
     * Handles group navigation; flag 44 only forces a repaint. With a focused child and key flag
     * 40, flag-32 lists move focus with keys 13 and 12 to the next or previous selectable sibling,
     * wrapping round the ring. Flag-64 rows do the same with keys 14 and 15, and return 16 for any
     * other key without passing it on. Groups without a focused child scroll their container by
     * one line of children[0]'s font, or by a page with flag 1024. Anything not handled goes to
     * the focused child.
     */
    private final int handleNavigation() {
        if (BitFlags.isFlagSet(44)) {
            return 8;
        }

        if (focusChild != null) {
            if (BitFlags.isFlagSet(40)) {
                if ((flags & 32) != 0) {
                    if (BitFlags.isFlagSet(13)) {
                        Widget next;
                        for (next = focusChild.nextSibling; next != focusChild && !next.selectable; next = next.nextSibling) {
                            ;
                        }

                        if (next == focusChild) {
                            return 8;
                        }

                        focusChild = next;
                        if (focusChild.selectable) {
                            // Scrolls just enough to show the new focus: with container.top -30,
                            // height 100 and a child bottom at 150, 150 is past 130, so the
                            // container moves to top -50. Flag Integer.MIN_VALUE animates this
                            // with a 500 tween instead of jumping.
                            if (focusChild.getBottom() > -container.top + height) {
                                if ((flags & Integer.MIN_VALUE) != 0) {
                                    GameCanvas.startTween(container, new Rect(container.left, height - focusChild.getBottom(), container.width, container.height), 5, 0, 500);
                                } else {
                                    container.setPosition(0, height - focusChild.getBottom());
                                }
                            } else if (focusChild.top < -container.top) {
                                if ((flags & Integer.MIN_VALUE) != 0) {
                                    GameCanvas.startTween(container, new Rect(0, -focusChild.top, container.width, container.height), 5, 0, 500);
                                } else {
                                    container.setPosition(0, -focusChild.top);
                                }
                            }
                        }

                        return 8;
                    }

                    if (BitFlags.isFlagSet(12)) {
                        Widget prev;
                        for (prev = focusChild.prevSibling; prev != focusChild && !prev.selectable; prev = prev.prevSibling) {
                            ;
                        }

                        if (prev == focusChild) {
                            return 8;
                        }

                        focusChild = prev;
                        if (focusChild.selectable) {
                            if (focusChild.top < -container.top) {
                                if ((flags & Integer.MIN_VALUE) != 0) {
                                    GameCanvas.startTween(container, new Rect(container.left, -focusChild.top, container.width, container.height), 5, 0, 500);
                                } else {
                                    container.setPosition(0, -focusChild.top);
                                }
                            } else if (focusChild.getBottom() > height - container.top) {
                                if ((flags & Integer.MIN_VALUE) != 0) {
                                    GameCanvas.startTween(container, new Rect(0, -focusChild.getBottom() + height, container.width, container.height), 5, 0, 500);
                                } else {
                                    container.setPosition(0, -focusChild.getBottom() + height);
                                }
                            }
                        }

                        GameCanvas.dirtyRect.union(this);
                        return 8;
                    }
                } else if ((flags & 64) != 0) {
                    if (BitFlags.isFlagSet(14)) {
                        // On this screen with cameraAvailable set, leaving the child with id 1000 slides
                        // panel 300 down by its own height and hides widget 457. Arriving at that
                        // child slides the panel back and shows 457 again.
                        if (GameCanvas.cameraAvailable && owner != null && owner.type == 536870916 && focusChild.id == 1000) {
                            Rect panel;
                            if ((panel = owner.findById(300)) != null && panel.top < 72) {
                                Rect target;
                                (target = new Rect(panel)).offset(0, target.height);
                                GameCanvas.startTween(panel, target, 1, 0, 300);
                                GameCanvas.dirtyRect.union(panel);
                            }

                            Widget counter;
                            if ((counter = GameCanvas.currentScreen.findById(457)) != null) {
                                counter.visible = false;
                            }
                        }

                        Widget prev;
                        for (prev = focusChild.prevSibling; prev != focusChild && !prev.selectable; prev = prev.prevSibling) {
                            ;
                        }

                        if (prev == focusChild) {
                            return 8;
                        }

                        // Flag 8 places the new child just left of the current one, at the same
                        // top.
                        if ((flags & 8) != 0) {
                            prev.setPosition(focusChild.left - prev.width, focusChild.top);
                        }

                        // When the new child lies past the visible left edge, the animated form
                        // slides both the current and the new child right by their own widths; the
                        // plain form moves the container to show it.
                        if (prev.left < -container.left) {
                            if ((flags & Integer.MIN_VALUE) != 0) {
                                Rect target;
                                (target = new Rect(focusChild)).offset(target.width, 0);
                                GameCanvas.startTween(focusChild, target, 5, 0, 500);
                                target.copyFrom(prev);
                                target.offset(target.width, 0);
                                GameCanvas.startTween(prev, target, 5, 0, 500);
                            } else {
                                container.setPosition(-prev.left, container.top);
                            }
                        } else if (prev.getRight() > width - container.left) {
                            if ((flags & Integer.MIN_VALUE) != 0) {
                                GameCanvas.startTween(container, new Rect(width - prev.getRight(), container.top, container.width, container.height), 5, 0, 500);
                            } else {
                                container.setPosition(width - prev.getRight(), container.top);
                            }
                        }

                        focusChild = prev;
                        GameCanvas.dirtyRect.union(this);
                        if (GameCanvas.cameraAvailable && owner != null && owner.type == 536870916 && focusChild.id == 1000) {
                            Rect panel;
                            if ((panel = GameCanvas.currentScreen.findById(300)) != null && panel.top > 72) {
                                Rect target;
                                (target = new Rect(panel)).offset(0, -target.height);
                                GameCanvas.startTween(panel, target, 1, 0, 300);
                            }

                            Widget counter;
                            if ((counter = GameCanvas.currentScreen.findById(457)) != null) {
                                counter.visible = true;
                            }
                        }

                        return 8;
                    }

                    if (BitFlags.isFlagSet(15)) {
                        if (GameCanvas.cameraAvailable && owner != null && owner.type == 536870916 && focusChild.id == 1000) {
                            Rect panel;
                            if ((panel = owner.findById(300)) != null && panel.top < 72) {
                                Rect target;
                                (target = new Rect(panel)).offset(0, target.height);
                                GameCanvas.startTween(panel, target, 1, 0, 300);
                                GameCanvas.dirtyRect.union(panel);
                            }

                            Widget counter;
                            if ((counter = GameCanvas.currentScreen.findById(457)) != null) {
                                counter.visible = false;
                            }
                        }

                        Widget next;
                        for (next = focusChild.nextSibling; next != focusChild && !next.selectable; next = next.nextSibling) {
                            ;
                        }

                        if (next == focusChild) {
                            return 8;
                        }

                        // Mirrors the left case: the new child is placed to the right, and both
                        // slide left when it lies past the right edge.
                        if ((flags & 8) != 0) {
                            next.setPosition(focusChild.getRight(), focusChild.top);
                        }

                        if (next.getRight() > -container.left + width) {
                            if ((flags & Integer.MIN_VALUE) != 0) {
                                Rect target;
                                (target = new Rect(focusChild)).offset(-target.width, 0);
                                GameCanvas.startTween(focusChild, target, 5, 0, 500);
                                target.copyFrom(next);
                                target.offset(-target.width, 0);
                                GameCanvas.startTween(next, target, 5, 0, 500);
                            } else {
                                container.setPosition(width - next.getRight(), container.top);
                            }
                        } else if (next.left < -container.left) {
                            if ((flags & Integer.MIN_VALUE) != 0) {
                                GameCanvas.startTween(container, new Rect(-next.left, container.top, container.width, container.height), 5, 0, 500);
                            } else {
                                container.setPosition(-next.left, container.top);
                            }
                        }

                        focusChild = next;
                        if (GameCanvas.cameraAvailable && owner != null && owner.type == 536870916 && focusChild.id == 1000) {
                            Rect panel;
                            if ((panel = GameCanvas.currentScreen.findById(300)) != null && panel.top > 72) {
                                Rect target;
                                (target = new Rect(panel)).offset(0, -target.height);
                                GameCanvas.startTween(panel, target, 1, 0, 300);
                            }

                            Widget counter;
                            if ((counter = GameCanvas.currentScreen.findById(457)) != null) {
                                counter.visible = true;
                            }
                        }

                        GameCanvas.dirtyRect.union(this);
                        return 8;
                    }

                    return 16;
                }
            }
        } else if (BitFlags.isFlagSet(40)) {
            // Content no taller than the group cannot scroll.
            if (container.height <= height) {
                return 16;
            }

            // Scrolls the content up a line (a page minus one line with flag 1024), then clamps so
            // the content bottom stops at the group's bottom: with height 100, a line of 10 and a
            // container bottom of 105, the bottom first goes to 95, then back to 100.
            if (BitFlags.isFlagSet(13)) {
                if (container.getBottom() - height > 0) {
                    if ((flags & 1024) != 0) {
                        container.offset(0, -(height - GameCanvas.fontHeight(children[0].fontId)));
                    } else {
                        container.offset(0, -GameCanvas.fontHeight(children[0].fontId));
                    }

                    if (container.getBottom() < height) {
                        container.offset(0, height - container.getBottom());
                    }

                    GameCanvas.dirtyRect.union(this);
                    return 8;
                }

                return 16;
            }

            // Scrolls back toward the top the same way, clamping container.top at 0.
            if (BitFlags.isFlagSet(12)) {
                if (container.top < 0) {
                    if ((flags & 1024) != 0) {
                        container.offset(0, height - GameCanvas.fontHeight(children[0].fontId));
                    } else {
                        container.offset(0, GameCanvas.fontHeight(children[0].fontId));
                    }

                    if (container.top > 0) {
                        container.offset(0, -container.top);
                    }

                    GameCanvas.dirtyRect.union(this);
                    return 8;
                }

                return 16;
            }
        }

        // Keys not used for navigation go down to the focused child, which may itself be a group.
        if (focusChild != null) {
            return focusChild.handleInput();
        }

        return 4;
    }

    /**
     * Returns true to reject. For a kind 5 time field, it reads hours from bytes 0-1 and minutes
     * from bytes 3-4, and rejects hours outside 0..23, minutes outside 0..59 or non-digits:
     * "23.59" passes, while "24.00" and "1a.00" are rejected. Any other widget is rejected
     * outright.
     */
    public final boolean validateTime( byte[] text ) {
        if (kind == 5 && (flags & 8) != 0) {
            try {
                byte[] digits = new byte[2];
                digits[0] = text[0];
                digits[1] = text[1];
                int hours = Integer.valueOf(new String(digits));
                digits[0] = text[3];
                digits[1] = text[4];
                int minutes = Integer.valueOf(new String(digits));
                if (hours < 0 || hours > 23) {
                    return true;
                }

                if (minutes < 0 || minutes > 59) {
                    return true;
                }

                return false;
            } catch (NumberFormatException ex) {
                return true;
            }
        }

        return true;
    }

    /**
     * Child slots, 45 for groups; only the first childCount are used, and removeChild keeps them
     * packed.
     */
    public Widget[] children;

    public int childCount = 0;

    /**
     * Child that receives keys and shows the focus marker; with group flag 128, it is the only
     * child painted.
     */
    public Widget focusChild = null;

    /**
     * Circular sibling links set by addChild; a lone child points at itself.
     */
    public Widget nextSibling = null;

    public Widget prevSibling = null;

    /**
     * A group's scrollable content rect in the group's coordinates. A negative top or left means
     * the children are scrolled up or left, and getBounds adds this offset to each child.
     */
    public Rect container = null;

    /**
     * Matched by findById and by the id tests in dispose and the input handlers.
     */
    public int id;

    /**
     * Screen of a top-level widget; addChild sets it to null, so only root widgets consult it.
     */
    public Screen owner;

    public int lineCount;

    /**
     * Widget whose text a counter rewrites with its value; its own linked field can carry a second
     * display.
     */
    public Widget linked;

    /**
     * Break offsets from wrapText; line n spans entries n and n+1.
     */
    private int[] lineOffsets;

    /**
     * Cursor byte for inputs, current row for selectors, frame number for animations and current
     * value for counters.
     */
    public int index;

    /**
     * Cursor line in multi-line inputs; packed text offset bytes for labels.
     */
    public int position;

    public boolean selectable;

    /**
     * Kind-specific option bits; selectors hold their mode number here instead.
     */
    public int flags;

    /**
     * Text bytes, an input's fixed-capacity buffer, or an animation's frame position bytes.
     */
    public byte[] data;

    /**
     * Number of bytes in use in an input's buffer.
     */
    public int length;

    /**
     * Whether the input cursor is drawn; the blink timer toggles it.
     */
    private boolean cursorOn;

    public boolean visible = true;

    /**
     * Id of the blink, selector, animation or counter timer; -1 when there is none.
     */
    public int timerId = -1;

    /**
     * Tap-timeout timer of an input.
     */
    private int tapTimerId = -2;

    /**
     * Result of getBounds, reused between calls; the paint methods read it after getBounds fills
     * it.
     */
    private Rect bounds = new Rect();

    /**
     * Reused per kind: a selector's timer period, a counter's cell spacing, or the number of
     * visible lines computed while painting text.
     */
    public int span;

    /**
     * Set by a counter countdown nearing its end; being static, it is shared by every widget.
     */
    public static boolean timedOut = false;

    // characters cycled through by each keypad key
    private static final String[] keyChars = {".,?!'-;:()1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9",
            "*", " 0", "#"};

    /**
     * Chooses the painter and handler: 1 group, 4 text or fill, 5 input, 7 icons, 9 label, 10
     * counter, 11 selector, 12 animation.
     */
    public int kind;

    /**
     * True when no multi-tap character is open for cycling.
     */
    private boolean freshInput = true;

    public Widget parent;

    /**
     * Background colour; the default 16711935 means no fill for the text, input and group
     * painters.
     */
    public int color = 16711935;

    /**
     * Last keypad row read by readDigitKey, or -1 for none.
     */
    private int pressedKey = 0;

    /**
     * Letters that the open multi-tap key cycles through.
     */
    private String pending = "";

    /**
     * keyChars row of the open multi-tap character, -1 after a mode change; counters store their
     * minimum here instead.
     */
    private int lastKey = -1;

    /**
     * Group arrow data: the image in the low byte plus the placement and visibility bits that
     * paintGroup reads.
     */
    public int state;

    /**
     * Per-place lower limits for masked time inputs, matched by position against mask.
     */
    public String minText;

    /**
     * Per-place upper limits for masked time inputs.
     */
    public String maxText;

    /**
     * Marks digit places with '#' or '*'; any other character is a separator the cursor skips.
     */
    public String mask;

    /**
     * Packed icon values: x in red, y in green, image in blue, transform in alpha.
     */
    public int[] values;

    /**
     * Selector rows of packed frames; index picks the row shown.
     */
    public int[][] rows;

    /**
     * Text alignment bits for kinds 4 and 9, or a counter's step and timer period.
     */
    public int limit = 1;

    /**
     * Counter maximum, selector timer key, or the letter index of an open multi-tap character.
     */
    public int maxValue;

    public int fontId;
}
