import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
    private static long frameCount;
    private static long currentTime;
    public static long elapsedTime;
    public static Image[] images = new Image[126];
    public static ResourceArchive resources;
    public static ResourceArchive bankTexts;
    public static ResourceArchive[] entities;
    public static Screen currentScreen = null;
    /**
     * The play area is 209 pixels high and the footer adds the last 11, which together make the
     * 220 of fullRect.
     */
    public static final Rect screenRect = new Rect(0, 0, 176, 209);
    public static final Rect fullRect = new Rect(0, 0, 176, 220);
    public static final Rect footerRect = new Rect(0, 209, 176, 11);
    public static boolean busy2 = false;
    private static long keyHoldStart;
    private static long keyRepeatTime;
    private static int lastKey;
    public static boolean skipFrame;
    public static boolean dirty;
    public static int bankIndex;
    public static boolean actionPending;
    public static boolean altKeys;
    public static boolean finished;
    public static boolean busy3;
    public static boolean loadingFlag;
    public static boolean needsRedraw;
    public static boolean inputEnabled;
    public static int frameCount2;
    public static int cursorY;
    public static byte levelCode;
    public static int cursor2;
    public static int currentPage;
    public static int leftIndex;
    public static int rightIndex;
    public static int soundId;
    public static boolean autoPlay = false;
    public static int screenState;
    public static int activeScene;
    public static Player musicPlayer;
    public static int lastSoundId;
    private static boolean adPlaying;
    public static int currentTrack;
    private static long pauseStart;
    public static Player currentPlayer;
    private static int fontIndex;
    private static int animPhase;
    public static int cursor;
    private static int dialogFocus;
    private static int pendingTrack;
    private static int mode;
    private static int pendingAction;
    public static byte dialogType = -1;
    public static byte stateCode = -1;
    private static Rect[] buttonRects = new Rect[21];
    private static Rect[] hitBoxes = new Rect[21];
    private static int cacheCursor;
    public static boolean inited;
    public static Rect dirtyRect = new Rect(0, 0, 0, 0);
    public static int currentOption;
    public static boolean confirm;
    private static long lastDrawTime;
    private static int repeatTimer;
    public static int counter;
    public static int gameState;
    public static boolean dialogOpen;
    public static boolean hasSavedProgress;
    private static boolean progressOnly;
    private static Rect scratchRect;
    private static boolean menuOpen;
    public static String label;
    public static boolean dialogVisible;
    private static int timer;

    /**
     * resetState runs before the thread starts, so the loop first sees gameState 2 and enters the
     * frame loop instead of the load path.
     */
    public GameCanvas() {
        resetState();
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        setFullScreenMode(true);
        new Thread(this).start();
    }

    /**
     * Leaves dialogVisible, progressOnly, hasSavedProgress, currentScreen and the loaded images
     * and archives untouched. currentOption ends at 0 because of the later assignment.
     */
    private static final void resetState() {
        repeatTimer = 0;
        gameState = 2;
        dialogOpen = false;
        counter = 0;
        lastDrawTime = 0;
        screenState = -1;
        activeScene = -1;
        lastSoundId = 0;
        adPlaying = false;
        currentTrack = -1;
        pauseStart = 0;
        busy2 = false;
        loadingFlag = false;
        needsRedraw = false;
        inputEnabled = false;
        keyHoldStart = 0;
        keyRepeatTime = 0;
        lastKey = 0;
        dirty = false;
        skipFrame = true;
        bankIndex = 0;
        actionPending = false;
        altKeys = false;
        finished = false;
        busy3 = false;
        frameCount = 0;
        currentTime = 0;
        elapsedTime = 0;
        cursor = -1;
        menuOpen = false;
        fontIndex = 0;
        animPhase = 0;
        currentOption = -1;
        confirm = false;
        soundId = -1;
        fontIndex = 0;
        animPhase = 0;
        cacheCursor = 0;
        inited = false;
        dialogType = -1;
        stateCode = -1;
        dialogFocus = -1;
        pendingTrack = -1;
        mode = 0;
        pendingAction = -1;
        frameCount2 = 0;
        cursorY = 0;
        levelCode = 0;
        cursor2 = -1;
        currentPage = -1;
        leftIndex = -1;
        rightIndex = -1;
        currentOption = 0;
        confirm = false;
        timer = -1;
    }

    /**
     * Keys are dropped while the overlay is visible. Bit 40 is set for any nonzero key code,
     * whatever it maps to.
     */
    public final void keyPressed(int keyCode) {
        if (!dialogVisible) {
            BitFlags.setBit(mapKey(keyCode));
            if (keyCode != 0) {
                BitFlags.setBit(40);
            }
        }
    }

    /**
     * Returns -1 for unmapped keys and for -11, while -16 passes through unchanged. Digits outside
     * the altKeys remap return their own value.
     */
    public static final int mapKey(int keyCode) {
        int[] keyTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        switch (keyCode) {
            case -16:
                return -16;
            case -11:
                return -1;
            case -7:
                return 17;
            case -6:
                return 16;
            case -5:
                return 18;
            case -4:
                return 15;
            case -3:
                return 14;
            case -2:
                return 13;
            case -1:
                return 12;
            case 35:
                return 11;
            case 42:
                return 10;
            default:
                // Number keys 2/4/5/6/8 act as a directional pad
                if (altKeys) {
                    switch (keyCode) {
                        case 50:
                            return 12;
                        case 52:
                            return 14;
                        case 53:
                            return 18;
                        case 54:
                            return 15;
                        case 56:
                            return 13;
                        default:
                            break;
                    }
                }
                if (keyCode >= 48 && keyCode <= 57) {
                    return keyTable[keyCode - 48];
                }
                return -1;
        }
    }

    /**
     * A return from a dialog takes the display back and marks the whole screen dirty.
     */
    public final void onStart() {
        label += "start";
        if (!autoPlay) {
            if (dialogOpen) {
                dialogOpen = false;
                Display.getDisplay(cMIDlet.instance).setCurrent(this);
                if (currentScreen != null) {
                    currentScreen.dirtyFlags = 0xFF;
                }
            }
            repaint();
        }
    }

    public final void onPause() {
        label += "pause";
        if (!autoPlay) {
            dialogOpen = true;
        }
    }

    public final void collectGarbage() {
        System.gc();
    }

    public final void run() {
        // State 1 runs a single load pass and returns without entering the frame loop.
        if (gameState == 1) {
            try {
                loadResources(-1);
            } catch (Exception e) {
            }
            handleKeyEvent(dialogFocus, 0, 1);
            try {
                Thread.sleep(0L);
            } catch (InterruptedException e) {
            }
            return;
        }
        elapsedTime = System.currentTimeMillis();
        frameCount = 0L;
        // The loop ends only at state 0xFF (255), and then the application is destroyed.
        while (gameState != 0xFF) {
            if (repeatTimer > 0) {
                repeatTimer--;
            }
            // A player exists and no frame has started for over two seconds
            if (musicPlayer != null && System.currentTimeMillis() - lastDrawTime > 2000L) {
                label += "force";
                // && binds tighter than ||, so state 536870917 mutes the player whether or not
                // Widget.timedOut is set.
                if (Widget.timedOut && currentScreen.stateCode == 536870918 || currentScreen.stateCode == 536870917) {
                    VolumeControl control = (VolumeControl) ((Controllable) musicPlayer).getControl("VolumeControl");
                    control.setLevel(0);
                }
                if (lastSoundId != 0 && currentTrack != -1) {
                    Timers.stopTimer(currentTrack);
                    currentTrack = -1;
                }
                // When lastSoundId is 0, the stalled time is added to Timers.pauseOffset.
                if (lastSoundId == 0) {
                    Timers.pauseOffset += System.currentTimeMillis() - lastDrawTime;
                }
                if (lastSoundId != -2 && lastSoundId != 0) {
                    try {
                        musicPlayer.stop();
                    } catch (MediaException e) {
                    }
                }
                if (lastSoundId < -5) {
                    if (currentTrack != -1) {
                        Timers.stopTimer(currentTrack);
                        currentTrack = -1;
                    }
                    playSoundEffect(lastSoundId);
                    Timers.pauseOffset += System.currentTimeMillis() - lastDrawTime;
                }
                if (currentScreen != null) {
                    currentScreen.dirtyFlags = 0xFF;
                    // Panel rebuild runs only while timer is still -1. Once a timer id is taken it
                    // is not repeated. Widget 250 must exist on this screen, and 251 is consulted
                    // only when 250 has no timer.
                    if (currentScreen.stateCode == 536870918 && timer == -1) {
                        hasSavedProgress = true;
                        Widget w = currentScreen.findWidget(250);
                        if (w.timerId == -1) {
                            w = currentScreen.findWidget(251);
                            if (w.timerId != -1) {
                                timer = w.timerId;
                            }
                        } else {
                            timer = w.timerId;
                        }
                        if (timer != -1) {
                            for (int id = 350; id <= 355; id++) {
                                w = currentScreen.findWidget(id);
                                if (w != null) {
                                    currentScreen.removeWidget(w);
                                }
                            }

                            w = currentScreen.findWidget(268435461);
                            if (w != null) {
                                currentScreen.removeWidget(w);
                            }
                            for (int k = 0; k < buttonRects.length; k++) {
                                buttonRects[k] = null;
                            }
                            buildPanel(123, false);
                        }
                    }
                }
            }
            // paint sets this, so while painting the loop skips the frame, the sleep and the frame
            // count.
            if (menuOpen) {
                continue;
            }
            if (!dialogOpen) {
                try {
                    lastDrawTime = System.currentTimeMillis();
                    Timers.updateTimers();

                    BitFlags.saveBits();
                    // If bit 45 is still set after stepState, the whole 176x220 area is redrawn.
                    BitFlags.setBit(45);
                    if (BitFlags.hasBits() || gameState != 0) {
                        dirtyRect.setSize(0, 0);

                        stepState();
                        if (BitFlags.getBit(45)) {
                            dirtyRect.union(fullRect);
                        }

                        if (!dirtyRect.isEmpty()) {
                            repaint();
                            serviceRepaints();
                        }
                        // Repaint and serviceRepaints run before the bits are reset, so paint
                        // still sees this frame's bits.
                        BitFlags.resetBits(2);
                    }
                    try {
                        // A clock that moved backwards would keep the wait below spinning until it
                        // caught up. Resetting bounds the wait to 66 ms.
                        if (System.currentTimeMillis() < lastDrawTime) {
                            lastDrawTime = System.currentTimeMillis();
                        }
                        // Holds each frame to at least 66 ms from its start, about 15 frames a
                        // second.
                        while (System.currentTimeMillis() - lastDrawTime < 66L) {
                            Thread.sleep(0L);
                        }
                    } catch (Exception e) {
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            try {
                Thread.sleep(30L);
            } catch (InterruptedException ex) {
            }
            frameCount++;

            // Below 150000 free bytes it collects garbage and, in state 0, forces a full redraw.
            if (Runtime.getRuntime().freeMemory() < 150000L) {
                System.gc();
                if (currentScreen != null && gameState == 0) {
                    currentScreen.dirtyFlags |= 0xFF;
                }
            }
        }
        cMIDlet.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        menuOpen = true;
        // images[125], when present, is an offscreen buffer. It is copied with a full-screen clip
        // at anchor 20 (TOP|LEFT), and the caller's clip is then restored.
        Graphics g = images[125] != null ? images[125].getGraphics() : graphics;
        if (progressOnly) {
            drawStatusBar(g);

            if (g != graphics) {
                scratchRect.readClip(graphics);
                graphics.setClip(0, 0, 176, 220);
                graphics.drawImage(images[125], 0, 0, 20);
                scratchRect.applyClip(graphics);
            }
            menuOpen = false;
        } else {
            dirtyRect.applyClip(g);
            render(g);

            if (dialogVisible) {
                drawStatusBar(g);
            }

            if (g != graphics) {
                scratchRect.readClip(graphics);
                graphics.setClip(0, 0, 176, 220);
                graphics.drawImage(images[125], 0, 0, 20);
                scratchRect.applyClip(graphics);
            }
            menuOpen = false;
            screenRect.applyClip(graphics);
            dirtyRect.grow(-1, -1).drawOutline(graphics, 0xFF00);

            if (currentTrack != -1) {
                // Rebuilt on every full paint, replacing the notes appended by the lifecycle
                // methods.
                label = "" + Timers.timers[currentTrack][0] + ":" + Timers.timers[currentTrack][1];
            } else {
                label = "null";
            }
        }
    }

    // Draws entry 139 centred in the bottom strip
    private static final void drawStatusBar(Graphics g) {
        Rect clip = new Rect(g);

        g.setClip(0, 209, 176, 11);
        g.setColor(0);
        g.fillRect(0, 209, 176, 11);
        byte[] data = resources.readEntry(139);
        // Subtraction happens before the shift. For example, text 100 wide gives (176 - 100) >> 1
        // = 38.
        int startX = 176 - textWidth(data, 514) >> 1;
        drawText(data,
                0, data.length, startX, 209, g, 514);

        clip.applyClip(g);
    }

    /**
     * paint draws only the status bar while progressOnly is set. serviceRepaints blocks until that
     * paint is done, so the flag is cleared afterwards.
     */
    public static final void forceRepaint() {
        progressOnly = true;
        cMIDlet.canvas.repaint();
        cMIDlet.canvas.serviceRepaints();
        progressOnly = false;
    }

    public static final void setOverlay(boolean val) {
        dialogVisible = val;
        // Toggling the overlay changes the footer, so that strip is added to the redraw area.
        dirtyRect.union(footerRect);
    }

    public final void hideNotify() {
        Timers.pauseAll();
        // keyHoldStart is reused to record when the canvas was hidden, and showNotify measures the
        // hidden time from it.
        keyHoldStart = System.currentTimeMillis();
        menuOpen = false;
        dialogOpen = true;
        label += "h1";
        // 400 is Player.STARTED
        if (musicPlayer != null && musicPlayer == currentPlayer && musicPlayer.getState() == 400) {
            try {
                musicPlayer.stop();
                label += "x";
            } catch (MediaException e) {
            }
        } else {
            stopMusic();
        }
    }

    public final void showNotify() {
        dirtyRect.union(fullRect);
        if (keyHoldStart != 0L) {
            keyRepeatTime = System.currentTimeMillis() - keyHoldStart;
            keyHoldStart = 0L;
        }
        // The hidden time replaces Timers.pauseOffset instead of adding to it, and is added to
        // elapsedTime. This is set before unpauseAll.
        if (keyRepeatTime != 0L) {
            Timers.pauseOffset = keyRepeatTime;
            elapsedTime += keyRepeatTime;
            keyRepeatTime = 0L;
        }
        Timers.unpauseAll();
        if (currentScreen != null) {
            currentScreen.dirtyFlags = 0xFF;
            // Same rebuild as the stall handling in run. Widget 250 must exist, and the rebuild
            // runs only while timer is -1.
            if (currentScreen.stateCode == 536870918 && timer == -1) {
                Widget w = currentScreen.findWidget(250);
                if (w.timerId == -1) {
                    w = currentScreen.findWidget(251);
                    if (w.timerId != -1) {
                        timer = w.timerId;
                    }
                } else {
                    timer = w.timerId;
                }
                if (timer != -1) {
                    for (int id = 350; id <= 355; id++) {
                        w = currentScreen.findWidget(id);
                        if (w != null) {
                            currentScreen.removeWidget(w);
                        }
                    }

                    w = currentScreen.findWidget(268435461);
                    if (w != null) {
                        currentScreen.removeWidget(w);
                    }
                    for (int k = 0; k < buttonRects.length; k++) {
                        buttonRects[k] = null;
                    }
                    buildPanel(123, false);
                }
            }
        }
        menuOpen = false;
        dialogOpen = false;
        label += "s1";

        if (musicPlayer != null) {
            try {
                // In state 536870918 the sound is not restarted on return.
                if (musicPlayer == currentPlayer && currentScreen.stateCode != 536870918) {
                    stopMusic();
                    activeScene = -1;
                    playSoundEffect(lastSoundId);
                }
            } catch (Exception ex) {
            }
        }
    }
}
