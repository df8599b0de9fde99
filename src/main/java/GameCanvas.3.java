import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Screens, fonts and saved data are all held in static fields; the saved data lives in the
 * "AMATruthOrDare" record store as four records.
 */
public final class GameCanvas extends Canvas implements Runnable, PlayerListener
{

    public static final int[][] images = new int[126][2];
    public static ResourceArchive resources;
    private static ResourceArchive altTextTable;
    public static ResourceArchive bankTexts;
    public static ResourceArchive entities[];
    public static ResourceArchive metrics;
    public static final Rect fullRect = new Rect(0, 0, 176, 220);
    public static Rect clipRect = new Rect(6, 15, 164, 178);
    public static boolean busy2 = false;
    public static int layout[];
    public static boolean dirty;
    public static int bankIndex;
    public static boolean actionPending;
    public static boolean busy3;
    public static boolean needsRedraw;
    private static byte slotData[][] = new byte[8][];
    private static int slotIds[] = new int[8];
    private static int counts[] = new int[8];
    private static boolean checked[] = new boolean[8];
    public static int frameCount2;
    public static int cursor2;
    public static int currentPage;
    private static final int counters[] = new int[3];
    private static byte fontBitmaps[][][] = new byte[3][][];
    private static int fontIndex;
    private static int animPhase;
    public static int cursor;
    public static byte dialogType = -1;
    public static byte stateCode = -1;
    private static Rect buttonRects[] = new Rect[21];
    private static int buttonValues[] = new int[21];
    private static boolean dialogOpen;
    public static boolean dialogVisible;

    public static final void drawText(byte text[], int start, int end, int x, int y, Graphics g, int font)
    {
        // The font value packs the font table in the bits above the low byte and the animation
        // phase in the low byte.
        fontIndex = font >> 8;
        animPhase = font & 0xff;
        int offset = 0;
        int glyph;
        // The first glyph's stored offset sets where drawing starts, so text can begin left or
        // right of x.
        if((glyph = glyphIndex((char)text[start], font)) != -1)
            offset = fontBitmaps[fontIndex][glyph][1];
        for(int pos = start; pos < end; pos++)
        {
            char c1;
            // CR and LF are skipped without advancing; a space advances by the font's space width
            // without drawing.
            if((c1 = (char)text[pos]) != '\r' && c1 != '\n')
            {
                if(c1 == ' ')
                    offset += counters[fontIndex];
                else
                    offset += drawGlyph(c1, x + offset, y, g, font);
            }
        }

    }

    public static final int textWidth(byte text[], int font)
    {
        return rangeWidth(text, 0, text.length, font);
    }

    public static final int rangeWidth(byte text[], int start, int end, int font)
    {
        int width = 0;
        for(int pos = start; pos < end; pos++)
        {
            char c1;
            if((c1 = (char)text[pos]) == ' ')
                width += counters[font >> 8];
            else
            {
                int glyph;
                if((glyph = glyphIndex(c1, font)) != -1)
                    width += fontBitmaps[font >> 8][glyph][2] + 1;
            }
        }

        return width;
    }

    public static final int charWidth(byte ch, int font)
    {
        if(ch == 32)
            return counters[font >> 8];
        // Unlike rangeWidth, the lookup is not checked for -1, so ch must be a space or a
        // character the font defines.
        int glyph = glyphIndex((char)ch, font);
        return fontBitmaps[font >> 8][glyph][2] + 1;
    }

