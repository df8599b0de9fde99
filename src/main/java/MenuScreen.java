/*
 * Holds up to 40 menu items in a fixed array that is also linked as a circular doubly linked list,
 * and tracks one focused item. processKeys is polled each frame and turns key presses into numeric
 * command codes. paint draws the overlay, the optional background and every item. It then draws
 * the soft-key bar along the bottom when the overlay reaches into it or when the labels have
 * changed. setLabels, paint and focusDefault share dirtyFlags, where bits 0x30 request a soft-key
 * redraw and paint resets the whole value to 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    public int screenType;
    public int cursorIndex = -1;
    public byte[] leftLabel;
    public byte[] rightLabel;
    public byte[] centerLabel;
    public MenuItem[] items;
    public int itemCount;
    public Image background;
    public MenuItem focusedItem;
    public char dirtyFlags;

    /**
     * Resets the overlay to the default mode and allocates the fixed 40 slots; addItem silently
     * drops any item past that.
     */
    public MenuScreen(int screenType) {
        GameMain.overlay.setMode(GameMain.defaultMode);
        items = new MenuItem[40];
        this.screenType = screenType;
    }

    public final void setLabels(int left, int center, int right) {
        leftLabel = GameMain.resources.getBytes(left);
        rightLabel = GameMain.resources.getBytes(right);
        centerLabel = GameMain.resources.getBytes(center);
        // Sets bits 0x30 so the next paint redraws the soft-key bar even when the overlay is
        // short.
        dirtyFlags |= 0x30;
    }

    /**
     * Draws an 11-pixel black bar at y 197 across the 176-pixel width; screen types 1 and 3 get no
     * bar at all.
     */
    public final void drawSoftKeys(Graphics g) {
        if ((screenType != 3) && (screenType != 1)) {
            g.setClip(0, 197, 176, 11);
            g.setColor(0);
            g.fillRect(0, 197, 176, 11);
            // Returns after clearing, so in these states the bar is left blank.
            if ((GameMain.gameState == 12) || ((GameMain.gameState == 10) && (focusedItem != null) && ((focusedItem.id != 358) || (focusedItem.state == 0)))) {
                return;
            }
            // items flagged with 0x10000000 show fixed soft-key labels
            if ((focusedItem != null) && ((focusedItem.id & 0x10000000) != 0)) {
                byte[] label;
                if (focusedItem.id == 0x10000003) {
                    byte[] leftText = GameMain.resources.getBytes(39);
                    GameMain.drawText(leftText, 0, leftText.length, 3, 197, g, 514);
                } else if (focusedItem.id == 0x10000001) {
                    label = GameMain.resources.getBytes(132);
                    GameMain.drawText(label, 0, label.length, 3, 197, g, 514);
                }
                if (focusedItem.id == 0x10000005) {
                    label = GameMain.resources.getBytes(55);
                } else {
                    label = GameMain.resources.getBytes(133);
                }
                // The shift binds looser than the subtraction, so this is (176 - width) / 2; a
                // 40-pixel label starts at x 68.
                int x = 176 - GameMain.measureText(label, 514) >> 1;
                GameMain.drawText(label, 0, label.length, x, 197, g, 514);
                return;
            }
            boolean iconDrawn = false;
            // Labels are compared by reference, not content, so they match only when the stored
            // array is the very object getBytes returns for those ids.
            if ((leftLabel == GameMain.resources.getBytes(37)) || (leftLabel == GameMain.resources.getBytes(41)) || (leftLabel == GameMain.resources.getBytes(38))) {
                g.drawRegion(GameMain.images[61], 0, 0, 13, 7, 0, 3, 200, Graphics.TOP | Graphics.LEFT);
                iconDrawn = true;
                if (leftLabel == GameMain.resources.getBytes(37)) {
                    int width = GameMain.measureText(rightLabel, 514);
                    GameMain.drawText(rightLabel, 0, rightLabel.length, 176 - width - 3, 197, g, 514);
                }
            }
            if (rightLabel == GameMain.resources.getBytes(42)) {
                g.drawRegion(GameMain.images[61], 13, 0, 13, 7, 0, 160, 200, Graphics.TOP | Graphics.LEFT);
                iconDrawn = true;
            }
            // Once any icon is drawn, the plain text labels are skipped. The only text still drawn
            // is the right label shown beside the resource 37 icon.
            if (iconDrawn) {
                return;
            }
            if (leftLabel != null) {
                GameMain.drawText(leftLabel, 0, leftLabel.length, 3, 197, g, 514);
            }
            if (centerLabel != null) {
                int x = 176 - GameMain.measureText(centerLabel, 514) >> 1;
                GameMain.drawText(centerLabel, 0, centerLabel.length, x, 197, g, 514);
            }
            if (rightLabel != null) {
                int width = GameMain.measureText(rightLabel, 514);
                GameMain.drawText(rightLabel, 0, rightLabel.length, 176 - width - 3, 197, g, 514);
            }
        }
    }

    public final void addItem(MenuItem item) {
        if (itemCount < 40) {
            item.owner = this;
            // The slot is filled before linking, so items[0] is this item itself when it is the
            // first one added.
            items[(itemCount++)] = item;
            if ((item.defaultFocus) && (focusedItem == null)) {
                focusedItem = item;
            }
            item.nextItem = items[0];

            // For the first item itemCount - 2 is -1, so the index clamps to 0 and the item links
            // to itself. Otherwise the new item goes between the last item and items[0]; with
            // three items it sits between items[1] and items[0].
            item.prevItem = (items[((itemCount - 2 >= 0) ? itemCount - 2 : 0)]);
            item.prevItem.nextItem = item;
            item.nextItem.prevItem = item;

        }
    }

    /**
     * Unlinks the item from its neighbours, releases it with flag 1 and shifts later slots left;
     * an item that is not in the array is ignored.
     */
    public final void removeItem(MenuItem item) {
        for (int i = 0; i < itemCount; i++) {
            if (items[i] == item) {
                items[i].prevItem.nextItem = items[i].nextItem;
                items[i].nextItem.prevItem = items[i].prevItem;
                items[i].release(1);
                for (int j = i; j < itemCount - 1; j++) {
                    items[j] = items[(j + 1)];
                }
                itemCount -= 1;
                return;
            }
        }
    }

    /**
     * Bit 1 empties slots and clears focus, and bit 4 keeps items with id 999 in their slot. With
     * both bits set itemCount becomes 1, and without bit 1 items are only released and stay
     * listed.
     */
    public final void clearItems(int flags) {
        for (int i = 0; i < itemCount; i++) {
            items[i].release(flags);
            if (((flags & 1) != 0) && (((flags & 4) == 0) || (items[i].id != 999))) {
                items[i].owner = null;
                items[i] = null;
            }
        }
        if ((flags & 1) != 0) {
            if ((flags & 0x4) != 0) {
                itemCount = 1;
            } else {
                itemCount = 0;
            }
            focusedItem = null;
        }
    }

    /**
     * Type 1 items are containers, so their selected sub-item's id is reported; -1 means no focus
     * or no selection.
     */
    public final int getFocusedId() {
        if (focusedItem != null) {
            if (focusedItem.type == 1) {
                if (focusedItem.selectedSubItem != null) {
                    return focusedItem.selectedSubItem.id;
                }
                return -1;
            }
            return focusedItem.id;
        }
        return -1;
    }

    /**
     * Checks each top-level item, then the sub-items of type 1 containers, in array order; the
     * first match wins.
     */
    public final MenuItem findItemById(int id) {
        for (int i = 0; i < itemCount; i++) {
            MenuItem item;
            if ((item = items[i]).id == id) {
                return item;
            }
            if (item.type == 1) {
                for (int j = 0; j < item.subItemCount; j++) {
                    if (item.subItems[j].id == id) {
                        return item.subItems[j];
                    }
                    if (item.id == id) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    public final MenuItem findFirstContainer() {
        for (int i = 0; i < itemCount; i++) {
            if ((items[i] != null) && (items[i].type == 1)) {
                return items[i];
            }
        }
        return null;
    }

    /**
     * Returns 4, 64 or 128 for keys 17, 16 and 18 on items flagged 0x10000000. Otherwise it
     * returns 1 (right), 2 (left) or 32 (centre), then 8 when the focused item's update reports
     * it, else 16. Game state 10 suppresses every soft-key code.
     */
    public final int processKeys() {
        if (GameMain.needsRefresh) {
            if ((KeyInput.isKeyDown(16)) || (KeyInput.isKeyDown(17)) || (KeyInput.isKeyDown(18))) {
                GameMain.needsRefresh = false;
            }
        }
        if (KeyInput.isKeyDown(57)) {
            GameMain.openMenu(this);
        } else if ((GameMain.pendingSelection != -1) && (KeyInput.isKeyDown(40))) {
            GameMain.cancelSelection();
        }
        if (KeyInput.isKeyDown(45)) {
            GameMain.overlay.remove(GameMain.menuMode);
            // Clearing the key keeps this press from being handled again later in the same pass.
            KeyInput.clearKey(45);
        }
        if ((focusedItem != null) && ((focusedItem.id & 0x10000000) != 0) && (GameMain.gameState != 10)) {
            if (KeyInput.isKeyDown(17)) {
                return 4;
            }
            if (KeyInput.isKeyDown(16)) {
                return 64;
            }
            if (KeyInput.isKeyDown(18)) {
                return 128;
            }
        }
        if (GameMain.gameState != 10) {
            if (KeyInput.isKeyDown(17)) {
                if (rightLabel != null) {
                    return 1;
                }
            } else if (KeyInput.isKeyDown(16)) {
                if (leftLabel != null) {
                    return 2;
                }
            } else if (KeyInput.isKeyDown(18)) {
                // Screen type 16 yields 32 even without a centre label; other screens fall back to
                // the left action when no centre label exists.
                if ((centerLabel != null) || (screenType == 16)) {
                    return 32;
                } else if ((leftLabel != null) && (screenType != 16)) {
                    return 2;
                }
            }
        }
        // Only 8 from update changes the result; any other value, including this default, ends in
        // 16.
        int command = 4;
        if (focusedItem != null) {
            command = focusedItem.update();
        }
        // Runs every frame whatever the focused item returned, so animated types 11 and 12 keep
        // updating, including those nested in containers.
        updateItems();
        if (command == 8) {
            return 8;
        }
        return 16;
    }

    public final void updateItems() {
        for (int i = 0; i < itemCount; i++) {
            if ((items[i].type == 11) || (items[i].type == 12)) {
                items[i].update();
            } else if (items[i].type == 1) {
                for (int j = 0; j < items[i].subItemCount; j++) {
                    if ((items[i].subItems[j].type == 11) || (items[i].subItems[j].type == 12)) {
                        items[i].subItems[j].update();
                    }
                }
            }
        }
    }

    public final void paint(Graphics g) {
        // Screen type 3, or a pending refresh, switches the overlay to menu mode before it is
        // painted.
        if ((screenType == 3) || (GameMain.needsRefresh)) {
            GameMain.overlay.setMode(GameMain.menuMode);
        }
        GameMain.overlay.paintOverlay(g);
        if (background != null) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        // Items are painted in array order, so later ones draw over earlier ones.
        for (int i = 0; i < itemCount; i++) {
            items[i].paint(g);
        }
        // A height above 197 means the overlay overlaps the bar, so the bar must be redrawn on
        // top.
        if ((GameMain.overlay.getHeight() > 197) || ((dirtyFlags & 0x30) != 0)) {
            drawSoftKeys(g);
            dirtyFlags = (char) (dirtyFlags & 0xFFFFFFCF);
        }

        dirtyFlags = 0;
    }

    /**
     * Gives focus to the first default-focus item in array order, but only if nothing is focused
     * yet. It then sets every low bit of dirtyFlags, including 0x30, so the soft-key bar is
     * repainted.
     */
    public final void focusDefault() {
        if (focusedItem == null) {
            for (int i = 0; i < itemCount; i++) {
                if (items[i].defaultFocus) {
                    focusedItem = items[i];
                    break;
                }
            }
        }
        dirtyFlags = 0xFF; // 255
    }
}
