/*
 * Runs the game's canvas. One background thread loops until gameStage becomes 255, and on each
 * pass it polls keys through KeyState, calls updateFrame, repaints only the area gathered in
 * dirtyRect and then paces the frame. Platform key events are translated by mapKeyCode and stored
 * in KeyState for the loop to read. hideNotify, showNotify and a check for a loop gap over one
 * second all pause the loop, shift gameTime and Profiler by the time lost, and rebuild the scene
 * when it is in state 0x20000006. Most state is static and shared between the platform event
 * thread and the loop thread: suspended acts as the pause flag and painting as the in-paint
 * guard.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class App extends Canvas implements Runnable, PlayerListener {
    /**
     * Time at the end of the previous loop pass; a gap over 1000 ms between passes is treated as
     * lost time.
     */
    private static long lastLoopTime;
    /**
     * Counts loop passes: it is set to 0 when the loop starts and incremented after each 30 ms
     * sleep.
     */
    private static long loopCount;
    private static long lastTick;
    /**
     * Starts at the wall-clock time when the loop begins and is pushed forward by every detected
     * pause, so time spent hidden or stalled is skipped over.
     */
    public static long gameTime;
    private static final Random random = new Random();
    public static Image[] images = new Image[137];
    public static final int[][] imageSizes = new int[137][2];
    private static ResourceBank activeScreen;
    public static SoftKeyBar scene = null;
    public static final Rect fullScreenRect = new Rect(0, 0, 176, 220);
    /**
     * An 11-pixel strip at y 209, so it ends exactly at the 220-pixel bottom edge of
     * fullScreenRect.
     */
    public static final Rect bottomBarRect = new Rect(0, 209, 176, 11);
    /**
     * Horizontally centred: 17 + 142 leaves 17 pixels on the right of the 176-pixel width.
     */
    public static final Rect dialogRect = new Rect(17, 62, 142, 112);
    public static Rect contentRect = new Rect(6, 15, 164, 178);
    public static boolean hasCamera;
    /**
     * Time at which hideNotify ran; 0 means the canvas is not hidden, and showNotify turns it into
     * lastPauseMillis.
     */
    private static long hideTime;
    /**
     * Length of the most recent pause; it is added to gameTime and Profiler.elapsedDelta and then
     * reset to 0.
     */
    private static long lastPauseMillis;
    private static int loadProgress;
    public static boolean soundEnabled;
    public static boolean hintsOn;
    public static int bankIndex;
    public static boolean isQuestion;
    public static boolean altKeyMap;
    public static boolean initialized;
    public static boolean prefillBanks;
    private static int[] pictureIds = new int[8];
    private static int[] scores = new int[8];
    public static int pictureId;
    public static int turnPoints;
    public static byte entrySeconds;
    public static int forfeitIndex;
    public static int focusIndex;
    public static int winner;
    public static int loser;
    public static int hintTimer;
    public static boolean isLoading = false;
    public static int queuedTrack;
    public static int currentTrack;
    /**
     * Player handled on hide and show; if it is mainMusic it is only stopped on hide, otherwise it
     * is released.
     */
    private static Player player;
    private static int playingSound;
    private static boolean isRunning;
    /**
     * Handle of the Profiler timer created in the loop, or -1 when none is pending.
     */
    public static int musicTimer;
    private static long frameStart;
    public static Player mainMusic;
    private static int fontIndex;
    private static int fontImage;
    public static int mascotImage;
    private static int nextState;
    private static int returnState;
    private static int pendingFlags;
    private static int pendingTransition;
    public static byte menuChoice = -1;
    public static byte activeButton = -1;
    private static Rect[] effectTargets = new Rect[21];
    private static int[] effectDurations = new int[21];
    private static int previousStage;
    public static boolean updating;
    /**
     * Area to redraw this frame: emptied before updateFrame, grown by the frame logic and by the
     * full-screen or bottom-bar unions, then used as the clip in paint.
     */
    public static Rect dirtyRect = new Rect(0, 0, 0, 0);
    public static int waitTimer;
    public static boolean effectsDone;
    private static long frameStartTime;
    /**
     * Decremented once per loop pass until it reaches 0.
     */
    private static int pressCount;
    public static int keyRepeat;
    /**
     * Controls run: 1 makes the thread only load assets and exit, 255 ends the loop and destroys
     * the MIDlet, and 0 forces updateFrame on every pass even when no key is set.
     */
    public static int gameStage;
    /**
     * Pause flag: while true the loop skips all frame work. pause and hideNotify set it;
     * refreshScreen, showNotify and the long-gap check clear it.
     */
    public static boolean suspended;
    /**
     * Set only during repaintNow; paint does no drawing while it is true.
     */
    private static boolean inRepaint;
    /**
     * True while paint is drawing; the loop skips its frame work while it is set, so updates and
     * drawing never overlap.
     */
    private static boolean painting;
    /**
     * When true, keyPressed ignores every key.
     */
    public static boolean keysBlocked;
    /**
     * Set when a long gap is detected, so the next frame rebuilds the Profiler timer.
     */
    public static boolean stallDetected;
    /**
     * Id found in scene slot 250 or 251; it stays -1 until one is found, and once it holds an id
     * the scene rebuild is not repeated.
     */
    private static int heldTimer;
    /**
     * Order matters: statics are reset before the thread starts, because run reads gameStage at
     * once.
     */
    public App() {
        initState();
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        this.setFullScreenMode(true);
        new Thread(this).start();
    }

    /**
     * Resets all shared state to its start values; gameStage = 2 makes run enter the main loop
     * rather than the load-only path.
     */
    private static final void initState() {
        pressCount = 0;
        gameStage = 2;
        suspended = false;
        keyRepeat = 0;
        frameStartTime = 0L;
        queuedTrack = -1;
        currentTrack = -1;
        playingSound = 0;
        isRunning = false;
        musicTimer = -1;
        frameStart = 0L;
        hasCamera = false;
        hideTime = 0L;
        lastPauseMillis = 0L;
        loadProgress = 0;
        soundEnabled = false;
        hintsOn = true;
        bankIndex = 0;
        isQuestion = false;
        altKeyMap = false;
        initialized = false;
        prefillBanks = false;
        loopCount = 0L;
        lastTick = 0L;
        gameTime = 0L;
        mascotImage = -1;
        painting = false;
        fontIndex = 0;
        fontImage = 0;
        waitTimer = -1;
        effectsDone = false;
        hintTimer = -1;
        fontIndex = 0;
        fontImage = 0;
        previousStage = 0;
        updating = false;
        menuChoice = -1;
        activeButton = -1;
        nextState = -1;
        returnState = -1;
        pendingFlags = 0;
        pendingTransition = -1;
        pictureId = 0;
        turnPoints = 0;
        entrySeconds = 0;
        forfeitIndex = -1;
        focusIndex = -1;
        winner = -1;
        loser = -1;
        waitTimer = 0;
        effectsDone = false;
        heldTimer = -1;
    }

    public final void keyPressed(int keycode) {
        if (!keysBlocked) {
            // For unmapped keys mapKeyCode returns -1, and that value is passed to KeyState as is.
            KeyState.set(mapKeyCode(keycode));

            // Any non-zero keycode also sets flag 40, so that flag is set for every press, mapped
            // or not.
            if (keycode != 0) {
                KeyState.set(40);
            }
        }
    }

    /**
     * Translates a platform key code into a game key index: 48 to 57 (MIDP KEY_NUM0 to KEY_NUM9)
     * give 0 to 9, 42 (*) gives 10, 35 (#) gives 11, the device codes -1 to -8 give 12 to 19, and
     * anything else gives -1.
     */
    public static final int mapKeyCode(int keyCode) {
        final int[] keyTable = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};

        switch (keyCode) {
            case -1:
                return 12;
            case -2:
                return 13;
            case -3:
                return 14;
            case -4:
                return 15;
            case -5:
                return 18;
            case -6:
                return 16;
            case -7:
                return 17;
            case -8:
                return 19;
            case -11:
                return -1;
            case 42:
                return 10;
            case 35:
                return 11;
            default:
                // With altKeyMap set, keys 2, 4, 5, 6 and 8 return the same indices as -1, -3, -5,
                // -4 and -2; for example, 53 gives 18 instead of 5. Other digits still reach the
                // table.
                if (altKeyMap) {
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
                    }
                }

                if (keyCode >= 48 && keyCode <= 57) {
                    return keyTable[keyCode - 48];
                }

                return -1;
        }
    }
    /**
     * Requests a repaint. If the canvas was paused, it is shown again
     * and the whole scene is marked dirty first.
     */
    public final void refreshScreen() {
        // Does nothing at all while isLoading is set, not even a repaint.
        if (!isLoading) {
            if (suspended) {
                suspended = false;
                Display.getDisplay(cMIDlet.instance).setCurrent(this);
                if (scene != null) {
                    // 0xFF marks every part of the scene dirty, so it is fully redrawn once shown
                    // again.
                    scene.dirtyFlags = 0xFF;
                }
            }
            repaint();
        }
    }