    public static final byte[] concatBytes(byte first[], byte second[])
    {
        byte joined[] = new byte[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    /**
     * Minutes are not padded and seconds always take two digits: 125 gives "2:05" and 3600 gives
     * "60:00".
     */
    public static final byte[] formatTime(int seconds)
    {
        String text = "";
        text = (new StringBuffer()).append(text).append("").append(seconds / 60).append(":").toString();
        if(seconds % 60 < 10)
            text = (new StringBuffer()).append(text).append("0").toString();
        text = (new StringBuffer()).append(text).append(seconds % 60).toString();
        return text.getBytes();
    }

    private static final boolean initRecordStore()
    {
        RecordStore store = null;
        boolean existed = true;
        try
        {
            // A new store gives its records ids 1, 2, 3 and 4 in the order added. loadRecords and
            // saveRecords rely on those ids, so the four addRecord calls must stay in this order.
            if((store = RecordStore.openRecordStore("AMATruthOrDare", true)).getNumRecords() < 1)
            {
                // 112 bytes hold 8 slots of 10 name bytes plus 4 id bytes.
                byte slots[] = new byte[112];
                store.addRecord(slots, 0, slots.length);
                dirty = true;
                byte setting[] = new byte[1];
                store.addRecord(setting, 0, setting.length);
                Object spareEntry = null;
                byte firstData[] = new byte[2186];
                ResourceArchive firstArchive = entities[6] = new ResourceArchive(null);
                if(busy3)
                {
                    // With busy3 set, each pass appends two entries: the one just selected and the
                    // entry after it, read from entities[bankIndex] as the selection call left it.
                    for(int i = 0; i < 9; i++)
                    {
                        bankIndex = 0;
                        firstArchive.appendEntry(ResourceArchive.selectNextEntry());
                        firstArchive.appendEntry(entities[bankIndex].readEntry(ResourceArchive.currentIndex + 1));
                    }

                }
                firstArchive.serialize(firstData);
                store.addRecord(firstData, 0, firstData.length);
                byte secondData[] = new byte[2186];
                ResourceArchive secondArchive = entities[7] = new ResourceArchive(null);
                if(busy3)
                {
                    for(int i = 0; i < 9; i++)
                    {
                        bankIndex = 0;
                        secondArchive.appendEntry(ResourceArchive.selectNextRangeEntry());
                        secondArchive.appendEntry(entities[bankIndex].readEntry(ResourceArchive.currentIndex + 1));
                    }

                }
                secondArchive.serialize(secondData);
                store.addRecord(secondData, 0, secondData.length);
                existed = false;
            } else
            {
                existed = true;
            }
        }
        catch(RecordStoreException e) { }
        finally
        {
            try
            {
                store.closeRecordStore();
            }
            catch(Exception e) { }
        }
        // Returns true when records already existed. It also returns true when the store cannot be
        // opened or a write throws, because the flag starts as true and the exception is
        // swallowed.
        return existed;
    }

    private static final boolean loadRecords(int mask)
    {
        RecordStore store = null;
        try
        {
            // Opened without create, so initRecordStore must have run first; any failure is
            // swallowed and leaves the fields that were not yet read unchanged.
            store = RecordStore.openRecordStore("AMATruthOrDare", false);
            if((mask & 1) != 0)
            {
                // 8 slots, each 10 name bytes followed by 4 id bytes
                byte record[] = store.getRecord(1);
                int pos = 0;
                byte name[] = new byte[10];
                int spare = 0;
                for(int slot = 0; slot < 8; slot++)
                {
                    // A zero first byte marks an empty slot. Otherwise the name runs up to the
                    // first zero byte or the full 10 bytes.
                    if(record[pos] == 0)
                    {
                        slotData[slot] = null;
                    } else
                    {
                        System.arraycopy(record, pos, name, 0, 10);
                        int length;
                        for(length = 0; length < name.length && name[length] != 0; length++);
                        slotData[slot] = new byte[length];
                        System.arraycopy(name, 0, slotData[slot], 0, length);
                    }
                    pos += 10;
                    slotIds[slot] = 0;
                    slotIds[slot] |= unsignedByte(record[pos++]);
                    // Each byte is shifted and then masked to 0xff before being merged, so the
                    // order of shift and mask decides what lands in slotIds; keep it matched to
                    // the byte order written in saveRecords.
                    slotIds[slot] |= unsignedByte(record[pos++] << 8 & 0xff);
                    slotIds[slot] |= unsignedByte(record[pos++] << 16 & 0xff);
                    slotIds[slot] |= unsignedByte(record[pos++] << 32 & 0xff);
                    // Ids of 107 or more are replaced with -2.
                    if(slotIds[slot] >= 107)
                        slotIds[slot] = -2;
                }

            }
            if((mask & 2) != 0)
                dirty = store.getRecord(2)[0] == 1;
            if((mask & 4) != 0)
            {
                byte firstData[] = store.getRecord(3);
                entities[6] = new ResourceArchive(new ByteArrayInputStream(firstData));
                byte secondData[] = store.getRecord(4);
                entities[7] = new ResourceArchive(new ByteArrayInputStream(secondData));
            }
        }
        catch(Exception e) { }
        finally
        {
            if(store != null)
                try
                {
                    store.closeRecordStore();
                }
                catch(Exception e) { }
        }
        return false;
    }

    private static final boolean saveRecords(int mask)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("AMATruthOrDare", false);
            if((mask & 1) != 0)
            {
                byte slots[] = new byte[112];
                int pos = 0;
                for(int slot = 0; slot < 8; slot++)
                {
                    byte name[];
                    if((name = slotData[slot]) == null)
                    {
                        name = new byte[10];
                        for(int n = 0; n < name.length; n++)
                            name[n] = 0;

                    }
                    // Short names are padded with NUL characters so loadRecords finds the end at
                    // the first zero byte. Names are expected to fit the 10-byte slot.
                    if(name.length < 10)
                        name = padRight(new String(name), 10 - name.length).getBytes();
                    System.arraycopy(name, 0, slots, pos, name.length);
                    pos += 10;
                    slots[pos++] = (byte)(slotIds[slot] & 0xff);
                    slots[pos++] = (byte)(slotIds[slot] >> 8 & 0xff);
                    slots[pos++] = (byte)(slotIds[slot] >> 16 & 0xff);
                    slots[pos++] = (byte)(slotIds[slot] >> 32 & 0xff);
                }

                store.setRecord(1, slots, 0, slots.length);
            }
            if((mask & 2) != 0)
            {
                byte setting[] = new byte[1];
                setting[0] = (byte)(dirty ? 1 : 0);
                store.setRecord(2, setting, 0, setting.length);
            }
            if((mask & 4) != 0)
            {
                byte firstData[] = new byte[2186];
                entities[6].serialize(firstData);
                store.setRecord(3, firstData, 0, firstData.length);
                byte secondData[] = new byte[2186];
                entities[7].serialize(secondData);
                store.setRecord(4, secondData, 0, secondData.length);
            }
            store.closeRecordStore();
            // True only when every record named in mask was written. Mask bits are 1 for slots, 2
            // for the one-byte setting, and 4 for the two archives.
            return true;
        }
        catch(Exception e)
        {
            if(store != null)
                try
                {
                    store.closeRecordStore();
                }
                catch(Exception e2) { }
            return false;
        }
    }

