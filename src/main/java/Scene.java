import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Scene {
    public int type;           // scene type
    public MenuItem focused;   // currently focused item
    public MenuItem[] items;   // all MenuItems attached to this scene
    public int itemCount;      // number of items
    public Image background;   // background image (or null)

    // Soft key labels (byte arrays from loader, or null)
    public byte[] leftLabel;
    public byte[] rightLabel;
    public byte[] centerLabel;

    // Dirty flags for soft key bar rendering (0x30 = redraw bar)
    public char dirtyFlags;

    // Resource bitmasks for preloading (3 ints = 96 bits)
    private static final int[] loadedMask = new int[3];
    private static final int[] neededMask = new int[3];

    public Scene(int type) {
        GameMain.display.layerId(GameMain.layerId);
        items = new MenuItem[40];
        this.type = type;
    }

    public final void setLabels(int left, int center, int right) {
        ResourceLoader ld = GameMain.loader;
        leftLabel = ld.loadBytes(left);
        rightLabel = ld.loadBytes(right);
        centerLabel = ld.loadBytes(center);
        dirtyFlags |= 0x30;
    }

    public final void drawSoftKeys(Graphics g) {
        // Scene types 1 and 3 have no soft key bar
        if (type == 3 || type == 1) {
            return;
        }

        g.setClip(0, 193, 176, 12);
        g.setColor(0);
        g.fillRect(0, 193, 176, 12);

        // Some states skip drawing the soft key labels
        if (GameMain.state == 12 ||
            (GameMain.state == 10 && focused != null
                && (focused.id != 0x166 || focused.flags == 0))) {
            return;
        }

        int textY = 193;

        // Focused item with bit 0x10000000 in its id: draw fixed labels
        if (focused != null && (focused.id & 0x10000000) != 0) {
            byte[] lbl;
            if (focused.id == 0x10000003) {
                lbl = GameMain.loader.loadBytes(0x27);
                GameMain.drawText(lbl, 0, lbl.length, 3, textY, g, 0x202);
            } else if (focused.id == 0x10000001) {
                lbl = GameMain.loader.loadBytes(0x85);
                GameMain.drawText(lbl, 0, lbl.length, 3, textY, g, 0x202);
            }
            // Center label depends on the focused item's id
            if (focused.id == 0x10000005) {
                lbl = GameMain.loader.loadBytes(0x38);
            } else {
                lbl = GameMain.loader.loadBytes(0x86);
            }
            int tw = GameMain.textWidth(lbl, 0x202);
            int cx = (176 - tw) >> 1;
            GameMain.drawText(lbl, 0, lbl.length, cx, textY, g, 0x202);
            return;
        }

        // Normal: draw LSK, center, RSK labels
        if (leftLabel != null) {
            GameMain.drawText(leftLabel, 0, leftLabel.length, 3, textY, g, 0x202);
        }
        if (centerLabel != null) {
            int tw = GameMain.textWidth(centerLabel, 0x202);
            int cx = (176 - tw) >> 1;
            GameMain.drawText(centerLabel, 0, centerLabel.length, cx, textY, g, 0x202);
        }
        if (rightLabel != null) {
            int tw = GameMain.textWidth(rightLabel, 0x202);
            GameMain.drawText(rightLabel, 0, rightLabel.length, 176 - tw - 3, textY, g, 0x202);
        }
    }

    public final void addItem(MenuItem item) {
        if (itemCount < 40) {
            item.scene = this;
            items[itemCount++] = item;
            if (item.focusable && focused == null) {
                focused = item;
            }
            item.next = items[0];
            int idx = itemCount - 2;
            if (idx < 0) {
                idx = 0;
            }
            item.prev = items[idx];
            item.prev.next = item;
            item.next.prev = item;
        }
    }

    public final void removeItem(MenuItem item) {
        for (int i = 0; i < itemCount; i++) {
            if (items[i] == item) {
                item.prev.next = item.next;
                item.next.prev = item.prev;
                item.applyEvent(1);
                for (int j = i; j < itemCount - 1; j++) {
                    items[j] = items[j + 1];
                }
                items[itemCount - 1] = null;
                itemCount--;
                break;
            }
        }
    }

    public final void dispatchEvent(int event) {
        int kept = 0;
        for (int i = 0; i < itemCount; i++) {
            items[i].applyEvent(event);
            // Events & 1 = "dispose" flag
            if ((event & 1) != 0) {
                // Keep the items with id 0x3E7 if flag & 4 is set, moved to the front
                if ((event & 4) != 0 && items[i].id == 0x3E7) {
                    items[kept] = items[i];
                    if (kept++ != i) items[i] = null;
                    continue;
                }
                items[i].scene = null;
                items[i] = null;
            }
        }

        if ((event & 1) != 0) {
            // If flag & 4: keep the kept items; else clear all
            itemCount = kept;
            focused = null;
        }
    }

    public final int getFocusId() {
        if (focused != null) {
            if (focused.kind == 1) {
                // Container: return the focused child's ID
                if (focused.child != null) {
                    return focused.child.id;
                }
                return -1;
            }
            return focused.id;
        }
        return -1;
    }

    public final MenuItem findItem(int id) {
        MenuItem result = null;
        for (int i = 0; i < itemCount; i++) {
            MenuItem item = items[i];
            if (item.id == id) {
                result = item;
                break;
            }
            if (item.kind == 1) {
                for (int j = 0; j < item.childCount; j++) {
                    if (item.children[j].id == id) {
                        result = item.children[j];
                        return result;
                    }
                    if (item.id == id) {
                        result = item;
                        return result;
                    }
                }
            }
        }
        return result;
    }

    public final MenuItem findContainer() {
        for (int i = 0; i < itemCount; i++) {
            if (items[i] != null && items[i].kind == 1) {
                return items[i];
            }
        }
        return null;
    }

    public final int pollKeyAction() {
        if (KeyInput.isPressed(0x39)) {
            GameMain.openScene(this);
        } else if (GameMain.pendingId != -1 && KeyInput.isPressed(0x28)) {
            GameMain.activateItem();
        }

        if (KeyInput.isPressed(0x2D)) {
            GameMain.display.selectLayer(GameMain.softKeyLayer);
            KeyInput.consume(0x2D);
        }

        // Special command key input (when focused item has special command)
        if (focused != null && (focused.id & 0x10000000) != 0 && GameMain.state != 10) {
            if (KeyInput.isPressed(17)) return 4;
            if (KeyInput.isPressed(16)) return 64;
            if (KeyInput.isPressed(18)) return 128;
        }

        // Normal LSK/RSK/center handling (not in state 10)
        if (GameMain.state != 10) {
            if (KeyInput.isPressed(16)) {
                // LSK
                if (leftLabel != null) return 1;
            } else if (KeyInput.isPressed(17)) {
                // RSK
                if (rightLabel != null) return 2;
            } else if (KeyInput.isPressed(18)) {
                // Center: select
                if (centerLabel != null || type == 0x10) {
                    return 32;
                }
                if (leftLabel != null && type != 0x10) {
                    return 2;
                }
            }
        }

        // Check focused item's action kind
        int result = 4;
        if (focused != null) {
            result = focused.computeKind();
        }
        if (result == 8) {
            return 8;
        }
        return 16;
    }

    public final void paint(Graphics g) {
        if (type == 3 || GameMain.forceRedraw) {
            GameMain.display.layerId(GameMain.softKeyLayer);
        }

        GameMain.display.paint(g);

        if (GameMain.redraw) {
            GameMain.display.layerId(GameMain.softKeyLayer);
        }

        if (background != null) {
            g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        for (int i = 0; i < itemCount; i++) {
            items[i].draw(g);
        }

        if (GameMain.display.getDirtyBottom() <= 193 && (dirtyFlags & (0x10 | 0x20)) == 0) {
            // No need to redraw soft keys
        } else {
            drawSoftKeys(g);
            dirtyFlags &= ~(0x10 | 0x20);
        }

        dirtyFlags = '\u0000';
    }

    private static final void markResources(MenuItem item) {
        int[] ids = item.ids;
        if (ids != null) {
            for (int idx = 0; idx < ids.length; idx++) {
                if (ids[idx] != -1) {
                    int res = GameMain.toIndex(ids[idx]);
                    neededMask[res / 32] |= (1 << (res % 32));
                }
            }
        }
    }

    public final void loadResources(boolean preloadAll) {
        if (type == -1610612738) {
            return;
        }

        long startTime = System.currentTimeMillis();

        // Free previous resources unless the scene type is 1
        if (type != 1) {
            GameMain.releaseMemory();
        }

        if (focused == null) {
            for (int i = 0; i < itemCount; i++) {
                if (items[i].focusable) {
                    focused = items[i];
                    break;
                }
            }
        }

        dirtyFlags = 0xFF;

        // Clear needed mask
        for (int i = 0; i < neededMask.length; i++) {
            neededMask[i] = 0;
        }

        // Mark resources for all items
        for (int i = 0; i < itemCount; i++) {
            MenuItem item = items[i];
            markResources(item);
            if (item.kind == 1) {
                for (int j = 0; j < item.childCount; j++) {
                    markResources(item.children[j]);
                }
            }
        }

        // Always keep certain global resources (bitmask bits 3, 4, 20, 21, 19)
        neededMask[0] |= (1 << 3);
        neededMask[0] |= (1 << 4);
        neededMask[0] |= (1 << 21);
        neededMask[0] |= (1 << 20);
        neededMask[0] |= (1 << 19);

        // Evict unneeded resources from cache (skip reserved indices 0-2)
        if (preloadAll) {
            int i = 0;
            int slot = 0;
            while (slot < GameMain.resourceCache.length) {
                for (int j = 0; j < 32; j++) {
                    if ((neededMask[i] & (1 << j)) != 0) {
                        if ((loadedMask[i] & (1 << j)) != 0 && slot >= 3) {
                            // Already loaded and not reserved — skip
                            neededMask[i] &= ~(1 << j);
                        }
                    } else if (slot >= 3 && slot < 52) {
                        // Not needed by new scene — evict from cache
                        if ((loadedMask[i] & (1 << j)) != 0) {
                            GameMain.resourceCache[slot] = null;
                            loadedMask[i] &= ~(1 << j);
                        }
                    }
                    slot++;
                }
                i++;
            }

            System.gc();
            try {
                Thread.sleep(30L);
            } catch (InterruptedException ex) {
            }
        }

        // Load missing resources in one batch
        GameMain.cacheLoader.beginBatch(true);
        int i = 0;
        int slot = 0;
        while (slot < 52) {
            for (int j = 0; j < 32 && slot < 52; j++) {
                if ((neededMask[i] & (1 << j)) != 0
                    && GameMain.resourceCache[i * 32 + j] == null) {
                    GameMain.resourceCache[i * 32 + j] =
                        GameMain.cacheLoader.loadAsync(i * 32 + j, 0);
                    loadedMask[i] |= (1 << j);
                }
                slot++;
            }
            i++;
        }
        GameMain.cacheLoader.endBatch();

        long elapsed = System.currentTimeMillis() - startTime;
        GameMain.recordLoadTime(elapsed);
        TimeStats.loadTime += elapsed;
    }
}