/**
 * Stops the loop's frame work until refreshScreen or showNotify clears the flag; ignored while
 * loading.
 */
public final void pause() {
        if (!isLoading) suspended = true;
    }

    public final void collectGarbage() {
        System.gc();
    }

    public final void run() {
        // Load-only path: assets are loaded, the screen is set and the thread ends without
        // entering the loop. Load errors are ignored, so setScreen still runs.
        if (gameStage == 1) {
            try {
                loadAssets(-1);
            } catch (Exception e) {
            }
            setScreen(nextState, 0, 1);
            try {
                Thread.sleep(0L);
                return;
            } catch (InterruptedException e) {
                return;
            }
        }
        gameTime = System.currentTimeMillis();
        loopCount = 0L;
        lastLoopTime = System.currentTimeMillis();

        while (gameStage != 255) {
            // A pass that starts over a second after the previous one is treated like a resume
            // from hiding. For example, if the last pass ended at 5000 and this one starts at
            // 6500, the 1500 ms gap is added to gameTime and the Profiler.
            if (System.currentTimeMillis() - lastLoopTime > 1000L) {
                stallDetected = true;
                lastPauseMillis = System.currentTimeMillis() - lastLoopTime;
                Profiler.elapsedDelta = lastPauseMillis;
                gameTime += lastPauseMillis;
                lastPauseMillis = 0L;

                if (scene != null) {
                    scene.dirtyFlags = 0xFF;

                    // In state 0x20000006, the first time an id is found in slot 250 (or else
                    // 251), items 350 to 355 and 268435461 are removed, the effect targets are
                    // cleared, audio is reset and dialog 123 is built.
                    if (scene.state == 0x20000006 && heldTimer == -1) {
                        MenuItem firstItem;
                        // An item whose id is -1 counts as empty, so slot 251 is tried next.
                        if ((firstItem = scene.findItem(250)).id == -1) {
                            MenuItem secondItem;
                            if ((secondItem = scene.findItem(251)).id != -1) {
                                heldTimer = secondItem.id;
                            }
                        } else {
                            heldTimer = firstItem.id;
                        }

                        if (heldTimer != -1) {
                            int index;
                            MenuItem item;
                            for (index = 350; index <= 355; ++index) {
                                if ((item = scene.findItem(index)) != null) {
                                    scene.removeItem(item);
                                }
                            }

                            if ((item = scene.findItem(268435461)) != null) {
                                scene.removeItem(item);
                            }

                            for (index = 0; index < effectTargets.length; ++index) {
                                effectTargets[index] = null;
                            }

                            resetAudio();
                            buildDialog(123, false);
                        }
                    }
                }

                // The gap also ends any pause, so frame updates resume on this same pass.
                painting = false;
                suspended = false;
            }

            // Taken on every pass, so only a single slow pass, not total run time, triggers the
            // gap check.
            lastLoopTime = System.currentTimeMillis();
            if (pressCount > 0) {
                --pressCount;
            }

            // A paint is in progress: skip straight to the next iteration
            if (painting) {
                // continue also skips the 30 ms sleep and the memory check, so the loop spins
                // until paint finishes.
                continue;
            }

            if (!suspended) {
                try {
                    frameStartTime = System.currentTimeMillis();
                    Profiler.update();
                    if (stallDetected) {
                        stallDetected = false;
                        // Replaces any pending Profiler timer. States 22, 23, 536870920 and
                        // 536870921 get a 30000 timer and reset audio; state 1073741824 gets a
                        // 15000 timer without resetting audio; every other state only resets audio
                        // and leaves musicTimer at -1.
                        if (soundEnabled && !suspended) {
                            if (musicTimer != -1) {
                                Profiler.cancel(musicTimer);
                                musicTimer = -1;
                            }

                            switch (scene.state) {
                                case 22:
                                case 23:
                                case 536870920:
                                case 536870921:
                                    musicTimer = Profiler.create(30000, 58, false);
                                    // falls through
                                default:
                                    resetAudio();
                                    break;
                                case 1073741824:
                                    musicTimer = Profiler.create(15000, 58, false);
                                    break;
                            }

                            Profiler.start(musicTimer);
                        }
                    }

                    KeyState.update();

                    // Flag 45 is set before each update; if it is still set after updateFrame, the
                    // whole screen is redrawn instead of only the dirty area.
                    KeyState.set(45);
                    if (KeyState.isAnySet() || gameStage != 0) {
                        // Starts the frame with an empty dirty area, so only regions added this
                        // frame are painted.
                        dirtyRect.setSizeClamped(0, 0);
                        updateFrame();

                        if (KeyState.isSet(45)) dirtyRect.union(fullScreenRect);

                        if (!dirtyRect.isEmpty()) {
                            // serviceRepaints blocks until paint has run, so drawing finishes
                            // before the frame wait begins.
                            repaint();
                            serviceRepaints();
                        }

                        KeyState.clear(2);
                    }

                    try {

                        // If the clock went backwards, the frame timer is restarted; otherwise the
                        // difference stays negative and the wait below would last until the clock
                        // caught up.
                        if (System.currentTimeMillis() < frameStartTime) frameStartTime = System.currentTimeMillis();

                        // Keep each frame at least 66 ms long
                        while (System.currentTimeMillis() - frameStartTime < 0x42L) Thread.sleep(0L);
                    } catch (Exception ex) {
                    }
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }

            try {
                // Sleeps 30 ms on every pass, paused or not, on top of the 66 ms frame wait.
                Thread.sleep(30L);
            } catch (InterruptedException ie) {
            }
            ++loopCount;

            // Below 150000 bytes free, garbage is collected and, when gameStage is 0, the scene
            // is marked fully dirty.
            if (Runtime.getRuntime().freeMemory() < 150000L) {
                System.gc();
                if (scene != null && gameStage == 0) {
                    scene.dirtyFlags |= 255;
                }
            }
        }

        // Reached only when gameStage becomes 255.
        cMIDlet.instance.destroyApp(true);
    }

    public final void paint(Graphics graphics) {
        // painting stays set while drawing, which makes the loop skip its updates; a call made
        // during repaintNow draws nothing and clears the flag again.
        if (!painting) {
            painting = true;
            if (inRepaint) {
                painting = false;
                return;
            }

            // Limits drawing to dirtyRect, so render only updates what changed this frame.
            dirtyRect.applyClip(graphics);
            render(graphics);

            painting = false;
        }
    }

    /**
     * Runs a full repaint cycle synchronously with inRepaint set, so the resulting paint call
     * returns without drawing.
     */
    public static final void repaintNow() {
        inRepaint = true;
        cMIDlet.canvas.repaint();
        cMIDlet.canvas.serviceRepaints();
        inRepaint = false;
    }

    /**
     * Sets keysBlocked, which makes keyPressed drop all keys while it is true, and queues the
     * bottom bar for redraw.
     */
    public static final void setSoftKeyBar(boolean enabled) {
        keysBlocked = enabled;
        dirtyRect.union(bottomBarRect);
    }

    /**
     * Records when the canvas was hidden and pauses the loop; the main music is only stopped so it
     * can resume later, while any other player is released.
     */
    public final void hideNotify() {
        Profiler.pause();
        hideTime = System.currentTimeMillis();
        painting = false;
        suspended = true;
        if (player == null) {
            return;
        }
        if (player == mainMusic) {
            try {
                player.stop();
                return;
            } catch (MediaException ex) {
                return;
            }
        }

        releasePlayer();
    }

    public final void showNotify() {
        dirtyRect.union(fullScreenRect);

        // Converts the hide time into a pause length; for example, hidden at 10000 and shown at
        // 13000 gives 3000 ms added to gameTime.
        if (hideTime != 0L) {
            lastPauseMillis = System.currentTimeMillis() - hideTime;
            hideTime = 0L;
        }

        if (lastPauseMillis != 0L) {
            Profiler.elapsedDelta = lastPauseMillis;
            gameTime += lastPauseMillis;
            lastPauseMillis = 0L;
        }

        Profiler.resume();
        if (scene != null) {
            scene.dirtyFlags = 0xFF;

            // Same one-time rebuild as in run, except that resetAudio is not called here.
            if (scene.state == 0x20000006 && heldTimer == -1) {
                MenuItem firstItem;
                if ((firstItem = scene.findItem(250)).id == -1) {
                    MenuItem secondItem;
                    if ((secondItem = scene.findItem(251)).id != -1) {
                        heldTimer = secondItem.id;
                    }
                } else {
                    heldTimer = firstItem.id;
                }

                if (heldTimer != -1) {
                    int index;
                    MenuItem item;
                    for (index = 350; index <= 355; ++index) {
                        if ((item = scene.findItem(index)) != null) {
                            scene.removeItem(item);
                        }
                    }

                    if ((item = scene.findItem(268435461)) != null) {
                        scene.removeItem(item);
                    }

                    for (index = 0; index < effectTargets.length; ++index) {
                        effectTargets[index] = null;
                    }

                    buildDialog(123, false);
                }
            }
        }

        painting = false;
        suspended = false;
        if (player != null) {
            try {
                // Audio restarts only when the main music was the player and the scene is outside
                // state 0x20000006, with currentTrack reset to -1 first. Any exception, including
                // one from a null scene, is swallowed.
                if (player == mainMusic && scene.state != 0x20000006) {
                    currentTrack = -1;
                    resetAudio();
                    resumeLevel(playingSound);
                }
            } catch (Exception ex) {
            }
        }
    }
}