    private static final byte[] truncateText(byte text[], int font, int maxWidth)
    {
        // One pixel is held back from the allowed width before any measuring.
        maxWidth--;
        if(textWidth(text, font) <= maxWidth)
            return text;
        int ellipsisWidth = textWidth("...".getBytes(), font);
        int count;
        for(count = 4; count < text.length; count++)
            if(ellipsisWidth + rangeWidth(text, 0, count, font) > maxWidth)
                break;

        // Steps back to the longest prefix that still fits with the ellipsis, and never fewer than
        // 3 bytes. If the 7-byte prefix is the first one too wide, 6 bytes plus "..." give a
        // 9-byte result.
        count--;
        byte shortened[] = new byte[count + 3];
        int pos;
        for(pos = 0; pos < count; pos++)
            shortened[pos] = text[pos];

        for(; pos < shortened.length; pos++)
            shortened[pos] = 46;

        return shortened;
    }

    private static final String padRight(String s, int count)
    {
        // Appends count NUL characters; a count of zero or less returns s unchanged.
        for(int n = 0; n < count; n++)
            s = (new StringBuffer()).append(s).append('\0').toString();

        return s;
    }

    private static final void buildMessageDialog(Screen screen, int titleId, int textId, int textStyle)
    {
        Rect rect = new Rect();
        Widget frame;
        (frame = Widget.createGroup(screen, clipRect, 256, -1)).values = new int[4];
        frame.values[0] = 15;
        frame.values[1] = packRgb(33554447, 82, 0);
        frame.values[2] = packRgb(50331663, 82, 88);
        frame.values[3] = packRgb(16777231, 0, 88);
        screen.addWidget(frame);
        frame.id = 801;
        rect.setFrom(clipRect);
        Widget corners = Widget.createSelector(screen, rect, 2, new int[][] {
            new int[] {
                -1
            }, new int[] {
                packRgb(20, 3, 4), packRgb(20, rect.width - 9 - 3 - 1, 4), packRgb(20, 3, rect.height - 9 - 4), packRgb(20, rect.width - 9 - 3 - 1, rect.height - 9 - 4)
            }
        }, 300, 50);
        screen.addWidget(corners);
        corners.id = 803;
        corners.startAnimation();
        if(titleId != -1)
        {
            byte title[] = resources.readEntry(titleId);
            rect.setBounds(14, 16, clipRect.width - 14 - 12, fontHeight(257));
            rect.inset(clipRect, 16);
            Widget titleWidget = Widget.createText(screen, rect, title, 4, 257);
            frame.addChild(titleWidget);
            rect.setBounds(clipRect.x + 14, clipRect.y + titleWidget.bottom() + 10, clipRect.width - 14 - 12, clipRect.height - 16 - titleWidget.height - 10 - 9 - 11);
            // The body height is rounded down to whole lines of font 0: a height of 100 with
            // 12-pixel lines becomes 96.
            rect.setSize(-1, rect.height / fontHeight(0) * fontHeight(0));
        } else
        {
            rect.setBounds(clipRect.x + 14, clipRect.y + 11, clipRect.width - 12 - 12, clipRect.height - 22);
            rect.setSize(-1, rect.height / fontHeight(0) * fontHeight(0));
            rect.inset(clipRect, -2147483616);
        }
        Widget body = Widget.createGroup(screen, rect, 1056, -1);
        screen.addWidget(body);
        body.id = 802;
        screen.focus = body;
        rect.moveTo(0, 0);
        Widget bodyText = Widget.createText(screen, rect, resources.readEntry(textId), textStyle, 0);
        // Center short text, otherwise let the body scroll
        if(body.height > bodyText.height)
            bodyText.inset(body, 32);
        else
            body.state = 33554436;
        body.addChild(bodyText);
        rect.setSize(23, 49);
        rect.clipTo(clipRect);
        rect.moveTo(rect.x, clipRect.bottom() - 15);
        Widget closeIcon;
        (closeIcon = Widget.createIcon(screen, rect, 19)).id = 804;
        screen.addWidget(closeIcon);
    }

