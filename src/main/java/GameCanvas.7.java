import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that drives screen transitions and tweens. Up to 21 tweens run at once, held in parallel
 * arrays indexed by slot; a slot is free while its hitBoxes entry is null.
 */
public final class GameCanvas extends Canvas
        implements Runnable, PlayerListener {

    private static long currentTime;
    public static long elapsedTime = 0;
    public static Image[] images = new Image[126];
    public static final int[][] cellSizes = new int[126][2];
    public static DataTable[] entities;
    public static DataTable metrics;
    public static Layer currentScreen = null;
    public static Layer nextLayer = null;
    public static final Rect screenRect = new Rect(0, 0, 176, 209);
    public static final Rect fullRect = new Rect(0, 0, 176, 220);
    public static boolean flippedState = false;
    private static long keyHoldStart = 0;
    public static boolean confirm;
    public static int cursor;
    public static int cursor2;
    public static int frameCount2;
    public static int screenState;
    private static final int[] counters = new int[3];
    private static byte[][][] tileData = new byte[3][][];
    private static int animPhase;
    public static int rightIndex;
    private static int dialogFocus;
    public static byte dialogType = -1;
    public static byte stateCode = -1;
    private static Rect[] hitBoxes = new Rect[21];
    private static Rect[] hitBoxesAlt = new Rect[21];
    private static Rect[] buttonRects = new Rect[21];
    private static int[] buttonIds = new int[21];
    private static int[] buttonStates = new int[21];
    private static int[] delays = new int[21];
    private static int cacheCursor;
    public static Rect dirtyRect = new Rect(0, 0, 0, 0);
    public static int currentOption;
    public static boolean busy2;
    public static int gameState;
    public static String label;
    public static boolean dialogVisible;

    public static final void showPage(final int page) {
        currentOption = Timers.createTimer(page, 40, false);
        Timers.unpauseTimer(currentOption);
        GameCanvas.gameState = 12;
    }

    /**
     * Queues a tween of owner toward rect in the first free slot and puts the game in state 10. If
     * all 21 slots are busy the request is dropped without notice. The target is copied, so the
     * caller may reuse rect right away, as switchScreen does.
     */
    public static final void startTween(final Rect owner, final Rect rect, final int flags, final int delay, final int duration) {
        for (int i = 0; i < 21; ++i) {
            if (GameCanvas.hitBoxes[i] == null) {
                GameCanvas.hitBoxes[i] = new Rect(rect);
                GameCanvas.hitBoxesAlt[i] = owner;
                // The start position is captured on the first tick after the delay, not here, so
                // the tween starts from wherever the widget is by then.
                GameCanvas.buttonRects[i] = null;
                GameCanvas.buttonIds[i] = flags;
                GameCanvas.buttonStates[i] = duration;
                GameCanvas.delays[i] = delay;
                // Only the state from before the first of several queued tweens is kept, so later
                // calls do not overwrite it with 10.
                if (GameCanvas.gameState != 10) GameCanvas.cacheCursor = GameCanvas.gameState;
                GameCanvas.gameState = 10;
                GameCanvas.elapsedTime = System.currentTimeMillis();
                GameCanvas.busy2 = false;
                return;
            }
        }
    }

    /**
     * Shifts every slot's delay, free or not. The long is narrowed back to int by the compound
     * assignment.
     */
    public static final void advanceTimers(final long t) {
        for (int i = 0; i < 21; ++i) {
            final int[] delays = GameCanvas.delays;
            delays[i] += t;
        }
    }

    /**
     * Paints the outgoing screen into image 105 and the incoming one into image 106. It then
     * replaces the screen with a layer holding both images and slides them past each other over
     * 1500 ms.
     */
    public static final void switchScreen(final int screenCode, final int screenParam, final int layerCode) {
        final Graphics graphics = GameCanvas.images[105].getGraphics();
        // The whole screen is repainted during a transition.
        GameCanvas.dirtyRect.set(GameCanvas.fullRect);
        stopActiveTimer();
        final Widget marker;
        if ((marker = GameCanvas.currentScreen.find(999)) != null) marker.visible = false;
        Widget panel = null;
        Widget basePanel = null;
        // These panels are hidden so they are not baked into the old snapshot; they are re-added
        // below as live widgets and tweened on their own.
        if (screenCode == 536870917) {
            (panel = GameCanvas.currentScreen.find(5002)).visible = false;
            (basePanel = GameCanvas.currentScreen.find(5000)).visible = false;
            GameCanvas.currentScreen.paint(graphics);
            GameCanvas.currentScreen.close(2);
            GameCanvas.currentScreen = null;
        } else {
            GameCanvas.currentScreen.paint(graphics);
            GameCanvas.currentScreen.close(1);
            GameCanvas.currentScreen = null;
        }
        GameCanvas.nextLayer = GameCanvas.createScreen(screenCode, 0, screenParam);
        int direction = -1;
        switch (screenCode) {
            case 11:
            case 18:
            case 536870921:
                stopActiveTimer();
                direction = 256;
                break;
            case 14:
            case 19:
            case 20:
                direction = 128;
                // Hidden only while the snapshot is painted; handleAction shows 211 (and 210 for
                // code 16) again for the same codes.
                GameCanvas.nextLayer.find(211).visible = false;
                break;
            case 16:
                GameCanvas.nextLayer.find(210).visible = false;
                GameCanvas.nextLayer.find(211).visible = false;
                direction = 256;
                break;
            case 536870917:
                direction = 128;
                break;
            case 1073741824:
                GameCanvas.screenState = -1;
                direction = 128;
                break;
        }
        final Widget nextMarker;
        if ((nextMarker = GameCanvas.nextLayer.find(999)) != null) nextMarker.visible = false; // kept out of the snapshot
        final Graphics graphics2 = GameCanvas.images[106].getGraphics();
        GameCanvas.nextLayer.paint(graphics2);
        if (nextMarker != null) nextMarker.visible = true;
        GameCanvas.currentScreen = new Layer(layerCode);
        final Widget oldSnapshot = Widget.fromImage(GameCanvas.currentScreen, GameCanvas.fullRect, 105);
        GameCanvas.currentScreen.add(oldSnapshot);
        final Widget newSnapshot = Widget.fromImage(GameCanvas.currentScreen, GameCanvas.fullRect, 106);
        GameCanvas.currentScreen.add(newSnapshot);
        if (screenCode == 536870917) {
            basePanel.visible = true;
            final Rect target;
            (target = new Rect(basePanel)).y = 155;
            startTween(basePanel, target, 1, 0, 1000);
            GameCanvas.currentScreen.add(panel);
            panel.visible = true;
            target.set(panel);
            // Moves the panel by the same distance as basePanel, so their offset is kept. For
            // example, basePanel at y 200 makes both rise by 45.
            target.y -= basePanel.y - 155;
            startTween(panel, target, 1, 0, 1000);
            GameCanvas.currentScreen.add(basePanel);
            GameCanvas.currentScreen.setActive(true);
        }
        // slide the new snapshot in while the old one moves out
        switch (direction) {
            default: {
                break;
            }
            case 64: {
                newSnapshot.moveTo(176, 0);
                final Rect target;
                (target = new Rect(oldSnapshot)).moveBy(-176, 0);
                startTween(oldSnapshot, target, 1, 0, 1500);
                target.set(newSnapshot);
                target.moveTo(0, 0);
                startTween(newSnapshot, target, 1, 0, 1500);
                break;
            }
            case 32: {
                newSnapshot.moveTo(-176, 0);
                final Rect target;
                (target = new Rect(oldSnapshot)).moveBy(176, 0);
                startTween(oldSnapshot, target, 1, 0, 1500);
                target.set(newSnapshot);
                target.moveTo(0, 0);
                startTween(newSnapshot, target, 1, 0, 1500);
                break;
            }
            case 128: {
                // Vertical slides use the 209 height of screenRect, not the full 220.
                newSnapshot.moveTo(0, -209);
                final Rect target;
                (target = new Rect(oldSnapshot)).moveBy(0, 209);
                startTween(oldSnapshot, target, 1, 0, 1500);
                target.set(newSnapshot);
                target.moveTo(0, 0);
                startTween(newSnapshot, target, 1, 0, 1500);
                GameCanvas.screenState = 7;
                break;
            }
            case 256: {
                newSnapshot.moveTo(0, 209);
                final Rect target;
                (target = new Rect(oldSnapshot)).moveBy(0, -209);
                startTween(oldSnapshot, target, 1, 0, 1500);
                target.set(newSnapshot);
                target.moveTo(0, 0);
                startTween(newSnapshot, target, 1, 0, 1500);
                GameCanvas.screenState = 6;
                break;
            }
        }
    }

    /**
     * Restores what switchScreen hid or paused for the given screen code.
     */
    public static final void handleAction(final Layer layer) {
        switch (layer.code) {
            case 11: {
                GameCanvas.gameState = 0;
                // Code 11 swaps the prepared layer in as the live screen.
                GameCanvas.currentScreen = GameCanvas.nextLayer;
                GameCanvas.nextLayer = null;
                handleKeyEvent(GameCanvas.dialogFocus, 72, 2);
                break;
            }
            case 14:
            case 19:
            case 20: {
                layer.find(211).visible = true;
                break;
            }
            case 16: {
                layer.find(211).visible = true;
                layer.find(210).visible = true;
                break;
            }
            case 18: {
                Timers.unpauseTimer(layer.find(5003).timerId);
                GameCanvas.screenState = 0;
                break;
            }
            case 536870917: {
                buildDialogScreen(layer, false);
                layer.setActive(true);
                break;
            }
            case 1073741824: {
                GameCanvas.screenState = -9;
                break;
            }
        }
    }

    /**
     * Advances every tween one tick and returns true while any slot is still waiting or moving.
     * elapsedTime is a shared base: each slot adds its delay before use and subtracts it at the
     * end, so the other slots see the base unchanged.
     */
    private static final boolean updateTweens() {
        boolean running = false;

        GameCanvas.currentTime = System.currentTimeMillis();
        int i = 0;
        while (i < 21) {
            if (GameCanvas.hitBoxes[i] != null) {
                if (GameCanvas.currentTime - GameCanvas.elapsedTime >= GameCanvas.delays[i]) {
                    if (GameCanvas.dialogVisible) setOverlay(false);
                    GameCanvas.elapsedTime += GameCanvas.delays[i];
                    if (GameCanvas.buttonRects[i] == null) {
                        // Capture the start rect lazily; see startTween.
                        GameCanvas.buttonRects[i] = new Rect(GameCanvas.hitBoxesAlt[i]);
                    }
                    if ((GameCanvas.buttonIds[i] & 0x10) != 0x0) {
                        // show the widget
                        if (GameCanvas.hitBoxesAlt[i] != null) {
                            // Flags 0x10 and 0x80000000 cast the owner to Widget, so those tweens
                            // must be queued with a Widget.
                            GameCanvas.dirtyRect.union(((Widget) GameCanvas.hitBoxesAlt[i]).getBounds());
                            ((Widget) GameCanvas.hitBoxesAlt[i]).visible = true;
                            GameCanvas.hitBoxesAlt[i] = null;
                            GameCanvas.hitBoxes[i] = null;
                        }
                    } else if ((GameCanvas.buttonIds[i] & 0x8) != 0x0) {
                        // the widget's x carries the next screen state
                        if (GameCanvas.hitBoxesAlt[i] != null) {
                            GameCanvas.screenState = GameCanvas.hitBoxesAlt[i].x;
                            GameCanvas.hitBoxesAlt[i] = null;
                            GameCanvas.hitBoxes[i] = null;
                        }
                    } else if ((GameCanvas.buttonIds[i] & 0x80000000) != 0x0) {
                        // detach the widget
                        if (GameCanvas.hitBoxesAlt[i] != null) {
                            final Widget widget;
                            final Layer owner;
                            if ((owner = (widget = (Widget) GameCanvas.hitBoxesAlt[i]).owner) != null) {
                                owner.remove(widget);
                            } else {
                                final Widget parent;
                                if ((parent = widget.parent) != null) parent.removeChild(widget);
                            }
                            GameCanvas.hitBoxesAlt[i] = null;
                            GameCanvas.hitBoxes[i] = null;
                        }
                    } else if ((GameCanvas.buttonIds[i] & 0x2) != 0x0) {
                        // cycle the parent's focus; the target's y holds the phase, x the step index
                        running = true;
                        final Widget widget;
                        final Widget parent = (widget = (Widget) GameCanvas.hitBoxesAlt[i]).parent;
                        final Layer owner = parent.owner;
                        if (GameCanvas.hitBoxes[i].y == 0) {
                            final int[] readInts = GameCanvas.metrics.readInts(8);
                            // The length check comes first so the index is never read past the
                            // end.
                            if (GameCanvas.hitBoxes[i].x != readInts.length && GameCanvas.currentTime - GameCanvas.elapsedTime >= readInts[GameCanvas.hitBoxes[i].x] * 1000 / 100) {
                                parent.focusChild = parent.focusChild.nextSibling;
                                if (parent.focusChild.values[3] != -1) owner.find(300).color = 16711935;
                                else owner.find(300).color = GameCanvas.metrics.readInts(3)[parent.focusChild.id];
                                StateUpdater.updateState(44);
                                GameCanvas.hitBoxes[i].x++;
                            } else if (GameCanvas.hitBoxes[i].x == readInts.length) {
                                GameCanvas.hitBoxes[i].y++;
                                GameCanvas.elapsedTime = GameCanvas.currentTime;
                                GameCanvas.hitBoxes[i].x = 0;
                            }
                        }
                        if (GameCanvas.hitBoxes[i].y == 1) {
                            if (GameCanvas.currentTime - GameCanvas.elapsedTime <= GameCanvas.buttonStates[i]) {
                                parent.focusChild = parent.focusChild.nextSibling;
                                if (parent.focusChild.values[3] != -1) owner.find(300).color = 16711935;
                                else owner.find(300).color = GameCanvas.metrics.readInts(3)[parent.focusChild.id];
                                StateUpdater.updateState(44);
                            } else {
                                GameCanvas.elapsedTime = GameCanvas.currentTime;
                                GameCanvas.hitBoxes[i].y = 2;
                            }
                        }
                        if (GameCanvas.hitBoxes[i].y == 2) {
                            final int[] readInts2 = GameCanvas.metrics.readInts(9);
                            if (GameCanvas.hitBoxes[i].x != readInts2.length && GameCanvas.currentTime - GameCanvas.elapsedTime >= readInts2[GameCanvas.hitBoxes[i].x] * 1000 / 100) {
                                parent.focusChild = parent.focusChild.nextSibling;
                                if (parent.focusChild.values[3] != -1) owner.find(300).color = 16711935;
                                else owner.find(300).color = GameCanvas.metrics.readInts(3)[parent.focusChild.id];
                                StateUpdater.updateState(44);
                                GameCanvas.hitBoxes[i].x++;
                            } else if (GameCanvas.hitBoxes[i].x == readInts2.length) {
                                // Once entry 9 is used up, focus keeps stepping at the last gap
                                // until it reaches the tween's own widget. For example, with last
                                // values 80 and 100 the gap is 200 ms. Entry 9 needs at least two
                                // values here.
                                if (parent.focusChild != widget) {
                                    GameCanvas.hitBoxes[i].x--;
                                    GameCanvas.elapsedTime += (readInts2[GameCanvas.hitBoxes[i].x] - readInts2[GameCanvas.hitBoxes[i].x - 1]) * 1000 / 100;
                                } else {
                                    GameCanvas.hitBoxes[i] = null;
                                    GameCanvas.hitBoxesAlt[i] = null;
                                    running = false;
                                }
                            }
                        }
                    } else if (GameCanvas.currentTime - GameCanvas.elapsedTime <= GameCanvas.buttonStates[i]) {
                        // Bounds are added to dirtyRect both before and after the move, so the old
                        // and new positions are both repainted. Flag 0x4 skips this and instead
                        // calls updateState(44) each tick.
                        if (GameCanvas.hitBoxesAlt[i] != null && (GameCanvas.buttonIds[i] & 0x4) == 0x0) {
                            GameCanvas.dirtyRect.union(((Widget) GameCanvas.hitBoxesAlt[i]).getBounds());
                            ((Widget) GameCanvas.hitBoxesAlt[i]).state |= 0x10000000;
                        }
                        // Progress is in percent: 750 ms into a 1500 ms tween gives 50.
                        interpolatePanel(GameCanvas.buttonRects[i], GameCanvas.hitBoxesAlt[i], GameCanvas.hitBoxes[i], (int) (GameCanvas.currentTime - GameCanvas.elapsedTime) * 100 / GameCanvas.buttonStates[i], true);
                        if (GameCanvas.hitBoxesAlt[i] != null && (GameCanvas.buttonIds[i] & 0x4) == 0x0) {
                            GameCanvas.dirtyRect.union(((Widget) GameCanvas.hitBoxesAlt[i]).getBounds());
                        }
                        running = true;
                    } else {
                        // Snap exactly to the target so integer steps cannot leave the widget
                        // short, then clear the moving bit and free the slot.
                        GameCanvas.hitBoxesAlt[i].set(GameCanvas.hitBoxes[i]);
                        if ((GameCanvas.buttonIds[i] & 0x4) == 0x0) {
                            GameCanvas.dirtyRect.union(((Widget) GameCanvas.hitBoxesAlt[i]).getBounds());
                            ((Widget) GameCanvas.hitBoxesAlt[i]).state &= 0xefffffff;
                        }
                        GameCanvas.hitBoxes[i] = null;
                        GameCanvas.hitBoxesAlt[i] = null;
                    }
                    if ((GameCanvas.buttonIds[i] & 0x4) != 0x0) StateUpdater.updateState(44);
                    GameCanvas.elapsedTime -= GameCanvas.delays[i];
                } else {
                    // A slot still inside its delay counts as running.
                    running = true;
                }
            }
            ++i;
        }
        if (running) return true;
        return false;
    }

    public final void render(final Graphics graphics) {
        GameCanvas.dirtyRect.applyClip(graphics);
        switch (GameCanvas.gameState) {
            case 0:
            case 10:
            case 12: {
                if (GameCanvas.currentScreen != null) GameCanvas.currentScreen.paint(graphics);
                break;
            }
            case 1: {
                // The loading state ignores the dirty clip and redraws the full screen.
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 220);
                // Centres the image horizontally: a width of 100 gives x 38. Anchor 20 is
                // Graphics.TOP | Graphics.LEFT.
                graphics.drawImage(GameCanvas.images[104], 176 - GameCanvas.images[104].getWidth() >> 1, 50, 20);
                this.drawProgress(graphics);
                break;
            }
        }
    }
}
