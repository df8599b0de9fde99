/*
 * Runs the game on one full-screen canvas. run loops, ticking Timers, reading key flags from
 * BitFlags and calling stepState, which acts on gameState and on the type of currentScreen.
 * Screens are Widget trees built by createScreen, and every movement is a Rect tween in 21
 * parallel slots that updateTweens advances while gameState is 10. changeScreen and switchScreen
 * hold a screen change in pendingScreenId, pendingMask and pendingFlags until the outgoing
 * animations end. Slot data, the hint setting and two editable lists persist in a record store,
 * and every sound is a segment of one Player. All state is static, and loadResources must open the
 * archives before any screen is built.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable, PlayerListener {
  /**
   * Counts passes of the run loop. run sets it to zero when its loop starts and adds one per
   * frame.
   */
  private static long frameCount;
  /**
   * Sampled once at the start of each updateTweens pass, so every slot in that pass is measured
   * against the same clock reading.
   */
  private static long currentTime;
  /**
   * Shared base time for all tween slots. startTween sets it to now on each call, and updateTweens
   * shifts it by a slot's delay only while it handles that slot. showNotify adds the time the
   * canvas was hidden, so animations continue from where they stopped.
   */
  public static long tweenStartTime;
  private static final Random random = new Random();
  /**
   * Image table indexed by image id. Fixed uses in this class: 104 is the loading logo, 105 and
   * 106 are screen snapshots, 107 plus slot are the eight slot photos, 119 is a picture not yet
   * given to a slot, 121 to 124 are variants built in loadResources, and 125 is the offscreen
   * buffer used by paint.
   */
  public static Image[] images = new Image[126];
  /**
   * Width and height for each image id, kept in step with images. loadResources copies them for
   * derived variants, and buildMainMenu reads them to size its items.
   */
  public static final int[][] cellSizes = new int[126][2];
  /**
   * Text archive opened from "/t". Labels, dialog texts and templates with "%%" placeholders are
   * all read from it by entry number.
   */
  public static ResourceArchive resources;
  /**
   * Archive opened from "/th" whose entries 0 to 5 are themselves archives. loadResources unpacks
   * them into banks and can release it afterwards.
   */
  private static ResourceArchive bankArchive;
  /**
   * Graphics archive opened from "/gfx". loadResources builds the fixed images from its entries.
   */
  public static ResourceArchive imageArchive;
  /**
   * Eight entry lists. Indices 0 to 4 come from bankArchive entries 0 to 4, and 5 is the list read
   * through forfeitIndex. Indices 6 and 7 are the own lists, kept in record store records 3 and 4
   * and edited on screen 536870913.
   */
  public static ResourceArchive[] banks;
  /**
   * Archive opened from "/a" holding int tables read by number. Examples: 6 is layout, 7 is
   * easeCurve, 8 and 9 time the focus cycle, 10 and 11 place the slot grid, and 12 to 17 feed the
   * menu and backdrop animations.
   */
  public static ResourceArchive tables;
  /**
   * Screen that takes input and is painted. During a switchScreen transition it is a bare layer
   * screen of type 49 showing two full-screen snapshots.
   */
  public static Screen currentScreen = null;
  /**
   * Screen built by switchScreen but not yet active. It is painted into images[106] for the slide,
   * and changeScreen installs it once the layer's tweens have ended.
   */
  public static Screen nextLayer = null;
  /**
   * Area above the 11-pixel footer: 176 by 209 within the 220-pixel fullRect. The value 209 recurs
   * as "just below the visible area" for widgets that slide in or out.
   */
  public static final Rect screenRect = new Rect(0, 0, 176, 209);
  public static final Rect fullRect = new Rect(0, 0, 176, 220);
  public static final Rect footerRect = new Rect(0, 209, 176, 11);
  /**
   * Header and body areas of the name entry screen, type 536870915.
   */
  public static final Rect headerBounds = new Rect(17, 20, 142, 37);
  public static final Rect bodyBounds = new Rect(17, 62, 142, 112);
  /**
   * Bounds of the framed dialog drawn by buildMessageDialog and buildChoiceList. changeScreen
   * computes its slide offsets from this rect's left and right edges.
   */
  public static Rect frameBounds = new Rect(6, 15, 164, 178);
  /**
   * Receives the camera viewport bounds from buildCameraScreen.
   */
  public static Rect tempRect = new Rect();
  /**
   * Set during loading when the video.snapshot.encodings property exists. It decides whether the
   * picture screen offers a camera item and which dialog texts are used.
   */
  public static boolean cameraAvailable = false;
  /**
   * Eased percentages from tables entry 7. interpolateRect picks the value at index length times
   * progress over 100.
   */
  public static int[] easeCurve;
  /**
   * Tables entry 6. Values 2 and 3 are the x positions where buildBackdrop places panels 212 and
   * 213. Values 0 and 1 are the x positions changeScreen slides those panels to.
   */
  public static int[] layout;
  /**
   * Time the canvas was hidden, or 0 when it is not hidden. showNotify turns it into hiddenTime.
   */
  private static long hideTime;
  private static long hiddenTime;
  /**
   * Progress of loadResources. drawProgress draws it as a fraction of progressMax.
   */
  private static int loadCount;
  /**
   * While false, playSoundEffect and seekMusic start nothing. Screens 2 and 4 change it.
   */
  public static boolean soundOn;
  /**
   * Whether hint panels are offered. It is stored in record 2 and toggled on screen 5. Closing a
   * generic hint panel through result 64 turns it off.
   */
  public static boolean hintsOn;
  /**
   * Index into banks of the list in use. 0 to 4 are fixed lists, and 6 or 7 are the own lists
   * paired by isQuestion. -1 marks own lists that are too short to play.
   */
  public static int bankIndex;
  /**
   * Chooses the first item of each pair: bank 6 over 7, text 43 over 44, 94 over 95, and
   * selectNextEntry over selectNextRangeEntry.
   */
  public static boolean isQuestion;
  /**
   * When set, mapKey also turns digits 2, 4, 5, 6 and 8 into the direction codes.
   */
  public static boolean altKeys;
  /**
   * When set, quote screens step through banks[5] in order instead of picking at random, and
   * several screens get an extra action label.
   */
  public static boolean finished;
  /**
   * Read from the Cheat-Name application property, or an empty string when the property is
   * missing.
   */
  public static String cheatName;
  /**
   * When a new record store is created, this fills each own list with nine pairs taken from bank
   * 0.
   */
  public static boolean prefillOwnLists;
  /**
   * One flag per screen type that has bit 30 set, indexed by the type with bit 30 removed. All six
   * start true after loading.
   */
  public static boolean[] hintPending;
  public static boolean loadingFlag;
  public static boolean landscapeCamera;
  public static boolean inputEnabled;
  /**
     * slotNames, slotImageIds, slotScores, slotCanSkip, slotIncluded and slotPlaying are parallel:
     * index n in each describes the same slot.
     */
  private static byte[][] slotNames = new byte[8][];
  /**
   * Picture id per slot. -1 means empty, 81 to 97 are built-in pictures, 107 plus slot is the
   * slot's own photo, and -2 marks a slot that needs a picture again. Photos are not saved, so
   * loadRecords turns stored ids of 107 or more into -2.
   */
  private static int[] slotImageIds = new int[8];
  /**
   * Points per slot. Every addition is capped at 9999.
   */
  private static int[] slotScores = new int[8];
  /**
   * Set true again by resets. It is cleared when the entry on screen 536870917 is swapped while
   * isQuestion is false. While true it adds 25 to the turn bonus and shows as a ticked box on the
   * player card and the leaderboard.
   */
  private static boolean[] slotCanSkip = new boolean[8];
  /**
   * Slots chosen to take part in the game.
   */
  private static boolean[] slotIncluded = new boolean[8];
  /**
   * Included slots that have not yet had a turn this round. startRound refills it from
   * slotIncluded, and the end of a turn clears the current slot.
   */
  private static boolean[] slotPlaying = new boolean[8];
  /**
   * Picture chosen for the slot being edited. It is -1 after the camera item is picked.
   */
  public static int pictureId;
  /**
   * Name being edited, or null when a new name is typed from scratch.
   */
  public static byte[] editedName;
  /**
   * Points gained in the current turn. A total of 80 or less opens panel 132, and more opens 131.
   */
  public static int turnPoints;
  /**
   * Text of the own-list entry being edited. entrySeconds holds its time, 5 to 120 in steps of 5.
   */
  public static byte[] entryText;
  public static byte entrySeconds;
  /**
   * Index into banks[5] of the quote on show. -1 makes buildScreen choose a new one.
   */
  public static int forfeitIndex;
  /**
   * Slot whose turn or edit is active, 0 to 7. It is -1 after resetState until a screen sets it.
   */
  public static int currentSlot;
  /**
   * Slots picked as first and last place. Each is -1 while it is not decided.
   */
  public static int winnerSlot;
  public static int loserSlot;
  public static int hintTimer;
  /**
   * Camera view for screen 13. It is recreated on each build of that screen, and the old one is
   * stopped first.
   */
  private static CameraCanvas camera;
  /**
   * While set, onStart and onPause leave paused unchanged.
   */
  public static boolean cameraShown = false;
  /**
   * Value loadCount is forced to when loading ends, which is the point where the bar is full.
   */
  private static int progressMax = 32;
  /**
   * Sound archive from "/snd". Its entry 0 becomes musicPlayer.
   */
  private static ResourceArchive soundBank;
  /**
   * Sound id to play at the end of the current step. stepState plays it and then sets it back to
   * -1. A tween with flag 8 writes its owner's left edge here.
   */
  public static int pendingSound;
  /**
   * Negative sound id to replay while flag 58 is set, or -1 for none.
   */
  public static int loopSoundId;
  /**
   * The single Player for every sound. Each id maps to a start offset in its media through
   * mediaTimeFor, and timers decide when playback is stopped.
   */
  public static Player musicPlayer;
  /**
   * Id most recently started. It decides whether a new request may interrupt the player and which
   * play limit stepState applies.
   */
  public static int lastSoundId;
  /**
   * Tracks STARTED and STOPPED events from playerUpdate. playSoundEffect also sets it after
   * starting a track.
   */
  private static boolean playerStarted;
  /**
   * Timer started with each track. stepState stops the player once its value passes the limit for
   * lastSoundId. It is -1 when no timer runs.
   */
  public static int musicTimer;
  /**
   * First holds the moment a blocking start began, then how long that start took in
   * playSoundEffect.
   */
  private static long pauseStart;
  /**
   * Set to musicPlayer when the looping track starts. hideNotify and showNotify compare against
   * it.
   */
  public static Player currentPlayer;
  /**
   * Timer for clips with id 2 and above. stepState drops it after 1500 ms.
   */
  public static int clipTimer = -1;
  /**
   * Per-font line height, space width, glyph records and sorted character codes for three fonts. A
   * font value picks its font with value >> 8.
   */
  private static final int[] fontHeights = new int[3];
  private static final int[] spaceWidths = new int[3];
  private static byte[][][] glyphData = new byte[3][][];
  private static char[][] glyphChars = new char[3][];
  /**
   * Font and glyph image chosen by the latest drawText call. drawGlyph reads them, so it must run
   * inside drawText.
   */
  private static int fontIndex;
  private static int fontImage;
  /**
   * Icon code picked on the wheel screen, reused for the key icons of the dialog and result
   * screens. It is -1 when no code has been picked.
   */
  public static int wheelIcon;
  /**
   * Screen or panel id that an animation will act on when it ends. The end-of-animation handlers
   * in stepState compare against it, and the value 268435458 holds screen 536870919 until the
   * result panel closes.
   */
  private static int pendingScreenId;
  /**
   * Screen the current one was entered from. Callers set it before changeScreen, and screens 6,
   * 15, 22 and 1073741826 read it to pick their text or the way back.
   */
  private static int previousScreenId;
  /**
   * Mask bits not yet acted on, saved for the deferred changeScreen call. pendingFlags holds the
   * flags that go with them.
   */
  private static int pendingMask;
  private static int pendingFlags;
  /**
     * -1 means no menu item or list item has been chosen yet.
     */
  public static byte menuChoice = -1;
  public static byte listChoice = -1;
  /**
     * The tween slot arrays below are parallel and all sized 21.
     */
  private static Rect[] tweenTargets = new Rect[21];
  private static Rect[] tweenOwners = new Rect[21];
  private static Rect[] tweenStarts = new Rect[21];
  private static int[] tweenFlags = new int[21];
  private static int[] tweenDurations = new int[21];
  private static int[] tweenDelays = new int[21];
  /**
   * gameState to return to when animations end. startTween saves it only when gameState is not
   * already 10, so a run of tweens keeps the state from before the first one.
   */
  private static int stateBeforeTween;
  /**
   * Set while stepState runs. A nested call returns at once.
   */
  public static boolean stepping;
  /**
   * Region to repaint this frame. run empties it before each step and repaints only when something
   * has been added.
   */
  public static Rect dirtyRect = new Rect(0, 0, 0, 0);
  /**
   * Timer created by waitForKey. It is stopped when flag 40 ends the wait.
   */
  public static int waitTimer;
  /**
   * Set once updateTweens reports that nothing is running. stepState then runs the
   * end-of-animation handler for the screen type.
   */
  public static boolean tweensDone;
  /**
   * Start time of the last stepped frame. run treats a gap of more than two seconds as a stall.
   */
  private static long lastDrawTime;
  private static int repeatTimer;
  public static int inputMode;
  /**
   * Main state: 0 reads input, 1 is loading, 2 is boot, 10 is animating, 12 waits for a key or
   * timer, 13 shows the camera, and 255 ends the run loop.
   */
  public static int gameState;
  /**
   * While set, run neither steps nor paints, and no sound starts.
   */
  public static boolean paused;
  public static boolean countdownInterrupted;
  /**
   * Set only inside forceRepaint, so paint draws nothing but the status bar.
   */
  private static boolean progressOnly;
  private static Rect scratchRect;
  /**
   * True while paint runs. The run loop skips its step until it clears.
   */
  private static boolean painting;
  /**
   * Trail of lifecycle markers. paint overwrites it with the musicTimer values on every full
   * frame.
   */
  public static String debugLog;
  /**
   * Whether the status bar is drawn over the footer. Keys are ignored while it shows, and the
   * first tween to begin hides it.
   */
  public static boolean overlayVisible;
  /**
   * Timer of the countdown counter that is held while the interruption panel is shown, or -1 when
   * no timer is held.
   */
  private static int heldTimer;


  static {
    System.currentTimeMillis();
    // Start values for fields that resetState does not touch. heldTimer is the exception and is
    // set in both places.
    countdownInterrupted = false;
    progressOnly = false;
    scratchRect = new Rect();
    debugLog = "";
    overlayVisible = false;
    heldTimer = -1;
  }



  /**
   * Empties one slot in all six parallel arrays and drops its photo image, then rewrites record 1
   * at once. clearAllSlots therefore writes the record eight times.
   */
  private static final void clearSlot(int slot) {
    slotNames[slot] = null;
    slotImageIds[slot] = -1;
    slotScores[slot] = 0;
    slotCanSkip[slot] = true;
    slotIncluded[slot] = false;
    slotPlaying[slot] = false;
    images[107 + slot] = null;
    saveRecords(1);
  }

  /**
   * Clears every slot, then focuses slot 0.
   */
  private static final void clearAllSlots() {
    for (int i = 0; i < slotNames.length; i++) {
      clearSlot(i);
    }
    currentSlot = 0;
  }

  /**
   * These two setters write into currentSlot. commitSlot calls both before saving.
   */
  private static final void setSlotName(byte[] name) {
    slotNames[currentSlot] = name;
  }

  private static final void setSlotId(int id) {
    slotImageIds[currentSlot] = id;
  }

  /**
   * Prepares a new game. Every slot is left out, scores go to zero and the skip comes back, while
   * names and pictures stay. winnerSlot and loserSlot become -1.
   */
  private static final void resetSlots() {
    for (int i = 0; i < slotNames.length; i++) {
      slotIncluded[i] = false;
      slotPlaying[i] = false;
      slotScores[i] = 0;
      slotCanSkip[i] = true;
    }
    currentSlot = 0;
    winnerSlot = -1;
    loserSlot = -1;
  }

  /**
   * Stores editedName and pictureId into currentSlot, ignoring its argument, and saves record 1.
   * The name array is kept as given; the caller then sets editedName to null.
   */
  private static final void commitSlot(int unused) {
    setSlotName(editedName);
    setSlotId(pictureId);
    saveRecords(1);
  }

  // Active slots ordered by descending count.
  private static final int[] rankedSlots() {
    // Insertion sort of the included slots. The array is sized by countActive and filled with -1.
    // Each included slot, in index order, goes to the first empty place or in front of the first
    // lower score. Example with scores slot 0 = 5, slot 2 = 8 and slot 3 = 5: [0], then [2, 0],
    // then [2, 0, 3].
    int[] order = new int[countActive()];
    for (int i = 0; i < order.length; i++) {
      order[i] = -1;
    }
    for (int slot = 0; slot < 8; slot++) {
      if (slotIncluded[slot]) {
        for (int pos = 0; pos < order.length; pos++) {
          if (order[pos] == -1) {
            order[pos] = slot;
            break;
          }
          // The comparison is strict, so equal scores keep the lower slot index first.
          if (slotScores[slot] > slotScores[order[pos]]) {
            // The shift drops the last element. It is still -1, because the array has exactly one
            // place per included slot.
            for (int k = order.length - 1; k > pos; k--) {
              order[k] = order[k - 1];
            }
            order[pos] = slot;
            break;
          }
        }
      }
    }
    return order;
  }

  // Equal counts share the same rank.
  private static final int rankOf(int[] ranking, int slot) {
    // A null ranking makes this sort the slots again. Callers that already hold the order pass it
    // to save the work.
    int[] order;
    if (ranking == null) {
      order = rankedSlots();
    } else {
      order = ranking;
    }
    int rank = 0;
    // Dense ranking: rank rises by one per entry, except when an entry equals the one before it.
    // Scores [9, 9, 4] give ranks 1, 1 and 2. For a slot not in the list, the result is the number
    // of distinct scores.
    for (int i = 0; i < order.length; i++) {
      rank++;
      if (i != 0 && slotScores[order[i]] == slotScores[order[i - 1]]) {
        rank--;
      }
      if (order[i] == slot) {
        break;
      }
    }
    return rank;
  }

  /**
   * Like resetSlots, but keeps slotIncluded and loserSlot.
   */
  private static final void resetScores() {
    // Used when loading ends and when menu item 38 starts a new game, so the chosen slots survive.
    for (int i = 0; i < slotNames.length; i++) {
      slotScores[i] = 0;
      slotCanSkip[i] = true;
      slotPlaying[i] = false;
    }
    winnerSlot = -1;
    currentSlot = 0;
  }

  /**
   * Sizes the array in rankedSlots and gives the total in the "position/total" counter on screen
   * 14.
   */
  private static final int countActive() {
    int count = 0;
    for (int i = 0; i < 8; i++) {
      if (slotIncluded[i]) {
        count++;
      }
    }
    return count;
  }

  /**
   * A result of zero means the round is over. The end handler of screen 536870919 then shows the
   * ranking, 536870920, instead of another turn.
   */
  private static final int countPlaying() {
    int count = 0;
    for (int i = 0; i < 8; i++) {
      if (slotPlaying[i]) {
        count++;
      }
    }
    return count;
  }

  // Picks a random slot among those still playing.
  private static final int pickPlayingSlot() {
    // Turns a random k into the k-th playing slot: each slot that is not playing before the target
    // pushes index one further. Example with playing [F, T, F, T] and k = 1: index goes 2 and then
    // 3, which is the second playing slot. At least one slot must be playing, or the scan runs
    // past the arrays.
    int index = randomBelow(countPlaying());
    for (int i = 0; i != index || !slotPlaying[index]; i++) {
      if (!slotPlaying[i]) {
        index++;
      }
    }
    return index;
  }

  /**
   * Starts a round: turnPoints goes to zero and every included slot is marked as still to play.
   */
  private static final void startRound() {
    turnPoints = 0;
    System.arraycopy(slotIncluded, 0, slotPlaying, 0, 8);
  }

  // Ids 81..97, with -1 for those taken by another slot.
  private static final int[] freeIds() {
    // Offers 17 ids, 81 to 97. An id held by the current slot itself stays offered, so editing
    // a slot can keep its id.
    int[] ids = new int[17];
    for (int i = 0; i < ids.length; i++) {
      ids[i] = 81 + i;
      int slot = 0;
      while (slot < slotImageIds.length) {
        if (ids[i] != slotImageIds[slot]) {
          slot++;
          continue;
        }
        if (slot != currentSlot) {
          ids[i] = -1;
        }
        break;
      }
    }
    return ids;
  }

  /**
   * When no slot has a name, select on the slot list goes straight to name entry instead of
   * opening the menu.
   */
  private static final boolean hasSlots() {
    for (int i = 0; i < 8; i++) {
      if (slotNames[i] != null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Opens the hint panel that belongs to the screen's type through buildPanel. Types without a
   * case open nothing.
   */
  public static final void showHint(Screen screen) {
    switch (screen.type) {
      case 536870912:
        buildPanel(127, false);
        return;

      case 536870913:
        buildPanel(128, false);
        return;

      case 536870914:
        buildPanel(115, false);
        return;

      case 536870915:
        buildPanel(116, false);
        return;

      case 536870916:
        buildPanel(cameraAvailable ? 117 : 118, false);
        return;

      case 536870917:
        // On 536870917 no hint opens when isQuestion is false and the current slot has lost its
        // skip.
        if (!isQuestion && !slotCanSkip[currentSlot]) {
          break;
        }
        buildPanel(isQuestion ? 120 : 121, false);
        return;

      case 536870918:
        buildPanel(122, false);
        return;

      case 536870919:
        // 536870919 is the only type that passes bottom = true. Its own panel covers y 155 to 209.
        buildPanel(124, true);
        return;

      case 536870920:
        buildPanel(125, false);
        return;

      case 536870921:
        buildPanel(126, false);
        return;

      case 1073741824:
        buildPanel(110, false);
        return;

      case 1073741825:
        buildPanel(111, false);
        return;

      case 1073741826:
        buildPanel(129, false);
        return;

      case 1073741827:
        buildPanel(130, false);
        break;

      case 1073741828:
        buildPanel(114, false);
        return;

      case 1073741829:
        buildPanel(119, false);
        return;

      default:
        break;
    }
  }

  /**
   * Builds the sliding message panel. Widget 350 is the left cap, 351 the cap frame, 353 and 354
   * the caption pieces, 355 the bar, and a text group carries an id that closePanel looks for.
   * Every piece starts off-screen or at zero width and tweens into place within 600 ms. The text
   * group takes the focus, and the previous focus is kept in its linked field.
   */
  public static final void buildPanel(int panelId, boolean bottom) {
    Rect rect = new Rect();
    int topY;
    int contentY;

    // bottom = true puts the content at y 10 and starts the pieces above the screen at -55. false
    // puts the content at y 144 and starts them below, at 209.
    if (bottom) {
      topY = -55;
      contentY = 10;

    } else {

      topY = 209;
      contentY = 144;
    }

    rect.setSizeIfValid(36, 37);

    rect.offset(-19, 0);
    rect.copyFrom(fullRect);
    rect.offset(-(rect.width + 108) / 2 - 8 + 1, 0);

    rect.top = topY;

    // The left cap is icon 37 at the starting y. closePanel later judges from its top which edge
    // to leave by.
    Widget box = Widget.createIcon(currentScreen, rect, 37);
    box.id = 350;

    rect.copyFrom(box);
    rect.offset(rect.width, 0);

    // The frame's icon is pulled left by half its width, so the frame straddles the cap's right
    // edge.
    Widget frame = Widget.createGroup(currentScreen, rect, 256, -1);

    rect.setSizeIfValid(36, 37);
    rect.setPosition(0, 0);
    Widget icon = Widget.createIcon(currentScreen, rect, 37);
    frame.addChild(icon);
    // Moves left by half the 36-pixel width plus one, which is 19 pixels, the same offset the box
    // gets from offset(-19, 0).
    icon.offset(-(icon.width >> 1) - 1, 0);
    frame.id = 351;

    // Caption 353 is an 8 by 55 strip at contentY. Caption 354 is a group placed right after it.
    rect.copyFrom(frame);
    rect.setSizeIfValid(8, 55);
    rect.top = contentY;
    Widget caption = Widget.createIcon(currentScreen, rect, 38);
    caption.id = 353;

    rect.copyFrom(caption);
    rect.offset(caption.width, 0);
    Widget caption2 = Widget.createGroup(currentScreen, rect, 256, -1);

    rect.setPosition(0, 0);
    caption2.addChild(Widget.createIcon(currentScreen, rect, 39));
    caption2.id = 354;

    rect.copyFrom(caption);
    rect.offset(rect.width, 0);
    rect.setSizeIfValid(108, -1);

    // The bar gets a top edge and a bottom edge icon, then its width is set to 0 so that it can
    // grow open.
    Widget bar = Widget.createGroup(currentScreen, rect, 256, -1);
    bar.color = 10128;
    bar.id = 355;

    rect.setSizeIfValid(108, 3);
    rect.setPosition(0, 0);
    bar.addChild(Widget.createIcon(currentScreen, rect, 40));
    rect.setPosition(0, bar.height - rect.height);
    bar.addChild(Widget.createIcon(currentScreen, rect, 40));

    bar.width = 0;

    rect.copyFrom(bar);
    rect.width = 0;
    rect.top += 4;
    rect.height -= 6;
    // The text area is four lines of font 514 tall. Font 514 selects font 2.
    rect.height = fontHeight(514) * 4;

    Widget text = Widget.createGroup(currentScreen, rect, 544, -1);
    if (panelId == 131 || panelId == 132) {
      // closePanel finds the text only by these ids, so new ones must stay at 268435456 plus 1 to
      // 10. Id 268435458 also resets pendingScreenId on close.
      text.id = 268435458;

    } else if (panelId == 134) {
      text.id = 268435459;

    } else if (panelId == 133) {
      text.id = 268435460;

    } else if (panelId == 123) {
      text.id = 268435461;

    } else {
      text.id = 268435457;
    }

    rect.setSizeIfValid(108, 0);
    rect.setPosition(0, 0);

    byte[] bytes = loadText(panelId);
    // Panel 111 gets entry 112 or 113 appended, chosen by soundOn.
    if (panelId == 111)
      bytes = concatBytes(bytes, soundOn ? resources.readEntry(112) : resources.readEntry(113));

    // Text style 12 with font 514. The width of 108 matches the width the bar and text tween to.
    text.addChild(Widget.createText(currentScreen, rect, bytes, 12, 514));

    text.state = 603979782;

    // Timeline: cap and frame move to contentY + 9 (y 153 low, 19 high) during 0 to 300 ms, and
    // the captions snap to full width at 300. From 301 to 600 ms the frame and caption 354 move
    // right by 108, while bar and text grow from 0 to 108 wide.
    rect.copyFrom(box);
    rect.top = contentY + 9;
    startTween(box, rect, 1, 0, 300);

    rect.copyFrom(frame);
    rect.top = contentY + 9;
    startTween(frame, rect, 1, 0, 300);

    // Snaps the frame right by two caption widths at 300 ms, then slides it another 108 during the
    // opening.
    rect.offset(caption.width << 1, 0);
    startTween(frame, rect, 1, 300, 1);

    rect.offset(108, 0);
    startTween(frame, rect, 1, 301, 299);

    rect.copyFrom(caption);
    caption.width = 0;
    startTween(caption, rect, 1, 300, 1);

    rect.copyFrom(caption2);
    caption2.width = 0;
    startTween(caption2, rect, 1, 300, 1);

    rect.offset(108, 0);
    startTween(caption2, rect, 1, 301, 299);

    rect.copyFrom(text);
    rect.setSizeIfValid(108, -1);
    startTween(text, rect, 1, 300, 300);

    rect.copyFrom(bar);
    rect.setSizeIfValid(108, -1);
    startTween(bar, rect, 1, 300, 300);

    currentScreen.addChild(bar);
    currentScreen.addChild(text);
    currentScreen.addChild(caption);
    currentScreen.addChild(caption2);
    currentScreen.addChild(box);
    currentScreen.addChild(frame);

    // The previous focus is kept in text.linked, and closePanel restores it from there.
    text.linked = currentScreen.focused;
    currentScreen.focused = text;

    // The timer id is forgotten without stopping the timer, so later pause and resume calls do
    // nothing.
    hintTimer = -1;
    currentScreen.dirtyFlags |= 16 | 32;
    // Sound 10 goes with a panel opening; closePanel queues 11.
    pendingSound = 10;
  }

  /**
   * Undoes buildPanel by finding the pieces by id. Text and bar shrink to zero width while the
   * frame slides back to the cap, then cap and frame leave vertically. Each piece is detached when
   * its slide ends. Sound 11 is queued.
   */
  public static final void closePanel() {
    Widget panel = currentScreen.findById(350);
    int y;
    Rect rect = new Rect(panel);

    // A cap in the lower half leaves downwards and one in the upper half leaves upwards. A lower
    // panel's cap sits at 153, which is more than 104, so it goes to 209; an upper one at 19 goes
    // to -37.
    if (rect.top > 104) {
      y = 209;
    } else {
      y = -37;
    }

    rect.top = y;
    startTween(panel, rect, 1, 300, 300);

    // Flag Integer.MIN_VALUE with duration 0 detaches the widget from its screen or parent once
    // the delay has passed, here after the 600 ms slide.
    startTween(panel, rect, Integer.MIN_VALUE, 600, 0);

    Widget frame = currentScreen.findById(351);
    rect.copyFrom(frame);

    // The frame first slides to 16 past the cap's right edge, steps back 16 at 299 ms, then leaves
    // with the cap.
    rect.left = currentScreen.findById(350).getRight() + 16;
    startTween(frame, rect, 1, 0, 299);

    rect.left -= 16;
    startTween(frame, rect, 1, 299, 1);

    rect.top = y;
    startTween(frame, rect, 1, 300, 300);

    startTween(frame, rect, Integer.MIN_VALUE, 600, 0);

    Widget caption = currentScreen.findById(355);
    rect.copyFrom(caption);
    rect.width = 0;
    startTween(caption, rect, 1, 0, 300);
    startTween(caption, rect, Integer.MIN_VALUE, 300, 0);

    Widget caption2 = currentScreen.findById(353);
    rect.copyFrom(caption2);
    rect.width = 0;
    startTween(caption2, rect, 1, 299, 1);
    startTween(caption2, rect, Integer.MIN_VALUE, 300, 0);

    caption2 = currentScreen.findById(354);
    rect.copyFrom(caption2);
    rect.offset(-108, 0);
    startTween(caption2, rect, 1, 0, 299);
    rect.width = 0;
    startTween(caption2, rect, 1, 299, 1);
    startTween(caption2, rect, Integer.MIN_VALUE, 300, 0);

    Widget text;
    // Tries the ids 268435456 plus 1 up to 10 in turn. The first one found is the panel text.
    for (int id = 1; (text = currentScreen.findById(id | 268435456)) == null && id < 10; id++)
      ;

    rect.copyFrom(text);
    rect.width = 0;
    startTween(text, rect, 1, 0, 300);
    startTween(text, rect, Integer.MIN_VALUE, 300, 0);

    if (text.id == 268435458) pendingScreenId = -1;

    // Focus goes back to the widget that had it before buildPanel.
    currentScreen.focused = text.linked;
    currentScreen.dirtyFlags |= 16 | 32;
    pendingSound = 11;
  }

  /**
   * Reads a text entry and, for a few ids, fills its "%%" markers. 122 gets the time of the
   * current entry, 126 gets the loser's and then the winner's name, and 131 and 132 get the name,
   * turn points, total score and rank. Other ids are returned as stored.
   */
  public static final byte[] loadText(int id) {
    byte[] bytes = resources.readEntry(id);

    String str;
    StringBuffer buffer;
    int i;
    int found;
    int next;
    byte[] value = null;
    switch (id) {
      case 122:
        str = new String(bytes);
        buffer = new StringBuffer(str);
        i = str.indexOf("%%");
        buffer.delete(i, i + 2);
        // The first byte of the entry is inserted as its decimal number, because insert takes the
        // byte as an int. The own lists keep questions in 6 and tasks in 7, as in
        // buildCountdownScreen.
        buffer.insert(i, banks[bankIndex >= 6 ? (isQuestion ? 6 : 7) : bankIndex].readEntry(ResourceArchive.currentIndex + 1)[0]);
        bytes = buffer.toString().getBytes();
        break;

      case 126:
        str = new String(bytes);
        buffer = new StringBuffer(str);
        // i is the position in the edited buffer and found the position in the original string.
        // After each insertion, i moves past the inserted text and then by the gap to the next
        // marker. Example: "A%%B%%" with "Ann" gives "AAnnB" and i = 5, the place of the second
        // marker.
        i = found = str.indexOf("%%");
        buffer.delete(i, i + 2);
        buffer.insert(i, new String(slotNames[loserSlot]));
        i += slotNames[loserSlot].length;
        found += 2;
        i += str.indexOf("%%", found) - found;
        buffer.delete(i, i + 2);
        buffer.insert(i, new String(slotNames[winnerSlot]));
        bytes = buffer.toString().getBytes();
        break;

      case 131:
      case 132:
        str = new String(bytes);
        buffer = new StringBuffer(str);

        i = found = str.indexOf("%%");
        buffer.delete(i, i + 2);
        buffer.insert(i, new String(slotNames[currentSlot]));
        i += slotNames[currentSlot].length;
        found += 2;
        next = str.indexOf("%%", found);
        i += next - found;
        buffer.delete(i, i + 2);
        buffer.insert(i, turnPoints);
        i += String.valueOf(turnPoints).length();
        found = next + 2;
        next = str.indexOf("%%", found);
        i += next - found;
        buffer.delete(i, i + 2);
        buffer.insert(i, slotScores[currentSlot]);
        i += String.valueOf(slotScores[currentSlot]).length();
        found = next + 2;
        i += str.indexOf("%%", found) - found;
        buffer.delete(i, i + 2);

        // Rank 1, 2 or 3 takes suffix entry 102, 103 or 104, and any other rank takes 105. Rank 2
        // becomes "2" followed by entry 103.
        int rank = rankOf(null, currentSlot);
        switch (rank) {
          case 1:
            value = resources.readEntry(102);
            break;

          case 2:
            value = resources.readEntry(103);
            break;

          case 3:
            value = resources.readEntry(104);
            break;
          default:
            value = resources.readEntry(105);
            break;
        }
        buffer.insert(
            i,
            new String(
                concatBytes(
                    String.valueOf(rank).getBytes(),
                    value)));
        bytes = buffer.toString().getBytes();
        break;

      default:
        break;
    }

    return bytes;
  }

  /**
   * Bit-30 types start the hint timer once per visit, and bit-29 types start it on every call. The
   * timer fires after 2000 ms.
   */
  public static final void startHintTimer() {
    if ((currentScreen.type & 1073741824) != 0) {
      // Bit-30 commands start the timer only while their hintPending flag is set, and they clear
      // it; stopHintTimer sets it again. Bit-29 commands start it every time. The mask -1073741825
      // removes bit 30 to leave the flag index.
      if (hintPending[currentScreen.type & -1073741825]) {
        hintPending[currentScreen.type & -1073741825] = false;
        // hintTimer holds the running timer; -1 means none, which the pause, resume and stop
        // methods check.
        hintTimer = Timers.addTimer(2000, 57, false);
        Timers.resumeTimer(hintTimer);
      }
    } else if ((currentScreen.type & 536870912) != 0) {
      hintTimer = Timers.addTimer(2000, 57, false);
      Timers.resumeTimer(hintTimer);
    }
  }

  public static final void pauseHintTimer() {
    if (hintTimer != -1) Timers.pauseTimer(hintTimer);
  }

  public static final void resumeHintTimer() {
    if (hintTimer != -1) Timers.resumeTimer(hintTimer);
  }

  public static final void stopHintTimer() {
    if (hintTimer != -1) {
      Timers.stopTimer(hintTimer);
      hintTimer = -1;

      if ((currentScreen.type & 1073741824) != 0)
        if (!hintPending[currentScreen.type & -1073741825])
          hintPending[currentScreen.type & -1073741825] = true;
    }
  }

  /**
   * Reads an entry and replaces its first "%%" with the decimal value. "%% left" with 7 gives "7
   * left". The entry must contain "%%".
   */
  public static final byte[] loadFormatted(int resource, int value) {
    byte[] bytes = resources.readEntry(resource);
    String str = new String(bytes);
    StringBuffer buffer = new StringBuffer(str);

    int i = str.indexOf("%%");
    buffer.delete(i, i + 2);
    buffer.insert(i, value);
    bytes = buffer.toString().getBytes();

    return bytes;
  }

  /**
   * Builds the hidden menu frame that openMenu opens and closeMenu closes: 356 the cap, 357 the
   * frame, 359 and 360 the corners, 361 the bar and 358 the menu container. The pieces start at
   * the bottom edge, and openMenu gives them their real places.
   */
  private static final void buildOptionsPanel(Screen screen) {
    int x = 0;
    // 220 - 11 = 209, just below the play area.
    int y = 220 - 11;

    Rect rect = new Rect(x, y, 36, 37);
    rect.offset(-19, 0);
    Widget box = Widget.createIcon(screen, rect, 37);
    screen.addChild(box);
    box.id = 356;

    Widget frame = Widget.createGroup(screen, rect, 256, -1);
    rect.setPosition(0, 0);
    rect.setSizeIfValid(36, 37);

    Widget icon = Widget.createIcon(screen, rect, 37);
    frame.addChild(icon);
    icon.offset(-(icon.width >> 1) - 1, 0);
    screen.addChild(frame);
    frame.id = 357;

    rect.copyFrom(frame);
    rect.setSizeIfValid(8, 55);
    Widget caption = Widget.createIcon(currentScreen, rect, 38);
    screen.addChild(caption);
    caption.id = 359;

    rect.setSizeIfValid(8, 55);
    Widget caption2 = Widget.createIcon(currentScreen, rect, 39);
    screen.addChild(caption2);
    caption2.id = 360;

    rect.setSizeIfValid(108, -1);
    Widget bar = Widget.createGroup(currentScreen, rect, 256, -1);
    bar.color = 10128;
    bar.id = 361;

    rect.setSizeIfValid(108, 3);
    rect.setPosition(0, 0);
    bar.addChild(Widget.createIcon(currentScreen, rect, 40));
    rect.offset(rect.width, 0);
    bar.addChild(Widget.createIcon(currentScreen, rect, 40));
    rect.setPosition(0, bar.height - rect.height);
    bar.addChild(Widget.createIcon(currentScreen, rect, 40));
    rect.offset(rect.width, 0);
    bar.addChild(Widget.createIcon(currentScreen, rect, 40));
    screen.addChild(bar);

    rect.copyFrom(bar);
    rect.offset(0, -7);
    // Widget 358 is the menu container that openMenu fills with buttons.
    Widget last = Widget.createGroup(screen, rect, -2147483104, -1);
    screen.addChild(last);
    last.color = 10128;
    last.id = 358;
    // The menu cannot be selected until openMenu runs. closeMenu makes it unselectable again.
    last.selectable = false;
  }



	/**
	 * Fills menu 358 with up to five buttons, one per message id chosen from the screen type and
	 * the current slot. It sizes the menu to the widest label, centres it at y 134, and opens the
	 * frame pieces around it over 600 ms. Focus moves to the menu, and the previous focus is kept
	 * in main.linked.
	 */
	public static final void openMenu(Screen screen_) {

		pendingSound = 10;

		int numbuttons = 0;

		// Five is the most case 536870914 can add: 69 or 70, then 71, 73, 72 and 74.
		int[] msgIds = new int[5];

		switch (screen_.type) {
			case 536870913:

				msgIds[numbuttons++] = 71;
				msgIds[numbuttons++] = 73;
				msgIds[numbuttons++] = 74;

			break;
			case 536870914:
				// currentSlot indexes the 8-entry slot arrays, so it must be 0 to 7. Button 72 is
				// offered only when the slot id equals 107 + currentSlot.
				if (slotIncluded[currentSlot]) {
					msgIds[numbuttons++] = 70;
				} else if (slotNames[currentSlot] != null) {
					msgIds[numbuttons++] = 69;
				}
				msgIds[numbuttons++] = 71;
				if (slotNames[currentSlot] != null) {
					msgIds[numbuttons++] = 73;
				}
				if (slotImageIds[currentSlot] == (107 + currentSlot)) {
					msgIds[numbuttons++] = 72;
				}
				msgIds[numbuttons++] = 74;
			break;
		}

		// The menu widget is pushed onto the head of the screen's widget list; closeMenu pops
		// it by restoring main.linked, so the two calls must stay paired.
		Widget main = currentScreen.findById(358);

		// Drops the buttons of any earlier opening before new ones are added.
		main.dispose(1);
		main.width = 0;
		main.selectable = true;

		main.linked = currentScreen.focused;
		currentScreen.focused = main;

			Rect textBox  = new Rect(main);

			int[] labelArgs = {0};
			int maxBtnWidth = 0;

			// The menu starts at width 0 and grows by 26 for margins, then by the widest label. A
			// widest label of 60 pixels gives 86. Buttons made earlier keep their narrower box.
			textBox.setBounds(5, 0, 14, main.height / 2);
			main.grow(textBox.width + 10 + 2, 0);
			// packRgb(35, 0, y) puts image 35 in the low byte and the y offset in the byte green()
			// reads. The y offset is the button's height minus 15, halved, minus one.
			labelArgs[0] = packRgb(35, 0, (textBox.height - 15) / 2 - 1);
			for (int i = 0; i < numbuttons; ++i) {

				final byte[] msgText = resources.readEntry(msgIds[i]);
				final int strWidth = textWidth(msgText, 514);

				if (maxBtnWidth < strWidth) {
					textBox.grow(strWidth - maxBtnWidth, 0);
					main.grow(strWidth - maxBtnWidth, 0);
					maxBtnWidth = strWidth;
				}
				// packPair(12, h) puts the text 12 pixels in, and h centres it vertically in the
				// button.
				final Widget button = Widget.createLabel(currentScreen, msgIds[i], textBox, msgText, packPair(12, (textBox.height - fontHeight(514)) / 2), 514, 2, labelArgs);
				main.addChild(button);
				textBox.offset(0, button.height);
			}

			if (numbuttons > 2) {
				main.state = 1275068422;
			} else {
				main.state = 0;
			}

			// Centred horizontally on fullRect, with its top at y 134.
			main.alignWithin(fullRect, 16);

			main.top = 134;

			Rect title  = currentScreen.findById(356);

			// The cap starts left of the menu at y 209 and rises to 143.
			title.setPosition(main.left - title.width - 8, 209);
			textBox.copyFrom(title);
			textBox.top = 143;
			startTween(title, textBox, 1, 0, 300);


			Widget leftBorder  = currentScreen.findById(357);
			leftBorder.left = main.left - 8;

			textBox.copyFrom(leftBorder);
			textBox.top = 143;
			startTween(leftBorder, textBox, 1, 0, 300);

			// The frame sweeps: down to 143 in the first 300 ms, 16 right at 300, then to 8 past
			// the menu's right edge by 600 ms, while the menu grows open.
			textBox.left += 16;
			startTween(leftBorder, textBox, 1, 300, 1);
			textBox.left = main.getRight() + 8;
			startTween(leftBorder, textBox, 1, 301, 299);

			// Both corners snap open at 300 ms. The right corner then follows the menu's growing
			// right edge.
			Rect topCorner  = currentScreen.findById(359);
			topCorner.left = main.left - 8;
			topCorner.top = 134;
			topCorner.width = 8;
			textBox.copyFrom(topCorner);
			topCorner.width = 0;
			startTween(topCorner, textBox, 1, 300, 1);

			Rect rightCorner  = currentScreen.findById(360);
			rightCorner.left = main.left;
			rightCorner.top = 134;
			rightCorner.width = 8;

			textBox.copyFrom(rightCorner);
			rightCorner.width = 0;
			startTween(rightCorner, textBox, 1, 300, 1);

			textBox.offset(main.width, 0);
			startTween(rightCorner, textBox, 1, 301, 299);

			// The bar under the menu starts at width 0 and grows to the menu's width during 300 to
			// 600 ms.
			Rect downCorner  = currentScreen.findById(361);
			downCorner.left = main.left;
			downCorner.top = 134;
			downCorner.width = main.width;

			Rect downRect = new Rect(downCorner);

			downCorner.width = 0;
			startTween(downCorner, downRect, 1, 300, 300);


			// The menu sits 3 pixels below the frame pieces' y of 134 and grows from width 0
			// during 300 to 600 ms.
			main.top += 3;
			textBox.copyFrom(main);
			main.width = 0;
			startTween(main, textBox, 1, 300, 300);
	}

	/**
	 * Reverses openMenu: the cap drops to 209, the frame slides back and down, the corners, bar
	 * and menu shrink to zero width, and focus returns to the widget saved in main.linked. Sound
	 * 11 is queued.
	 */
	public static final void closeMenu(Screen screen_) {


		pendingSound = 11;

		Widget title  = screen_.findById(356);
			Rect dialog  = new Rect(title);
			// dialog2 keeps the cap's bounds, so the right-edge targets below are measured from
			// the cap's position before it moves.
			Rect dialog2  = new Rect(dialog);

			dialog.top = 209;
			startTween(title, dialog, 1, 300, 300);

			Widget leftBorder  = screen_.findById(357);

			dialog.copyFrom(leftBorder);
			dialog.left = dialog2.getRight() + 16;

			startTween(leftBorder, dialog, 1, 0, 299);
			dialog.left = dialog2.getRight();
			startTween(leftBorder, dialog, 1, 299, 1);
			dialog.top = 209;
			startTween(leftBorder, dialog, 1, 300, 300);


			Widget topCorner  = screen_.findById(359);
			dialog.copyFrom(topCorner);
			dialog.width = 0;
			startTween(topCorner, dialog, 1, 299, 1);


			Widget rightCorner  = screen_.findById(360);
			dialog.copyFrom(rightCorner);
			dialog.left = dialog2.getRight() + 8;
			startTween(rightCorner, dialog, 1, 0, 299);
			dialog.width = 0;
			startTween(rightCorner, dialog, 1, 299, 1);


			Widget downCorner  = screen_.findById(361);
			dialog.copyFrom(downCorner);
			dialog.width = 0;
			startTween(downCorner, dialog, 1, 0, 300);

			// A confirmation panel, id 2255, that has the focus shrinks with the menu and is
			// detached at 300 ms.
			if (screen_.focused.id == 2255) {
				Widget mark  = screen_.focused;
				dialog.copyFrom(mark);
				dialog.width = 0;
				startTween(mark, dialog, 1, 0, 300);
				startTween(mark, dialog,  0x80000000, 300, 0);
			}
			Widget main  = screen_.findById(358);
			dialog.copyFrom(main);
			dialog.width = 0;
			startTween(main, dialog, 1, 0, 300);


			// main.linked is the focus saved by openMenu. The confirmation panel is not the
			// target, because openMenu saved the focus before the panel existed.
			main.selectable = false;
			screen_.focused = main.linked;
	}

	/**
	 * Packs three values as a + (b << 16) + (c << 8), so red() returns b, green() returns c and
	 * blue() returns a. Callers use it to pack an id with x and y offsets. The first value is
	 * added unmasked, so bits above its low byte land in the higher bytes.
	 */
	public static final  int packRgb(int r_, int g_, int b_) {
		return r_ + (g_ << 16) + (b_ << 8);
	}

	public static final int red(int c_) {
		return (c_ >> 16) & 0xff;
	}

	public static final int green(int c_) {
		return (c_ >> 8) & 0xff;
	}

	public static final int blue(int c_) {
		return c_ & 0xff;
	}

	/**
	 * Arithmetic shift, so a top byte of 128 or more comes back negative.
	 */
	public static final int alpha(int c_) {
		return c_ >> 24;
	}

	/**
	 * n1 in the low byte and n2 above it. Used for text offsets, such as packPair(12, 5) = 1292.
	 */
	public static final int packPair(int n1_, int n2_) {
		return n1_ + (n2_ << 8);
	}

	/**
	 * Masks the random int to 24 bits so it is not negative before the modulo. randomBelow(7)
	 * gives 0 to 6, and randomBelow(0) gives 0.
	 */
	final public static int randomBelow(int v_) {
		if (v_ == 0) {
			return 0;
		}
		return (random.nextInt() & 0xffffff) % v_;
	}


	/**
	 * Turns a signed byte into 0 to 255, so -1 becomes 255.
	 */
	public static final int unsignedByte(int v_) {
		if (v_ < 0) {
			v_ += 256;
		}

		return v_;
	}

	/**
	 * Little-endian: the first byte is the low one. makeChar(16, 1) is 16 + 256 = 272.
	 */
	public static final char makeChar(int lowByte_, int highByte_) {

		if (lowByte_ < 0) {
			lowByte_ += 256;
		}

		if (highByte_ < 0) {
			highByte_ += 256;
		}
		return 	(char)(lowByte_ + (highByte_ << 8));
	}

	/**
	 * Opens the archives chosen by resFlags in a fixed order and raises loadCount for the progress
	 * bar. run calls it with -1, which sets every bit. The short sleeps between stages let the
	 * painting thread run. At the end loadCount is forced to progressMax.
	 */
	private static final void loadResources(int resFlags) {


		if ((resFlags & 0x8) != 0) {
			banks = new ResourceArchive[8];

			// CRC-32 lookup table
			for (int i = 0; i < 256; ++i) {
				int crc = i;
				for (byte bit = 0; bit < 8; ++bit) {
					boolean lowBit = (crc & 1) == 1;
					// The shift is masked to 31 bits, which matches an unsigned shift. With the
					// reflected polynomial 0xedb88320 the result is the standard CRC-32 table.
					crc = (crc >> 1) & 0x7fffffff;
					if (lowBit) {
						crc ^= 0xedb88320;
					}
				}
				ResourceArchive.CRC_TABLE[i] = crc;
			}
		}

		if ((resFlags & 0x1) != 0) {
			soundBank  = new ResourceArchive("/snd", true);
			loadCount += 5;
			musicPlayer = soundBank.createPlayer(0);
			musicPlayer.addPlayerListener(cMIDlet.canvas);
			try {
				// The player is realized, then started and stopped once at level 0, and the level
				// goes back to 100. A MediaException at any step is ignored.
				musicPlayer.realize();
				VolumeControl volume = (VolumeControl)musicPlayer.getControl("VolumeControl");
				volume.setLevel(0);
				musicPlayer.start();
				musicPlayer.stop();
				volume.setLevel(100);

			} catch (MediaException e) {

			}
		}
		// Sleeping 0 ms yields to other threads between stages.
		try {
			Thread.sleep(0);
		} catch (Exception e) {
		}

		if ((resFlags & 0x4) != 0) {
			resources  = new ResourceArchive("/t", true);
			loadCount += 5;
		}
		try {
			Thread.sleep(0);
		} catch (Exception e) {
		}

		if ((resFlags & (0x10 | 0x80)) != 0) {

			imageArchive  = new ResourceArchive("/gfx", true);
			loadCount += 5;

			// Every entry of the graphics archive is passed through buildImage with -2 before the
			// fixed images are taken.
			for (int i = 0; i < imageArchive.getCount(); ++i) {
				imageArchive.buildImage(i, -2);
			}
		}
		try {
			Thread.sleep(0);
		} catch (Exception e) {
		}

		// Bit 0x40 is part of this mask but does not open /gfx, so with 0x40 alone imageArchive must
		// already be loaded by an earlier call.
		if ((resFlags & 0xd0) != 0) {
			// Images 0 to 2 are entries 0 to 2. Images 121 to 123 are variants 1 to 3 of entry 0
			// and 124 is variant 1 of entry 1, each copying the cell size of its source.
			for (int i = 0; i < 3; ++i) {
				images[0 + i] = imageArchive.buildImage(i, 0);
			}

			for (int i = 1; i < 4; ++i) {
				images[121 + i - 1]  = imageArchive.buildImage(0, i);
				cellSizes[121 + i - 1][0] = cellSizes[0][0];
				cellSizes[121 + i - 1][1] = cellSizes[0][1];
			}

			for (int i = 1; i < 2; ++i) {
				images[124 + i - 1]  = imageArchive.buildImage(1, 1);
				cellSizes[124 + i - 1][0] = cellSizes[1][0];
				cellSizes[124 + i - 1][1] = cellSizes[1][1];
			}
		}
		try {
			Thread.sleep(0);
		} catch (Exception e) {
		}

		if ((resFlags & 0x80) != 0) {

			loadCount += 1;
		}

		// Collects garbage and pauses 20 ms before the larger bank and buffer allocations.
		System.gc();
		try {
			Thread.sleep(20);
		} catch (InterruptedException e1) {

		}

		if ((resFlags & (0x200 | 0x400)) != 0) {
			bankArchive  = new ResourceArchive("/th", false);
		}

		// Only the entry for bankIndex is loaded unless one of 0x200, 0x400 or 0x800 asks for all
		// five. Both paths read bankArchive and fill banks, so both must exist from this call
		// or an earlier one.
		for (int i = 0; i < 5; ++i) {
			if (bankIndex == i ||
				(resFlags & (0x200 | 0x400 | 0x800)) != 0) {

				// Each entry of bankArchive is an archive in its own right, read from a byte
				// stream.
				final ByteArrayInputStream bis = new ByteArrayInputStream(bankArchive.readEntry(0 + i));
				banks[0 + i] = new ResourceArchive(bis);
				try {
					bis.close();
				} catch (final IOException e) {
				}
			}
		}

		// Bank 5 supplies the quotes that buildScreen picks through forfeitIndex.
		if ((resFlags & (0x2000 | 0x200 | 0x400)) != 0) {
			final ByteArrayInputStream bis = new ByteArrayInputStream(bankArchive.readEntry(5));
			banks[5] = new ResourceArchive(bis);
			try {
				bis.close();
			} catch (final IOException e) {
			}
		}

		// With 0x200 the bank archive is released after unpacking. A later call that needs it must
		// set 0x200 or 0x400 to open it again.
		if ((resFlags & (0x200)) != 0) {
			bankArchive.release();
			bankArchive = null;

		}
		// easeCurve and layout must exist before any tween or backdrop is built.
		if ((resFlags & 0x20000) != 0) {
			tables = new ResourceArchive("/a", true);
			easeCurve = tables.readInts(7);
			layout = tables.readInts(6);
		}
		// Allocates the two 176 by 209 snapshot buffers used by switchScreen and createScreen,
		// resets scores, re-arms all six hint flags and reads the camera property.
		if ((resFlags & 0x100000) != 0) {
			System.gc();
			Thread.yield();
			images[105] = Image.createImage(176, 209);

			cellSizes[105][0] = 176;
			cellSizes[105][1] = 209;
			images[106]  = Image.createImage(176, 209);
			cellSizes[106][0] = 176;
			cellSizes[106][1] = 209;

			loadCount += 5;
			resetScores();
			// Six flags, one per bit-30 screen type 1073741824 to 1073741829.
			hintPending = new boolean[6];
			for (int i = 0; i < hintPending.length; ++i) {
				hintPending[i] = true;
			}

			cheatName = cMIDlet.instance.getAppProperty("Cheat-Name");
			if (cheatName == null) {
				cheatName = "";
			}
			// The camera is offered when the platform names snapshot encodings (as CameraCanvas checks).
			cameraAvailable = System.getProperty("video.snapshot.encodings") != null;
			++loadCount;
			Thread.yield();
		}

		// A store that already has records is loaded in full. A new one gets empty slots, which
		// are saved at once.
		if ((resFlags & 0x200000) != 0) {
			if(initRecordStore()){
				loadRecords(-1);
			} else{
				GameCanvas.clearAllSlots();
				saveRecords(-1);
			}
			loadCount += 5;
		}

		System.out.println("Cout: " + loadCount);
		// The bar is full at the end, whatever the increments added up to.
		loadCount = progressMax;
	}

	/**
	 * Draws the bar under the logo. The outline is 120 by 10 at (28, 140), and the fill of width
	 * loadCount * 117 / progressMax is centred in the 117 pixels from x 30. Example: 16 of 32
	 * gives w = 58 at x = 30 + 29 = 59.
	 */
	private final void drawProgress(Graphics graphics_) {


			graphics_.setColor(3522558);
			graphics_.drawRect(28, 88 + 52, 120, 10);

			final int w = loadCount * 117 / progressMax;
			graphics_.fillRect(30 + (117 - w >> 1), 88 + 54, w, 7);


			// White vertical stripes every 8 pixels, mirrored around the centre x 88.
			for (int x = 0; x < (w >> 1); x += 8) {
				graphics_.setColor(16777215);
				graphics_.drawLine(88 - x, 88 + 54, 88 - x, 88 + 60);
				graphics_.drawLine(88 + x, 88 + 54, 88 + x, 88 + 60);
			}

	}

	/**
	 * Moves changeRect towards targetRect by a percentage, eased through easeCurve when useEase is
	 * set. The result is true when it moved something.
	 */
	private static final boolean interpolateRect(final Rect startRect, final Rect changeRect, final Rect targetRect, final int percentProgress, final boolean useEase) {

		// At 100 percent or more only the position is copied. The size is left as it was, and the
		// result is false.
		if (percentProgress >= 100) {
			changeRect.setPosition(targetRect.left, targetRect.top);
			return false;
		}

		// Example: a 20-entry curve at 50 percent uses easeCurve[10]. A value of 70 there moves
		// left from 0 towards 100 to 70.
		final int easeFrame = easeCurve.length * percentProgress / 100;

		// A rect already at the target reports false without writing anything.
		if (targetRect.left != changeRect.left ||
			targetRect.top != changeRect.top ||
			targetRect.getRight() != changeRect.getRight() ||
			targetRect.getBottom() != changeRect.getBottom()) {

			changeRect.left = startRect.left + (targetRect.left - startRect.left) * (useEase ? easeCurve[easeFrame] : percentProgress) / 100;
			changeRect.top = startRect.top + (targetRect.top - startRect.top) * (useEase ? easeCurve[easeFrame] : percentProgress) / 100;
			changeRect.setRight(startRect.getRight() + (targetRect.getRight() - startRect.getRight()) * (useEase ? easeCurve[easeFrame] : percentProgress) / 100);
			changeRect.setBottom(startRect.getBottom() + (targetRect.getBottom() - startRect.getBottom()) * (useEase ? easeCurve[easeFrame] : percentProgress) / 100);

			return true;
		}

		return false;
	}

	/**
	 * Plays a short clip of id 2 or more. A track with an id below 2 is not interrupted. A clip
	 * timer is started (500 ms for id 3, 15 s otherwise), then the player is stopped, moved to the
	 * clip's offset and started. Any exception leaves the player as it was at that point.
	 */
	private static final void seekMusic(int songId) {



		if (soundOn && !paused) {
			// A running music track, id below 2, wins over the clip.
			if (playerStarted && lastSoundId < 2) {
				return;
			}

			System.out.println(lastSoundId);
			try {
				// On screen type 3 the existing clipTimer is resumed instead of replaced.
				if (currentScreen.type != 3) {
					if (clipTimer != -1) {
						Timers.stopTimer(clipTimer);
						clipTimer = -1;
					}
					if (songId == 3) {
						clipTimer = Timers.addTimer(500, -1, false);
					} else {

						clipTimer = Timers.addTimer(4 * 3750, -1, false);
					}
				}

				Timers.resumeTimer(clipTimer);

				if (musicPlayer.getState() == Player.STARTED) {
					musicPlayer.stop();
				}

				// Waits 200 ms after stopping before seeking. The start is repeated until the
				// player reports STARTED.
				Thread.sleep(200);

				musicPlayer.setMediaTime(mediaTimeFor(songId));

				System.out.println(musicPlayer.getMediaTime() + "++++" + musicPlayer.getState());
				while (musicPlayer.getState() != Player.STARTED) {
					musicPlayer.start();
				}
				System.out.println(musicPlayer.getMediaTime() + "++++" + musicPlayer.getState());
				lastSoundId = songId;
			} catch (Exception e) {


			}
		}
	}

	/**
	 * Start offset of each sound in the player's media, in microseconds as setMediaTime expects.
	 * Id -2 starts at 81 s and id 5 at 106.5 s. Ids 6 and 7 share 108 s, and ids without a case
	 * start at 0 like -9.
	 */
	private static final int mediaTimeFor(int id_) {
		int mediaTime = 0;
		switch (id_) {
		case -2:
			mediaTime = 81000000;
			break;
		case -3:
			mediaTime = 71000000;
			break;
		case -4:
			mediaTime = 56000000;
			break;
		case -5:
			mediaTime = 42000000;
			break;
		case -6:
			mediaTime = 36000000;
			break;
		case -7:
			mediaTime = 32000000;
			break;
		case -8:
			mediaTime = 15000000;
			break;
		case -9:
			mediaTime = 0;
			break;
		case 2:
			mediaTime = 10200000;
			break;
		case 5:
			mediaTime = 106500000;
			break;
		case 3:
			mediaTime = 102000000;
			break;
		case 4:
			mediaTime = 104800000;
			break;


		case 10:
			mediaTime = 114000000;
			break;
		case 11:
			mediaTime = 115800000;
			break;
		case 0:
			mediaTime = 92200000;
			break;
		case 12:
			mediaTime = 117530000;
			break;
		case 13:
			mediaTime = 119300000;
			break;
		case 6:
			mediaTime = 108000000;
			break;
		case 7:
			mediaTime = 108000000;
			break;

		case 8:
			mediaTime = 111000000;
			break;

		case 9:
			mediaTime = 112400000;
			break;
		}
		return mediaTime;
	}

	/**
	 * Dispatches a sound id. Ids of 2 and up go to seekMusic. 0 and 1 and the negative tracks seek
	 * and start the player directly, where negative ids become the loop id with a musicTimer.
	 * Nothing plays while sound is off or the game is paused.
	 */
	private static final void playSoundEffect(int songId) {

		VolumeControl volume = (VolumeControl)musicPlayer.getControl("VolumeControl");

		// Run's stall handling sets the level to 0 on the countdown and dialog screens, and this
		// raises it back to 80.
		if (volume.getLevel() < 100) {
			volume.setLevel(80);
		}

		// In this screen state, sounds -4 and -5 are skipped while countdownInterrupted is set;
		// any other state clears the flag.
		if (currentScreen.type == 536870918) {
			if (countdownInterrupted && (songId == -4 || songId == -5)) {
				return;
			}
		} else{
			countdownInterrupted = false;
		}

		if (soundOn && !paused) {
			// Ids -4 and -5 are dropped while the player is running.
			if (songId != -4 && songId != -5 || musicPlayer.getState() !=  Player.STARTED) {


				if (Widget.timedOut) {
					if (songId == -4 || songId == -5) {
						return;
					}
					Widget.timedOut = false;
				}

				System.out.println("play sound: " + songId + "lastplayed" + lastSoundId);
				// Ids 2 and above never reach the code below.
				if (songId >= 2) {
					seekMusic(songId);
					return;
				} else{
					// A running track with an id below 2 is not cut off by another one.
					if (musicPlayer.getState() == Player.STARTED) {
						if (lastSoundId < 2) {
							return;
						}
					}
					System.out.println("!!!!!");
				}

				System.out.println("IO");

				// Ids -2 and 0 replace the musicTimer with a 15-second one. -3 starts one without
				// stopping the old timer.
				if (songId == -2 || songId == 0) {
					if (musicTimer != -1) {
						Timers.stopTimer(musicTimer);
						musicTimer = -1;
					}
					musicTimer = Timers.addTimer(4 * 3750, -1, false);
					Timers.resumeTimer(musicTimer);
				}

				if (songId == -3) {
					musicTimer = Timers.addTimer(4 * 3750, -1, false);
					Timers.resumeTimer(musicTimer);
					System.out.println("musictimer intro  " + musicTimer);
				}
				// Every negative id becomes the loop id and gets a fresh musicTimer with event 58:
				// 13 s for -9 and 30 s for the others.
				if (songId < 0) {

					loopSoundId = songId;
					if (musicTimer != -1) {
						Timers.stopTimer(musicTimer);
						musicTimer = -1;
					}

					if (songId == -9) {
						musicTimer = Timers.addTimer(13000, 58, false);
					} else {
						musicTimer = Timers.addTimer(8 * 3750, 58, false);
					}
					Timers.resumeTimer(musicTimer);
					System.out.println("musictimer   " + musicTimer + "!!!" + musicPlayer.getState());

				}
				// While flag 58 is set, the track restarts from its offset. A running track is
				// stopped first, the clip timer is dropped, and playerStarted is set.
				if (songId != -4 && songId != -5 &&  musicPlayer != null && BitFlags.isFlagSet(58)) {
					try {
						if (playerStarted) {
							stopMusic();
						}

						try {
							musicPlayer.setMediaTime(mediaTimeFor(songId));
							System.out.println(mediaTimeFor(songId) + "    ,   " +  musicPlayer.getMediaTime());
						} catch (MediaException e) {
							System.out.println("ex1");
						}
						System.out.println(musicPlayer.getState());
						if (clipTimer != -1) {
							Timers.stopTimer(clipTimer);
							clipTimer = -1;
						}

						while (musicPlayer.getState() != Player.STARTED) {

							musicPlayer.start();
						}

						playerStarted = true;
						lastSoundId = songId;
						System.out.println(musicPlayer.getState());
					} catch (Exception e) {

					}
				} else{

					// Without flag 58, or for -4 and -5, the player seeks and starts while the
					// time spent blocking is measured.
					pauseStart = System.currentTimeMillis();

					try {

						try {
							musicPlayer.setMediaTime(mediaTimeFor(songId));
						} catch (MediaException e) {

						}

						while (musicPlayer.getState() != Player.STARTED) {

							musicPlayer.start();
							if (songId == -4 && songId == -5) {

								musicPlayer.start();
							}

						}
						lastSoundId = songId;


						// Negative ids were just stored as loopSoundId, so only ids 0 and 1 clear
						// it here. A negative id marks the player as owned by the looping track.
						if (songId == loopSoundId) {
							currentPlayer = musicPlayer;
						} else{
							loopSoundId = -1;
						}
						// Ids 0 and -2 show the status bar. The first tween to begin hides it
						// again.
						if (songId == 0 || songId == -2) {
							GameCanvas.setOverlay(true);
						}


						// The time spent in start is added to Timers.pausedTime and to every tween
						// delay, so the block does not shorten timers or animations.
						pauseStart = System.currentTimeMillis() - pauseStart;
						Timers.pausedTime += pauseStart;
						delayTweens(pauseStart);
					} catch (Exception e) {

					}
				}
			} else{
				return;
			}
		}
	}

	/**
	 * Listener for musicPlayer. Event strings are compared by identity with the PlayerListener
	 * constants.
	 */
	public final void playerUpdate(Player player_, String event_, Object eventData_) {


		if (event_ == PlayerListener.STOPPED ||
			event_ ==  PlayerListener.END_OF_MEDIA) {
			playerStarted = false;
			// When the -3 track stops or ends, flag 40 is raised, the same flag a key press or
			// waitForKey timer raises. This ends the splash wait early.
			if (lastSoundId == -3) {

				BitFlags.setFlag(40);
				return;
			}

		} else if (event_ == PlayerListener.STARTED) {
			playerStarted = true;
		}
	}

	/**
	 * Stops the player only while sound is on and a track is running.
	 */
	private static final void stopMusic() {
		if (soundOn && musicPlayer != null) {
			// A -9 track keeps playing until the first value of its timer passes 12000.
			if (lastSoundId == -9 && Timers.timers[musicTimer][0] <= 12000) {
				return;
			}
			try {
				if (playerStarted) {
					musicPlayer.stop();
				}
			} catch (Exception e) {
			}
		}


	}

	/**
	 * Ends the loop, stops the player and drops the music timer.
	 */
	public static final void resetSound() {

		loopSoundId = -1;
		stopMusic();
		if (musicTimer != -1) {
			Timers.stopTimer(musicTimer);
			musicTimer = -1;
		}

	}

	/**
	 * The font value's high bits pick the font: 514 >> 8 = 2, 257 and 380 >> 8 = 1, and 121, 122
	 * and 123 >> 8 = 0.
	 */
	public static final int fontHeight(int font_) {
		return fontHeights[font_ >> 8];
	}

	/**
	 * Parses a font block: a two-byte glyph count and a two-byte line height, then per glyph a
	 * two-byte character code and a record. A record's first byte n gives n * 6 + 3 bytes. A font
	 * that is already loaded is skipped. The result is always true.
	 */
	public static final boolean loadFont(byte[] data_, int font_, int offset_) {

		if (glyphChars[font_]  != null) {
			return true;
		}

		int off = offset_;

		final char nc = makeChar(data_[off], data_[off + 1]);
		glyphChars[font_] = new char[nc];
		glyphData[font_] = new byte[nc][];

		off += 2;
		// Height is read little-endian through makeChar, like the count.
		fontHeights[font_] = makeChar(data_[off], data_[off + 1]);
		// Spaces are 4 pixels wide, except font 2, which is always set to 2.
		spaceWidths[font_] = 4;
		spaceWidths[2] = 2;
		off += 2;


		for (int i = 0; i < nc; ++i) {

			final char c = makeChar(data_[off], data_[off + 1]);
			glyphChars[font_][i] = c;
			off += 2;

			// Record layout as drawGlyph reads it: [0] part count, [1] left bearing, [2] advance,
			// then six bytes per part: source x, source y, width, height, x offset, y offset.
			final int size = data_[off] * 6 + 2 + 1;
			glyphData[font_][i] = new byte[size];
			System.arraycopy(data_, off, glyphData[font_][i], 0, size);

			for (int k = 0; k < glyphData[font_][i][0]; ++k) {
				for (int p = 1; p <= 4; ++p) {
					glyphData[font_][i][glyphData[font_][i].length - k * 6 - 2 - p] = (byte)GameCanvas.unsignedByte(glyphData[font_][i][glyphData[font_][i].length - k * 6 - 2 - p]);
				}
			}
			off += size;

		}
		return true;
	}

	/**
	 * Binary search over the font's character codes, which must be sorted ascending. Codes below
	 * the first or above the last return -1 at once.
	 */
	private static final int findGlyph(char c_, int font_) {
		final char[] chars = glyphChars[font_ >> 8];

		if (c_ >= chars[0] && c_ <= chars[chars.length - 1]) {
			int low;
			int high;

			int mid = chars.length / 2;
			for (low = 0, high = chars.length; chars[mid] != c_; mid = (low + high) / 2) {
				if (chars[mid] < c_) {
					low = mid + 1;
				} else if (chars[mid] > c_) {
					high = mid - 1;
				}
				try {
					if (low < high ||
						chars[low] == c_ || c_ == ' ') {
						continue;
					}
					return -1;
				} catch (Exception e) {
					return -1;
				}
			}
			return mid;
		}
		return -1;
	}

	/**
	 * Draws one glyph at x_, y_ and returns its advance plus one. A character without a glyph
	 * draws a 5-pixel filled block and advances 5.
	 */
	private final  static int drawGlyph(char ch_, int x_, int y_, Graphics graphics_, int font_) {
		int glyph;
		if ((glyph = findGlyph(ch_, font_)) < 0) {
			graphics_.setColor(65280);
			graphics_.fillRect(x_, y_, 5, fontHeights[fontIndex]);
			return 5;
		}


		// Baseline per font: 15 for font 1, 9 for font 2 and 11 for font 0. Each part is drawn so
		// its bottom sits on the baseline, moved by its y offset.
		int baseline = fontIndex == 1 ? 15 : fontIndex == 2 ? 9 : 11;
		x_ -= glyphData[fontIndex][glyph][1];
		int k = 1;
		for (int i = 0; i < glyphData[fontIndex][glyph][0]; ++i) {
			// Each part copies a region of the font image images[fontImage] to the pen position
			// plus the part's offsets.
			graphics_.drawRegion(images[fontImage], unsignedByte(glyphData[fontIndex][glyph][k + 2]), unsignedByte(glyphData[fontIndex][glyph][k + 3]), glyphData[fontIndex][glyph][k + 4], glyphData[fontIndex][glyph][k + 5], 0, x_ + glyphData[fontIndex][glyph][k + 6], y_ + baseline - glyphData[fontIndex][glyph][k + 5] + glyphData[fontIndex][glyph][k + 7], Graphics.TOP | Graphics.LEFT);
			k += 6;
		}

		// Advance is the record's width byte plus one pixel of spacing. textWidth and rangeWidth
		// add the same amount.
		return glyphData[fontIndex][glyph][2] + 1;
	}



    public static final void drawText(byte text[], int start, int end, int x, int y, Graphics g, int font)
    {
        // The font value packs the font table in the bits above the low byte and the index of the
        // font's glyph image in the low byte.
        fontIndex = font >> 8;
        fontImage = font & 0xff;
        int offset = 0;
        int glyph;
        // The pen starts at the first glyph's bearing. drawGlyph subtracts that bearing again, so
        // the first glyph lands exactly at x.
        if((glyph = findGlyph((char)text[start], font)) != -1)
            offset = glyphData[fontIndex][glyph][1];
        for(int pos = start; pos < end; pos++)
        {
            char c1;
            if((c1 = (char)text[pos]) != '\r' && c1 != '\n')
            {
                // Carriage returns and line feeds take no space. Spaces advance by the font's
                // space width without drawing.
                if(c1 == ' ')
                    offset += spaceWidths[fontIndex];
                else
                    offset += drawGlyph(c1, x + offset, y, g, font);
            }
        }

    }

    /**
     * Width of a whole byte string in the given font, as rangeWidth measures it.
     */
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
                width += spaceWidths[font >> 8];
            else
            {
                int glyph;
                // Characters without a glyph add nothing here, although drawText draws them 5
                // pixels wide.
                if((glyph = findGlyph(c1, font)) != -1)
                    width += glyphData[font >> 8][glyph][2] + 1;
            }
        }

        return width;
    }

    /**
     * The byte must be a space or have a glyph in the font, because the lookup result is used
     * unchecked.
     */
    public static final int charWidth(byte ch, int font)
    {
        if(ch == 32)
            return spaceWidths[font >> 8];
        int glyph = findGlyph((char)ch, font);
        return glyphData[font >> 8][glyph][2] + 1;
    }

    public static final byte[] concatBytes(byte first[], byte second[])
    {
        byte joined[] = new byte[first.length + second.length];
        System.arraycopy(first, 0, joined, 0, first.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    /**
     * Minutes, a colon, then seconds padded to two digits: 75 gives "1:15" and 65 gives "1:05".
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

    /**
     * Opens the record store, creating it when needed. An empty store gets its four records in
     * order so their ids are 1 to 4: the slot table, the hint setting, and banks 6 and 7. Any
     * RecordStoreException is ignored. The result is true only when the store already held
     * records.
     */
    private static final boolean initRecordStore()
    {
        RecordStore store = null;
        boolean existed = true;
        try
        {
            if((store = RecordStore.openRecordStore("AMATruthOrDare", true)).getNumRecords() < 1)
            {
                // 112 bytes is eight slots of 10 name bytes plus 4 id bytes. All zero means every
                // slot is empty.
                byte slots[] = new byte[112];
                store.addRecord(slots, 0, slots.length);
                hintsOn = true;
                byte setting[] = new byte[1];
                store.addRecord(setting, 0, setting.length);
                // Each own list is serialized into a fixed 2186-byte record, the same size
                // saveRecords writes.
                byte firstData[] = new byte[2186];
                ResourceArchive firstArchive = banks[6] = new ResourceArchive(null);
                if(prefillOwnLists)
                {
                    // With prefillOwnLists set, each pass appends two entries: the one just selected
                    // and the entry after it, read from banks[bankIndex] as the selection call left it.
                    for(int i = 0; i < 9; i++)
                    {
                        bankIndex = 0;
                        firstArchive.appendEntry(ResourceArchive.selectNextEntry());
                        firstArchive.appendEntry(banks[bankIndex].readEntry(ResourceArchive.currentIndex + 1));
                    }

                }
                firstArchive.serialize(firstData);
                store.addRecord(firstData, 0, firstData.length);
                byte secondData[] = new byte[2186];
                ResourceArchive secondArchive = banks[7] = new ResourceArchive(null);
                if(prefillOwnLists)
                {
                    for(int i = 0; i < 9; i++)
                    {
                        bankIndex = 0;
                        secondArchive.appendEntry(ResourceArchive.selectNextRangeEntry());
                        secondArchive.appendEntry(banks[bankIndex].readEntry(ResourceArchive.currentIndex + 1));
                    }

                }
                secondArchive.serialize(secondData);
                store.addRecord(secondData, 0, secondData.length);
                // false tells loadResources to clear and save the slots instead of loading them.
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
        return existed;
    }

    /**
     * Reads the records chosen by mask: 1 the slot table, 2 the hint setting, 4 banks 6 and 7. Any
     * exception stops reading, and the store is closed in every case. The result is always false.
     */
    private static final boolean loadRecords(int mask)
    {
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore("AMATruthOrDare", false);
            if((mask & 1) != 0)
            {
                // 8 slots, each 10 name bytes followed by 4 id bytes
                byte record[] = store.getRecord(1);
                int pos = 0;
                byte name[] = new byte[10];
                for(int slot = 0; slot < 8; slot++)
                {
                    // A first name byte of 0 marks an empty slot. Its id bytes are still read.
                    if(record[pos] == 0)
                    {
                        slotNames[slot] = null;
                    } else
                    {
                        System.arraycopy(record, pos, name, 0, 10);
                        int length;
                        // The name ends at its first zero byte: "Ann" followed by seven zeros
                        // becomes a 3-byte name.
                        for(length = 0; length < name.length && name[length] != 0; length++);
                        slotNames[slot] = new byte[length];
                        System.arraycopy(name, 0, slotNames[slot], 0, length);
                    }
                    pos += 10;
                    slotImageIds[slot] = 0;
                    slotImageIds[slot] |= unsignedByte(record[pos++]);
                    // The bytes come low first, in the order saveRecords writes them.
                    slotImageIds[slot] |= unsignedByte(record[pos++]) << 8;
                    slotImageIds[slot] |= unsignedByte(record[pos++]) << 16;
                    slotImageIds[slot] |= unsignedByte(record[pos++]) << 24;
                    // Photos are not kept between runs, so a stored photo id of 107 or more
                    // becomes -2. That value sends the slot back to the picture screen when it is
                    // included.
                    if(slotImageIds[slot] >= 107)
                        slotImageIds[slot] = -2;
                }

            }
            // The hint setting is the single byte 1 for on. Anything else counts as off.
            if((mask & 2) != 0)
                hintsOn = store.getRecord(2)[0] == 1;
            // Banks 6 and 7 are rebuilt from records 3 and 4.
            if((mask & 4) != 0)
            {
                byte firstData[] = store.getRecord(3);
                banks[6] = new ResourceArchive(new ByteArrayInputStream(firstData));
                byte secondData[] = store.getRecord(4);
                banks[7] = new ResourceArchive(new ByteArrayInputStream(secondData));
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

    /**
     * Writes the records chosen by mask in the layout loadRecords reads. The result is true after
     * a full write; false follows any exception, after the store has been closed.
     */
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
                    // An empty slot is written as ten zero bytes, which loadRecords reads back as
                    // empty.
                    if((name = slotNames[slot]) == null)
                    {
                        name = new byte[10];
                        for(int n = 0; n < name.length; n++)
                            name[n] = 0;

                    }
                    // Shorter names are padded with zero characters to 10 bytes.
                    if(name.length < 10)
                        name = padRight(new String(name), 10 - name.length).getBytes();
                    System.arraycopy(name, 0, slots, pos, name.length);
                    pos += 10;
                    // Ids are written low byte first: -1 becomes 255, 255, 255, 255 and reads back
                    // as -1.
                    slots[pos++] = (byte)(slotImageIds[slot] & 0xff);
                    slots[pos++] = (byte)(slotImageIds[slot] >> 8 & 0xff);
                    slots[pos++] = (byte)(slotImageIds[slot] >> 16 & 0xff);
                    slots[pos++] = (byte)(slotImageIds[slot] >> 24 & 0xff);
                }

                store.setRecord(1, slots, 0, slots.length);
            }
            if((mask & 2) != 0)
            {
                byte setting[] = new byte[1];
                setting[0] = (byte)(hintsOn ? 1 : 0);
                store.setRecord(2, setting, 0, setting.length);
            }
            if((mask & 4) != 0)
            {
                byte firstData[] = new byte[2186];
                banks[6].serialize(firstData);
                store.setRecord(3, firstData, 0, firstData.length);
                byte secondData[] = new byte[2186];
                banks[7].serialize(secondData);
                store.setRecord(4, secondData, 0, secondData.length);
            }
            store.closeRecordStore();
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

    /**
     * Returns text unchanged when it fits in maxWidth - 1 pixels. Otherwise it keeps the longest
     * prefix that fits together with "...". Example: if 7 characters plus the dots overflow, the
     * result is the first 6 characters and three dots.
     */
    private static final byte[] truncateText(byte text[], int font, int maxWidth)
    {
        maxWidth--;
        if(textWidth(text, font) <= maxWidth)
            return text;
        int ellipsisWidth = textWidth("...".getBytes(), font);
        int count;
        // The search starts at 4 characters, so at least three are kept, and a text of 4 or fewer
        // bytes keeps one byte fewer than it has.
        for(count = 4; count < text.length; count++)
            if(ellipsisWidth + rangeWidth(text, 0, count, font) > maxWidth)
                break;

        count--;
        byte shortened[] = new byte[count + 3];
        int pos;
        for(pos = 0; pos < count; pos++)
            shortened[pos] = text[pos];

        for(; pos < shortened.length; pos++)
            shortened[pos] = 46;

        return shortened;
    }

    /**
     * Appends count zero characters. saveRecords uses it to pad names to 10 bytes.
     */
    private static final String padRight(String s, int count)
    {
        for(int n = 0; n < count; n++)
            s = (new StringBuffer()).append(s).append('\0').toString();

        return s;
    }

    /**
     * Builds a framed message: frame 801 with four border images, selector 803 with corner
     * ornaments, an optional title, body 802 with the text, and close icon 804 at the bottom. The
     * body takes the focus. A titleId of -1 leaves out the title and gives the text the whole
     * frame.
     */
    private static final void buildMessageDialog(Screen screen, int titleId, int textId, int textStyle)
    {
        Rect rect = new Rect();
        Widget frame;
        (frame = Widget.createGroup(screen, frameBounds, 256, -1)).values = new int[4];
        frame.values[0] = 15;
        frame.values[1] = packRgb(33554447, 82, 0);
        frame.values[2] = packRgb(50331663, 82, 88);
        frame.values[3] = packRgb(16777231, 0, 88);
        screen.addChild(frame);
        frame.id = 801;
        rect.copyFrom(frameBounds);
        // Four corner ornaments of image 20, each packed with its x and y inside the frame. The
        // two frames are an empty one and one with all four corners, switched every 300 ms.
        Widget corners = Widget.createSelector(screen, rect, 2, new int[][] {
            new int[] {
                -1
            }, new int[] {
                packRgb(20, 3, 4), packRgb(20, rect.width - 9 - 3 - 1, 4), packRgb(20, 3, rect.height - 9 - 4), packRgb(20, rect.width - 9 - 3 - 1, rect.height - 9 - 4)
            }
        }, 300, 50);
        screen.addChild(corners);
        corners.id = 803;
        corners.refreshSelection();
        if(titleId != -1)
        {
            byte title[] = resources.readEntry(titleId);
            // The title is one line of font 257, centred in the frame 16 pixels from its top.
            rect.setBounds(14, 16, frameBounds.width - 14 - 12, fontHeight(257));
            rect.alignWithin(frameBounds, 16);
            Widget titleWidget = Widget.createText(screen, rect, title, 4, 257);
            frame.addChild(titleWidget);
            rect.setBounds(frameBounds.left + 14, frameBounds.top + titleWidget.getBottom() + 10, frameBounds.width - 14 - 12, frameBounds.height - 16 - titleWidget.height - 10 - 9 - 11);
            // The body height is rounded down to whole lines of font 0: 100 pixels with 11-pixel
            // lines gives 99.
            rect.setSizeIfValid(-1, rect.height / fontHeight(0) * fontHeight(0));
        } else
        {
            rect.setBounds(frameBounds.left + 14, frameBounds.top + 11, frameBounds.width - 12 - 12, frameBounds.height - 22);
            rect.setSizeIfValid(-1, rect.height / fontHeight(0) * fontHeight(0));
            rect.alignWithin(frameBounds, -2147483616);
        }
        Widget body = Widget.createGroup(screen, rect, 1056, -1);
        screen.addChild(body);
        body.id = 802;
        screen.focused = body;
        rect.setPosition(0, 0);
        Widget bodyText = Widget.createText(screen, rect, resources.readEntry(textId), textStyle, 0);
        // Center short text, otherwise let the body scroll
        if(body.height > bodyText.height)
            bodyText.alignWithin(body, 32);
        else
            body.state = 33554436;
        body.addChild(bodyText);
        // Icon 19, 23 by 49, centred and set 15 pixels above the frame's bottom edge.
        rect.setSizeIfValid(23, 49);
        rect.centerHorizontally(frameBounds);
        rect.setPosition(rect.left, frameBounds.getBottom() - 15);
        Widget closeIcon;
        (closeIcon = Widget.createIcon(screen, rect, 19)).id = 804;
        screen.addChild(closeIcon);
    }

    /**
     * Builds the countdown: panel 1348 centred above the footer, two tabs 1349 and 1350 behind it
     * that slide out sideways after 500 ms, time labels taken from the selected entry, and
     * counters 250 and 251. Title 253 shows text 101 followed by the points.
     */
    private static final void buildCountdownScreen(Screen screen)
    {
        Rect rect = new Rect();
        Rect panelRect;
        (panelRect = new Rect()).setSizeIfValid(87, 41);
        panelRect.alignWithin(fullRect, 16);
        panelRect.top = 209 - panelRect.height - 7;
        Rect tabRect;
        (tabRect = new Rect()).setSizeIfValid(53, 43);
        // Each tab overlaps the panel by 11 pixels and ends 3 pixels below it.
        tabRect.setPosition(panelRect.left - tabRect.width + 11, panelRect.top + panelRect.height - tabRect.height + 3);
        Widget leftTab = Widget.createGroup(screen, tabRect, 258, 50);
        screen.addChild(leftTab);
        leftTab.id = 1349;
        tabRect.left = panelRect.getRight() - 11;
        Widget rightTab = Widget.createGroup(screen, tabRect, 258, 51);
        screen.addChild(rightTab);
        rightTab.id = 1350;
        int bank;
        // Banks 6 and 7 are the two archives kept in the record store; isQuestion picks which
        // one supplies the time.
        if((bank = bankIndex) >= 6)
            bank = isQuestion ? 6 : 7;
        int seconds = banks[bank].getSelectedValue();
        // m:ss with a zero added for seconds under ten: 65 gives "1:05" and 60 gives "1:00".
        byte time[] = new String((new StringBuffer()).append(seconds / 60).append(":").append(seconds % 60 / 10 == 0 ? "0" : "").append(seconds % 60).toString()).getBytes();
        rect.setBounds(9, 20, 30, 11);
        Widget leftTime = Widget.createText(screen, rect, time, 1, 514);
        leftTab.addChild(leftTime);
        rect.offset(8, 0);
        Widget rightTime = Widget.createText(screen, rect, time, 1, 514);
        rightTab.addChild(rightTime);
        Widget panel = Widget.createGroup(screen, panelRect, 2, 49);
        screen.addChild(panel);
        screen.focused = panel;
        panel.id = 1348;
        rect.setBounds(10, 3, panel.width, fontHeight(122));
        // stepState adds the number after the last space of this text as points, so the text must
        // end in a number. It starts at "100".
        Widget title;
        (title = Widget.createText(screen, rect, concatBytes(resources.readEntry(101), "100".getBytes()), 1, 122)).id = 253;
        panel.addChild(title);
        rect.setBounds(8, 27, 34, 8);
        // 999 ms is added, so a 30-second entry starts its counters at 30999 ms.
        int millis = seconds * 1000;
        millis += 999;
        Widget leftCounter;
        (leftCounter = Widget.createCounter(screen, rect, 70, 999, millis, 200, packRgb(53, 1, 2), -1, 0)).id = 250;
        panel.addChild(leftCounter);
        rect.setBounds(44, 27, 33, 8);
        Widget rightCounter;
        (rightCounter = Widget.createCounter(screen, rect, 70, 999, millis, 200, packRgb(52, 1, 2), 47, 0)).id = 251;
        panel.addChild(rightCounter);
        // Each counter is linked to its time label, and the right label to the title.
        leftCounter.linked = leftTime;
        rightCounter.linked = rightTime;
        rightTime.linked = title;
        // Each tab is moved behind the panel, then tweens back out to where it was built, during
        // 500 to 800 ms.
        rect.copyFrom(leftTab);
        leftTab.left = panel.left;
        startTween(leftTab, rect, 1, 500, 300);
        rect.copyFrom(rightTab);
        rightTab.left = panel.getRight() - rightTab.width;
        startTween(rightTab, rect, 1, 500, 300);
    }

    /**
     * Adds the shared backdrop: side panels 212 and 213 at their build positions from layout, a
     * full-screen overlay icon 21, and container 999 with an animated sprite selector.
     * changeScreen slides the side panels. Container 999 is the widget that createScreen carries
     * between screens and that snapshots hide.
     */
    private static final void buildBackdrop(Screen screen, int valueIndex)
    {
        Rect rect = new Rect(layout[2], 9, 77, 194);
        Widget widget;
        (widget = Widget.createIcon(screen, rect, -1)).values = new int[2];
        widget.values[0] = 27;
        widget.values[1] = packRgb(16777243, 0, 97);
        screen.addChild(widget);
        widget.id = 212;
        rect.setBounds(layout[3], 9, 112, 194);
        Widget secondWidget;
        (secondWidget = Widget.createIcon(screen, rect, 28)).values = new int[2];
        secondWidget.values[0] = 28;
        secondWidget.values[1] = packRgb(16777244, 0, 97);
        screen.addChild(secondWidget);
        secondWidget.id = 213;
        // Full-screen overlay drawn above both side panels.
        rect.setBounds(0, 0, 176, 209);
        screen.addChild(Widget.createIcon(screen, rect, 21));
        rect.setBounds(0, 0, 176, 209);
        // Container 999 holds the sprite animation. createScreen flag 0x10 moves it into the next
        // screen.
        Widget container = Widget.createGroup(screen, rect, 256, -1);
        screen.addChild(container);
        container.id = 999;
        int xs[] = tables.readInts(13);
        int ys[] = tables.readInts(14);
        // Entries 13 and 14 of tables must each hold at least 32 values, one per mask bit used by
        // splitIndexedFrames.
        int positions[] = new int[32];
        // packRgb(0, x, y) leaves the low byte free for the sprite kind that splitIndexedFrames
        // adds.
        for(int n = 0; n < positions.length; n++)
            positions[n] = packRgb(0, xs[n], ys[n]);

        rect.copyFrom(container);
        rect.setPosition(0, 0);
        int delay = 60;
        // valueIndex 0 animates at delay 100 and the others at 60; only 0 to 2 build a selector,
        // from tables entries 15 to 17.
        if(valueIndex == 0)
            delay = 100;
        // Only 0 to 2 have frame tables, 15 to 17. The picture screen, 536870916, gets no
        // animation.
        if(valueIndex >= 0 && valueIndex < 3 && screen != null && screen.type != 0x20000004)
        {
            Widget selector;
            (selector = Widget.createSelector(screen, rect, 2, splitIndexedFrames(15 + valueIndex, positions), delay, 55)).refreshSelection();
            container.addChild(selector);
        }
    }

    // Each frame is three 32-bit masks; a set bit picks a position with one of three sprite kinds
    private static final int[][] splitIndexedFrames(int entry, int positions[])
    {
        // Example: masks (5, 2, 0) for one frame set bits 0 and 2 in the first and bit 1 in the
        // second, giving three entries in bit order with kinds 24, 25 and 24.
        int masks[] = tables.readInts(entry);
        // Three masks per frame, so a table of 30 values gives 10 frames.
        int frames[][] = new int[masks.length / 3][];
        for(int frame = 0; frame < frames.length; frame++)
        {
            int count = 0;
            // When a bit is set in more than one mask, only the first mask counts, so each
            // position gets at most one sprite.
            for(int bit = 0; bit < 32; bit++)
                if((masks[frame * 3] >> bit) % 2 != 0)
                    count++;
                else
                if((masks[frame * 3 + 1] >> bit) % 2 != 0)
                    count++;
                else
                if((masks[frame * 3 + 2] >> bit) % 2 != 0)
                    count++;

            // A frame with no sprites is the single value -1.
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
                        // The position keeps its packed x and y, and the low byte becomes the
                        // sprite kind 24, 25 or 26.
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

    /**
     * Builds the 176 by 52 card at the top: the slot's picture, frame image 45, the name, label
     * 100, score text 2351 and check box 2350. stepState resizes and refills 2351 when points are
     * added.
     */
    private static final Widget buildPlayerCard(Screen screen)
    {
        Rect rect;
        (rect = new Rect(0, 0, 0, 0)).setBounds(0, 7, 176, 52);
        rect.alignWithin(fullRect, 16);
        int style = 2;
        // The countdown screen, 536870918, uses style 258 instead of 2.
        if(screen.type == 0x20000006)
            style = 258;
        Widget card = Widget.createGroup(screen, rect, style, -1);
        rect.setBounds(2, 2, 64, 48);
        // A 64 by 48 picture from slotImageIds, so the slot must have an image id here.
        card.addChild(Widget.createIcon(screen, rect, slotImageIds[currentSlot]));
        rect.setBounds(0, 0, 176, 52);
        card.addChild(Widget.createIcon(screen, rect, 45));
        byte name[] = slotNames[currentSlot];
        rect.setBounds(83, 5, textWidth(name, 122) + 1, fontHeight(122));
        card.addChild(Widget.createText(screen, rect, name, 1, 122));
        byte label[] = resources.readEntry(100);
        rect.setPosition(83, 20);
        rect.setSizeIfValid(textWidth(label, 122) + 1, fontHeight(122));
        card.addChild(Widget.createText(screen, rect, label, 1, 122));
        byte count[] = Integer.toString(slotScores[currentSlot]).getBytes();
        rect.setSizeIfValid(textWidth(count, 122) + 1, fontHeight(122));
        // Shift binds after the addition, so x = (83 + 176 - w) >> 1. A width of 20 gives 119,
        // centring the text in the space right of x 83.
        rect.setPosition(83 + card.width - rect.width >> 1, 34);
        Widget countText = Widget.createText(screen, rect, count, 1, 122);
        card.addChild(countText);
        countText.id = 2351;
        rect.setSizeIfValid(19, 19);
        rect.setPosition(150, 29);
        // The box shows 1 while the slot can still skip and 0 once the skip is used.
        Widget checkBox;
        (checkBox = Widget.createCounter(screen, rect, 38, 0, 1, 1, 48, -1, 0)).index = slotCanSkip[currentSlot] ? 1 : 0;
        card.addChild(checkBox);
        checkBox.id = 2350;
        return card;
    }



    /**
     * Builds the widgets for s according to s.type, using a backdrop and frame that every
     * state shares.
     */
    private static final void buildScreen(Screen s) {
        // Every type gets a black fill under a 155 by 192 panel before its own widgets.
        Rect rect = new Rect();
        rect.copyFrom(screenRect);
        s.addChild(Widget.createFill(s, rect, 0));
        rect.setBounds(11, 8, 155, 192);
        s.addChild(Widget.createFill(s, rect, 33747));
        switch (s.type) {
            case 16:
            {
                // Screen 16 shows help text 87 in font 257 with star icon 44 under it.
                byte[] helpText = resources.readEntry(87);
                rect.setBounds(0, 75, textWidth(helpText, 257), 3 * fontHeight(257));
                rect.alignWithin(fullRect, 16);
                Widget helpMsg = Widget.createText(s, rect, resources.readEntry(87), 4, 257);
                s.addChild(helpMsg);

                rect.setSizeIfValid(24, 32);
                rect.offset(0, helpMsg.height + 5);
                rect.alignWithin(fullRect, 16);
                Widget starIcon = Widget.createIcon(s, rect, 44);
                s.addChild(starIcon);
            }
            break;

            case 22:
            {
                // Screen 22 gets winner name group 300 below the visible area. createScreen's case
                // 22 uses it as an anchor.
                rect.setSizeIfValid(157, 20);
                rect.alignWithin(fullRect, 16);
                rect.top = 209;
                Widget winnerGroup = Widget.createGroup(s, rect, 256, 102);
                s.addChild(winnerGroup);
                winnerGroup.id = 300;

                rect.setSizeIfValid(-1, fontHeight(122));
                rect.setPosition(0, 3);
                Widget winnerName = Widget.createText(s, rect, slotNames[winnerSlot], 4, 122);
                winnerGroup.addChild(winnerName);
            }
            break;

            case 23:
            case 536870921:
            {
                // Title 88 for 536870921 and 89 for 23. The two lines under it join texts 98 and
                // 99 with the winner's and the loser's names.
                rect.setBounds(11, 18, 155, fontHeight(257));
                Widget detailTitle = Widget.createText(s,
                    rect,
                    s.type == 536870921 ? resources.readEntry(88) : resources.readEntry(89),
                    4,
                    257);
                s.addChild(detailTitle);

                if (s.type == 23) {
                    detailTitle.offset(5, 0);
                }

                rect.setBounds(31, 38, 135, fontHeight(122));
                byte[] winsText = concatBytes(resources.readEntry(98), slotNames[winnerSlot]);
                Widget winsWidget = Widget.createText(s, rect, winsText, 1, 122);
                s.addChild(winsWidget);

                rect.setPosition(31, 52);
                byte[] lossesText = concatBytes(resources.readEntry(99), slotNames[loserSlot]);
                Widget lossesWidget = Widget.createText(s, rect, lossesText, 1, 122);
                s.addChild(lossesWidget);

                // The quote area holds as many whole lines of font 0 as fit in 111 pixels.
                rect.setBounds(25, 82, 127, 111 / fontHeight(122) * fontHeight(122));
                Widget quoteGroup = Widget.createGroup(s, rect, 32, -1);
                quoteGroup.state = 6;

                rect.setPosition(0, 0);
                rect.height = 0;

                byte[] quoteText;
                if (s.type == 536870921) {
                    // The quote is drawn only while forfeitIndex is -1, so rebuilding this screen
                    // keeps the same quote. The last 10 entries of banks[5] are never drawn
                    // here.
                    if (forfeitIndex == -1) {
                        if (finished) {
                            forfeitIndex = 0;
                        } else {
                            forfeitIndex = randomBelow(banks[5].getCount() - 10);
                        }
                    }
                    quoteText = banks[5].readEntry(forfeitIndex);
                } else {
                    if (finished) {
                        forfeitIndex = 29;
                    } else {
                        forfeitIndex = 29 + randomBelow(10);
                    }
                    quoteText = banks[5].readEntry(forfeitIndex);
                }

                // The quote's "%%" is replaced with the loser's name, so winnerSlot and loserSlot
                // must both be set.
                String quoteString = new String(quoteText);
                StringBuffer sb = new StringBuffer(quoteString);
                int placeholderPos = quoteString.indexOf("%%");
                sb.delete(placeholderPos, placeholderPos + 2);
                sb.insert(placeholderPos, new String(slotNames[loserSlot]));
                Widget quoteWidget = Widget.createText(s, rect, sb.toString().getBytes(), 4, 122);
                quoteGroup.addChild(quoteWidget);
                quoteWidget.id = 2255;

                s.addChild(quoteGroup);
            }
            break;

            case 536870913:
            {
                // Own-list screen: header 94 or 95, then list 501 with a header row 1001 and one
                // row per pair. Row labels get ids 1002 up, and each row has its time shown
                // right-aligned as "(n)".
                rect.setBounds(0, 24, 176, fontHeight(380));
                int helpKey = isQuestion ? 94 : 95;
                byte[] helpText = resources.readEntry(helpKey);
                Widget headerText = Widget.createText(s, rect, helpText, 4, 380);
                s.addChild(headerText);

                int rowHeight = fontHeight(122);
                final int VISIBLE_ROWS = 8;
                rect.setBounds(15, 60, 147, rowHeight * VISIBLE_ROWS);

                Widget memberGroup = Widget.createGroup(s, rect, 32, -1);
                memberGroup.id = 501;
                memberGroup.state = 6;

                int[] separatorPos = new int[1];
                separatorPos[0] = 35;

                byte[] headerTemplate = isQuestion ? resources.readEntry(24) : resources.readEntry(25);
                // Free places out of 20 pairs: 6 entries, which is 3 pairs, shows " (17)".
                int itemCount = 20 - banks[bankIndex].getCount() / 2;
                byte[] countSuffix = new StringBuffer().append(" (")
                    .append(itemCount)
                    .append(")")
                    .toString().getBytes();
                byte[] headerLabel = concatBytes(headerTemplate, countSuffix);
                rect.setBounds(0, 0, memberGroup.width, rowHeight);
                Widget headerLabelWidget = Widget.createLabel(s, 1001, rect, headerLabel, packPair(11, 1), 514, 2, separatorPos);
                memberGroup.addChild(headerLabelWidget);
                memberGroup.focusChild = headerLabelWidget;
                rect.offset(0, rect.height);

                int maxArgWidth = textWidth("(000)".getBytes(), 122) + 1;

                byte[] memberName;
                // Even entries are texts and odd entries are times in seconds, so pair i is read
                // from 2i and 2i + 1.
                for (int i = 0; i < banks[bankIndex].getCount() / 2; i++) {
                    memberName = banks[bankIndex].readEntry(i * 2);
                    if (memberName == null) {
                        break;
                    }

                    byte[] displayName;
                    if (textWidth(memberName, 122) + 1 > memberGroup.width - 11 - maxArgWidth) {
                        displayName = truncateText(memberName, 122, memberGroup.width - 11 - maxArgWidth);
                    } else {
                        String ellipsis = "";
                        int dotCount = 3;
                        for (int j = 0; j < dotCount; j++) {
                            ellipsis = new StringBuffer().append(ellipsis).append('.').toString();
                        }
                        displayName = concatBytes(memberName, ellipsis.getBytes());
                    }

                    // The time is the first byte of the odd entry.
                    byte scoreVal = banks[bankIndex].readEntry(i * 2 + 1)[0];
                    byte[] scoreLabel = new StringBuffer().append("(")
                        .append(scoreVal)
                        .append(")")
                        .toString().getBytes();

                    Widget memberNameWidget = Widget.createLabel(s, 1001 + i + 1, rect, displayName, packPair(11, 1), 122, 2, separatorPos);
                    memberGroup.addChild(memberNameWidget);

                    rect.setPosition(memberGroup.width - maxArgWidth, rect.top);
                    rect.setSizeIfValid(maxArgWidth, -1);
                    Widget scoreWidget = Widget.createText(s, rect, scoreLabel, 4, 122);
                    memberGroup.addChild(scoreWidget);

                    rect.setPosition(0, rect.getBottom());
                    rect.setSizeIfValid(memberGroup.width - maxArgWidth, -1);
                }

                if (ResourceArchive.currentIndex == -1) {
                    memberGroup.focusChild = memberGroup.children[0];
                } else {
                    memberGroup.focusChild = memberGroup.children[ResourceArchive.currentIndex / 2 + 1];
                }

                s.addChild(memberGroup);
                // When the focused row lies below the visible height, the content is shifted up
                // just far enough to show it.
                if (memberGroup.focusChild.getBottom() > memberGroup.height) {
                    memberGroup.container.offset(0, -(memberGroup.focusChild.getBottom() - memberGroup.height));
                    memberGroup.updateOverflow();
                }
            }
            break;

            case 536870914:
            {
                rect.setBounds(0, 24, 176, fontHeight(380));
                byte[] headerText = resources.readEntry(62);
                Widget heading = Widget.createText(s, rect, headerText, 4, 380);
                s.addChild(heading);

                // Slot list: header 62, flag icon 34, and eight labels with ids 50 to 57 holding
                // names, or text 68 for empty slots.
                rect.setBounds(24, 44, 176, 134);
                Widget slotGroup = Widget.createGroup(s, rect, 32, -1);

                rect.setSizeIfValid(15, 124);
                rect.offset(14, 4);
                Widget flagIcon = Widget.createIcon(s, rect, 34);
                s.addChild(flagIcon);

                rect.setBounds(0, 3, slotGroup.width, 16);
                int slotCount = slotNames.length;

                // One argument array shared by all labels
                int[] slotArgs = new int[2];
                slotArgs[0] = 35;
                // Label ids are 50 plus the slot, which stepState relies on when it turns the
                // focused id back into currentSlot.
                for (int i = 0; i < slotCount; i++) {
                    slotArgs[1] = packRgb(36, 14, 0);

                    Widget slotLabel = Widget.createLabel(s,
                        50 + i,
                        rect,
                        slotNames[i] != null ? slotNames[i] : resources.readEntry(68),
                        packPair(36, 2),
                        122,
                        10,
                        slotArgs);
                    slotGroup.addChild(slotLabel);

                    if (currentSlot == i) {
                        slotGroup.focusChild = slotLabel;
                    }

                    // Flag 0x10 is set only for slots marked in slotIncluded.
                    if (slotIncluded[i]) {
                        slotLabel.flags |= 0x10;
                    }

                    rect.offset(0, rect.height);
                }

                s.addChild(slotGroup);
            }
            break;

            case 536870915:
            {
                // Name entry: header 63 when editing and 64 for a new slot, side caps 300 and 301,
                // name box 2255 with input 2257, and the OK and remaining-count labels 456 and
                // 457.
                rect.copyFrom(headerBounds);
                Widget headerBg = Widget.createFill(s, rect, 3522303);
                s.addChild(headerBg);

                // A slot that already has a name gets header 63.
                byte[] headerText = slotNames[currentSlot] != null ? resources.readEntry(63) : resources.readEntry(64);
                rect.setSizeIfValid(textWidth(headerText, 380), fontHeight(380));
                rect.alignWithin(headerBg, -2147483600);

                Widget headerLabel = Widget.createText(s, rect, headerText, 4, 380);
                s.addChild(headerLabel);

                rect.copyFrom(bodyBounds);
                Widget bodyBg = Widget.createFill(s, rect, 4967423);
                s.addChild(bodyBg);

                rect = rect.inset(1, 1);
                bodyBg = Widget.createFill(s, rect, 10128);
                s.addChild(bodyBg);

                // Cap 300 is centred on the body and moved left by half its width, so the caps
                // meet in the middle before they part.
                rect.setSizeIfValid(18, 37);
                rect.alignWithin(bodyBounds, -2147483600);
                rect.offset(-rect.width / 2, 0);
                Widget playerIcon = Widget.createIcon(s, rect, 37);
                s.addChild(playerIcon);
                playerIcon.id = 300;

                rect.offset(rect.width, 0);
                Widget opponentLabel = Widget.createGroup(s, rect, 256, -1);
                rect.setSizeIfValid(36, 37);
                Widget opponentIcon = Widget.createIcon(s, rect, 37);
                opponentLabel.addChild(opponentIcon);
                opponentIcon.setPosition(-opponentIcon.width / 2, 0);
                s.addChild(opponentLabel);
                opponentLabel.id = 301;

                rect.copyFrom(opponentLabel);
                rect.offset(-45, 0);
                rect.setSizeIfValid(90, -1);
                // The name box starts 90 wide centred on the caps, then collapses to zero width at
                // its centre. The end-of-animation handler for 536870915 opens it to 90 again.
                Widget nameBox = Widget.createGroup(s, rect, 2, -1);
                nameBox.color = 765183;

                rect.setSizeIfValid(-1, fontHeight(122));
                rect.setPosition(0, 0);
                rect.alignWithin(nameBox, 32);
                byte[] defaultName = editedName != null ? editedName : "".getBytes();
                // The input takes at most 10 characters. The caret starts after an existing name.
                Widget nameInput = Widget.createInput(s, rect, defaultName, 10, 7, 122, 0xFF00FF);
                nameInput.limit = 4;
                nameBox.addChild(nameInput);

                if (editedName != null) {
                    nameInput.index = editedName.length;
                }

                nameInput.id = 2257;
                rect.copyFrom(nameBox);
                // The box starts 45 pixels right of its left, at zero width, which is the point it
                // grows out from.
                nameBox.offset(nameBox.width / 2, 0);
                nameBox.width = 0;
                nameBox.id = 2255;
                s.addChild(nameBox);

                rect.setBounds(0, 75, 176, 0);
                byte[] playerText = resources.readEntry(66);
                byte[] playerNumber = new StringBuffer().append(" ")
                    .append(currentSlot + 1)
                    .toString().getBytes();
                byte[] fullText = concatBytes(playerText, playerNumber);

                Widget playerLabel = Widget.createText(s, rect, fullText, 4, 121);
                s.addChild(playerLabel);

                inputMode = 0;

                byte[] okText = resources.readEntry(27);
                // The remaining count is 10 minus the typed length: "Ann" leaves 7.
                byte[] infoText = loadFormatted(26, 10 - nameInput.getText().length());
                int combinedWidth = textWidth(okText, 121) + textWidth(infoText, 121);
                rect.setBounds((176 - combinedWidth) >> 1, 150, textWidth(okText, 121) + 1, fontHeight(121));

                Widget okLabel = Widget.createText(s, rect, okText, 4, 121);
                s.addChild(okLabel);
                okLabel.id = 456;

                rect.offset(rect.width + 2, 0);
                rect.setSizeIfValid(textWidth(infoText, 121) + textWidth("000".getBytes(), 121), fontHeight(121));
                Widget infoLabel = Widget.createText(s, rect, infoText, 4, 121);
                s.addChild(infoLabel);
                infoLabel.id = 457;
            }
            break;

            case 536870916:
            {
                // Picture chooser: title 65, frame 43, a scrolling strip of picture labels with
                // ids 1000 up, optional camera hint 457, and arrows 29 and 30. The whole screen is
                // marked for repaint.
                dirtyRect.copyFrom(fullRect);
                byte[] titleText = resources.readEntry(65);

                rect.setSizeIfValid(textWidth(titleText, 380), fontHeight(380));
                rect.setPosition(0, 23);
                rect.alignWithin(fullRect, 16);
                rect.offset(6, 0);

                Widget titleLabel = Widget.createText(s, rect, titleText, 4, 380);
                s.addChild(titleLabel);

                rect.setPosition(0, 72);
                rect.setSizeIfValid(82, 61);
                rect.alignWithin(fullRect, 16);

                // With the camera, the frame's contents move to y 79 inside it.
                Widget pictureFrame = Widget.createIcon(s, rect, 43);

                if (cameraAvailable) {
                    rect.alignWithin(pictureFrame, -2147483632);
                    rect.setPosition(rect.left, 79);
                }
                s.addChild(pictureFrame);

                rect.copyFrom(pictureFrame);
                rect.setSizeIfValid(64, 48);
                rect.offset(9, 7);
                Widget gridGroup = Widget.createGroup(s, rect, -2147483576, -1);
                rect.copyFrom(gridGroup);
                rect.setPosition(0, 0);
                int[] labelArgs = new int[3];
                // freeIds gives 17 picture ids with -1 for those other slots hold. Items with -1
                // are left out, so label ids can skip numbers.
                int[] labels = freeIds();
                int itemCount = 17;

                // With cameraAvailable set, one or two extra items come first: item 0 uses label 42,
                // and item 1 uses image 119 or the slot's photo when either is loaded. With both
                // present, 119 wins.
                if (cameraAvailable) {
                    boolean hasState = images[107 + currentSlot] != null || images[119] != null;
                    itemCount += hasState ? 2 : 1;
                }

                for (int i = 0; i < itemCount; i++) {
                    if (cameraAvailable && 1000 + i == 1000) {
                        // First item: use label id 42
                        labelArgs[2] = 42;
                    } else if (cameraAvailable && 1000 + i == 1001 && images[119] != null) {
                        labelArgs[2] = 119;
                    } else if (cameraAvailable && 1000 + i == 1001 && images[107 + currentSlot] != null) {
                        labelArgs[2] = 107 + currentSlot;
                    } else if (cameraAvailable && 1000 + i > 1000) {
                        boolean hasState = images[107 + currentSlot] != null || images[119] != null;
                        labelArgs[2] = hasState ? labels[i - 2] : labels[i - 1];
                    } else {
                        labelArgs[2] = labels[i];
                    }

                    if (labelArgs[2] != -1) {
                        Widget itemLabel = Widget.createLabel(s, 1000 + i, rect, null, 0, 122, 1, labelArgs);
                        // The strip is shifted so the current picture is at the left edge and
                        // focused. With no picture chosen and the camera present, the camera item
                        // gets the focus instead.
                        if (labelArgs[2] == pictureId) {
                            if (gridGroup.container == null) {
                                gridGroup.container = new Rect(gridGroup);
                                gridGroup.container.setPosition(0, 0);
                            }
                            gridGroup.container.offset(-rect.left, 0);
                            gridGroup.focusChild = itemLabel;
                        } else if (cameraAvailable && 1000 + i == 1000 && pictureId < 0) {
                            gridGroup.focusChild = itemLabel;
                        }

                        rect.offset(itemLabel.width, 0);
                        gridGroup.addChild(itemLabel);
                    }
                }

                s.addChild(gridGroup);

                if (cameraAvailable) {
                    rect.setPosition(0, 150);
                    byte[] hint = resources.readEntry(67);

                    int hintWidth = 176;
                    rect.setSizeIfValid(hintWidth, fontHeight(122));

                    Widget hintWidget = Widget.createText(s, rect, hint, 4, 122);
                    s.addChild(hintWidget);
                    hintWidget.id = 457;

                    // The camera hint shows only while the camera item, 1000, has the focus.
                    if (gridGroup.focusChild.id != 1000) {
                        hintWidget.visible = false;
                    }
                }

                // Arrows of 11 by 26 are placed just outside the strip, left and 93 pixels further
                // right.
                rect.copyFrom(gridGroup);
                rect.setSizeIfValid(11, 26);
                rect.offset(-rect.width - 9 - 1, (61 - rect.height) / 2 - 7);

                Widget leftArrow = Widget.createIcon(s, rect, 29);
                s.addChild(leftArrow);

                rect.setSizeIfValid(11, 26);
                rect.offset(93, 0);
                Widget rightArrow = Widget.createIcon(s, rect, 30);
                s.addChild(rightArrow);
                dirtyRect.copyFrom(fullRect);
            }
            break;

            case 536870920:
            {
                // Leaderboard: title 108, column labels, then one row per included slot in ranked
                // order, with rank, name, score and a tick for slots that can still skip.
                rect.setBounds(10, 17, 155, fontHeight(257));
                byte[] leaderboardTitle = resources.readEntry(108);
                Widget titleLabel = Widget.createText(s, rect, leaderboardTitle, 4, 257);
                s.addChild(titleLabel);
                rect.offset(0, titleLabel.height + 9);

                byte[] rankLabel = resources.readEntry(109);
                int rankWidth = textWidth(rankLabel, 122) + 1;
                rect.setSizeIfValid(rankWidth, fontHeight(122));
                Widget rankWidget = Widget.createText(s, rect, rankLabel, 4, 122);
                s.addChild(rankWidget);

                int scoreWidth = textWidth(resources.readEntry(108), 122) + 1;
                rect.setSizeIfValid(scoreWidth, fontHeight(122));
                byte[] scoreLabel = resources.readEntry(108); // same as title
                Widget scoreWidget = Widget.createText(s, rect, scoreLabel, 4, 122);
                s.addChild(scoreWidget);

                // The two column labels split the leftover width into three gaps plus 5.
                int margin = (155 - rankWidget.width - scoreWidget.width) / 3 + 5;
                rankWidget.offset(margin, 0);
                scoreWidget.setPosition(rankWidget.getRight() + margin, scoreWidget.top);

                // Rows follow rankedSlots order, and rankOf gives tied slots the same number.
                int[] sortedIds = rankedSlots();
                rect.top = rankWidget.getBottom() + 10;
                rect.left = 11;
                rect.setSizeIfValid(155, 105);
                Widget leaderboardList = Widget.createGroup(s, rect, 1056, -1);
                leaderboardList.state = 6;
                s.focused = leaderboardList;

                // Rows are 21 pixels apart, and the font-0 text is centred by half the spare
                // height.
                int spacing = 21 - fontHeight(0);
                rect.setBounds(4, spacing / 2, 16, fontHeight(0));

                // Each row ends at a new rect 21 pixels below the last, built from the tick's
                // bounds.
                for (int i = 0; i < sortedIds.length; i++) {
                    byte[] rankNum = new StringBuffer().append("")
                        .append(rankOf(sortedIds, sortedIds[i]))
                        .append('.')
                        .toString().getBytes();
                    Widget rankText = Widget.createText(s, rect, rankNum, 1, 0);
                    leaderboardList.addChild(rankText);

                    rect.setBounds(rect.width + 2, rect.top, leaderboardList.width - rect.left, rect.height);
                    byte[] playerName = slotNames[sortedIds[i]];
                    Widget nameWidget = Widget.createText(s, rect, playerName, 1, 122);
                    leaderboardList.addChild(nameWidget);

                    rect.setSizeIfValid(textWidth("0000".getBytes(), 0) + 1, -1);
                    rect.setPosition(leaderboardList.width - 19 - rect.width - 4, rect.top);
                    byte[] scoreVal = new StringBuffer().append("")
                        .append(slotScores[sortedIds[i]])
                        .toString().getBytes();
                    Widget scoreValWidget = Widget.createText(s, rect, scoreVal, 2, 0);
                    leaderboardList.addChild(scoreValWidget);

                    rect.setBounds(leaderboardList.width - 19, rect.top - spacing / 2, 19, 21);
                    // A tick, icon 48, marks slots that still have their skip.
                    if (slotCanSkip[sortedIds[i]]) {
                        Widget checkIcon = Widget.createIcon(s, rect, 48);
                        leaderboardList.addChild(checkIcon);
                    }

                    rect.setBounds(4, rect.getBottom() + spacing / 2, 16, fontHeight(0));
                }
                s.addChild(leaderboardList);
            }
            break;

            default:
                break;
        }
        // Every screen built here gets the backdrop with a random animation from 0 to 2.
        buildBackdrop(s, randomBelow(3));
    }

    /**
     * Builds a framed list whose header and items depend on s.type. Codes without a case get
     * only the frame, selector and arrow.
     */
    private static final void buildChoiceList(Screen s) {
        // Same frame and corner selector as buildMessageDialog, here holding a focusable list of
        // choice labels.
        Rect rect = new Rect();

        rect.copyFrom(frameBounds);

        // List 801 takes the focus. Its labels carry their text ids as widget ids, which stepState
        // switches on.
        Widget helpList = Widget.createGroup(s, rect, 34, -1);
        helpList.values = new int[4];
        helpList.values[0] = 15;
        helpList.values[1] = packRgb(33554447, 82, 0);
        helpList.values[2] = packRgb(50331663, 82, 88);
        helpList.values[3] = packRgb(16777231, 0, 88);
        s.addChild(helpList);
        s.focused = helpList;
        helpList.id = 801;

        // Corner ornaments alternate every 300 ms, as in buildMessageDialog.
        Widget helpSelector = Widget.createSelector(s, rect, 2, new int[][]{
            {-1},
            {packRgb(20, 3, 4), packRgb(20, rect.width - 9 - 3 - 1, 4), packRgb(20, 3, rect.height - 9 - 4), packRgb(20, rect.width - 9 - 3 - 1, rect.height - 9 - 4)}}, 300, 50);
        s.addChild(helpSelector);
        helpSelector.id = 803;
        helpSelector.refreshSelection();

        // Only these three types get a header: 23, 8 and 80.
        if (s.type == 1073741829 || s.type == 536870912 || s.type == 1073741825) {
            int headerId = 0;
            switch (s.type) {
                case 536870912:
                    headerId = 23;
                    break;
                case 1073741825:
                    headerId = 8;
                    break;
                case 1073741829:
                    headerId = 80;
                    break;
                default:
                    break;
            }

            int textWidth = helpList.width - 14 - 12;
            rect.setBounds(14, 16, textWidth, 0);
            byte[] header = resources.readEntry(headerId);
            Widget headerLabel = Widget.createText(s, rect, header, 4, 257);
            helpList.addChild(headerLabel);
        }

        // 536870912 offers ids 94 and 95, and 1073741825 offers 9 and 10. 1073741829 offers six
        // list choices, 81 to 86, which stepState maps to banks 0 to 4 and 6.
        int[] helpItemIds = null;
        int helpItemCount = 0;
        int labelFont = 122;

        switch (s.type) {
            case 536870912:
                helpItemCount = 2;
                labelFont = 257;
                helpItemIds = new int[2];
                helpItemIds[0] = 94;
                helpItemIds[1] = 95;
                break;

            case 1073741825:
                helpItemCount = 2;
                labelFont = 257;
                helpItemIds = new int[2];
                helpItemIds[0] = 9;
                helpItemIds[1] = 10;
                break;

            case 1073741829:
                helpItemCount = 6;
                labelFont = 0;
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

        // Image 35 is shown beside each label.
        int[] color = {35};

        switch (s.type) {
            case 536870912:
            {
                // The two large-font items start 20 pixels above the list's middle, 15 pixels
                // apart.
                int centerY = helpList.height / 2;
                rect.setBounds(19, centerY - 20, helpList.width, 0);

                for (int i = 0; i < helpItemCount; i++) {
                    byte[] itemText = resources.readEntry(helpItemIds[i]);
                    Widget itemWidget = Widget.createLabel(s, helpItemIds[i], rect, itemText, 15, labelFont, 2, color);
                    helpList.addChild(itemWidget);
                    rect.top += itemWidget.height + 15;
                    // Here listChoice is the static GameCanvas field; it picks
                    // which item index gets focus, and its default of -1 leaves focus unset.
                    if (i == listChoice) {
                        helpList.focusChild = itemWidget;
                    }
                }
            }
            break;

            case 1073741825:
            {
                int centerY = helpList.height / 2;
                rect.setBounds(19, centerY - 20, helpList.width, 0);

                for (int i = 0; i < helpItemCount; i++) {
                    byte[] itemText = resources.readEntry(helpItemIds[i]);
                    Widget itemWidget = Widget.createLabel(s, helpItemIds[i], rect, itemText, 15, labelFont, 2, color);
                    helpList.addChild(itemWidget);
                    rect.top += itemWidget.height + 15;
                    if (i == listChoice) {
                        helpList.focusChild = itemWidget;
                    }
                }
            }
            break;

            // The six small items start under the header line and are 5 pixels apart. No focus is
            // set here.
            case 1073741829:
            {
                int itemY = 16 + fontHeight(257) + 4;
                rect.setBounds(14, itemY, helpList.width - 12 - 14, 0);
                rect.alignWithin(helpList, 16);

                for (int i = 0; i < helpItemCount; i++) {
                    byte[] itemText = resources.readEntry(helpItemIds[i]);
                    Widget itemWidget = Widget.createLabel(s, helpItemIds[i], rect, itemText, 15, labelFont, 2, color);
                    helpList.addChild(itemWidget);
                    rect.top += itemWidget.height + 5;
                }
            }
            break;

            default:
                break;
        }

        // Icon 19 marks the bottom of the frame, as in buildMessageDialog.
        int iconHeight = 49;
        rect.setSizeIfValid(23, iconHeight);
        // The icon is centred on frameBounds, then set 15 pixels above its bottom. At 49 pixels
        // tall, it reaches past that edge.
        rect.centerHorizontally(frameBounds);
        rect.setPosition(rect.left, frameBounds.getBottom() - 15);

        Widget arrowIcon = Widget.createIcon(s, rect, 19);
        s.addChild(arrowIcon);
        arrowIcon.id = 804;
    }

    /**
     * Builds the summary menu from the positions in tables entries 1, 2, 4 and 5, plus two
     * selectors.
     */
    private static final void buildMainMenu(Screen s) {
        // Full-screen group 162 holds seven image labels. Each label's id is a choice that
        // stepState's handler for 1073741824 acts on.
        Rect rect = new Rect();
        Widget bg = Widget.createFill(s, fullRect, 0);
        s.addChild(bg);
        Widget menuGroup = Widget.createGroup(s, fullRect, 162, 8);
        s.addChild(menuGroup);
        // Item ids: 38 new game, 8 options list, 37 own lists, 0 dialog 7, 58 dialog 8, 60 dialog
        // 9 and 30 dialog 10. Each id leads to the screen named after it in the handler for
        // 1073741824.
        int[] groupState = new int[7];
        groupState[0] = 38;
        groupState[1] = 8;
        groupState[2] = 37;
        groupState[3] = 0;
        groupState[4] = 58;
        groupState[5] = 60;
        groupState[6] = 30;
        // Image per item. Items 4 to 6 use sizes from images 12, 11 and 10 in reverse, while their
        // own image values carry extra high bits.
        int[] menuImages = {9, 10, 11, 12, 16777227, 16777226, 16777225};
        int[] iconState = new int[3];
        int[] xPositions = tables.readInts(1);
        int[] yPositions = tables.readInts(2);
        tables.readInts(4);
        tables.readInts(5);
        for (int i = 0; i < groupState.length; i++) {
            // The item's bounds cover both its position in tables 1 and 2 and its position in
            // tables 4 and 5. The smaller of each pair is the origin.
            int newX = Math.min(xPositions[i], tables.readInts(4)[i]);
            int newY = Math.min(yPositions[i], tables.readInts(5)[i]);

            int boundsW;
            int boundsH;

            if (i < 4) {
                boundsW = xPositions[i] + cellSizes[menuImages[i]][0] - newX;
                boundsH = yPositions[i] + cellSizes[menuImages[i]][1] - newY;
            } else {
                boundsW = xPositions[i] + cellSizes[menuImages[6 - i]][0] - newX;
                boundsH = yPositions[i] + cellSizes[menuImages[6 - i]][1] - newY;
            }

            rect.setBounds(newX, newY, boundsW, boundsH);
            // The image is drawn at its table 1 and 2 position, as an offset inside the item's
            // bounds.
            iconState[2] = packRgb(menuImages[i], xPositions[i] - newX, yPositions[i] - newY);

            Widget item = Widget.createLabel(s, groupState[i], rect, null, 0, 122, 1, iconState);
            menuGroup.addChild(item);
            // The item chosen last time gets the focus again.
            if (menuChoice == groupState[i]) {
                menuGroup.focusChild = item;
            }
            menuGroup.container.left = 0;
            menuGroup.container.top = 0;
        }

        for (int i = 0; i < groupState.length; i++) {
            if (menuGroup.container.left < 0) {
                menuGroup.children[i].left -= menuGroup.container.left;
            }
        }

        // A selector of images 13 and 14 switching every 200 ms, in a strip at the right edge.
        rect.setBounds(132, 0, 38, 209);
        Widget levelSelector = Widget.createDefaultSelector(s,
            rect,
            2,
            new int[]{-1,
                13,
                14}, 200);
        s.addChild(levelSelector);
        levelSelector.refreshSelection();

        // pendingSound is set to -9 before the second selector is created.
        pendingSound = -9;
        // A hidden selector of images 16 to 18, created with pendingSound already set to -9.
        Widget loadingWidget = Widget.createDefaultSelector(s,
            rect,
            1,
            new int[]{
                16,
                17,
                18,
                33554449,
                33554448}, 0);
        s.addChild(loadingWidget);
        loadingWidget.visible = false;
    }



  private static final void buildCameraScreen(Screen screen) {
    // Viewport 801, 164 by 123, centred with its frame border. tempRect keeps its bounds.
    Rect newClip = new Rect(frameBounds);
    newClip.setSizeIfValid(164, 123);
    newClip.alignWithin(screenRect, 48);
    tempRect.copyFrom(newClip);
    // The viewport's frame image is cut to 33 pixels tall at each end instead of 88.
    Widget viewport = Widget.createGroup(screen, newClip, 32, -1);
    newClip.setPosition(0, 0);
    Widget playIcon = Widget.createIcon(screen, newClip, -1);
    playIcon.values = new int[4];
    playIcon.values[0] = 15;
    playIcon.values[1] = packRgb(33554447, 82, 0);
    playIcon.values[2] = packRgb(50331663, 82, 33);
    playIcon.values[3] = packRgb(16777231, 0, 33);
    viewport.addChild(playIcon);
    screen.addChild(viewport);
    viewport.id = 801;
    // Icon 57 is placed at the bottom right of panel 1243, the area the camera view fills.
    newClip.setBounds(newClip.getRight() - 11, 88, 94, 29);
    Widget infoBtn = Widget.createIcon(screen, newClip, 57);
    screen.addChild(infoBtn);
    infoBtn.id = 804;
    newClip.copyFrom(viewport);
    // The camera panel is the viewport inset by 11 on each side.
    Rect panelBound = newClip.inset(11, 11);
    Widget panel = Widget.createGroup(screen, panelBound, 256, -1);
    panel.id = 1243;
    panel.addChild(infoBtn);
    infoBtn.offset(panel.width - infoBtn.width, panel.height - infoBtn.height);
    screen.addChild(panel);
    panelBound.copyFrom(panel);
    // A camera left from an earlier build is stopped after a status repaint before the new one is
    // created.
    if (camera != null) {
      forceRepaint();
      camera.stopCamera();
    }
    // The CameraCanvas covers the panel's screen bounds. stepState calls showCamera once the
    // screen's animation ends.
    camera = new CameraCanvas(panelBound, cMIDlet.canvas);
    panelBound.setPosition(0, 0);
    // Message 137 stays hidden. The end-of-animation handler for 13 hides it again when showCamera
    // succeeds.
    Widget label = Widget.createText(screen, panelBound, resources.readEntry(137), 12, 0);
    panel.addChild(label);
    label.id = 2255;
    label.visible = false;
  }

  /**
   * Shows full-screen image 98, then waits for a key or the timeout. State 12's case 3 then opens
   * the main menu.
   */
  private static final void buildSplashScreen(Screen screen) {
    screen.addChild(Widget.createIcon(screen, fullRect, 98));
    // soundOn uses 12000 instead of 3000 and sets pendingSound to -3. The return keeps the 3000
    // call from also running.
    if (soundOn) {
      pendingSound = -3;
      waitForKey(12000);
      return;
    }
    waitForKey(3000);
  }

  /**
   * Builds the entry card. Root 601 holds title 2256 (43 or 44), beside it sits edge icon 602, and
   * body 603 holds the entry as text 2255 or as input 2257. Key icons are placed and animated in.
   * With allowInput the card edits entryText; without it, the next entry is selected and shown.
   */
  private static final void buildDialogScreen(Screen screen, boolean allowInput) {
    Rect rect = new Rect(0, 59, 176, 106);
    // The root's image is 55 when isQuestion is set and 54 otherwise.
    Widget root = Widget.createGroup(screen, rect, 256, isQuestion ? 55 : 54);
    root.id = 601;
    root.alignWithin(screenRect, 16);
    byte[] title = isQuestion ? resources.readEntry(43) : resources.readEntry(44);
    rect.setBounds(5, 10, root.width - 10, 0);
    Widget titleWidget = Widget.createText(screen, rect, title, 4, 121);
    titleWidget.id = 2256;
    root.addChild(titleWidget);
    screen.addChild(root);
    // Edge icon 602 is 7 pixels wide on the root's right edge.
    rect.setBounds(0, root.top, 7, 106);
    rect.left = root.getRight() - rect.width;
    Widget okIcon = Widget.createIcon(screen, rect, 56);
    okIcon.id = 602;
    screen.addChild(okIcon);
    // The body is four lines of font 121 tall and sits between the two edge widths.
    rect.setBounds(okIcon.width, root.top + titleWidget.getBottom() + 5, root.width - 2 * okIcon.width,
        4 * fontHeight(121));
    Widget body;
    // 512 and 544 are the styles for the editable body and the read-only body.
    if (allowInput) {
      body = Widget.createGroup(screen, rect, 512, -1);
    } else {
      body = Widget.createGroup(screen, rect, 544, -1);
    }
    body.id = 603;
    rect.setBounds(0, 0, body.width, 0);
    byte[] content;
    // Without input, the entry comes from ResourceArchive's next selection, the questions list or
    // the range list as isQuestion says.
    if (allowInput) {
      content = entryText;
    } else {
      if (finished) {
        ResourceArchive.lastIndex = -1;
      }
      content = isQuestion ? ResourceArchive.selectNextEntry()
          : ResourceArchive.selectNextRangeEntry();
    }
    Widget contentWidget;
    if (allowInput) {
      // At most 100 characters. The input is never less than one line tall.
      contentWidget = Widget.createInput(screen, rect, content, 100, 199, 121, 16711935);
      if (contentWidget.height == 0) {
        contentWidget.height = fontHeight(121);
      }
      contentWidget.id = 2257;
    } else {
      rect.height = 0;
      contentWidget = Widget.createText(screen, rect, content, 4, 121);
      // Only text that fits the four-line body set above is clamped into it. Longer text keeps
      // its full height.
      if (contentWidget.lineCount <= 4) {
        contentWidget.alignWithin(body, 32);
      }
      contentWidget.id = 2255;
    }
    body.state = 6;
    body.addChild(contentWidget);
    screen.addChild(body);
    screen.focused = body;
    if (allowInput) {
      // Puts the caret after the last character and scrolls so its line is visible. Six 11-pixel
      // lines in a 44-pixel body shift the content up by 22.
      contentWidget.index = contentWidget.length;
      contentWidget.position = (contentWidget.lineCount == 0) ? 0 : (contentWidget.lineCount - 1);
      if ((contentWidget.position + 1) * fontHeight(contentWidget.fontId) > body.height) {
        body.container.offset(0,
            -((contentWidget.position + 1) * fontHeight(contentWidget.fontId) - body.height));
      }
      body.state = 6;
    }
    if (allowInput) {
      inputMode = 0;
      byte[] okText = resources.readEntry(27);
      // Remaining characters out of 100: a 37-character entry shows 63.
      byte[] infoText = loadFormatted(26, 100 - contentWidget.getText().length());

      rect.setBounds((176 - textWidth(okText, 121) - textWidth(infoText, 121)) >> 1, root.height,
          textWidth(okText, 121) + 1,
          fontHeight(121));

      rect.offset(0, -rect.height - 6);
      Widget okLabel = Widget.createText(screen, rect, okText, 4, 121);
      root.addChild(okLabel);
      okLabel.id = 456;
      rect.offset(rect.width + 2, 0);
      rect.setSizeIfValid(textWidth(infoText, 121) + textWidth("000".getBytes(), 121),
          fontHeight(121));

      Widget infoLabel = Widget.createText(screen, rect, infoText, 4, 121);
      root.addChild(infoLabel);
      infoLabel.id = 457;
    }

    int keyCode;
    Widget keyWidget;
    // Without widget 5000 a new key icon gets code 74 + randomBelow(7). A 5000 left off-screen (x
    // < 0) is brought back and reuses wheelIcon. Otherwise the code is read from widget 5002.
    // wheelIcon keeps the code for buildResultScreen.
    if ((keyWidget = currentScreen.findById(5000)) == null) {
      rect.setBounds(0, 155, 94, 29);
      keyWidget = Widget.createIcon(screen, rect, 33554489);
      keyCode = 74 + randomBelow(7);
    } else if (keyWidget.left < 0) {
      keyWidget.left = 0;
      keyWidget.top = 155;
      keyCode = wheelIcon;
    } else {
      Widget keyIcon;
      keyCode = blue((keyIcon = currentScreen.findById(5002)).values[0]);
    }
    wheelIcon = keyCode;

    // The key icon is split into a top half and a bottom half, each 12 pixels tall.
    Rect keyRect = new Rect(75, 155, 25, 24);
    keyRect.height /= 2;
    Widget leftKey = Widget.createIcon(screen, keyRect, keyCode);
    screen.addChild(leftKey);
    keyRect.top += keyRect.height;
    // The lower half stores -12 as its second byte (244), the byte packRgb fills with its third
    // value and green() reads.
    Widget rightKey = Widget.createIcon(screen, keyRect,
        keyCode + ((-keyRect.height << 8) & 0xff00));
    screen.addChild(rightKey);
    screen.addChild(keyWidget);
    // Icon 5001 enters from the right in the first second, rises above the card in the second,
    // then leaves further right in the third.
    Rect delRect = new Rect(176, keyWidget.top - leftKey.height, 94, 29);
    Widget delKey = Widget.createIcon(screen, delRect, 57);
    screen.addChild(delKey);
    delKey.id = 5001;
    delRect.left = 176 - delRect.width + 1;
    startTween(delKey, delRect, 1, 0, 1000);
    delRect.top = root.top - delRect.height;
    startTween(delKey, delRect, 1, 1000, 1000);
    delRect.left += delRect.width + (leftKey.width >> 1);
    startTween(delKey, delRect, 1, 2000, 1000);

    // While editing, the key widgets rise from y 209 first. In both cases they leave left after
    // 2000 ms.
    rect.copyFrom(keyWidget);
    if (allowInput) {
      keyWidget.top = 209;
      startTween(keyWidget, rect, 1, 0, 1000);
    }
    rect.left -= keyWidget.width;
    startTween(keyWidget, rect, 1, 2000, 1000);
    rect.copyFrom(leftKey);
    if (allowInput) {
      leftKey.top = 209;
      startTween(leftKey, rect, 1, 0, 1000);
    }
    rect.top = root.top - rect.height;
    startTween(leftKey, rect, 1, 1000, 1000);
    rect.left += delRect.width + (leftKey.width >> 1);
    startTween(leftKey, rect, 1, 2000, 1000);
    rect.copyFrom(rightKey);
    if (allowInput) {
      rightKey.top = 209 + leftKey.height;
      startTween(rightKey, rect, 1, 0, 1000);
    }
    rect.left = -rect.width;
    startTween(rightKey, rect, 1, 2000, 1000);
    // The root starts as a strip 1.5 edge widths wide at x 81 with zero height. It grows to full
    // height during 1000 to 2000 ms, widens to its width minus half an edge width by 3000, and
    // snaps to full width at 3000.
    Rect savedRect = new Rect(root);
    root.left = 81;
    root.width = okIcon.width * 3 / 2;
    root.top = savedRect.getBottom();
    root.height = 0;
    rect.copyFrom(root);
    rect.top = savedRect.top;
    rect.height = savedRect.height;
    startTween(root, rect, 1, 1000, 1000);
    savedRect.width -= okIcon.width / 2;
    startTween(root, savedRect, 1, 2000, 1000);
    savedRect.width += okIcon.width / 2;
    startTween(root, savedRect, 1, 3000, 1);
    // The edge icon grows upward beside the strip and then returns to its place on the right.
    Rect savedOk = new Rect(okIcon);
    okIcon.left = root.left + okIcon.width + 1;
    rect.copyFrom(okIcon);
    okIcon.top = okIcon.getBottom();
    okIcon.height = 0;
    startTween(okIcon, rect, 1, 1000, 1000);
    startTween(okIcon, savedOk, 1, 2000, 1000);
    // A flag-8 tween whose rect has left 8 queues sound 8 when the card starts to widen, at 2000
    // ms.
    Rect easeRect;
    (easeRect = new Rect()).left = 8;
    startTween(easeRect, rect, 8, 2000, 1);
    // The body opens from zero width at the strip's edge during 2000 to 3000 ms.
    rect.copyFrom(body);
    body.width = 0;
    body.left = root.left + okIcon.width;
    startTween(body, rect, 1, 2000, 1000);
  }

  private static final void buildResultScreen(Screen screen) {
    Rect rect = new Rect();
    // Sound 9 goes with the card collapsing.
    pendingSound = 9;
    // Root 601 narrows to 10 pixels at x 81 in the first second, then loses its height in the
    // second. Edge 602 follows it.
    Rect group = currentScreen.findById(601);
    group.width -= 3;
    Rect oldGroup = new Rect(group);
    oldGroup.width = 10;
    oldGroup.left = 81;
    startTween(group, oldGroup, 1, 0, 1000);
    oldGroup.top = group.getBottom();
    oldGroup.height = 0;
    startTween(group, oldGroup, 1, 1000, 1000);
    // Edge 602 moves beside the narrow root and then shrinks to zero height with it.
    Rect okIcon = currentScreen.findById(602);
    rect.copyFrom(okIcon);
    rect.left = oldGroup.left + okIcon.width + 1;
    startTween(okIcon, rect, 1, 0, 1000);
    rect.top = rect.getBottom();
    rect.height = 0;
    startTween(okIcon, rect, 1, 1000, 1000);
    Widget body;
    // Whichever of the body 603 or the timer panel 1348 is present collapses to zero width at the
    // screen's centre.
    if ((body = currentScreen.findById(603)) != null) {
      rect.copyFrom(body);
      rect.width = 0;
      rect.alignWithin(screenRect, 16);
      startTween(body, rect, 1, 0, 1000);
    }
    Widget altBody;
    if ((altBody = currentScreen.findById(1348)) != null) {
      rect.copyFrom(altBody);
      rect.width = 0;
      rect.alignWithin(screenRect, 16);
      startTween(altBody, rect, 1, 0, 1000);
    }
    // A new key widget comes in from the left and then drops below the screen after 2000 ms.
    rect.setBounds(0, 155, 94, 29);
    Widget keyWidget = Widget.createIcon(screen, rect, 33554489);
    keyWidget.left -= keyWidget.width;
    startTween(keyWidget, rect, 1, 0, 1000);
    rect.top = 209;
    startTween(keyWidget, rect, 1, 2000, 1000);
    // The key halves reuse the wheel's icon when one was picked.
    int iconCode;
    // A wheelIcon of -1 means no stored key code, so a random one is used.
    if (wheelIcon != -1) {
      iconCode = wheelIcon;
    } else {
      iconCode = 74 + randomBelow(7);
    }
    // The lower half enters from the left, and the upper half comes down from the top right to the
    // same x of 75. Both drop out after 2000 ms.
    Rect keyRect = new Rect(75, 155, 25, 24);
    keyRect.height /= 2;
    keyRect.left = -keyRect.width;
    Widget leftKey = Widget.createIcon(screen, keyRect, iconCode);
    screen.addChild(leftKey);
    keyRect.top += keyRect.height;
    Widget rightKey = Widget.createIcon(screen, keyRect, iconCode + ((-keyRect.height << 8) & 0xff00));
    screen.addChild(rightKey);
    screen.addChild(keyWidget);
    rect.copyFrom(rightKey);
    rect.left = 75;
    startTween(rightKey, rect, 1, 0, 1000);
    rect.top = 209 + rect.height;
    startTween(rightKey, rect, 1, 2000, 1000);
    // Icon 5001 comes in from the right above the card, drops to the key row, then moves off to
    // the right.
    Rect delRect = new Rect(176, group.top - 29, 94, 29);
    Widget delKey = Widget.createIcon(screen, delRect, 57);
    screen.addChild(delKey);
    delKey.id = 5001;
    delRect.left = 176 - delRect.width;
    startTween(delKey, delRect, 1, 0, 1000);
    delRect.top = keyWidget.top - leftKey.height;
    startTween(delKey, delRect, 1, 1000, 1000);
    delRect.left = 176 + (leftKey.width >> 1);
    startTween(delKey, delRect, 1, 2000, 1000);
    // The upper half starts at the right edge, level with the card's top.
    leftKey.setPosition(176, group.top - rect.height);
    rect.copyFrom(leftKey);
    rect.left = 75;
    startTween(leftKey, rect, 1, 0, 1000);
    rect.top = 155;
    startTween(leftKey, rect, 1, 1000, 1000);
    rect.top = 209;
    startTween(leftKey, rect, 1, 2000, 1000);
  }

  /**
   * Collapses the card without new key widgets: root 601 to 10 pixels at x 81, edge 602 beside it,
   * and the body or timer panel to zero width at x 88. layoutSlideIn reopens them.
   */
  public static final void layoutResultPanels(Screen screen) {
    Rect group = screen.findById(601);
    group.width -= 3;
    Rect copy = new Rect(group);
    copy.left = 81;
    copy.width = 10;
    startTween(group, copy, 1, 0, 1000);
    group = screen.findById(602);
    Rect copy2 = new Rect(group);
    copy2.left = copy.left + copy2.width + 1;
    startTween(group, copy2, 1, 0, 1000);
    // Type 1073741827 holds timer panel 1348 and the other types hold body 603.
    if (screen.type == 1073741827) {
      group = screen.findById(1348);
    } else {
      group = screen.findById(603);
    }
    copy2.copyFrom(group);
    copy2.left = 88;
    copy2.width = 0;
    startTween(group, copy2, 1, 0, 1000);
    // Sound 9 matches buildResultScreen's collapse.
    pendingSound = 9;
  }

  public static final Widget layoutSlideIn(Screen screen) {
    // Root 601 widens to 173 pixels from x 0 in the first second, then snaps to 176. This undoes
    // the 3-pixel cut made by layoutResultPanels.
    Rect rect = screen.findById(601);
    Rect copy = new Rect(0, rect.top, 173, 106);
    startTween(rect, copy, 1, 0, 1000);
    // Adds the 3 pixels back in a 1 ms step at 1000 ms.
    copy.width += 3;
    startTween(rect, copy, 1, 1000, 1);
    rect = currentScreen.findById(602);
    Rect copy2 = new Rect(rect);
    copy2.left = copy.getRight() - rect.width;
    startTween(rect, copy2, 1, 0, 1000);
    Widget panel;
    if (screen.type == 1073741827) {
      panel = screen.findById(1348);
    } else {
      panel = screen.findById(603);
    }
    // The panel opens to 162 wide at x 7 and is returned for the caller to focus.
    copy2.setBounds(7, panel.top, 162, panel.height);
    startTween(panel, copy2, 1, 0, 1000);
    pendingSound = 8;
    return panel;
  }

  /**
   * Picks currentSlot for the screen type, then starts the slot draw animation on the grid. Type
   * 14 takes a random playing slot, 19 one of the tied leaders, and 20 one of the tied last places
   * other than winnerSlot.
   */
  private static final void drawSlot(Screen screen) {
    switch (screen.type) {
      case 14:
        currentSlot = pickPlayingSlot();
        break;
      case 19:
        int[] sorted = rankedSlots();
        int count = 1;
        // Counts how many leading entries share the score of sorted[0]. With scores [3, 3, 5]
        // count is 2, and the pick is random among those tied entries. sorted must not be empty.
        while (count < sorted.length && slotScores[sorted[0]] == slotScores[sorted[count]]) {
          count++;
        }
        currentSlot = sorted[randomBelow(count)];
        break;
      case 20:
        sorted = rankedSlots();
        count = 1;
        while (count < sorted.length
            && slotScores[sorted[sorted.length - 1]] == slotScores[sorted[sorted.length - 1
                - count]]) {
          count++;
        }
        int winnerPos = 0;
        // winnerSlot must appear in sorted, or this scan runs past the end of the array.
        while (sorted[winnerPos] != winnerSlot) {
          winnerPos++;
        }
        int pick = sorted.length - randomBelow(count) - 1;
        // A pick that lands on winnerSlot steps to the adjacent entry (backwards when it is the
        // last one), so the chosen slot differs from winnerSlot.
        if (pick == winnerPos) {
          if (winnerPos != sorted.length - 1) {
            pick++;
          } else {
            pick--;
          }
        }
        currentSlot = sorted[pick];
        break;
    }
    // currentSlot must be a valid index into the root's children.
    Widget slotWidget = currentScreen.findFirstContainer().children[currentSlot];
    // A flag-8 tween with left -2 queues sound -2 after 150 ms.
    Rect shakeRect = new Rect(-2, 0, 0, 0);
    Rect zeroRect = new Rect(0, 0, 0, 0);
    startTween(shakeRect, zeroRect, 8, 150, 0);
    // Flag 2 makes updateTweens cycle the grid's focus through its children. Phase 0 is timed by
    // tables entry 8, phase 1 steps every pass for 2000 ms, and phase 2 slows down by entry 9
    // until the focus lands on slotWidget.
    startTween(slotWidget, new Rect(0, 0, 0, 0), 2, 0, 2000);
  }

  private static final void buildMenuItems(Screen screen) {
    Rect rect = new Rect();
    // Tables entry 12 gives the x of each item. Each value packs an image with its x relative to
    // the frame and a y.
    int[] xs = GameCanvas.tables.readInts(12);
    int[] items = {packRgb(16, xs[0] - frameBounds.left,
        12), packRgb(17,
            xs[1] - frameBounds.left, 15),
        packRgb(18, xs[2] - frameBounds.left,
            13),
        packRgb(33554449,
            xs[1] - frameBounds.left + 20, 15),
        packRgb(33554448,
            xs[0] - frameBounds.left, 12)};
    Widget item;
    // Removes the dialog pieces 801 to 804 before the selector takes their place.
    if ((item = screen.findById(801)) != null) {
      screen.removeChild(item);
    }
    if ((item = screen.findById(802)) != null) {
      screen.removeChild(item);
    }
    if ((item = screen.findById(803)) != null) {
      screen.removeChild(item);
    }
    if ((item = screen.findById(804)) != null) {
      screen.removeChild(item);
    }
    rect.copyFrom(frameBounds);
    rect.setPosition(rect.left, 0);
    rect.setSizeIfValid(-1, 209);
    // Five images shown in turn every 100 ms in a strip the height of the play area.
    item = Widget.createDefaultSelector(screen, rect, 1, items, 100);
    item.id = 300;
    screen.addChild(item);
    screen.loadBitmaps(false);
    // The selector detaches itself after 500 ms, once each image has shown.
    startTween(item, rect, Integer.MIN_VALUE, items.length * 100, 0);
    item.refreshSelection();
  }

  // The upper 16 bits of mask animate the current screen out, the lower 16 bits animate the new one in.
  private static final void changeScreen(int id, int mask, int flags) {
    // Example, changeScreen(14, 2637872, 1). The upper half is 40 (bits 3 and 5), so 14 and the
    // flags wait in pendingScreenId and pendingFlags while the menu slides 170 pixels right, and
    // the screen becomes 48. When that ends, the call repeats with mask 16432: lower bit 14 calls
    // switchScreen(14, 1, 49) and saves 48 (bits 4 and 5) for the slide-in.
    BitFlags.clearFlags();
    if (currentScreen != null && currentScreen.type != id) {
      // The current screen is notified only when it has no outgoing animation and flag 2 is clear.
      // Flag 16 selects dispatchEvent(6) over dispatchEvent(2).
      if ((mask >> 16) == 0) {
        if ((flags & 2) == 0) {
          if ((flags & 16) != 0) {
            currentScreen.dispatchEvent(6);
          } else {
            currentScreen.dispatchEvent(2);
          }
        }
      }
    }
    // While an outgoing animation runs, the requested id and flags are only stored in
    // pendingScreenId and pendingFlags. Id 48 is never stored, because 48 is the id the outgoing
    // screen is given at the end of this method.
    if ((mask >> 16) != 0 && id != 48) {
      pendingScreenId = id;
      pendingFlags = flags;
    } else if (((mask >> 16) & 1 << 14) != 0 || ((mask >> 0) & 1 << 14) != 0) {
      // 0xbfffbfff clears bit 14 of each half (bits 14 and 30), so pendingMask keeps every other
      // flag but not the switchScreen request itself. The early return skips all animation
      // handling below.
      int maskField = mask & 0xbfffbfff;
      switchScreen(id, flags, 49);
      pendingMask = maskField;
      return;
    } else if (nextLayer == null) {
      // With no transition under way, the new screen is built at once. Hints are re-armed, but
      // paused while animations run.
      currentScreen = createScreen(id, mask, flags);
      if (hintsOn) {
        startHintTimer();
      }
      if (gameState == 10) {
        pauseHintTimer();
      }
    } else {
      if (hintsOn) {
        startHintTimer();
      }
      // A transition layer has finished. nextLayer is completed and then replaces the layer,
      // unless finishTransition has already installed a screen itself, as for 11.
      finishTransition(nextLayer);
      if (currentScreen.type == 49) {
        currentScreen = nextLayer;
      }
      nextLayer = null;
    }
    // Each bit handled below is cleared from mask as it is consumed, so the final
    // pendingMask = mask holds only bits no branch acted on. The outgoing half uses bit n + 16:
    // 0xfbffffff clears bit 26 (upper bit 10) and 0xefffffff clears bit 28 (upper bit 12).
    if ((mask >> 16) != 0) {
      if (((mask >> 16) & 1 << 10) != 0) {
        pendingSound = 7;
        mask &= 0xfbffffff;
        // Outgoing bit 10 slides panels 212 and 213 back to their build positions over 700 ms,
        // with sound 7.
        Rect rect = new Rect(layout[2], 9, 77, 194);
        startTween(currentScreen.findById(212), rect, 1, 0, 700);
        rect.setBounds(layout[3], 9, 112, 194);
        startTween(currentScreen.findById(213), rect, 1, 0, 700);
      }
      // Outgoing bit 4 with bit 5 moves 210 right by its width, and with bit 6 moves 211 left by
      // its width.
      if (((mask >> 16) & 1 << 4) != 0) {
        mask &= ~(1 << 20);
        Rect slideRect = new Rect();
        if (((mask >> 16) & 1 << 5) != 0) {
          mask &= ~(1 << 21);
          Widget leftArrow = currentScreen.findById(210);
          slideRect.copyFrom(leftArrow);
          slideRect.left += slideRect.width;
          startTween(leftArrow, slideRect, 1, 0, 1000);
        }
        if (((mask >> 16) & 1 << 6) != 0) {
          mask &= ~(1 << 22);
          Widget rightArrow = currentScreen.findById(211);
          slideRect.copyFrom(rightArrow);
          slideRect.left -= slideRect.width;
          startTween(rightArrow, slideRect, 1, 0, 1000);
        }
      }
      // Outgoing bit 3 slides the dialog pieces out sideways and detaches them after 700 ms, with
      // sound 5. With bit 12 they are replaced by buildMenuItems instead.
      if (((mask >> 16) & 1 << 3) != 0) {
        mask &= ~(1 << 19);
        int offset = 0;
        Rect slideRect = new Rect();
        if (((mask >> 16) & 1 << 12) != 0) {
          mask &= 0xefffffff;
          buildMenuItems(currentScreen);
        } else {
          Widget menu = currentScreen.findById(801);
          if (((mask >> 16) & 1 << 5) != 0) {
            mask &= ~(1 << 21);
            // Outgoing menu parts slide off past the frame: with frameBounds at x 6 this is
            // 176 - 6 = 170 to the right. Bit 6 uses -frameBounds.getRight() to the left.
            offset = 176 - frameBounds.left;
          } else if (((mask >> 16) & 1 << 6) != 0) {
            mask &= ~(1 << 22);
            offset = -frameBounds.getRight();
          }
          // The corner selector 803 is hidden rather than moved.
          if (menu != null) {
            Widget part;
            if ((part = currentScreen.findById(803)) != null) {
              part.visible = false;
            }
            slideRect.copyFrom(menu);
            slideRect.offset(offset, 0);
            startTween(menu, slideRect, 1, 0, 700);
            startTween(menu, menu, Integer.MIN_VALUE, 700, 0);
            if ((part = currentScreen.findById(804)) != null) {
              slideRect.copyFrom(part);
              slideRect.offset(offset, 0);
              startTween(part, slideRect, 1, 0, 700);
              startTween(part, slideRect, Integer.MIN_VALUE, 700, 0);
            }
            if ((part = currentScreen.findById(1243)) != null) {
              slideRect.copyFrom(part);
              slideRect.offset(offset, 0);
              startTween(part, slideRect, 1, 0, 700);
              startTween(part, slideRect, Integer.MIN_VALUE, 700, 0);
            }
            if ((part = currentScreen.findById(802)) != null) {
              slideRect.copyFrom(part);
              slideRect.offset(offset, 0);
              startTween(part, slideRect, 1, 0, 700);
              startTween(part, slideRect, Integer.MIN_VALUE, 700, 0);
            }
            pendingSound = 5;
          }
        }
      }
      // Marks the outgoing screen with id 48 until the stored pendingScreenId request is acted on.
      currentScreen.type = 48;
    } else if ((mask >> 0) != 0) {
      // Hints wait until the incoming animation ends. The end-of-animation handlers resume them.
      pauseHintTimer();
      // Incoming bit 9 slides panels 212 and 213 to their resting x from layout, or off to -66 and
      // 166 for the listed screens. A flag-8 tween with left 6 queues sound 6.
      if (((mask >> 0) & 1 << 9) != 0) {
        Widget leftPanel = currentScreen.findById(212);
        Widget rightPanel = currentScreen.findById(213);
        mask &= ~(1 << 9);
        int leftX = layout[0];
        int rightX = layout[1];
        if (id == 536870920 || id == 536870913|| id == 536870915|| id == 536870921|| id
            == 23|| id == 536870914|| id == 22) {
          leftX = -66;
          rightX = 166;
        }
        Rect panelRect = new Rect(leftX, 9, 77, 194);
        startTween(leftPanel, panelRect, 1, 0, 700);
        panelRect.setBounds(rightX, 9, 112, 194);
        startTween(rightPanel, panelRect, 1, 0, 700);
        startTween(new Rect(6, 0, 0, 0), panelRect, 8, 0, 1);
      }
      // Incoming arrows start shifted by their width and tween back: bit 6 moves 210 and bit 5
      // moves 211, the opposite pairing from the outgoing half.
      if (((mask >> 0) & 1 << 4) != 0) {
        mask &= ~(1 << 4);
        Rect targetRect = new Rect();
        if (((mask >> 0) & 1 << 6) != 0) {
          mask &= ~(1 << 6);
          Rect leftArrow = currentScreen.findById(210);
          targetRect.copyFrom(leftArrow);
          leftArrow.left += leftArrow.width;
          startTween(leftArrow, targetRect, 1, 0, 1000);
        }
        if (((mask >> 0) & 1 << 5) != 0) {
          mask &= ~(1 << 5);
          Rect rightArrow = currentScreen.findById(211);
          targetRect.copyFrom(rightArrow);
          rightArrow.left -= rightArrow.width;
          startTween(rightArrow, targetRect, 1, 0, 1000);
        }
      }
      // Incoming bit 3 places the dialog pieces off to one side and tweens them back over 700 ms.
      // Bit 6 brings them from the right and bit 5 from the left.
      if (((mask >> 0) & 1 << 3) != 0) {
        mask &= ~(1 << 3);
        Widget menu = currentScreen.findById(801);
        int offset = 0;
        Rect targetRect = new Rect();
        if (((mask >> 0) & 1 << 6) != 0) {
          mask &= ~(1 << 6);
          offset = 176 - frameBounds.left;
        } else if (((mask >> 0) & 1 << 5) != 0) {
          mask &= ~(1 << 5);
          offset = -frameBounds.getRight();
        }
        // Selector 803 jumps back at 700 ms instead of sliding.
        if (menu != null) {
          Rect part;
          if ((part = currentScreen.findById(803)) != null) {
            targetRect.copyFrom(part);
            part.offset(offset, 0);
            startTween(part, targetRect, 1, 700, 1);
          }
          targetRect.copyFrom(menu);
          menu.offset(offset, 0);
          startTween(menu, targetRect, 1, 0, 700);
          if ((part = currentScreen.findById(804)) != null) {
            targetRect.copyFrom(part);
            part.offset(offset, 0);
            startTween(part, targetRect, 1, 0, 700);
          }
          if ((part = currentScreen.findById(1243)) != null) {
            targetRect.copyFrom(part);
            part.offset(offset, 0);
            startTween(part, targetRect, 1, 0, 700);
          }
          Widget lastItem;
          // Body 802 takes the focus when present, otherwise the frame 801.
          if ((lastItem = currentScreen.findById(802)) != null) {
            targetRect.copyFrom(lastItem);
            lastItem.offset(offset, 0);
            startTween(lastItem, targetRect, 1, 0, 700);
            currentScreen.focused = lastItem;
          } else {
            currentScreen.focused = menu;
          }
          // A flag-8 tween with left 4 queues sound 4.
          startTween(new Rect(4, 0, 0, 0), targetRect, 8, 0, 1);
        }
      }
      currentScreen.dirtyFlags |= 0x30;
    }
    // Only bits that no branch acted on are kept for a later call.
    pendingMask = mask;
  }



    // Builds the screen with the given id. Flag bits: 2 reuses the current screen,
    // 4 repaints the current screen into images[105], 8 uses images[105] as background,
    // 0x10 moves widget 999 into the new screen, 0x20 suppresses the arrange animation.
    private static final Screen createScreen(int screenId, int intArg, int flags) {
        // Flag 4 paints the current screen into images[105], with widget 999 hidden, for later use
        // as a background.
        if ((flags & 4) != 0) {
            Widget hidden;
            if ((hidden = currentScreen.findById(999)) != null) {
                hidden.visible = false;
            }
            dirtyRect.copyFrom(screenRect);
            Graphics gfx = images[105].getGraphics();
            currentScreen.dirtyFlags |= 0xff;
            currentScreen.paintScreen(gfx);
            if (hidden != null) {
                hidden.visible = true;
            }
        }
        Screen screen;
        // With flag 2 the same Screen object is kept and only its type changes, so the
        // builders below add to the widgets it already has. Such a screen also gets no transition
        // and no animated arrange at the end.
        if ((flags & 2) != 0) {
            (screen = currentScreen).type = screenId;
        } else {
            screen = new Screen(screenId);
        }
        // Flag 8 uses that snapshot as the new screen's background, taking it first when no buffer
        // exists yet.
        if ((flags & 8) != 0) {
            if (images[105] == null) {
                images[105] = Image.createImage(176, 209);
                dirtyRect.copyFrom(screenRect);
                Graphics gfx = images[105].getGraphics();
                currentScreen.dirtyFlags |= 0xff;
                currentScreen.paintScreen(gfx);
            }
            screen.background = images[105];
        }
        // Unlink widget 999 from its current place and carry it into the new screen
        Widget indicator;
        if ((flags & 0x10) != 0 && (indicator = currentScreen.findById(999)) != null) {
            indicator.prevSibling.nextSibling = indicator.nextSibling;
            indicator.nextSibling.prevSibling = indicator.prevSibling;
            // The sibling counter of whichever holds widget 999, the owner screen or the parent
            // widget, is lowered before the widget joins the new screen.
            if (indicator.owner != null) {
                indicator.owner.childCount--;
            } else {
                indicator.parent.childCount--;
            }
            screen.addChild(indicator);
        }
        Rect rect = new Rect();
        switch (screenId) {
            // Screen 1 is full-screen image 99. stepState waits 3 s or for a key, then changes to
            // 2.
            case 1:
                rect.setSizeIfValid(176, 220);
                rect.setPosition(0, 0);
                screen.addChild(Widget.createIcon(screen, rect, 99));
                break;
            case 2:
                {
                    // Screen 2 is a bar of 176 by 22 at y 187 with logo 100 and text 11 (id 2255).
                    // Its two answers, handled by stepState, set soundOn and show text 13 or 14.
                    Rect barRect = new Rect(0, 187, 176, 22);
                    Widget bar = Widget.createGroup(screen, barRect, 2, -1);
                    screen.addChild(bar);
                    barRect.setBounds(0, 0, 176, 22);
                    Widget logo = Widget.createIcon(screen, barRect, 100);
                    bar.addChild(logo);
                    logo.offset(-logo.width >> 1, 0);
                    startTween(logo, barRect, 1, 0, 300);
                    // The text is replaced in place by stepState, so its id 2255 must stay.
                    byte[] text = resources.readEntry(11);
                    barRect.setSizeIfValid(-1, fontHeight(121));
                    barRect.alignWithin(bar, 48);
                    Widget label;
                    (label = Widget.createText(screen, barRect, text, 4, 121)).id = 2255;
                    bar.addChild(label);
                    label.setPosition(-label.width >> 1, label.top);
                    startTween(label, barRect, 1, 0, 300);
                    screen.addChild(bar);
                    screen.setLabels(32, -1, 33);
                    // barRect is taken from the bar while it still has its width. The bar is then
                    // collapsed to width 0 and centred on fullRect before its tween runs.
                    barRect.copyFrom(bar);
                    bar.width = 0;
                    bar.alignWithin(fullRect, 16);
                    startTween(bar, barRect, 1, 0, 300);
                    break;
                }
            // Splash. State 12's case 3 leads to the main menu.
            case 3:
                gameState = 0;
                buildSplashScreen(screen);
                break;
            case 4:
                {
                    int textId;
                    // soundOn picks text 12 or 11; case 5 picks 16 or 15 the same way from hintsOn.
                    if (soundOn) {
                        textId = 12;
                    } else {
                        textId = 11;
                    }
                    // Dialog 4 is the sound setting and 5 the hint setting. Confirming flips the
                    // setting and reuses this screen as 6 to show the result.
                    buildMessageDialog(screen, 9, textId, 12);
                    screen.setLabels(32, -1, 33);
                    break;
                }
            case 5:
                {
                    int textId;
                    if (hintsOn) {
                        textId = 16;
                    } else {
                        textId = 15;
                    }
                    buildMessageDialog(screen, 10, textId, 12);
                    screen.setLabels(32, -1, 33);
                    break;
                }
            case 6:
                {
                    byte[] text;
                    // Nothing is added to the new screen here. The text of the first child of
                    // widget 802 on the current screen is replaced, so that widget must exist with
                    // at least one child. Coming from screen 4 chooses between entries 13 and 14;
                    // any other previous screen chooses between 17 and 18.
                    if (previousScreenId == 4) {
                        if (soundOn) {
                            text = resources.readEntry(13);
                        } else {
                            text = resources.readEntry(14);
                        }
                    } else if (hintsOn) {
                        text = resources.readEntry(17);
                    } else {
                        text = resources.readEntry(18);
                    }
                    currentScreen.findById(802).children[0].setBytes(text);
                    waitForKey(2000);
                    break;
                }
            // Dialogs 7 to 10, reached from the main menu. Going back from any of them returns to
            // the menu.
            case 7:
                buildMessageDialog(screen, 0, cameraAvailable ? 1 : 2, 1);
                screen.setLabels(-1, -1, 36);
                break;
            case 8:
                buildMessageDialog(screen, 58, 59, 4);
                screen.setLabels(-1, -1, 36);
                break;
            case 9:
                buildMessageDialog(screen, 60, 61, 4);
                screen.setLabels(-1, -1, 36);
                break;
            case 10:
                buildMessageDialog(screen, 30, 31, 4);
                screen.setLabels(32, -1, 33);
                break;
            case 11:
                buildScreen(screen);
                // stateBeforeTween is saved before gameState becomes 10, so the earlier state can be
                // restored later.
                stateBeforeTween = gameState;
                gameState = 10;
                break;
            // Camera intro: texts 6 or 7 by cameraAvailable. Its forward action leads to the slot
            // list 536870914.
            case 12:
                buildMessageDialog(screen, 5, cameraAvailable ? 6 : 7, 1);
                screen.setLabels(-1, 47, 54);
                break;
            // Camera view. The end-of-animation handler tries showCamera, and a back action
            // returns to the picture chooser.
            case 13:
                buildCameraScreen(screen);
                screen.setLabels(-1, 42, 36);
                break;
            case 19:
            case 20:
                // Cases 19 and 20 clear pendingScreenId and then fall through into the case 14
                // builder. Case 14 leaves pendingScreenId unchanged.
                pendingScreenId = -1;
            case 14:
                {
                    // Grid of eight slot labels in group 58. Focus starts on the slot the screen
                    // type implies, and drawSlot later cycles it.
                    Widget grid = Widget.createGroup(screen, screenRect, 128, 58);
                    int[] style = new int[4];
                    rect.setBounds(49, 60, 127, 149);
                    int[] order = rankedSlots();
                    for (int slot = 0; slot < 8; slot++) {
                        // Each slot gets icon 60 + slot at coordinates from tables entries 10 and
                        // 11, so both need at least 8 values.
                        style[2] = packRgb(60 + slot, tables.readInts(10)[slot], tables.readInts(11)[slot]);
                        byte[] name;
                        // A slot shows its name when one of these holds: in 14 it is included;
                        // in 19 it ties the leader's count, so every tied leader is shown; in 20
                        // it ties last place's count and is not winnerSlot. Otherwise style[3] = -1
                        // and a null name leave the label empty.
                        if (screen.type == 14 && slotIncluded[slot] || screen.type == 19 && slotScores[slot] == slotScores[order[0]]
                                || screen.type == 20 && slotScores[slot] == slotScores[order[order.length - 1]] && slot != winnerSlot) {
                            // Named slots get their picture at (100, 146) relative to the label
                            // and a name cut to 64 pixels of font 514.
                            style[3] = packRgb(slotImageIds[slot], 100 - rect.left, 146 - rect.top);
                            name = truncateText(slotNames[slot], 514, 64);
                        } else {
                            style[3] = -1;
                            name = null;
                        }
                        grid.addChild(Widget.createLabel(screen, slot, rect, name, packPair(100 - rect.left, 196 - rect.top), 514, 1, style));
                    }
                    screen.addChild(grid);
                    // Sets the starting focus for drawSlot's cycle.
                    switch (screen.type) {
                        case 14:
                            // currentSlot must be in 0..7 to index the eight grid children.
                            grid.focusChild = grid.children[currentSlot];
                            break;
                        case 19:
                            grid.focusChild = grid.children[order[0]];
                            break;
                        case 20:
                            // If winnerSlot is itself last, focus goes to the entry before it. This
                            // matches the naming rule above, which skips winnerSlot.
                            if (winnerSlot != order[order.length - 1]) {
                                grid.focusChild = grid.children[order[order.length - 1]];
                                break;
                            }
                            grid.focusChild = grid.children[order[order.length - 2]];
                            break;
                        default:
                            break;
                    }
                    // Fill 300 under the photo area. updateTweens recolours it as the grid's focus
                    // moves.
                    Widget photo = Widget.createFill(screen, new Rect(100, 146, 64, 48), 16711935);
                    screen.addChild(photo);
                    photo.id = 300;
                    // Frame image 59 blinks every 300 ms around the grid.
                    rect.setBounds(9, 20, 158, 162);
                    Widget frame;
                    (frame = Widget.createDefaultSelector(screen, rect, 2, new int[]{-1, 59}, 300)).refreshSelection();
                    screen.addChild(frame);
                    rect.setSizeIfValid(86, 67);
                    rect.setPosition(-15, 209 - rect.height);
                    // Speech bubble 211 in the bottom-left corner. switchScreen hides it while the
                    // snapshot is painted.
                    Widget speaker = Widget.createGroup(screen, rect, 256, 31);
                    rect.setBounds(15, 21, 62, 42);
                    Widget bubble = Widget.createIcon(screen, rect, 33);
                    speaker.addChild(bubble);
                    // Greeting: 14 uses text 39, and 19 uses text 40 with " 1" and entry 102 in
                    // upper case. 20 uses text 40 with a rank and its upper-case suffix.
                    byte[] greeting = null;
                    switch (screen.type) {
                        case 14:
                            greeting = resources.readEntry(39);
                            break;
                        case 19:
                            greeting = concatBytes(concatBytes(resources.readEntry(40), " 1".getBytes()),
                                    new String(resources.readEntry(102)).toUpperCase().getBytes());
                            break;
                        case 20:
                            {
                                byte[] prefix = resources.readEntry(40);
                                // Example: scores [9, 7, 3, 3] give last place dense rank 3, plus
                                // one is 4, and suffix entry 105. A tie at the top adds one more.
                                int rank = rankOf(order, order[order.length - 1]) + 1;
                                if (slotScores[order[0]] == slotScores[order[1]]) {
                                    rank++;
                                }
                                byte[] numbered = concatBytes(prefix, new StringBuffer().append(" ").append(rank).toString().getBytes());
                                switch (rank) {
                                    case 2:
                                        greeting = concatBytes(numbered, new String(resources.readEntry(103)).toUpperCase().getBytes());
                                        break;
                                    case 3:
                                        greeting = concatBytes(numbered, new String(resources.readEntry(104)).toUpperCase().getBytes());
                                        break;
                                    default:
                                        greeting = concatBytes(numbered, new String(resources.readEntry(105)).toUpperCase().getBytes());
                                        break;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    // greeting is non-null here because this block is only reached with type
                    // 14, 19 or 20. The extra pixel keeps the last glyph inside the width.
                    rect.setSizeIfValid(textWidth(greeting, 514) + 1, fontHeight(514));
                    rect.alignWithin(bubble, -2147483600);
                    rect.left += 2;
                    speaker.addChild(Widget.createText(screen, rect, greeting, 1, 514));
                    screen.addChild(speaker);
                    speaker.id = 211;
                    // Screen 14 also shows caption 106 and a "position/total" counter at the top
                    // right.
                    if (screen.type == 14) {
                        byte[] caption = resources.readEntry(106);
                        rect.setSizeIfValid(textWidth(caption, 122) + 1, fontHeight(122));
                        rect.setPosition(176 - rect.width - 3, 2);
                        screen.addChild(Widget.createText(screen, rect, caption, 1, 122));
                        int total;
                        // Position counts slots that have had their turn, plus one. 4 included
                        // with 3 still playing shows "2/4".
                        int position = (total = countActive()) - countPlaying() + 1;
                        byte[] progress = new StringBuffer().append(position).append("/").append(total).toString().getBytes();
                        rect.offset(0, rect.height + 2);
                        rect.setSizeIfValid(textWidth(progress, 514) + 1, fontHeight(514));
                        rect.setPosition(176 - rect.width - 3, rect.top);
                        screen.addChild(Widget.createText(screen, rect, progress, 1, 514));
                    }
                    if (screen.type == 14) {
                        screen.setLabels(39, -1, 54);
                    } else {
                        screen.setLabels(40, -1, -1);
                    }
                    break;
                }
            // Confirmation with text 91 or 92. Confirming resets the slots and returns to the main
            // menu, and cancelling returns to previousScreenId.
            case 15:
                {
                    // Coming from 1073741829 builds the underlying screen before the dialog; cases
                    // 536870912 and 15 do the same.
                    if (previousScreenId == 1073741829) {
                        buildScreen(screen);
                    }
                    // Text 91 is the default. The test below picks 92.
                    int textId = 91;
                    // Text 92 is used when the leader's count is 0 coming from 14, or coming from
                    // 536870914, 1073741829 and 22. Every other case uses 91.
                    if (previousScreenId == 14 && slotScores[rankedSlots()[0]] == 0 || previousScreenId == 536870914
                            || previousScreenId == 1073741829 || previousScreenId == 22) {
                        textId = 92;
                    }
                    // layoutMode 1 is set coming from 22 when the current screen has no widget 302.
                    // Case 22 later reads that mode to place the field above the photo.
                    if (previousScreenId == 22 && currentScreen.findById(302) == null) {
                        screen.layoutMode = 1;
                    }
                    buildMessageDialog(screen, -1, textId, 4);
                    screen.setLabels(32, -1, 33);
                    break;
                }
            // Choice screen: the player card plus two buttons, 211 with text 43 and 210 with text
            // 44. The left one is focused first. Choosing either leads to the wheel, screen 18,
            // with isQuestion set from the choice.
            case 16:
                {
                    buildScreen(screen);
                    screen.addChild(buildPlayerCard(screen));
                    rect.setSizeIfValid(176, 67);
                    rect.setPosition(0, 209 - rect.height);
                    Widget panel = Widget.createGroup(screen, rect, 64, -1);
                    rect.setSizeIfValid(86, 67);
                    rect.setPosition(0, 0);
                    // Button images are packed with their x and y. Text is centred on a 62 by 42
                    // face: 30-pixel text gives x 15 + 16 = 31.
                    int[] style;
                    (style = new int[3])[0] = packRgb(33, 15, 21);
                    style[2] = 31;
                    byte[] leftText = resources.readEntry(43);
                    Widget leftButton = Widget.createLabel(screen, 211, rect, leftText,
                            packPair(15 + (62 - textWidth(leftText, 514) >> 1), 21 + (42 - fontHeight(514) >> 1)), 514, 3, style);
                    panel.addChild(leftButton);
                    panel.focusChild = leftButton;
                    rect.setSizeIfValid(86, 67);
                    rect.setPosition(panel.width - rect.width, 0);
                    style[0] = packRgb(33554465, rect.width - 15 - 62, 21);
                    style[2] = 32;
                    byte[] rightText = resources.readEntry(44);
                    panel.addChild(Widget.createLabel(screen, 210, rect, rightText,
                            packPair(rect.width - 15 - (62 + textWidth(rightText, 514) >> 1), 21 + (42 - fontHeight(514) >> 1)), 514,
                            3, style));
                    screen.addChild(panel);
                    screen.focused = panel;
                    screen.setLabels(43, -1, 44);
                    break;
                }
            case 18:
                {
                    // Wheel screen: fill, frame image 68, three blinking selectors, the shuffled
                    // animation 5003, marker 5002, and images 69 and 70. Icon 5000 waits
                    // off-screen to the left.
                    Rect frameRect = new Rect(fullRect);
                    screen.addChild(Widget.createFill(screen, frameRect, 10896));
                    frameRect.setSizeIfValid(176, 168);
                    frameRect.centerHorizontally(fullRect);
                    Widget frame = Widget.createIcon(screen, frameRect, 68);
                    screen.addChild(frame);
                    rect.setSizeIfValid(55, 147);
                    rect.setPosition(frameRect.left - 1, 21);
                    int[] leftFrames;
                    (leftFrames = new int[2])[0] = -1;
                    leftFrames[1] = 72;
                    // Left, right and top frame pieces each switch between nothing and their image
                    // every 300 ms.
                    Widget left;
                    (left = Widget.createArraySelector(screen, rect, 2, leftFrames, 300, 50)).refreshSelection();
                    screen.addChild(left);
                    rect.setSizeIfValid(58, 146);
                    rect.setPosition(119 + frameRect.left, 22);
                    int[] rightFrames;
                    (rightFrames = new int[2])[0] = -1;
                    rightFrames[1] = 71;
                    Widget right;
                    (right = Widget.createArraySelector(screen, rect, 2, rightFrames, 300, 51)).refreshSelection();
                    screen.addChild(right);
                    rect.setSizeIfValid(61, 22);
                    rect.setPosition(frameRect.left + 58, 0);
                    int[] topFrames;
                    (topFrames = new int[2])[0] = -1;
                    topFrames[1] = 73;
                    Widget top;
                    (top = Widget.createArraySelector(screen, rect, 2, topFrames, 300, 52)).refreshSelection();
                    screen.addChild(top);
                    rect.setBounds(10, 10, 177, 177);
                    // Each of the seven images 74 to 80 goes to a random free place.
                    int[] layers = new int[7];
                    boolean[] used = new boolean[7];
                    // Place frames 74..80 into the seven slots in random order
                    for (int layer = 0; layer < 7; layer++) {
                        // pick counts free places. With none used yet, a pick of 2 puts image 74
                        // in place 2.
                        int pick = randomBelow(7 - layer);
                        int free = 0;
                        for (int slot = 0; slot < 7; slot++) {
                            if (!used[slot]) {
                                free++;
                                if (pick == free - 1) {
                                    used[slot] = true;
                                    layers[slot] = 74 + layer;
                                    break;
                                }
                            }
                        }
                    }
                    // finishTransition starts this animation's timer when the transition ends.
                    Widget sequence;
                    (sequence = Widget.createAnimation(screen, rect, 0, layers, tables.readEntry(0), 50)).id = 5003;
                    screen.addChild(sequence);
                    rect.setBounds(-25, 0, 25, 24);
                    // Marker 5002 waits off-screen. The end-of-animation handler for 18 sets its
                    // image from the chosen cell.
                    Widget mover;
                    (mover = Widget.createIcon(screen, rect, 74)).id = 5002;
                    screen.addChild(mover);
                    rect.setBounds(frameRect.left + 70, 157, 36, 16);
                    screen.addChild(Widget.createIcon(screen, rect, 69));
                    rect.setBounds(frame.left + 14, frame.top + 41, 148, 99);
                    screen.addChild(Widget.createIcon(screen, rect, 70));
                    rect.setBounds(-94, 186, 94, 29);
                    // Icon 5000 at x -94 has its right edge at 0. The end-of-animation handler
                    // uses that to tell that the choice has not been made yet.
                    Widget title = Widget.createIcon(screen, rect, 33554489);
                    screen.addChild(title);
                    title.id = 5000;
                    screen.setLabels(-1, -1, 34);
                    break;
                }
            // Dialog 90. Confirming starts a new round on screen 14, and cancelling leads to
            // screen 22.
            case 21:
                buildMessageDialog(screen, -1, 90, 4);
                screen.setLabels(55, -1, 56);
                break;
            // Result screen: winner card 100000000, field 302 (image 101), icon 5000 and icon
            // 5001. Forward actions move field 302 and the cup into view.
            case 22:
                {
                    buildScreen(screen);
                    rect.setSizeIfValid(125, 145);
                    rect.alignWithin(fullRect, 48);
                    // The card is centred, raised 16 pixels, then moved 1000 pixels up. It comes
                    // back only when the previous screen is not 21; after 21 it stays off screen.
                    rect.top -= 16;
                    rect.top -= 1000;
                    Widget card;
                    (card = Widget.createGroup(screen, rect, 2, 103)).id = 100000000;
                    screen.addChild(card);
                    Rect anchor = null;
                    if (previousScreenId != 21) {
                        card.top += 1000;
                        anchor = screen.findById(300);
                        // Move the card down the drawing order to just before widget 300
                        for (int pos = screen.childCount - 1; pos >= 0; pos--) {
                            if (screen.children[pos] == card) {
                                while (true) {
                                    if (pos < 0) {
                                        break;
                                    }
                                    screen.children[pos] = screen.children[pos - 1];
                                    if (screen.children[pos - 1] == anchor) {
                                        screen.children[pos - 1] = card;
                                        break;
                                    }
                                    pos--;
                                }
                                break;
                            }
                        }
                    }
                    // The card shows the winner's name centred at its top.
                    byte[] name = slotNames[winnerSlot];
                    rect.setBounds(22, 22, 110, fontHeight(0));
                    rect.alignWithin(card, 16);
                    card.addChild(Widget.createText(screen, rect, name, 4, 0));
                    rect.setSizeIfValid(90, 108);
                    rect.alignWithin(fullRect, 16);
                    rect.top = 72;
                    // The field takes the focus. Its id 302 is what stepState's handlers look for.
                    Widget field = Widget.createIcon(screen, rect, 101);
                    screen.addChild(field);
                    screen.focused = field;
                    field.id = 302;
                    // lift is the field's own text offset. The cup and 5001 are raised by the same
                    // amount.
                    int lift = field.textOffsetY();
                    field.top -= lift;
                    // anchor is only assigned when the previous screen is not 21, and this test
                    // repeats that check. In layout mode 1 the photo's bottom edge sits at y = 200
                    // and the field sits directly above it. The field is then renumbered 303.
                    if (previousScreenId != 21 && currentScreen.layoutMode == 1) {
                        anchor.top = 200 - anchor.height;
                        field.top = anchor.top - field.height;
                        Widget target = screen.findById(212);
                        // Move the field down the drawing order to just before widget 212
                        for (int pos = screen.childCount - 1; pos >= 0; pos--) {
                            if (screen.children[pos] == field) {
                                while (true) {
                                    if (pos < 0) {
                                        break;
                                    }
                                    screen.children[pos] = screen.children[pos - 1];
                                    if (screen.children[pos - 1] == target) {
                                        screen.children[pos - 1] = field;
                                        break;
                                    }
                                    pos--;
                                }
                                break;
                            }
                        }
                        field.id = 303;
                    }
                    rect.setSizeIfValid(94, 94);
                    rect.setPosition(-42, 85);
                    // Icon 5000, 94 by 94, starts 42 pixels off the left edge. Icon 5001, 94 by
                    // 29, starts at x 124.
                    Widget cup = Widget.createIcon(screen, rect, 33554489);
                    screen.addChild(cup);
                    cup.id = 5000;
                    cup.top -= lift;
                    rect.left = 124;
                    rect.setSizeIfValid(94, 29);
                    Widget title = Widget.createIcon(screen, rect, 57);
                    screen.addChild(title);
                    title.id = 5001;
                    title.top -= lift;
                    if (previousScreenId != 21 && currentScreen.layoutMode == 1) {
                        screen.setLabels(-1, 50, 54);
                        break;
                    }
                    screen.setLabels(-1, 49, 54);
                    break;
                }
            // Quote screen for the last place. Action 51 is offered only when finished is set.
            case 23:
                buildScreen(screen);
                if (finished) {
                    screen.setLabels(-1, 51, 54);
                    break;
                }
                screen.setLabels(-1, -1, 54);
                break;
            // Type list: 94 and 95 pick isQuestion and bank 6 or 7, then open the own list.
            case 536870912:
                if (previousScreenId == 1073741829) {
                    buildScreen(screen);
                }
                buildChoiceList(screen);
                screen.setLabels(35, -1, 36);
                break;
            // Own list, with the hidden menu frame ready for openMenu.
            case 536870913:
                buildScreen(screen);
                buildOptionsPanel(screen);
                screen.setLabels(53, 35, 36);
                break;
            case 536870914:
                buildScreen(screen);
                // Included slots are copied into slotPlaying before the panel is built. The left
                // action 47 is offered only when more than one slot is selected.
                for (int slot = 0; slot < 8; slot++) {
                    if (slotIncluded[slot]) {
                        slotPlaying[slot] = true;
                    }
                }
                buildOptionsPanel(screen);
                screen.setLabels(countActive() > 1 ? 47 : -1, 35, 54);
                break;
            // Name entry. Action 49 is offered only when a name exists to confirm.
            case 536870915:
                buildScreen(screen);
                if (editedName != null) {
                    screen.setLabels(-1, 49, 36);
                    break;
                }
                screen.setLabels(-1, -1, 36);
                break;
            case 536870916:
                buildScreen(screen);
                // Widgets 212 and 213 take their x from tables entry 6 at y = 9. The photo moves
                // up by one height only while its top is below y = 72.
                if (currentScreen.focused.id == 801) {
                    screen.findById(212).setPosition(tables.readInts(6)[0], 9);
                    screen.findById(213).setPosition(tables.readInts(6)[1], 9);
                    Rect photoRect;
                    if (screen.getFocusedId() == 1000 && screen.focused.id != 268435457 && (photoRect = screen.findById(300)) != null && photoRect.top > 72) {
                        photoRect.offset(0, -photoRect.height);
                    }
                }
                screen.setLabels(-1, 35, 36);
                break;
            // Card screen: player card and entry card. The right action is 51, 46 or nothing.
            case 536870917:
                {
                    buildScreen(screen);
                    screen.addChild(buildPlayerCard(screen));
                    if (currentScreen != null) {
                        buildDialogScreen(screen, false);
                    }
                    // The entry card is built only when an earlier screen exists. After
                    // switchScreen, finishTransition builds it instead.
                    int rightAction = -1;
                    // The right action is 51 whenever an action is pending or play has finished.
                    // Otherwise it is 46 if the current slot can still skip, and -1 if not.
                    if (!isQuestion && !finished) {
                        if (slotCanSkip[currentSlot]) {
                            rightAction = 46;
                        }
                    } else {
                        rightAction = 51;
                    }
                    screen.setLabels(45, -1, rightAction);
                    break;
                }
            // 536870918 is the countdown. 536870919 reuses that screen object, removes the
            // countdown pieces and adds bonus counter 254.
            case 536870918:
            case 536870919:
                {
                    if (screen.type == 536870918) {
                        buildCountdownScreen(screen);
                        screen.setLabels(-1, 52, -1);
                        break;
                    }
                    // The timer panel and both tabs are removed before the bonus panel is added.
                    screen.removeChild(screen.findById(1348));
                    screen.removeChild(screen.findById(1349));
                    screen.removeChild(screen.findById(1350));
                    rect.setBounds(0, 155, 144, 54);
                    rect.centerHorizontally(screenRect);
                    Widget panel = Widget.createGroup(screen, rect, 2, -1);
                    screen.addChild(panel);
                    screen.focused = panel;
                    rect.centerInScreen(panel);
                    // Counter 254 runs from 1 to 5 and starts at 1. Each unit is worth 10 points
                    // in stepState.
                    Widget counter;
                    (counter = Widget.createCounter(screen, rect, 42, 1, 5, 1, packRgb(46, 18, 26), 47, 2)).index = 1;
                    panel.addChild(counter);
                    counter.id = 254;
                    byte[] hint = resources.readEntry(107);
                    rect.setBounds(0, counter.top + 3, textWidth(hint, 123), 0);
                    rect.alignWithin(counter, 16);
                    panel.addChild(Widget.createText(screen, rect, hint, 4, 123));
                    // 268435458 is the id of the panel text for 131 and 132. closePanel sets
                    // pendingScreenId to -1 for it, and only then does the handler for 536870919
                    // move on.
                    pendingScreenId = 268435458;
                    screen.setLabels(-1, 47, -1);
                    break;
                }
            // Leaderboard. Its forward action decides winner and loser.
            case 536870920:
                buildScreen(screen);
                screen.setLabels(-1, 47, 54);
                break;
            case 536870921:
                buildScreen(screen);
                if (finished) {
                    screen.setLabels(48, 51, 56);
                    break;
                }
                screen.setLabels(48, -1, 56);
                break;
            // Main menu.
            case 1073741824:
                buildMainMenu(screen);
                screen.setLabels(-1, 35, -1);
                break;
            case 1073741825:
                buildChoiceList(screen);
                screen.setLabels(35, -1, 36);
                break;
            case 1073741826:
                // Coming back from 1073741827 undoes what case 1073741827 did: widgets 456
                // and 457 are shown again, and the toggle loads 43 or 44 instead of 96 or 97.
                if (previousScreenId == 1073741827) {
                    previousScreenId = 1073741826;
                    Widget first;
                    (first = screen.findById(456)).visible = true;
                    Widget second;
                    (second = screen.findById(457)).visible = true;
                    Widget toggle = screen.findById(2256);
                    if (isQuestion) {
                        toggle.loadData(43);
                    } else {
                        toggle.loadData(44);
                    }
                    screen.focused = layoutSlideIn(screen);
                    screen.findById(2257).markFresh();
                    screen.setLabels(49, -1, 36);
                    break;
                }
                // A new entry (currentIndex -1) starts empty with 5 seconds. An existing one loads
                // its text and time from the pair.
                if (ResourceArchive.currentIndex == -1) {
                    entryText = "".getBytes();
                    entrySeconds = 5;
                } else {
                    entryText = banks[bankIndex].readEntry(ResourceArchive.currentIndex);
                    entrySeconds = banks[bankIndex].readEntry(ResourceArchive.currentIndex + 1)[0];
                }
                buildScreen(screen);
                buildDialogScreen(screen, true);
                screen.setLabels(screen.findById(2257).index > 0 ? 49 : -1, -1, 36);
                break;
            // Time screen, reached with flag 2 from the text screen. It swaps the title, hides the
            // OK and count labels, and adds panel 1348 with counter 250 if the panel is missing.
            case 1073741827:
                {
                    Widget toggle = currentScreen.findById(2256);
                    if (isQuestion) {
                        toggle.loadData(96);
                    } else {
                        toggle.loadData(97);
                    }
                    Widget first;
                    if ((first = currentScreen.findById(456)) != null) {
                        first.visible = false;
                    }
                    Widget second;
                    if ((second = currentScreen.findById(457)) != null) {
                        second.visible = false;
                    }
                    Widget timerPanel;
                    // The panel is built only once, so coming back to this screen keeps the value
                    // set before.
                    if ((timerPanel = screen.findById(1348)) == null) {
                        Rect anchor = screen.findById(601);
                        rect.setBounds(7, anchor.top, 162, 106);
                        Widget panel = Widget.createGroup(screen, rect, 2, -1);
                        screen.addChild(panel);
                        panel.id = 1348;
                        rect.width = textWidth("0:00".getBytes(), 121) + 1;
                        rect.height = fontHeight(121);
                        rect.alignWithin(panel, 16);
                        rect.top = anchor.height + toggle.textOffsetY() - rect.height >> 1;
                        // Counter 250 runs from 5 to 120 in steps of 5 and starts at entrySeconds.
                        Widget counter = Widget.createCounter(screen, rect, 25, 5, 120, 5, -1, -1, 0);
                        panel.addChild(counter);
                        panel.focusChild = counter;
                        counter.fontId = 121;
                        counter.id = 250;
                        counter.index = entrySeconds;
                        rect.copyFrom(counter);
                        rect.setSizeIfValid(13, 7);
                        rect.offset(counter.width - rect.width >> 1, -rect.height - 2);
                        Widget upIcon;
                        (upIcon = Widget.createIcon(screen, rect, 6)).id = 332;
                        panel.addChild(upIcon);
                        // The up arrow is hidden at 120 and the down arrow at 5.
                        if (entrySeconds == 120) {
                            upIcon.visible = false;
                        }
                        rect.copyFrom(counter);
                        rect.setSizeIfValid(13, 7);
                        rect.offset(counter.width - rect.width >> 1, counter.height);
                        Widget downIcon;
                        (downIcon = Widget.createIcon(screen, rect, 7)).id = 333;
                        panel.addChild(downIcon);
                        // The panel starts as a zero-width line at x 88, and layoutSlideIn opens
                        // it.
                        panel.left = 88;
                        panel.width = 0;
                        if (entrySeconds == 5) {
                            downIcon.visible = false;
                        }
                    }
                    screen.focused = layoutSlideIn(screen);
                    break;
                }
            // New game dialog 3 and 4 with a hidden selector of images 16 to 18.
            case 1073741828:
                {
                    buildMessageDialog(screen, 3, 4, 1);
                    Widget selector = Widget.createDefaultSelector(screen, rect, 1, new int[]{16, 17, 18, 33554449, 33554448}, 0);
                    screen.addChild(selector);
                    selector.visible = false;
                    screen.setLabels(34, 37, 36);
                    break;
                }
            case 1073741829:
                buildScreen(screen);
                buildChoiceList(screen);
                screen.setLabels(54, 38, 36);
                break;
            default:
                break;
        }
        // Unless the screen is reused, the old screen gets event 5 when 999 was carried over and
        // event 1 otherwise.
        if ((flags & 2) == 0 && currentScreen != null) {
            if ((flags & 0x10) != 0) {
                currentScreen.dispatchEvent(5);
            } else {
                currentScreen.dispatchEvent(1);
            }
        }
        // loadBitmaps(true) goes to fresh screens without flag 0x20. A reused screen or flag 0x20
        // gets false.
        if ((flags & 2) == 0 && (flags & 0x20) == 0) {
            screen.loadBitmaps(true);
        } else {
            screen.loadBitmaps(false);
        }
        dirtyRect.copyFrom(fullRect);
        return screen;
    }



    /**
     * Starts a timer with event 40 and enters state 12. Any key press also raises flag 40, so
     * whichever comes first ends the wait.
     */
    public static final void waitForKey(final int millis) {
        waitTimer = Timers.addTimer(millis, 40, false);
        Timers.resumeTimer(waitTimer);
        GameCanvas.gameState = 12;
    }

    public static final void startTween(final Rect owner, final Rect rect, final int flags, final int delay, final int duration) {
        for (int i = 0; i < 21; ++i) {
            if (GameCanvas.tweenTargets[i] == null) {
                GameCanvas.tweenTargets[i] = new Rect(rect);
                GameCanvas.tweenOwners[i] = owner;
                GameCanvas.tweenStarts[i] = null;
                GameCanvas.tweenFlags[i] = flags;
                GameCanvas.tweenDurations[i] = duration;
                GameCanvas.tweenDelays[i] = delay;
                if (GameCanvas.gameState != 10) GameCanvas.stateBeforeTween = GameCanvas.gameState;
                GameCanvas.gameState = 10;
                GameCanvas.tweenStartTime = System.currentTimeMillis();
                GameCanvas.tweensDone = false;
                return;
            }
        }
    }

    public static final void delayTweens(final long t) {
        for (int i = 0; i < 21; ++i) {
            GameCanvas.tweenDelays[i] += t;
        }
    }

    public static final void switchScreen(final int screenCode, final int screenParam, final int layerCode) {
        final Graphics graphics = GameCanvas.images[105].getGraphics();
        GameCanvas.dirtyRect.copyFrom(GameCanvas.fullRect);
        stopHintTimer();
        final Widget marker;
        if ((marker = GameCanvas.currentScreen.findById(999)) != null) marker.visible = false;
        Widget panel = null;
        Widget basePanel = null;
        if (screenCode == 536870917) {
            (panel = GameCanvas.currentScreen.findById(5002)).visible = false;
            (basePanel = GameCanvas.currentScreen.findById(5000)).visible = false;
            GameCanvas.currentScreen.paintScreen(graphics);
            GameCanvas.currentScreen.dispatchEvent(2);
            GameCanvas.currentScreen = null;
        } else {
            GameCanvas.currentScreen.paintScreen(graphics);
            GameCanvas.currentScreen.dispatchEvent(1);
            GameCanvas.currentScreen = null;
        }
        GameCanvas.nextLayer = GameCanvas.createScreen(screenCode, 0, screenParam);
        int direction = -1;
        switch (screenCode) {
            case 11:
            case 18:
            case 536870921:
                stopHintTimer();
                direction = 256;
                break;
            case 14:
            case 19:
            case 20:
                direction = 128;
                // Hidden only while the snapshot is painted; finishTransition shows 211 (and 210 for
                // code 16) again for the same codes.
                GameCanvas.nextLayer.findById(211).visible = false;
                break;
            case 16:
                GameCanvas.nextLayer.findById(210).visible = false;
                GameCanvas.nextLayer.findById(211).visible = false;
                direction = 256;
                break;
            case 536870917:
                direction = 128;
                break;
            case 1073741824:
                GameCanvas.pendingSound = -1;
                direction = 128;
                break;
        }
        final Widget nextMarker;
        if ((nextMarker = GameCanvas.nextLayer.findById(999)) != null) nextMarker.visible = false; // kept out of the snapshot
        final Graphics graphics2 = GameCanvas.images[106].getGraphics();
        GameCanvas.nextLayer.paintScreen(graphics2);
        if (nextMarker != null) nextMarker.visible = true;
        GameCanvas.currentScreen = new Screen(layerCode);
        final Widget oldSnapshot = Widget.createIcon(GameCanvas.currentScreen, GameCanvas.fullRect, 105);
        GameCanvas.currentScreen.addChild(oldSnapshot);
        final Widget newSnapshot = Widget.createIcon(GameCanvas.currentScreen, GameCanvas.fullRect, 106);
        GameCanvas.currentScreen.addChild(newSnapshot);
        if (screenCode == 536870917) {
            basePanel.visible = true;
            final Rect target;
            (target = new Rect(basePanel)).top = 155;
            startTween(basePanel, target, 1, 0, 1000);
            GameCanvas.currentScreen.addChild(panel);
            panel.visible = true;
            target.copyFrom(panel);
            target.top -= basePanel.top - 155;
            startTween(panel, target, 1, 0, 1000);
            GameCanvas.currentScreen.addChild(basePanel);
            GameCanvas.currentScreen.loadBitmaps(true);
        }
        // slide the new snapshot in while the old one moves out
        switch (direction) {
            default: {
                break;
            }
            case 64: {
                newSnapshot.setPosition(176, 0);
                final Rect target;
                (target = new Rect(oldSnapshot)).offset(-176, 0);
                startTween(oldSnapshot, target, 1, 0, 1500);
                target.copyFrom(newSnapshot);
                target.setPosition(0, 0);
                startTween(newSnapshot, target, 1, 0, 1500);
                break;
            }
            case 32: {
                newSnapshot.setPosition(-176, 0);
                final Rect target;
                (target = new Rect(oldSnapshot)).offset(176, 0);
                startTween(oldSnapshot, target, 1, 0, 1500);
                target.copyFrom(newSnapshot);
                target.setPosition(0, 0);
                startTween(newSnapshot, target, 1, 0, 1500);
                break;
            }
            case 128: {
                newSnapshot.setPosition(0, -209);
                final Rect target;
                (target = new Rect(oldSnapshot)).offset(0, 209);
                startTween(oldSnapshot, target, 1, 0, 1500);
                target.copyFrom(newSnapshot);
                target.setPosition(0, 0);
                startTween(newSnapshot, target, 1, 0, 1500);
                GameCanvas.pendingSound = 7;
                break;
            }
            case 256: {
                newSnapshot.setPosition(0, 209);
                final Rect target;
                (target = new Rect(oldSnapshot)).offset(0, -209);
                startTween(oldSnapshot, target, 1, 0, 1500);
                target.copyFrom(newSnapshot);
                target.setPosition(0, 0);
                startTween(newSnapshot, target, 1, 0, 1500);
                GameCanvas.pendingSound = 6;
                break;
            }
        }
    }

    public static final void finishTransition(final Screen layer) {
        switch (layer.type) {
            case 11: {
                GameCanvas.gameState = 0;
                GameCanvas.currentScreen = GameCanvas.nextLayer;
                GameCanvas.nextLayer = null;
                changeScreen(GameCanvas.pendingScreenId, 72, 2);
                break;
            }
            case 14:
            case 19:
            case 20: {
                layer.findById(211).visible = true;
                break;
            }
            case 16: {
                layer.findById(211).visible = true;
                layer.findById(210).visible = true;
                break;
            }
            case 18: {
                Timers.resumeTimer(layer.findById(5003).timerId);
                GameCanvas.pendingSound = 0;
                break;
            }
            case 536870917: {
                buildDialogScreen(layer, false);
                layer.loadBitmaps(true);
                break;
            }
            case 1073741824: {
                GameCanvas.pendingSound = -9;
                break;
            }
        }
    }

    /**
     * Advances every tween one tick and returns true while any slot is still waiting or moving.
     * tweenStartTime is a shared base: each slot adds its delay before use and subtracts it at the
     * end, so the other slots see the base unchanged.
     */
    private static final boolean updateTweens() {
        boolean running = false;

        GameCanvas.currentTime = System.currentTimeMillis();
        int i = 0;
        while (i < 21) {
            if (GameCanvas.tweenTargets[i] != null) {
                if (GameCanvas.currentTime - GameCanvas.tweenStartTime >= GameCanvas.tweenDelays[i]) {
                    if (GameCanvas.overlayVisible) setOverlay(false);
                    GameCanvas.tweenStartTime += GameCanvas.tweenDelays[i];
                    if (GameCanvas.tweenStarts[i] == null) {
                        GameCanvas.tweenStarts[i] = new Rect(GameCanvas.tweenOwners[i]);
                    }
                    if ((GameCanvas.tweenFlags[i] & 0x10) != 0x0) {
                        // show the widget
                        if (GameCanvas.tweenOwners[i] != null) {
                            GameCanvas.dirtyRect.union(((Widget) GameCanvas.tweenOwners[i]).getBounds());
                            ((Widget) GameCanvas.tweenOwners[i]).visible = true;
                            GameCanvas.tweenOwners[i] = null;
                            GameCanvas.tweenTargets[i] = null;
                        }
                    } else if ((GameCanvas.tweenFlags[i] & 0x8) != 0x0) {
                        // the widget's x carries the next screen state
                        if (GameCanvas.tweenOwners[i] != null) {
                            GameCanvas.pendingSound = GameCanvas.tweenOwners[i].left;
                            GameCanvas.tweenOwners[i] = null;
                            GameCanvas.tweenTargets[i] = null;
                        }
                    } else if ((GameCanvas.tweenFlags[i] & 0x80000000) != 0x0) {
                        // detach the widget
                        if (GameCanvas.tweenOwners[i] != null) {
                            final Widget widget;
                            final Screen owner;
                            if ((owner = (widget = (Widget) GameCanvas.tweenOwners[i]).owner) != null) {
                                owner.removeChild(widget);
                            } else {
                                final Widget parent;
                                if ((parent = widget.parent) != null) parent.removeChild(widget);
                            }
                            GameCanvas.tweenOwners[i] = null;
                            GameCanvas.tweenTargets[i] = null;
                        }
                    } else if ((GameCanvas.tweenFlags[i] & 0x2) != 0x0) {
                        // cycle the parent's focus; the target's y holds the phase, x the step index
                        final boolean wasRunning = running;
                        running = true;
                        final Widget widget;
                        final Widget parent = (widget = (Widget) GameCanvas.tweenOwners[i]).parent;
                        final Screen owner = parent.owner;
                        if (GameCanvas.tweenTargets[i].top == 0) {
                            final int[] readInts = GameCanvas.tables.readInts(8);
                            if (GameCanvas.tweenTargets[i].left != readInts.length && GameCanvas.currentTime - GameCanvas.tweenStartTime >= readInts[GameCanvas.tweenTargets[i].left] * 1000 / 100) {
                                parent.focusChild = parent.focusChild.nextSibling;
                                if (parent.focusChild.values[3] != -1) owner.findById(300).color = 16711935;
                                else owner.findById(300).color = GameCanvas.tables.readInts(3)[parent.focusChild.id];
                                BitFlags.setFlag(44);
                                GameCanvas.tweenTargets[i].left++;
                            } else if (GameCanvas.tweenTargets[i].left == readInts.length) {
                                GameCanvas.tweenTargets[i].top++;
                                GameCanvas.tweenStartTime = GameCanvas.currentTime;
                                GameCanvas.tweenTargets[i].left = 0;
                            }
                        }
                        if (GameCanvas.tweenTargets[i].top == 1) {
                            if (GameCanvas.currentTime - GameCanvas.tweenStartTime <= GameCanvas.tweenDurations[i]) {
                                parent.focusChild = parent.focusChild.nextSibling;
                                if (parent.focusChild.values[3] != -1) owner.findById(300).color = 16711935;
                                else owner.findById(300).color = GameCanvas.tables.readInts(3)[parent.focusChild.id];
                                BitFlags.setFlag(44);
                            } else {
                                GameCanvas.tweenStartTime = GameCanvas.currentTime;
                                GameCanvas.tweenTargets[i].top = 2;
                            }
                        }
                        if (GameCanvas.tweenTargets[i].top == 2) {
                            final int[] readInts2 = GameCanvas.tables.readInts(9);
                            if (GameCanvas.tweenTargets[i].left != readInts2.length && GameCanvas.currentTime - GameCanvas.tweenStartTime >= readInts2[GameCanvas.tweenTargets[i].left] * 1000 / 100) {
                                parent.focusChild = parent.focusChild.nextSibling;
                                if (parent.focusChild.values[3] != -1) owner.findById(300).color = 16711935;
                                else owner.findById(300).color = GameCanvas.tables.readInts(3)[parent.focusChild.id];
                                BitFlags.setFlag(44);
                                GameCanvas.tweenTargets[i].left++;
                            } else if (GameCanvas.tweenTargets[i].left == readInts2.length) {
                                if (parent.focusChild != widget) {
                                    GameCanvas.tweenTargets[i].left--;
                                    GameCanvas.tweenStartTime += (readInts2[GameCanvas.tweenTargets[i].left] - readInts2[GameCanvas.tweenTargets[i].left - 1]) * 1000 / 100;
                                } else {
                                    GameCanvas.tweenTargets[i] = null;
                                    GameCanvas.tweenOwners[i] = null;
                                    running = wasRunning;
                                }
                            }
                        }
                    } else if (GameCanvas.currentTime - GameCanvas.tweenStartTime <= GameCanvas.tweenDurations[i]) {
                        // Bounds are added to dirtyRect both before and after the move, so the old
                        // and new positions are both repainted. Flag 0x4 skips this and instead
                        // sets flag 44 each tick.
                        if (GameCanvas.tweenOwners[i] != null && (GameCanvas.tweenFlags[i] & 0x4) == 0x0) {
                            GameCanvas.dirtyRect.union(((Widget) GameCanvas.tweenOwners[i]).getBounds());
                            ((Widget) GameCanvas.tweenOwners[i]).state |= 0x10000000;
                        }
                        interpolateRect(GameCanvas.tweenStarts[i], GameCanvas.tweenOwners[i], GameCanvas.tweenTargets[i], (int) (GameCanvas.currentTime - GameCanvas.tweenStartTime) * 100 / GameCanvas.tweenDurations[i], true);
                        if (GameCanvas.tweenOwners[i] != null && (GameCanvas.tweenFlags[i] & 0x4) == 0x0) {
                            GameCanvas.dirtyRect.union(((Widget) GameCanvas.tweenOwners[i]).getBounds());
                        }
                        running = true;
                    } else {
                        GameCanvas.tweenOwners[i].copyFrom(GameCanvas.tweenTargets[i]);
                        if ((GameCanvas.tweenFlags[i] & 0x4) == 0x0) {
                            GameCanvas.dirtyRect.union(((Widget) GameCanvas.tweenOwners[i]).getBounds());
                            ((Widget) GameCanvas.tweenOwners[i]).state &= 0xefffffff;
                        }
                        GameCanvas.tweenTargets[i] = null;
                        GameCanvas.tweenOwners[i] = null;
                    }
                    if ((GameCanvas.tweenFlags[i] & 0x4) != 0x0) BitFlags.setFlag(44);
                    GameCanvas.tweenStartTime -= GameCanvas.tweenDelays[i];
                } else {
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
                if (GameCanvas.currentScreen != null) GameCanvas.currentScreen.paintScreen(graphics);
                break;
            }
            case 1: {
                graphics.setClip(0, 0, 176, 220);
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, 176, 220);
                // Centres the image horizontally: a width of 100 gives x 38.
                graphics.drawImage(GameCanvas.images[104], 176 - GameCanvas.images[104].getWidth() >> 1, 50, Graphics.TOP | Graphics.LEFT);
                this.drawProgress(graphics);
                break;
            }
        }
    }



	private final void stepState() {
		if (stepping)
			return;
		stepping = true;

		switch (gameState) {
			case 0 :
				if (currentScreen != null) {
					int result = 0;
					// An exception in pollAction is printed and result stays 0, so no branch below
					// runs for this step.
					try {
						result = currentScreen.pollAction();
					} catch (Exception e) {
						e.printStackTrace();
					}

					// pollAction reports which handler table applies: 2, 1, 32, 64 or 128, each
					// keyed by the screen's command. Each table ends in break, so at most one runs
					// per step.
					if (result == 2) {
						switch (currentScreen.type) {
							case -2 :
								changeScreen(-2, 0, 1);
								break;
							case 2 :
								soundOn = true;
								pendingSound = 10;
								currentScreen.findById(2255).setBytes(
										resources.readEntry(13));
								waitForKey(1500);
								currentScreen.dirtyFlags |= 0x30;
								break;
							case 4 :
								soundOn = !soundOn;
								if (!soundOn) {
									loopSoundId = -1;

									try {
										musicPlayer.stop();
									} catch (MediaException ex) {
										;
									}

									if (musicTimer != -1) {
										Timers.stopTimer(musicTimer);
										musicTimer = -1;
									}
								}
								previousScreenId = 4;
								changeScreen(6, 0, 2);
								pendingSound = -9;
								break;
							case 5 :
								hintsOn = !hintsOn;
								previousScreenId = 5;
								saveRecords(2);
								changeScreen(6, 0, 2);
								break;
							case 10 :
								resetSound();
								gameState = 255;
								break;
							case 14 :
								pendingScreenId = 16;
								drawSlot(currentScreen);
								break;
							case 15 :
								resetSlots();
								if (previousScreenId == 14) {
									changeScreen(1073741824, 2621440, 1);
									break;
								}
								changeScreen(1073741824, 2637824, 1);
								break;
							case 16 :
								isQuestion = true;
								// Banks 6 and 7 are paired: isQuestion uses 6, otherwise 7.
								// loadText and buildCountdownScreen pair them the same way.
								if (bankIndex >= 6)
									bankIndex = 6;
								pendingSound = 2;
								changeScreen(18, 74465280, 1);
								break;
							case 19 :
								pendingScreenId = 536870921;
								drawSlot(currentScreen);
								break;
							case 20 :
								pendingScreenId = 536870921;
								drawSlot(currentScreen);
								break;
							case 21 :
								previousScreenId = 21;
								changeScreen(22, 2621952, 1);
								break;
							case 536870912 :
								switch (currentScreen.getFocusedId()) {
									case 94 :
										listChoice = 0;
										isQuestion = true;
										break;
									case 95 :
										listChoice = 1;
										isQuestion = false;
										break;
									default :
										break;
								}
								bankIndex = isQuestion ? 6 : 7;
								// -1 means no entry is selected. Saving the entry then appends a
								// new pair instead of overwriting one.
								ResourceArchive.currentIndex = -1;
								changeScreen(536870913, 2621952, 1);
								break;
							case 536870913 : {
								if (currentScreen.focused.id == 2255) {
									if (currentScreen.focused.children[0].id == 19) {
										Widget list = currentScreen.findById(501);
										// Each list entry takes two archive entries (text, then a
										// one-byte time in seconds) and two rows after the header
										// row at child 0. Rounding currentIndex down to even and
										// adding 1 gives the entry's first row: currentIndex 4
										// gives rows 5 and 6.
										int index = ResourceArchive.currentIndex / 2 * 2 + 1;
										list.focusChild = list.children[index].nextSibling;
										while (!list.focusChild.selectable) {
											list.focusChild = list.focusChild.nextSibling;
										}
										// unlink the entry's two rows from the list
										list.children[index].prevSibling.nextSibling = list.children[index + 1].nextSibling;
										list.children[index + 1].nextSibling.prevSibling = list.children[index].prevSibling;
										list.children[index].dispose(1);
										list.children[index + 1].dispose(1);
										list.children[index] = null;
										list.children[index + 1] = null;
										for (; index < list.childCount - 2; index++) {
											list.children[index] = list.children[index + 2];
											list.children[index].offset(0,
													-list.children[index].height);
											if (list.children[index].kind == 9) {
												list.children[index].id--;
											}
										}
										list.childCount -= 2;
										list.container.grow(0, -list.children[0].height);
										if (list.focusChild.top < -list.container.top) {
											list.container.setPosition(0, 0);
										}
										banks[bankIndex].removePair(ResourceArchive.currentIndex / 2);
										byte[] title;
										if (isQuestion) {
											title = resources.readEntry(24);
										} else {
											title = resources.readEntry(25);
										}
										// The header shows the free pairs out of 20. 14 archive
										// entries are 7 pairs, which shows " (13)". This matches
										// the full check on row 1001, where 40 entries means 20
										// pairs.
										byte[] header = concatBytes(title,
												new StringBuffer().append(" (")
														.append(20 - banks[bankIndex].getCount() / 2)
														.append(")").toString().getBytes());
										list.children[0].setBytes(header);
										list.updateOverflow();
										currentScreen.findById(19).loadData(21);
									} else {
										banks[bankIndex].clear();
										ResourceArchive.currentIndex = -1;
										Widget list = currentScreen.findById(501);
										for (int index = 1; index < list.childCount; index++) {
											list.children[index].dispose(1);
											list.children[index] = null;
										}
										list.childCount = 1;
										list.children[0].nextSibling = list.children[0];
										list.children[0].prevSibling = list.children[0];
										list.focusChild = list.children[0];
										list.container.setPosition(0, 0);
										list.updateOverflow();
										byte[] title;
										if (isQuestion) {
											title = resources.readEntry(24);
										} else {
											title = resources.readEntry(25);
										}
										byte[] header = concatBytes(title,
												new StringBuffer().append(" (")
														.append(20 - banks[bankIndex].getCount() / 2)
														.append(")").toString().getBytes());
										list.children[0].setBytes(header);
										currentScreen.findById(20).loadData(22);
									}
									saveRecords(4);
									waitForKey(2000);
									currentScreen.dirtyFlags |= 0x30;
									BitFlags.setFlag(44);
									break;
								}
								if (currentScreen.focused.id == 358) {
									int selected = currentScreen.getFocusedId();
									pendingScreenId = 536870913;
									int messageId = -1;
									switch (selected) {
										case 71 :
											pendingScreenId = 1073741826;
											break;
										case 73 :
											messageId = 19;
											break;
										case 74 :
											messageId = 20;
											break;
										default :
											break;
									}
									if (messageId != -1) {
										// replace the menu by a confirmation panel
										Widget menu = currentScreen.findById(358);
										// The menu is hidden by setting this bit and zeroing its
										// width. The panel keeps the menu's bounds, and the Back
										// handlers restore the width from it, so the panel's width is
										// the only record of the menu's width.
										menu.state |= 0x10000000;
										Rect bounds = new Rect(menu);
										menu.width = 0;
										Widget panel;
										(panel = Widget.createGroup(currentScreen, bounds, 544, -1)).color = 10128;
										panel.state = 75497478;
										currentScreen.addChild(panel);
										currentScreen.focused = panel;
										panel.id = 2255;
										bounds.setPosition(5, 0);
										bounds.width -= 10;
										byte[] text = resources.readEntry(messageId);
										Widget message = Widget.createText(currentScreen, bounds, text, 12, 514);
										panel.addChild(message);
										message.id = messageId;
										currentScreen.setLabels(32, -1, 33);
										BitFlags.setFlag(44);
										break;
									}
									closeMenu(currentScreen);
									currentScreen.setLabels(53, 35, 36);
									break;
								}
								changeScreen(536870914, 67109376, 1);
								previousScreenId = 536870913;
								break;
							}
							case 536870914 : {
								if (currentScreen.focused.id == 2255) {
									switch (currentScreen.focused.children[0].id) {
										case 75 : {
											// Slot widgets have ids 50 and up, one per slot.
											// currentSlot is always the focused id - 50 and
											// indexes the 8-element slot arrays.
											Widget slot = currentScreen.findById(50 + currentSlot);
											slot.flags &= ~0x10;
											slot.setBytes(resources.readEntry(68));
											clearSlot(currentSlot);
											currentScreen.findById(75).loadData(78);
											waitForKey(2000);
											break;
										}
										case 76 : {
											clearAllSlots();
											Widget slot = currentScreen.findById(50);
											do {
												slot.flags &= ~0x10;
												slot.setBytes(resources.readEntry(68));
											} while ((slot = slot.nextSibling).id != 50);
											currentScreen.findById(76).loadData(79);
											waitForKey(2000);
											break;
										}
										case 77 :
											slotImageIds[currentSlot] = -2;
											editedName = slotNames[currentSlot];
											pictureId = slotImageIds[currentSlot];
											slotIncluded[currentSlot] = false;
											slotPlaying[currentSlot] = false;
											images[119] = null;
											images[107 + currentSlot] = null;
											pendingScreenId = 536870916;
											closeMenu(currentScreen);
											break;
										default :
											break;
									}
									currentScreen.dirtyFlags |= 0x30;
									BitFlags.setFlag(44);
									break;
								}
								if (currentScreen.focused.id == 358) {
									int selected = currentScreen.getFocusedId();
									Widget changed = null;
									pendingScreenId = 536870914;
									int messageId = -1;
									switch (selected) {
										case 69 :
											slotIncluded[currentSlot] = true;
											slotPlaying[currentSlot] = true;
											if (slotImageIds[currentSlot] == -2) {
												pendingScreenId = 536870916;
												// The slot data is copied, so edits to editedName
												// do not change the stored slot.
												editedName = new byte[slotNames[currentSlot].length];
												pictureId = slotImageIds[currentSlot];
												images[119] = null;
												System.arraycopy(slotNames[currentSlot], 0,
														editedName, 0,
														slotNames[currentSlot].length);
												break;
											}
											changed = currentScreen.findById(50 + currentSlot);
											changed.flags |= 0x10;
											break;
										case 70 :
											slotIncluded[currentSlot] = false;
											slotPlaying[currentSlot] = false;
											changed = currentScreen.findById(50 + currentSlot);
											changed.flags &= ~0x10;
											break;
										case 71 :
											pendingScreenId = 536870915;
											pictureId = slotImageIds[currentSlot];
											if (slotNames[currentSlot] != null) {
												editedName = new byte[slotNames[currentSlot].length];
												System.arraycopy(slotNames[currentSlot], 0,
														editedName, 0,
														slotNames[currentSlot].length);
												break;
											}
											editedName = null;
											break;
										case 72 :
											messageId = 77;
											break;
										case 73 :
											messageId = 75;
											break;
										case 74 :
											messageId = 76;
											break;
										default :
											break;
									}
									if (changed != null) {
										dirtyRect.copyFrom(changed.parent);
									}
									if (messageId != -1) {
										// replace the menu by a confirmation panel
										Widget menu = currentScreen.findById(358);
										menu.state |= 0x10000000;
										Rect bounds = new Rect(menu);
										menu.width = 0;
										Widget panel;
										(panel = Widget.createGroup(currentScreen, bounds, 544, -1)).state = 75497478;
										panel.color = 10128;
										currentScreen.addChild(panel);
										currentScreen.focused = panel;
										panel.id = 2255;
										bounds.setPosition(3, 0);
										bounds.width -= 6;
										byte[] text = resources.readEntry(messageId);
										if (messageId == 75) {
											text = concatBytes(concatBytes(text, slotNames[currentSlot]), "?".getBytes());
										}
										Widget message = Widget.createText(currentScreen, bounds, text, 12, 514);
										panel.addChild(message);
										message.id = messageId;
										currentScreen.setLabels(32, -1, 33);
										BitFlags.setFlag(44);
										break;
									}
									closeMenu(currentScreen);
									currentScreen.setLabels(countActive() > 1 ? 47 : -1, 35, 54);
									break;
								}
								// At least one slot must be included, since the scan has no
								// upper bound.
								currentSlot = 0;
								while (!slotIncluded[currentSlot]) {
									currentSlot++;
								}
								changeScreen(1073741829, 67108936, 1);
								break;
							}
							case 536870917 :
								changeScreen(536870918, 0, 2);
								break;
							case 536870921 :
								resetSound();
								changeScreen(21, 67108936, 2);
								break;
							case 1073741825 :
								switch (currentScreen.getFocusedId()) {
									case 9 :
										listChoice = 0;
										changeScreen(4, 268959744, 2);
										break;
									case 10 :
										listChoice = 1;
										changeScreen(5, 268959744, 2);
										break;
									default :
										break;
								}
								break;
							case 1073741826 :
								entryText = currentScreen.findById(2257).getText().getBytes();
								layoutResultPanels(currentScreen);
								pendingScreenId = 1073741827;
								break;
							case 1073741827 :
								entrySeconds = (byte) currentScreen.findById(250).index;
								if (ResourceArchive.currentIndex == -1) {
									banks[bankIndex].appendEntry(entryText);
									byte[] str = {entrySeconds};
									banks[bankIndex].appendEntry(str);
									ResourceArchive.currentIndex = -1;
								} else {
									banks[bankIndex].setEntry(ResourceArchive.currentIndex / 2,
											entryText, entrySeconds);
								}
								saveRecords(4);
								pendingScreenId = 536870913;
								buildResultScreen(currentScreen);
								break;
							case 1073741828 :
								pendingScreenId = 536870914;
								changeScreen(536870914, 2621952, 1);
								break;
							case 1073741829 :
								previousScreenId = 1073741829;
								changeScreen(15, 2621512, 1);
								break;
							default :
								break;
						}
						break;
					}

					if (result == 1) {
						switch (currentScreen.type) {
							case 2 :
								soundOn = false;
								currentScreen.findById(2255).setBytes(
										resources.readEntry(14));
								waitForKey(1500);
								currentScreen.dirtyFlags |= 0x30;
								break;
							case 4 :
							case 5 :
								changeScreen(1073741825, 268959744, 2);
								break;
							case 7 :
							case 8 :
							case 9 :
							case 10 :
								changeScreen(1073741824, 2621440, 1);
								break;
							case 12 :
								changeScreen(1073741824, 2637824, 1);
								break;
							case 13 :
								dirtyRect.copyFrom(fullRect);
								changeScreen(536870916, 2621440, 1);
								break;
							case 14 :
								previousScreenId = 14;
								changeScreen(15, 72, 2);
								break;
							case 15 :
								if (previousScreenId == 14) {
									changeScreen(14, 2621440, 1);
									break;
								}
								if (previousScreenId == 1073741829) {
									changeScreen(1073741829, 2621512, 1);
									break;
								}
								changeScreen(previousScreenId, 2621952, 1);
								break;
							case 16 :
								isQuestion = false;
								if (bankIndex >= 6)
									bankIndex = 7;
								pendingSound = 2;
								changeScreen(18, 74465280, 1);
								break;
							case 18 : {
								// pick the cell closest to the marker line
								int nearest = 0;
								Widget wheel = currentScreen.findById(5003);
								int[] cells = wheel.values;
								int best = 100;
								for (int cell = 0; cell < cells.length; cell++) {
									int top = green(cells[cell]) + wheel.top;
									int distance;
									if ((distance = 157 - top) < best) {
										best = distance;
										nearest = cell;
									}
								}
								wheelIcon = blue(cells[nearest]);
								stopMusic();
								currentScreen.type = 17;
								changeScreen(536870917, 0, 1);
								break;
							}
							case 21 :
								resetSound();
								startRound();
								changeScreen(14, 2637872, 1);
								break;
							case 22 : {
								Widget curtain;
								if ((curtain = currentScreen.findById(302)) != null && curtain.top > 0) {
									Widget anchor = currentScreen.findById(212);
									// move the widget to the anchor's slot, shifting the ones in between up
									for (int index = currentScreen.childCount - 1; index >= 0; index--) {
										if (currentScreen.children[index] == curtain) {
											while (index >= 0) {
												currentScreen.children[index] = currentScreen.children[index - 1];
												if (currentScreen.children[index - 1] == anchor) {
													currentScreen.children[index - 1] = curtain;
													break;
												}
												index--;
											}
											break;
										}
									}
									// The curtain stops answering to id 302, so the
									// findById(302) tests in case 22 no longer match it.
									curtain.id = -1;
								}
								resetSound();
								previousScreenId = 22;
								changeScreen(15, 67108936, 2);
								break;
							}
							case 23 :
								resetSound();
								resetSlots();
								changeScreen(1073741824, 67125248, 1);
								break;
							case 536870912 :
								if (previousScreenId == 1073741829) {
									changeScreen(1073741829, 2621512, 1);
									previousScreenId = 536870912;
									break;
								}
								changeScreen(1073741824, 2637824, 1);
								break;
							case 536870913 : {
								if (currentScreen.focused.id == 358) {
									closeMenu(currentScreen);
									currentScreen.setLabels(53, 35, 36);
									break;
								}
								if (currentScreen.focused.id == 2255) {
									Widget panel = currentScreen.findById(2255);
									Widget menu;
									(menu = currentScreen.findById(358)).width = panel.width;
									currentScreen.focused = menu;
									menu.state &= 0xefffffff;
									currentScreen.removeChild(panel);
									currentScreen.setLabels(35, -1, 36);
									BitFlags.setFlag(44);
									break;
								}
								previousScreenId = 536870913;
								changeScreen(536870912, 67108936, 2);
								break;
							}
							case 536870914 : {
								if (currentScreen.focused.id == 358) {
									closeMenu(currentScreen);
									currentScreen.setLabels(countActive() > 1 ? 47 : -1, 35, 54);
									break;
								}
								if (currentScreen.focused.id == 2255) {
									Widget panel = currentScreen.findById(2255);
									Widget menu;
									(menu = currentScreen.findById(358)).width = panel.width;
									menu.state &= 0xefffffff;
									currentScreen.focused = menu;
									currentScreen.removeChild(panel);
									currentScreen.setLabels(35, -1, 36);
									BitFlags.setFlag(44);
									break;
								}
								previousScreenId = 536870914;
								currentSlot = currentScreen.getFocusedId() - 50;
								changeScreen(15, 67108936, 2);
								break;
							}
							case 536870915 :
								pendingScreenId = 536870914;
								editedName = null;
								changeScreen(536870914, 67109376, 1);
								break;
							case 536870916 :
								if (slotIncluded[currentSlot] && slotImageIds[currentSlot] == -2) {
									slotIncluded[currentSlot] = false;
									slotPlaying[currentSlot] = false;
								}
								if (previousScreenId == 536870914) {
									editedName = null;
								}
								changeScreen(previousScreenId, 67109376, 1);
								break;
							case 536870917 :
								if (isQuestion && !finished) {
									if (!slotCanSkip[currentSlot])
										currentScreen.setLabels(45, -1, -1);
									else
										currentScreen.setLabels(45, -1, 46);
								} else if (!finished) {
									currentScreen.setLabels(45, -1, -1);
								}
								layoutResultPanels(currentScreen);
								break;
							case 536870920 :
								resetSound();
								previousScreenId = 536870920;
								changeScreen(15, 67108936, 2);
								break;
							case 536870921 :
								resetSound();
								startRound();
								changeScreen(14, 67125296, 1);
								break;
							case 1073741825 :
								changeScreen(1073741824, 2621440, 1);
								break;
							case 1073741826 :
								pendingScreenId = 536870913;
								buildResultScreen(currentScreen);
								break;
							case 1073741827 :
								entrySeconds = (byte) currentScreen.findById(250).index;
								layoutResultPanels(currentScreen);
								pendingScreenId = 1073741826;
								break;
							case 1073741828 :
								changeScreen(1073741824, 2637824, 1);
								break;
							case 1073741829 :
								pendingScreenId = 536870914;
								changeScreen(536870914, 2621952, 1);
								break;
							default :
								break;
						}
						break;
					}

					if (result == 32) {
						switch (currentScreen.type) {
							case 12 :
								pendingScreenId = 536870914;
								changeScreen(536870914, 2621952, 1);
								break;
							case 13 :
								dirtyRect.copyFrom(fullRect);
								changeScreen(536870916, 2621440, 1);
								break;
							case 16 :
								if (currentScreen.getFocusedId() == 211) {
									isQuestion = true;
								} else {
									isQuestion = false;
								}
								changeScreen(18, 74465280, 1);
								break;
							case 22 : {
								Widget curtain;
								if ((curtain = currentScreen.findById(302)) != null && curtain.top < 0) {
									if (!playerStarted) {
										Timers.resetTimer(musicTimer);
										BitFlags.setFlag(58);
									}
									Rect target = new Rect(curtain);
									int shift = 72 - target.top;
									target.top += shift;
									startTween(curtain, target, 1, 0, 1000);
									Widget top = currentScreen.findById(300);
									target.copyFrom(top);
									target.top = 200 - target.height;
									startTween(top, target, 1, 0, 1000);
									Widget left = currentScreen.findById(5000);
									target.copyFrom(left);
									target.offset(0, shift);
									startTween(left, target, 1, 0, 1000);
									target.offset(-target.width - target.left, 0);
									startTween(left, target, 1, 1000, 1000);
									Widget right = currentScreen.findById(5001);
									target.copyFrom(right);
									target.offset(0, shift);
									startTween(right, target, 1, 0, 1000);
									target.offset(target.width - (target.getRight() - 176), 0);
									startTween(right, target, 1, 1000, 1000);
									currentScreen.setLabels(-1, 50, 54);
									break;
								}
								if (curtain != null) {
									Widget anchor = currentScreen.findById(212);
									// move the widget to the anchor's slot, shifting the ones in between up
									for (int index = currentScreen.childCount - 1; index >= 0; index--) {
										if (currentScreen.children[index] == curtain) {
											while (index >= 0) {
												currentScreen.children[index] = currentScreen.children[index - 1];
												if (currentScreen.children[index - 1] == anchor) {
													currentScreen.children[index - 1] = curtain;
													break;
												}
												index--;
											}
											break;
										}
									}
									curtain.id = 303;
								}
								resetSound();
								gameState = 0;
								changeScreen(23, 67109376, 1);
								break;
							}
							case 23 :
							case 536870921 :
								if (finished) {
									byte[] text;
									if (currentScreen.type == 536870921) {
										forfeitIndex++;
										// Command 536870921 cycles through entries 0 to count-11
										// of bank 5, and command 23 wraps back to 29. With 40
										// entries the first covers 0..29 and the second runs up to
										// 39. forfeitIndex is reset to -1 on the ranking screen,
										// so the first step reads entry 0.
										if (forfeitIndex == banks[5].getCount() - 10) {
											forfeitIndex = 0;
										}
										text = banks[5].readEntry(forfeitIndex);
									} else {
										forfeitIndex++;
										if (forfeitIndex == banks[5].getCount()) {
											forfeitIndex = 29;
										}
										text = banks[5].readEntry(forfeitIndex);
									}
									// fill the "%%" placeholder with the slot's name
									String line = new String(text);
									StringBuffer buffer = new StringBuffer(line);
									int indexOf = line.indexOf("%%");
									buffer.delete(indexOf, indexOf + 2);
									buffer.insert(indexOf, new String(slotNames[loserSlot]));
									byte[] bytes = buffer.toString().getBytes();
									Widget message;
									if ((message = currentScreen.findById(2255)) != null) {
										message.setBytes(bytes);
										dirtyRect.copyFrom(message.getBounds());
									}
								}
								break;
							case 536870913 : {
								int selected;
								if ((selected = currentScreen.getFocusedId()) == 1001) {
									if (banks[bankIndex].getCount() == 40) {
										buildPanel(133, false);
										break;
									}
									ResourceArchive.currentIndex = -1;
									changeScreen(1073741826, 67108864, 1);
									break;
								}
								ResourceArchive.currentIndex = selected - 1001 - 1 << 1;
								openMenu(currentScreen);
								currentScreen.setLabels(35, -1, 36);
								break;
							}
							case 536870914 :
								currentSlot = currentScreen.getFocusedId() - 50;
								if (hasSlots()) {
									openMenu(currentScreen);
									currentScreen.setLabels(35, -1, 36);
									break;
								}
								pictureId = slotImageIds[currentSlot];
								changeScreen(536870915, 67109376, 1);
								break;
							case 536870915 :
								editedName = currentScreen.focused.focusChild.getText().getBytes();
								previousScreenId = 536870915;
								pictureId = slotImageIds[currentSlot];
								images[119] = null;
								changeScreen(536870916, 67109376, 1);
								break;
							case 536870916 : {
								int selected = currentScreen.getFocusedId();
								if (cameraAvailable && selected == 1000) {
									pictureId = -1;
									changeScreen(13, 72, 2);
									break;
								}
								pictureId = currentScreen.focused.focusChild.values[2];
								if (pictureId == 119) {
									images[107 + currentSlot] = images[119];
									pictureId = 107 + currentSlot;
								}
								commitSlot(currentSlot);
								editedName = null;
								pendingScreenId = 536870914;
								changeScreen(536870914, 67109376, 1);
								break;
							}
							case 536870918 : {
								Widget level;
								// The countdown has stopped at zero. The sound depends on
								// isQuestion, unless fewer than 20 s (isQuestion) or 19 s
								// have elapsed, in which case no sound plays. Example:
								// isQuestion with 18000 ms elapsed gives 18 < 20, so
								// pendingSound is -1.
								if ((level = currentScreen.findById(250)).timerId == -1 && level.index == 0) {
									if (isQuestion) {
										pendingSound = -4;
									} else {
										pendingSound = -5;
									}
									if (level.maxValue / 1000 < 5 + (isQuestion ? 15 : 14)) {
										pendingSound = -1;
									}
									level.startTimer();
									currentScreen.setLabels(-1, 47, -1);
									break;
								}
								String text;
								int start = (text = currentScreen.findById(253).getText()).lastIndexOf(32) + 1;
								int points = Integer.parseInt(text.substring(start));
								turnPoints += points;
								slotScores[currentSlot] += points;
								// Per-slot totals are capped at 9999, so the score widget stays
								// four digits wide.
								if (slotScores[currentSlot] > 9999) {
									slotScores[currentSlot] = 9999;
								}

								Widget scores = currentScreen.findById(2351);
								byte[] bytes = Integer.toString(slotScores[currentSlot]).getBytes();
								scores.setSizeIfValid(textWidth(bytes, 122) + 1, fontHeight(122));
								scores.setPosition(83 + scores.parent.width - scores.width >> 1, 34);
								scores.setBytes(bytes);
								resetSound();
								changeScreen(536870919, 0, 2);
								break;
							}
							case 536870919 : {
								// Bonus is ten per unit of widget 254's value, plus 25 when the
								// slot can still skip. The same sum is added to both the
								// running total and the slot's score.
								turnPoints += currentScreen.findById(254).index * 10
										+ (slotCanSkip[currentSlot] ? 1 : 0) * 25;
								slotScores[currentSlot] += currentScreen.findById(254).index * 10
										+ (slotCanSkip[currentSlot] ? 1 : 0) * 25;
								if (slotScores[currentSlot] > 9999) {
									slotScores[currentSlot] = 9999;
								}
								slotPlaying[currentSlot] = false;

								Widget scores = currentScreen.findById(2351);
								byte[] bytes = Integer.toString(slotScores[currentSlot]).getBytes();
								scores.setSizeIfValid(textWidth(bytes, 122) + 1, fontHeight(122));
								scores.setPosition(83 + scores.parent.width - scores.width >> 1, 34);
								scores.setBytes(bytes);

								if (turnPoints <= 80) {
									buildPanel(132, false);
									break;
								}
								buildPanel(131, false);
								break;
							}
							case 536870920 : {
								resetSound();
								forfeitIndex = -1;
								// rankedSlots must return at least two slots. A tie at the
								// front goes to 19, a tie at the back to 20. Only distinct ends
								// set both winnerSlot and loserSlot.
								int[] order = rankedSlots();
								if (slotScores[order[0]] == slotScores[order[1]]) {
									if (slotScores[order[order.length - 1]] != slotScores[order[order.length - 2]]) {
										loserSlot = order[order.length - 1];
									}
									changeScreen(19, 67125296, 1);
									break;
								}
								if (slotScores[order[order.length - 2]] == slotScores[order[order.length - 1]]) {
									winnerSlot = order[0];
									changeScreen(20, 67125296, 1);
									break;
								}
								winnerSlot = order[0];
								loserSlot = order[order.length - 1];
								changeScreen(536870921, 67109376, 1);
								break;
							}
							case 1073741824 : {
								int selected;
								menuChoice = (byte) (selected = currentScreen.getFocusedId());
								previousScreenId = 1073741824;
								switch (selected) {
									case 0 :
										changeScreen(7, 72, 2);
										break;
									case 8 :
										listChoice = 0;
										changeScreen(1073741825, 72, 2);
										break;
									case 30 :
										changeScreen(10, 72, 2);
										break;
									case 37 :
										listChoice = 0;
										previousScreenId = 1073741824;
										pendingScreenId = 536870912;
										try {
											musicPlayer.stop();
										} catch (MediaException ex) {
											;
										}
										changeScreen(11, 16384, 1);
										resetSound();
										break;
									case 38 :
										resetScores();
										pendingScreenId = 1073741828;
										try {
											musicPlayer.stop();
										} catch (MediaException ex) {
											;
										}
										changeScreen(11, 16384, 1);
										resetSound();
										break;
									case 58 :
										changeScreen(8, 72, 2);
										break;
									case 60 :
										changeScreen(9, 72, 2);
										break;
									default :
										break;
								}
								break;
							}
							case 1073741828 :
								changeScreen(12, 268959744, 2);
								break;
							case 1073741829 :
								bankIndex = currentScreen.getFocusedId();
								switch (bankIndex) {
									case 81 :
										bankIndex = 0;
										break;
									case 82 :
										bankIndex = 1;
										break;
									case 83 :
										bankIndex = 2;
										break;
									case 84 :
										bankIndex = 3;
										break;
									case 85 :
										bankIndex = 4;
										break;
									case 86 :
										if (banks[6].getCount() >= 20 && banks[7].getCount() >= 20) {
											bankIndex = 6;
											break;
										}
										bankIndex = -1;
										break;
									default :
										break;
								}
								if (bankIndex >= 0) {
									turnPoints = 0;
									changeScreen(14, 2637872, 1);
									break;
								}
								pendingScreenId = 1073741829;
								buildPanel(134, false);
								break;
							default :
								break;
						}
						break;
					}

					if (result == 64) {
						switch (currentScreen.focused.id) {
							case 268435457 :
								hintsOn = false;
								closePanel();
								break;
							case 268435459 :
								pendingScreenId = 536870912;
								closePanel();
								break;
							default :
								break;
						}
						break;
					}

					if (result == 128) {
						if (heldTimer != -1) {
							Timers.resumeTimer(heldTimer);
							heldTimer = -1;
						}
						closePanel();
					}
				}
				break;
			case 1 :
				dirtyRect.copyFrom(fullRect);
				if (currentScreen != null && currentScreen.type == 1)
					waitForKey(3000);
				break;
			case 2 :
				try {
					images[125] = Image.createImage(176, 220);
					// Read as a stream: this thread starts in the MIDlet's constructor, and the host
					// finds an image named by path only once the MIDlet is registered.
					images[104] = Image.createImage(getClass().getResourceAsStream("/ama.png"));
				} catch (IOException e) {
				}
				System.gc();
				gameState = 1;
				pendingScreenId = 1;
				new Thread(this).start();
				break;
			case 10 :
				currentScreen.dirtyFlags |= 0x30;
				// the running animations have ended
				if (tweensDone) {
					resumeHintTimer();
					Rect target = new Rect();
					switch (currentScreen.type) {
						case 3 :
							gameState = 0;
							changeScreen(1073741824, 0, 1);
							break;
						case 13 : {
							forceRepaint();
							if (camera.showCamera()) {
								Widget message;
								if ((message = currentScreen.findById(2255)) != null && message.visible) {
									message.visible = false;
								}
								gameState = 13;
								break;
							}
							gameState = 0;
							break;
						}
						case 14 :
							if (pendingScreenId == 16) {
								resetSound();
								waitForKey(1000);
								break;
							}
							// Any command not listed returns to the state saved in stateBeforeTween.
							gameState = stateBeforeTween;
							break;
						case 17 :
							resetSound();
							changeScreen(536870917, 0, 1);
							break;
						case 18 : {
							stopMusic();
							Widget left;
							if ((left = currentScreen.findById(5000)).getRight() <= 0) {
								currentScreen.setLabels(-1, -1, -1);
								// pick the cell closest to the marker line
								int nearest = 0;
								Widget wheel;
								int[] cells = (wheel = currentScreen.findById(5003)).values;
								int best = 100;
								for (int cell = 0; cell < cells.length; cell++) {
									int top = green(cells[cell]) + wheel.top;
									int distance;
									if ((distance = 157 - top) < best) {
										best = distance;
										nearest = cell;
									}
								}
								int startX = wheel.left + red(cells[nearest]);
								int startY = wheel.top + green(cells[nearest]);
								int value = blue(cells[nearest]);
								wheel.values[nearest] = -1;
								Rect bounds;
								(bounds = new Rect(left)).left = 0;
								gameState = 0;
								startTween(left, bounds, 1, 0, 1000);
								Widget chosen = currentScreen.findById(5002);
								chosen.values[0] = value;
								chosen.left = startX;
								chosen.top = startY;
								bounds.setBounds(chosen.left, 186, chosen.width, chosen.height);
								startTween(chosen, bounds, 1, 0, 1000);
								break;
							}
							gameState = 0;
							changeScreen(536870917, 16384, 1);
							break;
						}
						case 19 : {
							if (pendingScreenId == 536870921) {
								resetSound();
								winnerSlot = currentSlot;
								int[] order;
								// With exactly two ranked slots, loserSlot becomes whichever one
								// is not winnerSlot.
								if ((order = rankedSlots()).length == 2) {
									if (winnerSlot == order[0]) {
										loserSlot = order[1];
									} else {
										loserSlot = order[0];
									}
								}
								waitForKey(1000);
								break;
							}
							gameState = 0;
							break;
						}
						case 20 :
							if (pendingScreenId == 536870921) {
								resetSound();
								loserSlot = currentSlot;
								waitForKey(1000);
								break;
							}
							gameState = 0;
							break;
						case 22 : {
							gameState = 0;
							pendingSound = -7;
							Widget curtain;
							if ((curtain = currentScreen.findById(100000000)) != null && curtain.top < 0) {
								pauseHintTimer();
								Rect cover = currentScreen.findById(100000000);
								target.copyFrom(cover);
								target.top += 1000;
								cover.top = -cover.height;
								startTween(cover, target, 1, 500, 500);
								break;
							}
							if (curtain != null && previousScreenId == 21) {
								resumeHintTimer();
								Widget anchor = currentScreen.findById(212);
								// move the widget to the anchor's slot, shifting the ones in between up
								for (int index = currentScreen.childCount - 1; index >= 0; index--) {
									if (currentScreen.children[index] == curtain) {
										while (index >= 0) {
											currentScreen.children[index] = currentScreen.children[index - 1];
											if (currentScreen.children[index - 1] == anchor) {
												currentScreen.children[index - 1] = curtain;
												break;
											}
											index--;
										}
										break;
									}
								}
								curtain.id = 303;
							}
							break;
						}
						case 23 :
						case 536870921 :
							gameState = 0;
							pendingSound = -6;
							break;
						case 48 :
							gameState = 0;
							// Replays the event deferred in pendingScreenId, pendingMask and
							// pendingFlags once the animations end.
							changeScreen(pendingScreenId, pendingMask, pendingFlags);
							break;
						case 49 :
							gameState = 0;
							changeScreen(nextLayer.type, pendingMask, 1);
							break;
						case 536870913 :
							if (pendingScreenId == 1073741826) {
								changeScreen(pendingScreenId, 67108864, 1);
								break;
							}
							gameState = 0;
							break;
						case 536870914 :
							if (pendingScreenId != 536870914) {
								previousScreenId = 536870914;
								changeScreen(pendingScreenId, 67109376, 1);
								break;
							}
							gameState = 0;
							break;
						case 536870915 : {
							if (currentScreen.findById(2255).width == 0) {
								Widget leftPanel = currentScreen.findById(300);
								Rect leftBounds;
								(leftBounds = new Rect(leftPanel)).offset(-45, 0);
								startTween(leftPanel, leftBounds, 1, 0, 300);
								Widget rightPanel = currentScreen.findById(301);
								Rect rightBounds;
								(rightBounds = new Rect(rightPanel)).offset(45, 0);
								startTween(rightPanel, rightBounds, 1, 0, 300);
								Widget message = currentScreen.findById(2255);
								Rect messageBounds;
								(messageBounds = new Rect(message)).offset(-45, 0);
								messageBounds.grow(90, 0);
								startTween(message, messageBounds, 1, 0, 300);
								break;
							}
							Widget input;
							if ((input = currentScreen.findById(2257)) != null && input.timerId != -1) {
								// The caret blink timer id is bumped past clipTimer and then past
								// musicTimer, so the blink does not share a slot with those
								// timers.
								if (input.timerId == clipTimer) {
									input.timerId++;
								}
								if (input.timerId == musicTimer) {
									input.timerId++;
								}
								Timers.setTimer(input.timerId, 0, 500, 41, false);
								Timers.resumeTimer(input.timerId);
							}
							gameState = 0;
							break;
						}
						case 536870916 : {
							gameState = 0;
							Rect top;
							if (cameraAvailable && currentScreen.getFocusedId() == 1000
									&& currentScreen.focused.id != 268435457
									&& (top = currentScreen.findById(300)) != null
									&& top.top > 72) {
								Rect bounds;
								(bounds = new Rect(top)).offset(0, -bounds.height);
								startTween(top, bounds, 1, 0, 300);
							}
							break;
						}
						case 536870917 : {
							Widget outcome;
							if ((outcome = currentScreen.findById(601)).left > 0) {
								Widget message = currentScreen.findById(2255);
								if (!finished) {
									message.top = 0;
									message.setBytes(ResourceArchive.selectNextRangeEntry());
									if (!isQuestion) {
										slotCanSkip[currentSlot] = false;
										BitFlags.setFlag(47);
										currentScreen.findById(2350).markFresh();
									} else {
										currentScreen.findById(2256).loadData(44);
										currentScreen.findById(601).values[0] = 54;
									}
									isQuestion = false;
								} else {
									message.top = 0;
									if (isQuestion) {
										message.setBytes(ResourceArchive.selectNextEntry());
									} else {
										message.setBytes(ResourceArchive.selectNextRangeEntry());
									}
								}
								if (message.lineCount <= 4) {
									message.alignWithin(message.parent, 32);
									message.parent.state = 0;
								} else {
									message.parent.state = 33554438;
								}
								layoutSlideIn(currentScreen);
								currentScreen.loadBitmaps(true);
								break;
							}
							gameState = 0;
							break;
						}
						case 536870919 :
							gameState = 0;
							if (pendingScreenId != 268435458) {
								if (countPlaying() != 0) {
									turnPoints = 0;
									changeScreen(14, 16432, 1);
									break;
								}
								changeScreen(536870920, 512, 1);
							}
							break;
						case 536870920 :
							gameState = 0;
							pendingSound = -8;
							break;
						case 1073741826 : {
							if (pendingScreenId == 1073741827) {
								changeScreen(1073741827, 0, 2);
								break;
							}
							if (pendingScreenId == 536870913) {
								changeScreen(536870913, 512, 1);
								break;
							}
							Widget input;
							if ((input = currentScreen.findById(2257)) != null && input.timerId != -1) {
								if (input.timerId == clipTimer) {
									input.timerId++;
								}
								if (input.timerId == musicTimer) {
									input.timerId++;
								}
								Timers.setTimer(input.timerId, 0, 500, 41, false);
								Timers.resumeTimer(input.timerId);
							}
							gameState = 0;
							break;
						}
						case 1073741827 :
							if (pendingScreenId == 1073741826) {
								previousScreenId = 1073741827;
								changeScreen(1073741826, 0, 2);
								break;
							}
							if (pendingScreenId == 536870913) {
								changeScreen(536870913, 512, 1);
								break;
							}
							gameState = 0;
							break;
						case 1073741829 :
							gameState = 0;
							if (pendingScreenId == 536870912) {
								previousScreenId = 1073741829;
								changeScreen(536870912, 2621512, 1);
							}
							break;
						default :
							gameState = stateBeforeTween;
							break;
					}
				}

				// tweensDone is set in the step after updateTweens reports no running tween. The
				// handlers above therefore run one step after the animations finish, and the full
				// screen is repainted then.
				if (!tweensDone && !updateTweens())
					tweensDone = true;
				if (tweensDone)
					dirtyRect.copyFrom(fullRect);
				currentScreen.dirtyFlags |= 0x30;
				if (BitFlags.isFlagSet(44)) {
					currentScreen.pollAction();
					break;
				}
				currentScreen.refreshChildren();
				break;
			case 12 :
				if (BitFlags.isFlagSet(40)) {
					gameState = 0;
					if (waitTimer != -1) {
						Timers.stopTimer(waitTimer);
						waitTimer = -1;
					}
					switch (currentScreen.type) {
						case 1 :
							changeScreen(2, 0, 2);
							break;
						case 2 :
							changeScreen(3, 8192, 1);
							pendingSound = -3;
							break;
						case 3 :
							stopMusic();
							gameState = 0;
							changeScreen(1073741824, 0, 1);
							break;
						case 6 :
							changeScreen(1073741825, 268959744, 2);
							break;
						case 14 :
							changeScreen(16, 17008, 1);
							break;
						case 19 : {
							int[] order;
							// A tie at the back only counts with more than two slots. With exactly
							// two, a back tie is already the front tie.
							if ((order = rankedSlots()).length > 2
									&& slotScores[order[order.length - 2]] == slotScores[order[order.length - 1]]) {
								changeScreen(20, 5242928, 1);
								break;
							}
							changeScreen(536870921, 16896, 1);
							break;
						}
						case 20 :
							changeScreen(536870921, 16896, 1);
							break;
						case 536870913 :
							closeMenu(currentScreen);
							currentScreen.setLabels(53, 35, 36);
							break;
						case 536870914 :
							closeMenu(currentScreen);
							currentScreen.setLabels(countActive() > 1 ? 47 : -1, 35, 54);
							break;
						default :
							break;
					}
					break;
				}
				currentScreen.refreshChildren();
				break;
			default :
				break;
		}
		// The guard is released only after the switch, so anything called from within the switch
		// that re-enters returns at once. A queued sound plays once and is cleared. Otherwise bit
		// 58 replays loopSoundId.
		stepping = false;
		if (pendingSound != -1) {
			playSoundEffect(pendingSound);
			pendingSound = -1;
		} else if (BitFlags.isFlagSet(58)) {
			playSoundEffect(loopSoundId);
		}

		// stop the music once the current track has played long enough
		if (musicTimer != -1) {
			switch (lastSoundId) {
				case -9 :
					if (Timers.timers[musicTimer][0] > 12500) {
						stopMusic();
					}
					break;
				case -8 :
					if (Timers.timers[musicTimer][0] > 14500) {
						stopMusic();
					}
					break;
				case -7 :
					if (Timers.timers[musicTimer][0] > 3500) {
						stopMusic();
					}
					break;
				case -6 :
					if (Timers.timers[musicTimer][0] > 5800) {
						stopMusic();
					}
					break;
				case -5 :
					if (Timers.timers[musicTimer][0] > 12000) {
						stopMusic();
					}
					break;
				case -4 :
					if (Timers.timers[musicTimer][0] > 12500) {
						stopMusic();
					}
					break;
				case -3 :
					if (Timers.timers[musicTimer][0] > 9100) {
						stopMusic();
					}
					break;
				case -2 :
					if (Timers.timers[musicTimer][0] > 11000) {
						stopMusic();
					}
					break;
				case 0 :
					if (Timers.timers[musicTimer][0] > 8000) {
						stopMusic();
					}
					break;
				default :
					break;
			}
		}

		// The clip timer is dropped after 1500 ms, except under command 536870916. The player is
		// stopped for sound ids 2 and up other than 3.
		if (clipTimer != -1 && clipTimer != -1 && Timers.timers[clipTimer][0] > 1500
				&& lastSoundId != 3) {
			if (currentScreen.type != 536870916) {
				Timers.stopTimer(clipTimer);
				clipTimer = -1;
			}
			if (lastSoundId >= 2 && lastSoundId != 3) {
				try {
					musicPlayer.stop();
				} catch (MediaException ex) {
					;
				}
			}
		}
	}



    public GameCanvas() {
        resetState();
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        setFullScreenMode(true);
        new Thread(this).start();
    }

    /**
     * Leaves overlayVisible, progressOnly, countdownInterrupted, currentScreen and the loaded images
     * and archives untouched. waitTimer ends at 0 because of the later assignment.
     */
    private static final void resetState() {
        repeatTimer = 0;
        gameState = 2;
        paused = false;
        inputMode = 0;
        lastDrawTime = 0;
        pendingSound = -1;
        loopSoundId = -1;
        lastSoundId = 0;
        playerStarted = false;
        musicTimer = -1;
        pauseStart = 0;
        cameraAvailable = false;
        loadingFlag = false;
        landscapeCamera = false;
        inputEnabled = false;
        hideTime = 0;
        hiddenTime = 0;
        loadCount = 0;
        hintsOn = false;
        soundOn = true;
        bankIndex = 0;
        isQuestion = false;
        altKeys = false;
        finished = false;
        prefillOwnLists = false;
        frameCount = 0;
        currentTime = 0;
        tweenStartTime = 0;
        wheelIcon = -1;
        painting = false;
        fontIndex = 0;
        fontImage = 0;
        waitTimer = -1;
        tweensDone = false;
        hintTimer = -1;
        fontIndex = 0;
        fontImage = 0;
        stateBeforeTween = 0;
        stepping = false;
        menuChoice = -1;
        listChoice = -1;
        pendingScreenId = -1;
        previousScreenId = -1;
        pendingMask = 0;
        pendingFlags = -1;
        pictureId = 0;
        turnPoints = 0;
        entrySeconds = 0;
        forfeitIndex = -1;
        currentSlot = -1;
        winnerSlot = -1;
        loserSlot = -1;
        waitTimer = 0;
        tweensDone = false;
        heldTimer = -1;
    }

    public final void keyPressed(int keyCode) {
        if (!overlayVisible) {
            BitFlags.setFlag(mapKey(keyCode));
            if (keyCode != 0) {
                BitFlags.setFlag(40);
            }
        }
    }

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
            case Canvas.KEY_POUND:
                return 11;
            case Canvas.KEY_STAR:
                return 10;
            default:
                // Number keys 2/4/5/6/8 act as a directional pad
                if (altKeys) {
                    switch (keyCode) {
                        case Canvas.KEY_NUM2:
                            return 12;
                        case Canvas.KEY_NUM4:
                            return 14;
                        case Canvas.KEY_NUM5:
                            return 18;
                        case Canvas.KEY_NUM6:
                            return 15;
                        case Canvas.KEY_NUM8:
                            return 13;
                        default:
                            break;
                    }
                }
                if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                    return keyTable[keyCode - Canvas.KEY_NUM0];
                }
                return -1;
        }
    }

    public final void onStart() {
        debugLog += "start";
        if (!cameraShown) {
            if (paused) {
                paused = false;
                // Set again while it is shown, the canvas would be hidden after it is shown (so the
                // emulator does), and the loop would stay stopped.
                if (!isShown()) Display.getDisplay(cMIDlet.instance).setCurrent(this);
                if (currentScreen != null) {
                    currentScreen.dirtyFlags = 0xFF;
                }
            }
            repaint();
        }
    }

    public final void onPause() {
        debugLog += "pause";
        if (!cameraShown) {
            paused = true;
        }
    }

    public final void collectGarbage() {
        System.gc();
    }

    public final void run() {
        if (gameState == 1) {
            try {
                loadResources(-1);
            } catch (Exception e) {
            }
            changeScreen(pendingScreenId, 0, 1);
            try {
                Thread.sleep(0L);
            } catch (InterruptedException e) {
            }
            return;
        }
        tweenStartTime = System.currentTimeMillis();
        frameCount = 0L;
        while (gameState != 0xFF) {
            if (repeatTimer > 0) {
                repeatTimer--;
            }
            // A player exists and no frame has started for over two seconds
            if (musicPlayer != null && System.currentTimeMillis() - lastDrawTime > 2000L) {
                debugLog += "force";
                if (currentScreen != null && (Widget.timedOut && currentScreen.type == 536870918 || currentScreen.type == 536870917)) {
                    VolumeControl control = (VolumeControl) musicPlayer.getControl("VolumeControl");
                    control.setLevel(0);
                }
                if (lastSoundId != 0 && musicTimer != -1) {
                    Timers.stopTimer(musicTimer);
                    musicTimer = -1;
                }
                // When lastSoundId is 0, the stalled time is added to Timers.pausedTime.
                if (lastSoundId == 0) {
                    Timers.pausedTime += System.currentTimeMillis() - lastDrawTime;
                }
                if (lastSoundId != -2 && lastSoundId != 0) {
                    try {
                        musicPlayer.stop();
                    } catch (MediaException e) {
                    }
                }
                if (lastSoundId < -5) {
                    if (musicTimer != -1) {
                        Timers.stopTimer(musicTimer);
                        musicTimer = -1;
                    }
                    playSoundEffect(lastSoundId);
                    Timers.pausedTime += System.currentTimeMillis() - lastDrawTime;
                }
                if (currentScreen != null) {
                    currentScreen.dirtyFlags = 0xFF;
                    // Panel rebuild runs only while heldTimer is still -1. Once a timer id is taken
                    // it is not repeated. Widget 250 must exist on this screen, and 251 is consulted
                    // only when 250 has no timer.
                    if (currentScreen.type == 536870918 && heldTimer == -1) {
                        countdownInterrupted = true;
                        Widget w = currentScreen.findById(250);
                        if (w.timerId == -1) {
                            w = currentScreen.findById(251);
                            if (w.timerId != -1) {
                                heldTimer = w.timerId;
                            }
                        } else {
                            heldTimer = w.timerId;
                        }
                        if (heldTimer != -1) {
                            for (int id = 350; id <= 355; id++) {
                                w = currentScreen.findById(id);
                                if (w != null) {
                                    currentScreen.removeChild(w);
                                }
                            }

                            w = currentScreen.findById(268435461);
                            if (w != null) {
                                currentScreen.removeChild(w);
                            }
                            for (int k = 0; k < tweenTargets.length; k++) {
                                tweenTargets[k] = null;
                            }
                            buildPanel(123, false);
                        }
                    }
                }
            }
            if (painting) {
                continue;
            }
            if (!paused) {
                try {
                    lastDrawTime = System.currentTimeMillis();
                    Timers.updateTimers();

                    BitFlags.saveFlags();
                    BitFlags.setFlag(45);
                    if (BitFlags.anyFlagSet() || gameState != 0) {
                        dirtyRect.setSizeIfValid(0, 0);

                        stepState();
                        if (BitFlags.isFlagSet(45)) {
                            dirtyRect.union(fullRect);
                        }

                        if (!dirtyRect.isEmpty()) {
                            repaint();
                            serviceRepaints();
                        }
                        BitFlags.resetFlags(2);
                    }
                    try {
                        if (System.currentTimeMillis() < lastDrawTime) {
                            lastDrawTime = System.currentTimeMillis();
                        }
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
        painting = true;
        // images[125], when present, is an offscreen buffer. It is copied with a full-screen clip
        // at the top left, and the caller's clip is then restored.
        Graphics g = images[125] != null ? images[125].getGraphics() : graphics;
        if (progressOnly) {
            drawStatusBar(g);

            if (g != graphics) {
                scratchRect.readClip(graphics);
                graphics.setClip(0, 0, 176, 220);
                graphics.drawImage(images[125], 0, 0, Graphics.TOP | Graphics.LEFT);
                scratchRect.applyClip(graphics);
            }
            painting = false;
        } else {
            dirtyRect.applyClip(g);
            render(g);

            if (overlayVisible) {
                drawStatusBar(g);
            }

            if (g != graphics) {
                scratchRect.readClip(graphics);
                graphics.setClip(0, 0, 176, 220);
                graphics.drawImage(images[125], 0, 0, Graphics.TOP | Graphics.LEFT);
                scratchRect.applyClip(graphics);
            }
            painting = false;
            screenRect.applyClip(graphics);
            dirtyRect.inset(-1, -1).drawOutline(graphics, 0xFF00);

            if (musicTimer != -1) {
                debugLog = "" + Timers.timers[musicTimer][0] + ":" + Timers.timers[musicTimer][1];
            } else {
                debugLog = "null";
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
        int startX = 176 - textWidth(data, 514) >> 1;
        drawText(data,
                0, data.length, startX, 209, g, 514);

        clip.applyClip(g);
    }

    public static final void forceRepaint() {
        progressOnly = true;
        cMIDlet.canvas.repaint();
        cMIDlet.canvas.serviceRepaints();
        progressOnly = false;
    }

    public static final void setOverlay(boolean val) {
        overlayVisible = val;
        dirtyRect.union(footerRect);
    }

    public final void hideNotify() {
        Timers.pauseAll();
        // hideTime records when the canvas was hidden, and showNotify measures the hidden time
        // from it.
        hideTime = System.currentTimeMillis();
        painting = false;
        paused = true;
        debugLog += "h1";
        if (musicPlayer != null && musicPlayer == currentPlayer && musicPlayer.getState() == Player.STARTED) {
            try {
                musicPlayer.stop();
                debugLog += "x";
            } catch (MediaException e) {
            }
        } else {
            stopMusic();
        }
    }

    public final void showNotify() {
        dirtyRect.union(fullRect);
        if (hideTime != 0L) {
            hiddenTime = System.currentTimeMillis() - hideTime;
            hideTime = 0L;
        }
        // The hidden time replaces Timers.pausedTime instead of adding to it, and is added to
        // tweenStartTime. This is set before resumeAll.
        if (hiddenTime != 0L) {
            Timers.pausedTime = hiddenTime;
            tweenStartTime += hiddenTime;
            hiddenTime = 0L;
        }
        Timers.resumeAll();
        if (currentScreen != null) {
            currentScreen.dirtyFlags = 0xFF;
            // Same rebuild as the stall handling in run. Widget 250 must exist, and the rebuild
            // runs only while heldTimer is -1.
            if (currentScreen.type == 536870918 && heldTimer == -1) {
                Widget w = currentScreen.findById(250);
                if (w.timerId == -1) {
                    w = currentScreen.findById(251);
                    if (w.timerId != -1) {
                        heldTimer = w.timerId;
                    }
                } else {
                    heldTimer = w.timerId;
                }
                if (heldTimer != -1) {
                    for (int id = 350; id <= 355; id++) {
                        w = currentScreen.findById(id);
                        if (w != null) {
                            currentScreen.removeChild(w);
                        }
                    }

                    w = currentScreen.findById(268435461);
                    if (w != null) {
                        currentScreen.removeChild(w);
                    }
                    for (int k = 0; k < tweenTargets.length; k++) {
                        tweenTargets[k] = null;
                    }
                    buildPanel(123, false);
                }
            }
        }
        painting = false;
        paused = false;
        debugLog += "s1";

        if (musicPlayer != null) {
            try {
                if (musicPlayer == currentPlayer && currentScreen.type != 536870918) {
                    stopMusic();
                    loopSoundId = -1;
                    playSoundEffect(lastSoundId);
                }
            } catch (Exception ex) {
            }
        }
    }
}