    private static final void buildHighScoreScreen(Screen screen)
    {
        Rect rect = new Rect();
        Rect panelRect;
        (panelRect = new Rect()).setSize(87, 41);
        panelRect.inset(fullRect, 16);
        panelRect.y = 209 - panelRect.height - 7;
        Rect tabRect;
        (tabRect = new Rect()).setSize(53, 43);
        tabRect.moveTo(panelRect.x - tabRect.width + 11, panelRect.y + panelRect.height - tabRect.height + 3);
        Widget leftTab = Widget.createGroup(screen, tabRect, 258, 50);
        screen.addWidget(leftTab);
        leftTab.id = 1349;
        tabRect.x = panelRect.right() - 11;
        Widget rightTab = Widget.createGroup(screen, tabRect, 258, 51);
        screen.addWidget(rightTab);
        rightTab.id = 1350;
        int bank;
        // Banks 6 and 7 are the two archives kept in the record store; actionPending picks which
        // one supplies the time.
        if((bank = bankIndex) >= 6)
            bank = actionPending ? 6 : 7;
        int seconds = entities[bank].getSelectedValue();
        byte time[] = new String((new StringBuffer()).append(seconds / 60).append(":").append(seconds % 60 / 10 == 0 ? "0" : "").append(seconds % 60).toString()).getBytes();
        rect.setBounds(9, 20, 30, 11);
        Widget leftTime = Widget.createText(screen, rect, time, 1, 514);
        leftTab.addChild(leftTime);
        rect.shiftBy(8, 0);
        Widget rightTime = Widget.createText(screen, rect, time, 1, 514);
        rightTab.addChild(rightTime);
        Widget panel = Widget.createGroup(screen, panelRect, 2, 49);
        screen.addWidget(panel);
        screen.focus = panel;
        panel.id = 1348;
        rect.setBounds(10, 3, panel.width, fontHeight(122));
        Widget title;
        (title = Widget.createText(screen, rect, concatBytes(resources.readEntry(101), "100".getBytes()), 1, 122)).id = 253;
        panel.addChild(title);
        rect.setBounds(8, 27, 34, 8);
        // The counters start at the stored seconds as milliseconds plus 999, so 5 seconds becomes
        // 5999.
        int millis = seconds * 1000;
        millis += 999;
        Widget leftCounter;
        (leftCounter = Widget.createCounter(screen, rect, 70, 999, millis, 200, packRgb(53, 1, 2), -1, 0)).id = 250;
        panel.addChild(leftCounter);
        rect.setBounds(44, 27, 33, 8);
        Widget rightCounter;
        (rightCounter = Widget.createCounter(screen, rect, 70, 999, millis, 200, packRgb(52, 1, 2), 47, 0)).id = 251;
        panel.addChild(rightCounter);
        leftCounter.linked = leftTime;
        rightCounter.linked = rightTime;
        rightTime.linked = title;
        // The tab's laid-out bounds are saved before it is moved onto the panel edge, so the tween
        // runs from the edge back to its place; swapping these steps would leave nothing to
        // animate.
        rect.setFrom(leftTab);
        leftTab.x = panel.x;
        startTween(leftTab, rect, 1, 500, 300);
        rect.setFrom(rightTab);
        rightTab.x = panel.right() - rightTab.width;
        startTween(rightTab, rect, 1, 500, 300);
    }

