/*
 * Loads resource banks and images in flag-selected stages, builds and animates an overlay panel on
 * the shared scene, packs small integers into bit fields and drives one shared media Player for
 * music and sound effects. All state is static and shared: the image tables, the slot arrays, the
 * scene and the playback fields player, playing, playingSound and currentMusic. buildOverlay must
 * run before buildStatusBar, which looks up items 356 to 361; buildResultView undoes what
 * buildStatusBar set up and restores the focus it replaced. interpolate needs easingCurve, which
 * loadAssets loads under bit 131072. playMusic and playSound always replace the current Player
 * through stopPlayer, and playerUpdate clears playing when playback stops.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class App extends Canvas implements Runnable, PlayerListener {
    private static long timestamp;
    private static final Random random = new Random();
    /**
     * Fixed table of 137 image slots; this code fills indices 0-3, 116, 117, 131 and 132-135, and
     * imageSizes holds the width in [n][0] and the height in [n][1] for the same index.
     */
    public static Image[] images = new Image[137];
    public static final int[][] imageSizes = new int[137][2];
    public static ResourceBank textBank;
    private static ResourceBank nestedBank;
    public static ResourceBank gfxBank;
    public static ResourceBank[] subBanks;
    public static ResourceBank dataBank;

    /**
     * The overlay items built below are looked up here by id; buildStatusBar works on scene rather
     * than on the bar passed to it.
     */
    public static SoftKeyBar scene = null;
    public static SoftKeyBar activeMenu = null;
    public static final Rect screenRect = new Rect(0, 0, 176, 209);
    /**
     * screenRect (176x209) and bottomBarRect (11 tall at y=209) stack to fill this 176x220 area.
     */
    public static final Rect fullScreenRect = new Rect(0, 0, 176, 220);
    public static final Rect bottomBarRect = new Rect(0, 209, 176, 11);
    public static final Rect titleRect = new Rect(17, 20, 142, 37);
    public static Rect contentRect = new Rect(6, 15, 164, 178);

    public static boolean fullRedraw;
    public static int[] easingCurve;
    public static int[] secondaryCurve;
    private static long lastTick;
    private static int loadProgress;
    public static boolean soundEnabled;
    public static int selectedSet;
    public static boolean keyLock;
    public static boolean needsRepaint;
    public static String cheatName;
    public static boolean[] enabledOptions;

    /**
     * The five slot arrays are parallel, with eight entries each, and are never written;
     * buildStatusBar reads inGame, slotNames and pictureIds at focusIndex instead.
     */
    private static byte[][] slotData = new byte[8][];
    private static int[] slotMarkers = new int[8];
    private static boolean[] slotFlags = new boolean[8];
    private static boolean[] slotActive = new boolean[8];
    private static boolean[] slotDirty = new boolean[8];
    public static int currentSlot;
    public static int scrollX;
    public static int scrollY;
    /**
     * Denominator for drawLoadingBar; with every flag set, loadAssets adds 5+5+5+5+1+5+1+5 = 32,
     * so the count matches this value.
     */
    private static int loadTotal = 32;
    private static ResourceBank soundBank;
    public static int queuedTrack;
    public static int currentMusic;
    private static Player player;
    private static int playingSound;
    private static boolean playing;
    public static int musicTimer;
    private static long startDelay;
    private static boolean musicLoaded = false;
    /**
     * Filled by loadFont; fontHeight reads it by font >> 8, so font 514 reads entry 2; the high
     * byte of any font must stay below 4.
     */
    private static final int[] fontHeights = new int[4];
    private static int menuCursor;
    private static int menuOffset;
    public static boolean suspended;
    public static String soundLog;

    private static final void buildOverlay(SoftKeyBar bar) {
        Rect area;
        (area = new Rect(0, 209, 36, 37)).grow(-19, 0);
        MenuItem leftIcon = MenuItem.createImage(bar, area, 47);
        bar.addItem(leftIcon);
        leftIcon.id = 356;
        MenuItem leftGroup = MenuItem.create(bar, area, 256, -1);
        area.moveTo(0, 0);
        area.setSize(36, 37);
        MenuItem leftHalf = MenuItem.createImage(bar, area, 47);
        leftGroup.addChild(leftHalf);
        // Shifts the inner image left by half its width plus one, so it straddles the group's
        // origin.
        leftHalf.moveTo(-(leftHalf.width >> 1) - 1, 0);
        bar.addItem(leftGroup);
        leftGroup.id = 357;
        area.copyFrom(leftGroup);
        area.setSize(8, 55);
        MenuItem edgeLeft = MenuItem.createImage(scene, area, 48);
        bar.addItem(edgeLeft);
        edgeLeft.id = 359;
        area.setSize(8, 55);
        MenuItem edgeRight = MenuItem.createImage(scene, area, 49);
        bar.addItem(edgeRight);
        edgeRight.id = 360;
        area.setSize(108, -1);
        MenuItem frame;
        (frame = MenuItem.create(scene, area, 256, -1)).flags = 10128;
        frame.id = 361;
        area.setSize(108, 3);
        area.moveTo(0, 0);
        frame.addChild(MenuItem.createImage(scene, area, 50));
        area.offset(area.width, 0);
        frame.addChild(MenuItem.createImage(scene, area, 50));
        area.moveTo(0, frame.height - area.height);
        frame.addChild(MenuItem.createImage(scene, area, 50));
        area.offset(area.width, 0);
        frame.addChild(MenuItem.createImage(scene, area, 50));
        bar.addItem(frame);
        area.copyFrom(frame);
        area.grow(0, -7);
        // The panel takes the frame's area grown by -7 vertically and stays hidden until
        // buildStatusBar shows it.
        MenuItem panel = MenuItem.create(bar, area, -2147483104, -1);
        bar.addItem(panel);
        panel.flags = 10128;
        panel.id = 358;
        panel.visible = false;
    }

    /**
     * Picks up to five text ids from bar.kind; any other kind leaves count at 0, so the panel gets
     * no rows. For kind 536870914 with an active slot that holds data and a marker equal to 118 +
     * focusIndex, the ids are 70, 71, 73, 72, 74, which fills the array exactly.
     */
    public static final void buildStatusBar(SoftKeyBar bar) {
        queuedTrack = 17;
        int count = 0;
        int[] textIds = new int[5];
        switch (bar.kind) {
            case 536870913:
                count++;
                textIds[0] = 71;
                count++;
                textIds[1] = 73;
                count++;
                textIds[2] = 74;
                break;
            case 536870914:
                if (inGame[focusIndex]) {
                    count++;
                    textIds[0] = 70;
                } else if (slotNames[focusIndex] != null) {
                    count++;
                    textIds[0] = 69;
                }
                textIds[count++] = 71;
                if (slotNames[focusIndex] != null) {
                    textIds[count++] = 73;
                }
                if (pictureIds[focusIndex] == 118 + focusIndex) {
                    textIds[count++] = 72;
                }
                textIds[count++] = 74;
                break;
            default:
                break;
        }
        MenuItem panel;
        (panel = scene.findItem(358)).setStyle(1);
        panel.width = 0;
        panel.visible = true;
        // Pushes the panel onto the focus chain with the old focus saved in next; buildResultView
        // pops it by restoring panel.next.
        panel.next = scene.focused;
        scene.focused = panel;
        Rect area = new Rect(panel);
        area.set(5, 0, 14, panel.height / 2);
        // Panel width starts at zero and grows by the icon column plus a 12-pixel gap; the loop
        // then widens it by each increase in text width, so with widths 40, 60, 50 it grows by 40,
        // then 20, then not at all.
        panel.grow(area.width + 10 + 2, 0);
        int[] style;
        (style = new int[1])[0] = packRgb(45, 0, (area.height - 15) / 2 - 1);
        int maxWidth = 0;
        for (int i = 0; i < count; i++) {
            byte[] text;
            int width = measureText(text = textBank.getBytes(textIds[i]), 514);
            // widen the panel to fit the longest entry
            if (maxWidth < width) {
                area.grow(width - maxWidth, 0);
                panel.grow(width - maxWidth, 0);
                maxWidth = width;
            }
            // The text offset packs x=12 with a y that centres the font height within the row.
            MenuItem item = MenuItem.createText(scene, textIds[i], area, text, packShort(12, (area.height - fontHeight(514)) / 2), 514, 2, style);
            panel.addChild(item);
            area.offset(0, item.height);
        }
        // Only panels with more than two rows get a background.
        if (count > 2) {
            panel.background = 1275068422;
        } else {
            panel.background = 0;
        }
        panel.alignTo(fullScreenRect, 16);
        // The vertical position is fixed at 134 after alignment, so only the horizontal placement
        // comes from alignTo.
        panel.top = 134;
        Rect leftIcon;
        (leftIcon = scene.findItem(356)).moveTo(panel.left - leftIcon.width - 8, 209);
        area.copyFrom(leftIcon);
        area.top = 143;
        queueEffect(leftIcon, area, 1, 0, 300);
        MenuItem leftGroup;
        (leftGroup = scene.findItem(357)).left = panel.left - 8;
        area.copyFrom(leftGroup);
        area.top = 143;
        queueEffect(leftGroup, area, 1, 0, 300);
        area.left += 16;
        queueEffect(leftGroup, area, 1, 300, 1);
        area.left = panel.right() + 8;
        queueEffect(leftGroup, area, 1, 301, 299);
        Rect edgeLeft;
        (edgeLeft = scene.findItem(359)).left = panel.left - 8;
        edgeLeft.top = 134;
        // Each edge is set to width 8 so the target can be copied, then collapsed to 0, which
        // makes the queued effect start from zero width and grow to 8.
        edgeLeft.width = 8;
        area.copyFrom(edgeLeft);
        edgeLeft.width = 0;
        queueEffect(edgeLeft, area, 1, 300, 1);
        Rect edgeRight;
        (edgeRight = scene.findItem(360)).left = panel.left;
        edgeRight.top = 134;
        edgeRight.width = 8;
        area.copyFrom(edgeRight);
        edgeRight.width = 0;
        queueEffect(edgeRight, area, 1, 300, 1);
        area.offset(panel.width, 0);
        queueEffect(edgeRight, area, 1, 301, 299);
        Rect frame;
        (frame = scene.findItem(361)).left = panel.left;
        frame.top = 134;
        frame.width = panel.width;
        // The frame's target is captured at full panel width before the frame is collapsed to
        // zero.
        Rect frameTarget = new Rect(frame);
        frame.width = 0;
        queueEffect(frame, frameTarget, 1, 300, 300);
        // The panel drops 3 pixels below the frame top and then collapses, so its effect opens it
        // back to its measured width.
        panel.top += 3;
        area.copyFrom(panel);
        panel.width = 0;
        queueEffect(panel, area, 1, 300, 300);
    }

    /**
     * Mirrors buildStatusBar: the icon and group go back down to y=209, and the edges, frame and
     * panel shrink to zero width. Positions are measured from the left icon's current rect in
     * start.
     */
    public static final void buildResultView(SoftKeyBar bar) {
        queuedTrack = 18;
        MenuItem leftIcon = bar.findItem(356);
        Rect area = new Rect(leftIcon);
        Rect start = new Rect(area);
        area.top = 209;
        queueEffect(leftIcon, area, 1, 300, 300);
        MenuItem leftGroup = bar.findItem(357);
        area.copyFrom(leftGroup);
        area.left = start.right() + 16;
        queueEffect(leftGroup, area, 1, 0, 299);
        area.left = start.right();
        queueEffect(leftGroup, area, 1, 299, 1);
        area.top = 209;
        queueEffect(leftGroup, area, 1, 300, 300);
        MenuItem edgeLeft = bar.findItem(359);
        area.copyFrom(edgeLeft);
        area.width = 0;
        queueEffect(edgeLeft, area, 1, 299, 1);
        MenuItem edgeRight = bar.findItem(360);
        area.copyFrom(edgeRight);
        area.left = start.right() + 8;
        queueEffect(edgeRight, area, 1, 0, 299);
        area.width = 0;
        queueEffect(edgeRight, area, 1, 299, 1);
        MenuItem frame = bar.findItem(361);
        area.copyFrom(frame);
        area.width = 0;
        queueEffect(frame, area, 1, 0, 300);
        // A focused item with id 2255 is collapsed along with the panel and gets a second effect
        // of kind Integer.MIN_VALUE.
        if (bar.focused.id == 2255) {
            MenuItem focused = bar.focused;
            area.copyFrom(focused);
            area.width = 0;
            queueEffect(focused, area, 1, 0, 300);
            queueEffect(focused, area, Integer.MIN_VALUE, 300, 0);
        }
        MenuItem panel = bar.findItem(358);
        area.copyFrom(panel);
        area.width = 0;
        queueEffect(panel, area, 1, 0, 300);
        // The panel is hidden and focus is restored at once; the effects queued above are already
        // on the queue.
        panel.visible = false;
        bar.focused = panel.next;
    }

    /**
     * Bit order differs from argument order: low goes in bits 0-7, middle in 8-15 and high in
     * 16-23, so packRgb(1, 2, 3) = 1 + 768 + 131072 = 131841. Arguments above 255 overflow into
     * the next field.
     */
    public static final int packRgb(int low, int high, int middle) {
        return low + (high << 16) + (middle << 8);
    }

    public static final int unpackRed(int value) {
        return value >> 16 & 255;
    }

    public static final int unpackGreen(int value) {
        return value >> 8 & 255;
    }

    public static final int unpackBlue(int value) {
        return value & 255;
    }

    public static final int unpackAlpha(int value) {
        // The arithmetic shift sign-extends the top byte, so an alpha of 255 reads back as -1.
        return value >> 24;
    }

    /**
     * No masking: a low value over 255 carries into the high byte.
     */
    public static final int packShort(int low, int high) {
        return low + (high << 8);
    }

    public static final int randomBelow(int bound) {
        // A zero bound returns 0 instead of dividing by zero.
        if (bound == 0) {
            return 0;
        } else {
            // Masking to 24 bits keeps the value in 0..16777215, so the remainder is never
            // negative.
            int value = random.nextInt() & 16777215;
            return value % bound;
        }
    }

    /**
     * Maps a signed byte back to 0..255, e.g. -1 becomes 255 and -128 becomes 128.
     */
    public static final int unsignedByte(int value) {
        if (value < 0) {
            value += 256;
        }

        return value;
    }

    /**
     * Builds a little-endian char from two signed bytes, e.g. (-1, 1) gives 255 + 256 = 511.
     */
    public static final char makeChar(int low, int high) {
        if (low < 0) {
            low += 256;
        }

        if (high < 0) {
            high += 256;
        }

        return (char) (low + (high << 8));
    }

    /**
     * Each flag bit enables one stage, and the stages run in a fixed order. gfxBank (576) must
     * exist before the 832 stage copies images from it. nestedBank (1536) must exist before the
     * sub-bank loops, and subBanks is only allocated under bit 32. Bit 512 frees nestedBank after
     * the sub banks are read.
     */
    private static final void loadAssets(int flags) {
        if ((flags & 32) != 0) {
            subBanks = new ResourceBank[8];
            // CRC-32 lookup table
            for (int n = 0; n < 256; n++) {
                int crc = n;
                for (byte bit = 0; bit < 8; bit++) {
                    int lowBit = (crc & 1) == 1 ? 1 : 0;
                    // Clearing the sign bit after the arithmetic shift turns it into a logical
                    // shift, as the table-driven CRC needs.
                    crc = crc >> 1 & Integer.MAX_VALUE;
                    if (lowBit != 0) {
                        crc ^= -306674912;
                    }
                }
                ResourceBank.crcTable[n] = crc;
            }
        }

        if ((flags & 1) != 0) {
            soundBank = new ResourceBank("/snd", true);
            loadProgress += 5;
        }

        try {
            // Pauses for zero milliseconds between stages.
            Thread.sleep(0L);
        } catch (Exception ex) {
        }

        if ((flags & 8) != 0) {
            textBank = new ResourceBank("/t", true);
            loadProgress += 5;
        }

        if ((flags & 1048576) != 0) {
            // noise-filled background image
            images[131] = Image.createImage(273, 205);
            Graphics graphics;
            (graphics = images[131].getGraphics()).setColor(12369084);
            graphics.fillRect(0, 0, 273, 205);
            graphics.setColor(7105644);
            for (int x = 0; x < 273; x++) {
                for (int y = 0; y < 205; y++) {
                    if (randomBelow(2) == 0) {
                        graphics.drawLine(x, y, x, y);
                    }
                }
            }
            loadProgress += 5;
        }

        try {
            Thread.sleep(0L);
        } catch (Exception ex) {
        }

        if ((flags & 576) != 0) {
            gfxBank = new ResourceBank("/gfx", true);
            loadProgress += 5;

            for (int n = 0; n < gfxBank.count(); n++) {
                gfxBank.getImage(n, -2);
            }
        }

        try {
            Thread.sleep(0L);
        } catch (Exception ex) {
        }

        if ((flags & 832) != 0) {
            for (int n = 0; n < 4; n++) {
                images[0 + n] = gfxBank.getImage(n, 0);
            }

            for (int n = 1; n < 4; n++) {
                // Images 132-134 are variants 1-3 of bank entry 0 and copy the size recorded for
                // images[0]; the next loop runs once and stores variant 1 of entry 1 at 135.
                images[132 + n - 1] = gfxBank.getImage(0, n);
                imageSizes[132 + n - 1][0] = imageSizes[0][0];
                imageSizes[132 + n - 1][1] = imageSizes[0][1];
            }

            for (int n = 1; n < 2; n++) {
                images[135 + n - 1] = gfxBank.getImage(1, 1);
                imageSizes[135 + n - 1][0] = imageSizes[1][0];
                imageSizes[135 + n - 1][1] = imageSizes[1][1];
            }
        }

        try {
            Thread.sleep(0L);
        } catch (Exception ex) {
        }

        if ((flags & 512) != 0) {
            loadProgress++;
        }

        // Collects garbage before the nested bank is loaded.
        System.gc();

        try {
            Thread.sleep(20L);
        } catch (InterruptedException ex) {
        }

        if ((flags & 1536) != 0) {
            nestedBank = new ResourceBank("/th", false);
        }

        for (int n = 0; n < 5; n++) {
            // The selected set is always loaded, even without flags 3584, so nestedBank and
            // subBanks must already exist whenever selectedSet is 0 to 4.
            if (selectedSet == n || (flags & 3584) != 0) {
                ByteArrayInputStream stream = new ByteArrayInputStream(nestedBank.getBytes(0 + n));
                subBanks[0 + n] = new ResourceBank(stream);

                try {
                    stream.close();
                } catch (IOException ex) {
                }
            }
        }

        if ((flags & 9728) != 0) {
            ByteArrayInputStream stream = new ByteArrayInputStream(nestedBank.getBytes(5));
            subBanks[5] = new ResourceBank(stream);

            try {
                stream.close();
            } catch (IOException ex) {
            }
        }

        if ((flags & 512) != 0) {
            nestedBank.release();
            nestedBank = null;
        }

        if ((flags & 131072) != 0) {
            dataBank = new ResourceBank("/a", true);
            easingCurve = dataBank.getInts(7);
            secondaryCurve = dataBank.getInts(6);
        }

        if ((flags & 1048576) != 0) {
            System.gc();
            Thread.yield();
            // Two off-screen buffers the size of screenRect; their sizes are recorded by hand
            // because they are not created through gfxBank.
            images[116] = Image.createImage(176, 209);
            imageSizes[116][0] = 176;
            imageSizes[116][1] = 209;
            images[117] = Image.createImage(176, 209);
            imageSizes[117][0] = 176;
            imageSizes[117][1] = 209;
            loadProgress += 5;
            resetState();
            enabledOptions = new boolean[6];
            for (int n = 0; n < enabledOptions.length; n++) {
                enabledOptions[n] = true;
            }
            // Reads the application descriptor property; a missing value becomes an empty string.
            cheatName = cMIDlet.instance.getAppProperty("Cheat-Name");
            if (cheatName == null) {
                cheatName = "";
            }

            ++loadProgress;
            Thread.yield();
        }

        if ((flags & 2097152) != 0) {
            // Existing save data is loaded into all slots (-1); otherwise the slots are cleared
            // and the defaults are written at once.
            if (hasSaveData()) {
                loadSlot(-1);
            } else {
                clearSlots();
                saveSlot(-1);
            }

            loadProgress += 5;
        }

        System.out.println("Cout: " + loadProgress);
        // Forces the bar to full, whatever subset of stages ran.
        loadProgress = loadTotal;
    }

    private final void drawLoadingBar(Graphics graphics) {
        graphics.setColor(3522558);
        graphics.drawRect(28, 140, 120, 10);
        // Scales progress into 117 pixels and centres it, e.g. 16 of 32 gives filled 58 starting
        // at x = 30 + 29 = 59. White ticks go every 8 pixels outward from x=88 across half the
        // filled width.
        int filled = loadProgress * 117 / loadTotal;
        graphics.fillRect(30 + (117 - filled >> 1), 142, filled, 7);
        for (int offset = 0; offset < filled >> 1; offset += 8) {
            graphics.setColor(16777215);
            graphics.drawLine(88 - offset, 142, 88 - offset, 148);
            graphics.drawLine(88 + offset, 142, 88 + offset, 148);
        }
    }

    // Moves current between from and to by percent, optionally along the easing curve
    private static final boolean interpolate(Rect from, Rect current, Rect to, int percent, boolean eased) {
        // At 100 percent or more the rect only moves to the target's corner and its size is not
        // applied; false means no motion happened.
        if (percent >= 100) {
            current.moveTo(to.left, to.top);
            return false;
        }
        // For percent 0..99 the index stays below easingCurve.length, e.g. length 20 at 50 percent
        // gives 10.
        int index = easingCurve.length * percent / 100;
        if (to.left == current.left && to.top == current.top && to.right() == current.right() && to.bottom() == current.bottom()) {
            return false;
        }
        // Without easing the factor is percent itself, so at 50 percent left lands halfway between
        // from.left and to.left.
        current.left = from.left + (to.left - from.left) * (eased ? easingCurve[index] : percent) / 100;
        current.top = from.top + (to.top - from.top) * (eased ? easingCurve[index] : percent) / 100;
        current.setRight(from.right() + (to.right() - from.right()) * (eased ? easingCurve[index] : percent) / 100);
        current.setBottom(from.bottom() + (to.bottom() - from.bottom()) * (eased ? easingCurve[index] : percent) / 100);
        return true;
    }

    private static final void playSound(int sound) {
        if (soundEnabled && !suspended) {
            // Indices below 9 are music, so an effect never interrupts playing music. Effects can
            // cut each other off.
            if (playing && playingSound < 9) {
                return;
            }
            stopPlayer();
            try {
                soundLog = new StringBuffer().append(soundLog).append("o").toString();
                // playing is not set here; the "started" callback in playerUpdate sets it. A
                // failed start leaves player null after stopPlayer.
                player = soundBank.createPlayer(sound);
                player.addPlayerListener(cMIDlet.canvas);
                player.start();
                playingSound = sound;
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    private static final void playMusic(int music) {
        if (soundEnabled && !suspended) {
            // indices from 9 up are sound effects
            if (music >= 9) {
                playSound(music);
                return;
            }
            // Asking for the current track does nothing while it plays, or while event 58 is not
            // set.
            if (music == currentMusic && (playing || !Events.isSet(58))) {
                soundLog = new StringBuffer().append(soundLog).append("r").toString();
                return;
            }
            // Tracks below 6 set a one-shot timer for event 58, 15000 ms for track 0 and 30000 ms
            // for the rest, after cancelling any earlier one.
            if (music < 6) {
                currentMusic = music;
                if (musicTimer != -1) {
                    Timers.cancel(musicTimer);
                    musicTimer = -1;
                }
                if (music == 0) {
                    musicTimer = Timers.create(15000, 58, false);
                } else {
                    musicTimer = Timers.create(30000, 58, false);
                }
                Timers.start(musicTimer);
            }
            // Once a track has loaded and event 58 has fired, currentMusic is restarted without
            // the timing path; the old player is stopped and closed first.
            if (musicLoaded && Events.isSet(58)) {
                try {
                    stopPlayer();
                    try {
                        player = soundBank.createPlayer(currentMusic);
                        player.addPlayerListener(cMIDlet.canvas);
                        player.start();
                        playing = true;
                        playingSound = music;
                    } catch (Exception ex) {
                    }
                    soundLog = new StringBuffer().append(soundLog).append("2").toString();
                    return;
                } catch (Exception ex) {
                    return;
                }
            }
            startDelay = System.currentTimeMillis();
            stopPlayer();
            try {
                player = soundBank.createPlayer(music);
                player.addPlayerListener(cMIDlet.canvas);
                playing = true;
                player.start();
                soundLog = new StringBuffer().append(soundLog).append("1").toString();
                // suspended may have changed while start ran, so playback is stopped again here.
                if (suspended) {
                    player.stop();
                }
                // Only a track matching currentMusic marks music as loaded; any other index, such
                // as 6 to 8 after a track below 6, resets currentMusic to -1.
                if (music == currentMusic) {
                    musicLoaded = true;
                    playingSound = music;
                } else {
                    currentMusic = -1;
                }
                // Time spent creating and starting the player is measured and passed to the timers
                // and compensateDelay, so load time is not counted against them.
                startDelay = System.currentTimeMillis() - startDelay;
                Timers.shift(startDelay);
                compensateDelay(startDelay);
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    public final void playerUpdate(Player source, String event, Object data) {
        if (event != "stopped" && event != "endOfMedia") {
            if (event == "started") {
                playing = true;
            }
        } else {
            playing = false;
            // When track 6 stops or ends while not suspended, event 40 is posted.
            if (playingSound == 6 && !suspended) {
                Events.post(40);
                return;
            }
        }
    }

    /**
     * Stop, deallocate and close are each retried up to 30 times, and every exception is
     * swallowed. The reference is cleared only when the whole sequence completes.
     */
    private static final void stopPlayer() {
        if (player != null) {
            try {
                try {
                    player.stop();
                } catch (MediaException ex) {
                }
                for (int attempt = 0; player.getState() == 0 && attempt < 30; attempt++) {
                    try {
                        player.stop();
                    } catch (MediaException ex) {
                    }
                }
                for (int attempt = 0; player.getState() != 0 && attempt < 30; attempt++) {
                    try {
                        player.deallocate();
                    } catch (Exception ex) {
                    }
                }
                player.close();
                for (int attempt = 0; player.getState() != 0 && attempt < 30; attempt++) {
                    try {
                        player.close();
                    } catch (Exception ex) {
                    }
                }
                player = null;
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    public static final void stopMusic() {
        // With currentMusic at -1, the next playMusic call starts a track instead of taking the
        // "already playing" shortcut.
        currentMusic = -1;
        stopPlayer();
        if (musicTimer != -1) {
            Timers.cancel(musicTimer);
            musicTimer = -1;
        }
        // playing is cleared directly instead of waiting for the listener callback.
        playing = false;
    }

    public static final int fontHeight(int font) {
        return fontHeights[font >> 8];
    }
}
