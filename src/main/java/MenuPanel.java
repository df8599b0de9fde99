/*
 * Holds up to 40 menu items for one screen in an array used for painting and lookup, with each
 * item also linked into a circular doubly linked ring through next and prev. Soft key labels come
 * from Game.resources entries and are drawn in a bar at the bottom, and getCommandKey turns key
 * presses into command codes. loadImages works out which image indices the items refer to, frees
 * loaded images no longer needed and loads missing ones from Game.imageBank, tracking loaded
 * images in bit masks shared by all panels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuPanel {
    public int screenType;
    /**
     * Bits 0x30 request a redraw of the label bar; paint clears every bit.
     */
    public char dirtyFlags = '\0';

    public byte[] leftText;
    public byte[] rightText;
    public byte[] centerText;

    public MenuItem[] items;

    public int itemCount;
    public Image backgroundImage;

    public MenuItem focusItem;

    /**
     * One bit per image index, 96 in all; static, so what one panel loaded stays known to the
     * next.
     */
    private static final int[] loadedMask = new int[3];

    private static final int[] neededMask = new int[3];

    public MenuPanel(int type) {
        Game.softKeys.setMode(Game.defaultMode);
        this.items = new MenuItem[40];
        this.screenType = type;
    }

    /**
     * Arguments are Game.resources entry indices; one that yields null leaves that label empty and
     * its key inactive in getCommandKey.
     */
    public final void setLabels(int left, int center, int right) {
        ResourceBank bank = Game.resources;
        this.leftText = bank.getEntry(left);
        this.rightText = bank.getEntry(right);
        this.centerText = bank.getEntry(center);
        this.dirtyFlags = (char)(this.dirtyFlags | 0x30);
    }

    public final void drawSoftKeys(Graphics g) {
        if ((this.screenType == 3) || (this.screenType == 1)) return;
        g.setClip(0, 193, 176, 14);
        g.setColor(0);
        g.fillRect(0, 193, 176, 14);
        // In these states the bar is only cleared, with no labels.
        if ((Game.screenState == 12) || ((Game.screenState == 10) && (this.focusItem != null) && ((this.focusItem.id != 358) || (this.focusItem.flags == 0)))) return;
        // Items with this id bit replace the panel's labels with fixed entries chosen by id.
        if ((this.focusItem != null) && ((this.focusItem.id & 0x10000000) != 0))
        {
            if (this.focusItem.id == 268435459) {
                byte[] text = Game.resources.getEntry(39);
                Game.drawText(text, 0, text.length, 3, 194, g, 514);
            } else if (this.focusItem.id == 268435457) {
                byte[] text = Game.resources.getEntry(133);
                Game.drawText(text, 0, text.length, 3, 194, g, 514);
            }
            byte[] str;
            if (this.focusItem.id == 268435461)
                str = Game.resources.getEntry(56);
            else {
                str = Game.resources.getEntry(134);
            }
            // Shift binds looser than minus, so this is (176 - width) / 2; a 40-pixel label starts
            // at 68.
            int x = 176 - Game.textWidth(str, 514) >> 1;
            Game.drawText(str, 0, str.length, x, 194, g, 514);
        } else {
            if (this.leftText != null) {
                Game.drawText(this.leftText, 0, this.leftText.length, 3, 194, g, 514);
            }

            if (this.centerText != null) {
                int x = 176 - Game.textWidth(this.centerText, 514) >> 1;
                Game.drawText(this.centerText, 0, this.centerText.length, x, 194, g, 514);
            }

            if (this.rightText != null) {
                int rightTextWidth = Game.textWidth(this.rightText, 514);
                // Right-aligned with the same 3-pixel margin as the left label.
                Game.drawText(this.rightText, 0, this.rightText.length, 176 - rightTextWidth - 3, 194, g, 514);
            }
        }
    }

    public final void addItem(MenuItem item) {
        // Items past 40 are dropped silently.
        if (this.itemCount >= 40) return;

        item.owner = this;
        this.items[(this.itemCount++)] = item;

        if ((item.focusable) && (this.focusItem == null)) {
            this.focusItem = item;
        }

        // The new item joins the ring between the previous last item and the first; a lone item
        // links to itself. With A and B present, adding C sets C.next to A, C.prev to B, and
        // B.next and A.prev to C.
        item.next = this.items[0];

        int i = this.itemCount - 2;
        if (i < 0) {
            i = 0;
        }

        item.prev = this.items[i];
        item.prev.next = item;
        item.next.prev = item;
    }

    /**
     * Unlinks the item from the ring, then closes the gap in the array; an item not found changes
     * nothing.
     */
    public final void removeItem(MenuItem item) {
        for (int i = 0; i < this.itemCount; i++)
            if (this.items[i] == item) {
                item.prev.next = item.next;
                item.next.prev = item.prev;
                item.updateState(1);
                while (i < this.itemCount - 1) {
                    this.items[i] = this.items[(i + 1)];
                    i++;
                }
                this.items[(this.itemCount - 1)] = null;
                this.itemCount -= 1;
                return;
            }
    }

    public final void updateItems(int command) {
        for (int i = 0; i < this.itemCount; i++) {
            MenuItem item = this.items[i];
            item.updateState(command);

            // Bit 0x1 detaches items; with 0x4 also set, items with id 999 stay in their slots and
            // itemCount becomes 1.
            if (((command & 0x1) != 0) && (((command & 0x4) == 0) || (this.items[i].id != 999))) {
                this.items[i].owner = null;
                this.items[i] = null;
            }
        }

        if ((command & 0x1) != 0) {
            if ((command & 0x4) != 0)
                this.itemCount = 1;
            else {
                this.itemCount = 0;
            }

            this.focusItem = null;
        }
    }

    public final int getFocusedId() {
        if (this.focusItem != null) {
            // A container (kind 1) reports its active child's id, or -1 when it has none.
            return 
            this.focusItem.kind == 1 ? 
            (this.focusItem.activeChild != null ? this.focusItem.activeChild.id : -1) : 
            this.focusItem.id;
        }

        return -1;
    }

    /**
     * Searches top-level items and the direct children of kind 1 items, returning the first match
     * in array order.
     */
    public final MenuItem findItem(int id) {
        MenuItem found = null;
        for (int i = 0; i < this.itemCount; i++) {
            found = this.items[i];

            if (found.id == id)
                return found;
            if (found.kind == 1) {
                for (int j = 0; j < found.childCount; j++) {
                    if (found.children[j].id == id)
                        return found.children[j];
                    if (found.id == id) {
                        return found;
                    }
                }
            }
        }
        return null;
    }

    public final MenuItem findFirstContainer() {
        for (int i = 0; i < this.itemCount; i++)
            if ((this.items[i] != null) && (this.items[i].kind == 1))
                return this.items[i];
        return null;
    }

    /**
     * Returns 1, 2 or 32 for the right, left and center labels, 4, 64 or 128 for a focused item
     * with the 0x10000000 id bit, else 8 or 16 from the focused item's key type.
     */
    public final int getCommandKey()
    {
        if (Keys.isPressed(57)) {
            Game.openMenu(this);
        } else if ((Game.pendingId != -1) && 
          (Keys.isPressed(40))) {
            Game.closeMenu();
        }

        if (Keys.isPressed(45)) {
            Game.softKeys.reset(Game.pendingKey);
            // Clearing key 45 makes the reset happen once per press.
            Keys.clear(45);
        }

        // Checked first, so such items take these keys before the label codes.
        if ((this.focusItem != null) && ((this.focusItem.id & 0x10000000) != 0) && 
          (Game.screenState != 10)) {
            if (Keys.isPressed(17))
                return 4;
            if (Keys.isPressed(16))
                return 64;
            if (Keys.isPressed(18)) {
              return 128;
            }
        }

        if (Game.screenState != 10) {
            // Only the first pressed key among 17, 16 and 18 is looked at: 17 with no right label
            // returns nothing here even if 16 is pressed.
            if (Keys.isPressed(17)) {
                if (this.rightText != null)
                    return 1;
            }
            else if (Keys.isPressed(16)) {
                if (this.leftText != null)
                    return 2;
            }
            else if (Keys.isPressed(18)) {
                // Screen type 16 returns 32 even without a center label; elsewhere a missing one
                // falls back to the left command.
                if ((this.centerText != null) || (this.screenType == 16))
                    return 32;
                if ((this.leftText != null) && (this.screenType != 16)) {
                    return 2;
                }
            }
        }

        // With no focused item the default 4 yields 16.
        int type = 4;

        if (this.focusItem != null) {
            type = this.focusItem.getKeyType();
        }

        if (type == 8) return 8;
        return 16;
    }

    public final void paint(Graphics g)
    {
        if ((this.screenType == 3) || (Game.forceRedraw)) {
            Game.softKeys.setMode(Game.pendingKey);
        }
        Game.softKeys.draw(g);
        if (Game.softKeysDirty) {
            Game.softKeys.setMode(Game.pendingKey);
        }
        // Items are drawn over the background in array order.
        if (this.backgroundImage != null) {
            g.drawImage(this.backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < this.itemCount; i++) {
            this.items[i].draw(g);
        }
        // The bar is redrawn only when labels changed or the soft key height is above 193.
        if ((Game.softKeys.getHeight() > 193) || ((this.dirtyFlags & 0x30) != 0)) {
            drawSoftKeys(g);
            this.dirtyFlags = ((char)(this.dirtyFlags & 0xFFFFFFCF));
        }

        this.dirtyFlags = '\0';
    }

    /**
     * Sets one bit per image index: index 37 sets bit 5 of word 1. Ids of -1 are skipped.
     */
    private static final void markNeeded(MenuItem item)
    {
        int imageIdx = 0;

        int[] ids = item.ids;
        if (ids != null)
            for (int i = 0; i < ids.length; i++)
                if (ids[i] != -1)
                {
                    imageIdx = Game.indexOf(ids[i]);
                    neededMask[(imageIdx / 32)] |= 1 << imageIdx % 32;
                }
    }

    /**
     * cleanUnused frees images no longer needed before loading; elapsed time goes to
     * Game.recordTime and Profiler.totalTime.
     */
    public final void loadImages(boolean cleanUnused)
    {
        if (this.screenType == -1610612738) return;

        long time = System.currentTimeMillis();
        if (this.screenType != 1) {
            Game.refresh();
        }

        // Focus falls to the first focusable item when none is set.
        if (this.focusItem == null)
            for (int i = 0; i < this.itemCount; i++) {
                if (this.items[i].focusable) {
                    this.focusItem = this.items[i];
                    break;
                }
            }
        this.dirtyFlags = 255;

        for (int i = 0; i < neededMask.length; i++) {
            neededMask[i] = 0;
        }
        for (int i = 0; i < this.itemCount; i++) {
            MenuItem item = this.items[i];
            markNeeded(item);

            if (item.kind == 1) {
                for (int j = 0; j < item.childCount; j++) {
                    markNeeded(item.children[j]);
                }
            }
        }

        // Indices 3, 4, 19, 20 and 21 are always needed.
        neededMask[0] |= 8;

        neededMask[0] |= 16;

        neededMask[0] |= 2097152;

        neededMask[0] |= 1048576;

        neededMask[0] |= 524288;

        // slot is the image index, mask the mask word. Needed images already loaded lose their
        // need bit; loaded, unneeded images 3 to 51 are dropped. Indices 0 to 2 are never freed.
        if (cleanUnused) {
            int mask = 0;
            int slot = 0;
            while (slot < Game.images.length) {
                int bit = 0;
                while (bit < 32) {
                    if ((neededMask[mask] & 1 << bit) != 0) {
                        // already loaded, no need to load it again
                        if (((loadedMask[mask] & 1 << bit) != 0) && (slot >= 3))
                        {
                            neededMask[mask] &= (1 << bit ^ 0xFFFFFFFF);
                        }
                    }
                    else if ((slot >= 3) && (slot < 52) && 
                        ((loadedMask[mask] & 1 << bit) != 0)) {
                        Game.images[slot] = null;
                        loadedMask[mask] &= (1 << bit ^ 0xFFFFFFFF);
                    }

                    bit++;
                    slot++;
                }

                mask++;
            }

            // A collection request and a 30 ms pause come between freeing and loading.
            System.gc();
            try {
                Thread.sleep(30L);
            }
            catch (InterruptedException ignore)
            {
            }
        }

        // The bank stays open for the whole batch and is closed right after.
        Game.imageBank.setKeepOpen(true);
        int mask = 0;
        int slot = 0;
        while (slot < 52) {
            int bit = 0;
            while ((bit < 32) && (slot < 52)) {
                if ((neededMask[mask] & 1 << bit) != 0) {
                    // Only empty slots are loaded, so images kept from an earlier panel are
                    // reused; mask * 32 + bit equals slot.
                    if ((Game.images[(mask * 32 + bit)] == null)) {
                        Game.images[(mask * 32 + bit)] = Game.imageBank.loadImage(mask * 32 + bit, 0);

                        loadedMask[mask] |= 1 << bit;
                    }

                }

                bit++;
                slot++;
            }

            mask++;
        }

        Game.imageBank.close();

        time = System.currentTimeMillis() - time;
        Game.recordTime(time);
        Profiler.totalTime += time;
    }
}