    private static final void buildOptionsScreen(Screen screen, int valueIndex)
    {
        Rect rect = new Rect(layout[2], 9, 77, 194);
        Widget widget;
        (widget = Widget.createIcon(screen, rect, -1)).values = new int[2];
        widget.values[0] = 27;
        widget.values[1] = packRgb(16777243, 0, 97);
        screen.addWidget(widget);
        widget.id = 212;
        rect.setBounds(layout[3], 9, 112, 194);
        Widget secondWidget;
        (secondWidget = Widget.createIcon(screen, rect, 28)).values = new int[2];
        secondWidget.values[0] = 28;
        secondWidget.values[1] = packRgb(16777244, 0, 97);
        screen.addWidget(secondWidget);
        secondWidget.id = 213;
        rect.setBounds(0, 0, 176, 209);
        screen.addWidget(Widget.createIcon(screen, rect, 21));
        rect.setBounds(0, 0, 176, 209);
        Widget container = Widget.createGroup(screen, rect, 256, -1);
        screen.addWidget(container);
        container.id = 999;
        int xs[] = metrics.readInts(13);
        int ys[] = metrics.readInts(14);
        // Metrics entries 13 and 14 must each hold at least 32 values, one per mask bit used by
        // splitIndexedFrames.
        int positions[] = new int[32];
        for(int n = 0; n < positions.length; n++)
            positions[n] = packRgb(0, xs[n], ys[n]);

        rect.setFrom(container);
        rect.moveTo(0, 0);
        int delay = 60;
        // valueIndex 0 animates at delay 100 and the others at 60; only 0 to 2 build a selector,
        // from metrics entries 15 to 17.
        if(valueIndex == 0)
            delay = 100;
        if(valueIndex >= 0 && valueIndex < 3 && screen != null && screen.kind != 0x20000004)
        {
            Widget selector;
            (selector = Widget.createSelector(screen, rect, 2, splitIndexedFrames(15 + valueIndex, positions), delay, 55)).startAnimation();
            container.addChild(selector);
        }
    }

    // Each frame is three 32-bit masks; a set bit picks a position with one of three sprite kinds
    private static final int[][] splitIndexedFrames(int entry, int positions[])
    {
        int masks[] = metrics.readInts(entry);
        int frames[][] = new int[masks.length / 3][];
        for(int frame = 0; frame < frames.length; frame++)
        {
            int count = 0;
            for(int bit = 0; bit < 32; bit++)
                if((masks[frame * 3] >> bit) % 2 != 0)
                    count++;
                else
                if((masks[frame * 3 + 1] >> bit) % 2 != 0)
                    count++;
                else
                if((masks[frame * 3 + 2] >> bit) % 2 != 0)
                    count++;

            // An empty frame gets the single value -1, the same form as the first frame of the
            // corner selector.
            if(count == 0)
            {
                frames[frame] = new int[1];
                frames[frame][0] = -1;
            } else
            {
                frames[frame] = new int[count];
                int pos = 0;
                for(int bit = 0; bit < 32; bit++)
                    if((masks[frame * 3] >> bit) % 2 != 0)
                    {
                        // The low byte of the position is cleared and replaced by the sprite kind:
                        // 0x18, 0x19 or 0x1a for the first, second or third mask. The first mask
                        // wins when several share a bit.
                        frames[frame][pos] = positions[bit] & 0xffffff00;
                        frames[frame][pos] |= 0x18;
                        pos++;
                    } else
                    if((masks[frame * 3 + 1] >> bit) % 2 != 0)
                    {
                        frames[frame][pos] = positions[bit] & 0xffffff00;
                        frames[frame][pos] |= 0x19;
                        pos++;
                    } else
                    if((masks[frame * 3 + 2] >> bit) % 2 != 0)
                    {
                        frames[frame][pos] = positions[bit] & 0xffffff00;
                        frames[frame][pos] |= 0x1a;
                        pos++;
                    }

            }
        }

        return frames;
    }

    private static final Widget buildPlayerCard(Screen screen)
    {
        Rect rect;
        (rect = new Rect(0, 0, 0, 0)).setBounds(0, 7, 176, 52);
        rect.inset(fullRect, 16);
        int style = 2;
        if(screen.kind == 0x20000006)
            style = 258;
        Widget card = Widget.createGroup(screen, rect, style, -1);
        rect.setBounds(2, 2, 64, 48);
        card.addChild(Widget.createIcon(screen, rect, slotIds[currentPage]));
        rect.setBounds(0, 0, 176, 52);
        card.addChild(Widget.createIcon(screen, rect, 45));
        int spare = 0;
        byte name[] = slotData[currentPage];
        rect.setBounds(83, 5, textWidth(name, 122) + 1, fontHeight(122));
        card.addChild(Widget.createText(screen, rect, name, 1, 122));
        byte label[] = resources.readEntry(100);
        rect.moveTo(83, 20);
        rect.setSize(textWidth(label, 122) + 1, fontHeight(122));
        card.addChild(Widget.createText(screen, rect, label, 1, 122));
        byte count[] = Integer.toString(counts[currentPage]).getBytes();
        rect.setSize(textWidth(count, 122) + 1, fontHeight(122));
        // The shift binds after the additions, so this is (83 + card.width - rect.width) / 2; a
        // 176-wide card and a 21-wide count give x = 119.
        rect.moveTo(83 + card.width - rect.width >> 1, 34);
        Widget countText = Widget.createText(screen, rect, count, 1, 122);
        card.addChild(countText);
        countText.id = 2351;
        rect.setSize(19, 19);
        rect.moveTo(150, 29);
        Widget checkBox;
        (checkBox = Widget.createCounter(screen, rect, 38, 0, 1, 1, 48, -1, 0)).index = checked[currentPage] ? 1 : 0;
        card.addChild(checkBox);
        checkBox.id = 2350;
        return card;
    }

}
