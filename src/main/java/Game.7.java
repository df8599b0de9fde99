/*
 * Holds the game's shared state as static fields and builds every menu and game screen from a
 * numeric screen id. Images, text tables, layout rectangles, settings and eight per-player slots
 * are read and written by the screen builders, so the order in which screens are shown matters.
 * createScreen either reuses the current screen or makes a new one, optionally moves widget 999
 * across, then adds widgets and soft keys for the id. It then tells the outgoing screen to leave,
 * chooses whether the new screen animates, and marks the whole display dirty. Several branches
 * read previousScreen, mode, the player arrays or widgets built by an earlier screen.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class Game extends Canvas implements Runnable, PlayerListener {
   public static boolean controllerMode = false;
   public static boolean initialized = false;
   private static long lastTickTime = 0L;
   private static final Random random = new Random();
   /**
    * Indexed in parallel with imageSizes: slot n of each array belongs to the same image, 98
    * slots in both.
    */
   public static Image[] images = new Image[98];
   public static final int[][] imageSizes = new int[98][2];
   public static Resources strings;
   private static Resources bankArchive;
   public static Resources imageArchive;
   public static Resources[] blocks;
   public static Resources resourceTable;
   public static MenuScreen currentScreen = null;
   /**
    * The content area is 281 high and the soft-key strip starts at y 281 with height 18, so
    * together they fill the 299-high screenArea.
    */
   public static final Rect contentArea = new Rect(0, 0, 240, 281);
   public static final Rect screenArea = new Rect(0, 0, 240, 299);
   public static final Rect softkeyArea = new Rect(0, 281, 240, 18);
   public static final Rect dialogArea = new Rect(17, 62, 206, 152);
   /**
    * One shared scratch rectangle, so a caller must not expect its contents to survive another
    * user.
    */
   public static Rect tempRect = new Rect();
   public static boolean cameraAvailable = true;
   public static boolean soundEnabled = false;
   public static boolean hintsEnabled = true;
   /**
    * Starts at -1 and is used as an index into blocks when an entry text is loaded.
    */
   public static int selectedIndex = -1;
   public static boolean bonusMode = false;
   public static boolean gameFinished = false;
   public static boolean[] hintPending;
   /**
    * These six arrays are parallel tables of eight player slots, one index per slot; the board
    * screens make one button per slot in this order.
    */
   private static byte[][] playerNames = new byte[8][];
   private static int[] playerAvatars = new int[8];
   private static int[] playerScores = new int[8];
   private static boolean[] playerDone = new boolean[8];
   private static boolean[] playerActive = new boolean[8];
   private static boolean[] playerPlayed = new boolean[8];
   public static byte[] buffer;
   public static byte[] dataBuffer;
   public static byte timeLimit;
   /**
    * Used directly as an index into the board's buttons and into playerDone, so it must be 0..7
    * whenever those screens are built.
    */
   public static int currentPlayer = -1;
   /**
    * The losing-board screen leaves this slot out when it shows the players tied on the last
    * ranking entry's score.
    */
   public static int winnerIndex = -1;
   public static int loserIndex = -1;
   public static Player musicPlayer;
   private static int musicTrack;
   /**
    * previousScreen is compared by several builders to pick text or layout, and one branch
    * overwrites it; nextScreenId is cleared or preset by the board and spinner screens.
    */
   public static int pendingScreen = -1;
   private static int nextScreenId = -1;
   private static int previousScreen = -1;
   /**
    * Receives mode just before screen 11 switches mode to 10.
    */
   private static int savedMode;
   public static int reelSymbol = -1;
   /**
    * createScreen unions the full screen into this after every build.
    */
   public static Rect dirtyRegion = new Rect(0, 0, 0, 0);
   /**
    * Set to 1 by the splash, 0 by screen 3 and 10 by screen 11, with the earlier value kept in
    * savedMode in that last case.
    */
   public static int mode = 2;

   /**
    * Builds and returns the screen for screenId; origin is not read here. Flag 2 reuses
    * currentScreen by renaming it, skips the leave call and turns animation off. Flag 16 moves
    * widget 999 from the old screen and makes the old screen leave with 5 instead of 1. Flag 32
    * also turns animation off. Flags 2 and 16 both dereference currentScreen, so it must be set
    * before either is used.
    */
   private static final MenuScreen createScreen(int screenId, int origin, int flags) {
      System.out.println(screenId);
      MenuScreen screen;
      // Reusing keeps every widget already on the screen, and the branches below add to them or
      // change them in place.
      if((flags & 2) != 0) {
         (screen = currentScreen).id = screenId;
      } else {
         screen = new MenuScreen(screenId);
      }

      // carry the widget 999 over from the previous screen
      Widget carried;
      // Widget 999 is taken out of its sibling chain by joining its two neighbours. The owning
      // screen's or parent's count is then lowered so it matches the chain before the widget is
      // added to the new screen.
      if((flags & 16) != 0 && (carried = currentScreen.findWidget(999)) != null) {
         carried.prev.next = carried.next;
         carried.next.prev = carried.prev;
         if(carried.screen != null) {
            carried.screen.widgetCount--;
         } else {
            carried.parent.childCount--;
         }

         screen.add(carried);
      }

      Rect rect = new Rect();
      switch(screenId) {
         case 1: {
            rect.setSize(240, 299);
            rect.setPosition(0, 0);
            Widget splash;
            (splash = Widget.createImage(screen, rect, -1)).frames = new int[5];
            splash.frames[0] = packItem(70, 0, 0);
            splash.frames[1] = packItem(536870982, 120, 0);
            splash.frames[2] = packItem(268435526, 0, 140);
            splash.frames[3] = packItem(805306438, 120, 140);
            splash.frames[4] = packItem(72, 21, 70);
            screen.add(splash);
            // Screen 1 is the only branch here that sets mode 1; the 3000 timer is its only exit
            // path shown.
            startPageTimer(3000);
            mode = 1;
            break;
         }
         case 2: {
            Rect bar = new Rect(0, 243, 240, 41);
            Widget panel = Widget.createContainer(screen, bar, 2, -1);
            screen.add(panel);
            bar.set(0, 0, 240, 41);
            Widget background = Widget.createImage(screen, bar, 71);
            panel.addChild(background);
            // The background is pushed left by half its width and then animated toward bar, which
            // still holds its creation rectangle (0, 0, 240, 41), so it slides back into place.
            background.translate(-background.width >> 1, 0);
            animate(background, bar, 1, 0, 512);
            byte[] text = strings.getEntry(9);
            bar.setSize(-1, fontHeight(94));
            bar.alignTo(panel, 48);
            Widget label;
            (label = Widget.createLabel(screen, bar, text, 4, 94)).id = 2255;
            panel.addChild(label);
            // The label is moved the same way, and bar now holds the position alignTo gave it,
            // which becomes its animation target.
            label.setPosition(-label.width >> 1, label.y);
            animate(label, bar, 1, 0, 512);
            screen.add(panel);
            screen.setSoftkeys(30, -1, 31);
            // bar keeps the panel's full rectangle, then the panel is collapsed to zero width and
            // aligned in screenArea. It grows back to the saved size over the same span as its
            // children.
            bar.copyFrom(panel);
            panel.width = 0;
            panel.alignTo(screenArea, 16);
            animate(panel, bar, 1, 0, 512);
            break;
         }
         case 3:
            releaseImages(1);
            mode = 0;
            buildMenu(screen);
            break;
         case 4: {
            // The message shown depends on the current sound setting: text 10 when on, 9 when off.
            // Screen 5 does the same for hints with 14 and 13.
            int textId = soundEnabled?10:9;
            buildPlayScreen(screen, 7, textId, 12);
            screen.setSoftkeys(30, -1, 31);
            break;
         }
         case 5: {
            int textId = hintsEnabled?14:13;
            buildPlayScreen(screen, 8, textId, 12);
            screen.setSoftkeys(30, -1, 31);
            break;
         }
         case 6: {
            byte[] text;
            // Coming from screen 4 means the sound choice was just made; any other origin is
            // treated as the hints choice.
            if(previousScreen == 4) {
               text = soundEnabled?strings.getEntry(11):strings.getEntry(12);
            } else {
               text = hintsEnabled?strings.getEntry(15):strings.getEntry(16);
            }

            // Writes into the first child of widget 802 on currentScreen rather than building
            // anything, so this id only works on top of a screen that already has that widget.
            currentScreen.findWidget(802).children[0].setText(text);
            startPageTimer(2000);
            break;
         }
         case 7:
            buildPlayScreen(screen, 0, 1, 1);
            screen.setSoftkeys(-1, -1, 34);
            break;
         case 8:
            buildPlayScreen(screen, 57, 58, 4);
            screen.setSoftkeys(-1, -1, 34);
            break;
         case 9:
            buildPlayScreen(screen, 59, 60, 4);
            screen.setSoftkeys(-1, -1, 34);
            break;
         case 10:
            buildPlayScreen(screen, 28, 29, 4);
            screen.setSoftkeys(30, -1, 31);
            break;
         case 11:
            prepareScreen(screen);
            // savedMode must be taken before mode changes, or the previous mode is lost.
            savedMode = mode;
            mode = 10;
            break;
         case 12:
            buildPlayScreen(screen, 4, 5, 1);
            screen.setSoftkeys(45, -1, 52);
            break;
         case 13:
            buildInfoScreen(screen);
            screen.setSoftkeys(-1, 40, 34);
            break;
         case 19:
         case 20:
            // Screens 19 and 20 clear nextScreenId and then share the board layout with 14.
            nextScreenId = -1;
            // falls through
         case 14: {
            Widget board;
            (board = Widget.createContainer(screen, contentArea, 128, packItem(47, 0, 13))).tag = 10128;
            int[] frames = new int[4];
            rect.set(50, 27, 190, 254);
            int[] ranking = rankPlayers();
            // Maps each of the eight slots to the value shifted into the top bits of its board
            // frame; each slot's position comes from resource int lists 10 and 11 at the same
            // index.
            int[] slotOrder = {0, 4, 5, 2, 3, 7, 6, 1};
            for(int i = 0; i < 8; i++) {
               frames[2] = packItem(48 + (slotOrder[i] << 28), resourceTable.getInts(10)[i], resourceTable.getInts(11)[i]);
               byte[] name;
               // Screen 14 fills active players. Screen 19 fills every slot tied with ranking[0]'s
               // score. Screen 20 fills slots tied with the last ranking entry's score, leaving
               // out winnerIndex. All other slots get no avatar and no name.
               if(screen.id == 14 && playerActive[i] || screen.id == 19 && playerScores[i] == playerScores[ranking[0]]
                     || screen.id == 20 && playerScores[i] == playerScores[ranking[ranking.length - 1]] && i != winnerIndex) {
                  // Offsets are relative to rect, so subtracting rect's corner puts the avatar at
                  // screen (135, 185): with rect at (50, 27) the frame offset is (85, 158).
                  frames[3] = packItem(playerAvatars[i], 135 - rect.x, 185 - rect.y);
                  name = ellipsize(playerNames[i], 94, 64);
               } else {
                  frames[3] = -1;
                  name = null;
               }

               // Each button gets its label at packId(87, 228), relative to rect, which is screen
               // position (137, 255).
               board.addChild(Widget.createButton(screen, i, rect, name, packId(137 - rect.x, 255 - rect.y), 94, 1, frames));
            }

            screen.add(board);
            switch(screen.id) {
               case 14:
                  // Screen 14 selects the current player. Screen 19 selects the first ranking
                  // entry. Screen 20 selects the last entry, or the one before it when that player
                  // is winnerIndex, which needs at least two ranked entries.
                  board.selected = board.children[currentPlayer];
                  break;
               case 19:
                  board.selected = board.children[ranking[0]];
                  break;
               case 20:
                  if(winnerIndex != ranking[ranking.length - 1]) {
                     board.selected = board.children[ranking[ranking.length - 1]];
                  } else {
                     board.selected = board.children[ranking[ranking.length - 2]];
                  }
                  break;
               default:
                  break;
            }

            // The box is placed at the same (135, 185) spot as the avatar frames.
            Widget highlight = Widget.createBox(screen, new Rect(135, 185, 88, 66), 16711935);
            screen.add(highlight);
            highlight.id = 300;
            rect.setSize(118, 93);
            // The panel's bottom edge sits on the soft-key strip at y 281 - 93 = 188, and it
            // starts 15 pixels left of the screen edge.
            rect.setPosition(-15, 281 - rect.height);
            Widget titlePanel = Widget.createContainer(screen, rect, 256, 23);
            rect.set(21, 29, 86, 58);
            Widget titleImage = Widget.createImage(screen, rect, 536870937);
            titlePanel.addChild(titleImage);
            byte[] title = null;
            switch(screen.id) {
               case 14:
                  title = strings.getEntry(37);
                  break;
               case 19:
                  title = strings.getEntry(38);
                  title = concat(title, " 1".getBytes());
                  title = concat(title, (new String(strings.getEntry(101))).toUpperCase().getBytes());
                  break;
               case 20: {
                  title = strings.getEntry(38);
                  // The place is the losing player's slotRank plus one, raised by one more when
                  // the first two ranking entries tie. For example slotRank 2 gives place 3, or 4
                  // on a tie, and 4 takes the default suffix. This reads ranking[1], so at least
                  // two entries are needed.
                  int place = slotRank(ranking, ranking[ranking.length - 1]) + 1;
                  if(playerScores[ranking[0]] == playerScores[ranking[1]]) {
                     ++place;
                  }

                  title = concat(title, (new StringBuffer()).append(" ").append(place).toString().getBytes());
                  // Places 2 and 3 have their own suffix text; every other place uses entry 104.
                  switch(place) {
                     case 2:
                        title = concat(title, (new String(strings.getEntry(102))).toUpperCase().getBytes());
                        break;
                     case 3:
                        title = concat(title, (new String(strings.getEntry(103))).toUpperCase().getBytes());
                        break;
                     default:
                        title = concat(title, (new String(strings.getEntry(104))).toUpperCase().getBytes());
                        break;
                  }
                  break;
               }
               default:
                  break;
            }

            // Sized to the title's measured width plus one pixel and to the height lookup gives
            // for 94, then aligned to the title image.
            rect.setSize(textWidth(title, 94) + 1, fontHeight(94));
            rect.alignTo(titleImage, -2147483600);
            rect.x += 2;
            if(screen.id != 14) {
               // Titles on screens 19 and 20 carry a place number and sit 14 right and 8 up from
               // the screen 14 title.
               rect.translate(14, -8);
            }

            titlePanel.addChild(Widget.createLabel(screen, rect, title, 1, 94));
            screen.add(titlePanel);
            titlePanel.id = 211;
            // With x at -15 and width 118, the panel ends at x -133, fully off the left edge.
            titlePanel.translate(-titlePanel.width, 0);
            if(screen.id == 14) {
               byte[] roundLabel = strings.getEntry(105);
               rect.setSize(textWidth(roundLabel, 95) + 1, fontHeight(95));
               // Right-aligned with a 3-pixel margin: a 40-wide label gets x 197.
               rect.setPosition(240 - rect.width - 3, 2);
               screen.add(Widget.createLabel(screen, rect, roundLabel, 1, 95));
               int total;
               // The round counts players already done: 4 players with 3 left gives round 2 and
               // the text "2/4".
               int round = (total = playerCount()) - playersLeft() + 1;
               byte[] roundText = (new StringBuffer()).append(round).append("/").append(total).toString().getBytes();
               rect.translate(0, rect.height + 2);
               rect.setSize(textWidth(roundText, 94) + 1, fontHeight(94));
               rect.setPosition(240 - rect.width - 3, rect.y);
               screen.add(Widget.createLabel(screen, rect, roundText, 1, 94));
            }

            if(screen.id == 14) {
               screen.setSoftkeys(37, -1, 52);
            } else {
               screen.setSoftkeys(38, -1, -1);
            }
            break;
         }
         case 15: {
            if(previousScreen == 1073741829) {
               prepareScreen(screen);
            }

            int textId = 90;
            // Text 91 replaces 90 when the player came from the board with a top score of zero, or
            // from screens 536870914, 1073741829 or 22.
            if(previousScreen == 14 && playerScores[rankPlayers()[0]] == 0 || previousScreen == 536870914 || previousScreen == 1073741829 || previousScreen == 22) {
               textId = 91;
            }

            buildPlayScreen(screen, -1, textId, 4);
            screen.setSoftkeys(30, -1, 31);
            break;
         }
         case 16: {
            prepareScreen(screen);
            screen.add(createHeader(screen));
            rect.setSize(240, 93);
            rect.setPosition(0, 281 - rect.height);
            Widget panel = Widget.createContainer(screen, rect, 64, -1);
            rect.setSize(118, 93);
            rect.setPosition(0, 0);
            int[] frames;
            (frames = new int[3])[0] = packItem(536870937, 21, 29);
            frames[2] = 23;
            byte[] leftText = strings.getEntry(41);
            // The label x centres the text in an 86-wide area after a 15 inset, plus 8. A 40-wide
            // text gives 15 + 23 + 8 = 46. The y centres fontHeight(94) in 58 rows below 21, plus 8.
            Widget leftButton = Widget.createButton(screen, 211, rect, leftText, packId(15 + (86 - textWidth(leftText, 94) >> 1) + 8, 21 + (58 - fontHeight(94) >> 1) + 8), 94, 3, frames);
            panel.addChild(leftButton);
            panel.selected = leftButton;
            // The left button starts shifted left by its own width, and the right button below
            // starts shifted right by its own width.
            leftButton.translate(-leftButton.width, 0);
            rect.setSize(118, 93);
            rect.setPosition(panel.width - rect.width, 0);
            // The right frame mirrors the left one: 118 - 15 - 86 - 6 = 11.
            frames[0] = packItem(25, rect.width - 15 - 86 - 6, 31);
            frames[2] = 24;
            byte[] rightText = strings.getEntry(42);
            // The label x is right-aligned inside the 86-wide area: a 40-wide text gives 118 - 15
            // - 63 - 5 = 35.
            Widget rightButton = Widget.createButton(screen, 210, rect, rightText, packId(rect.width - 15 - (86 + textWidth(rightText, 94) >> 1) - 5, 21 + (58 - fontHeight(94) >> 1) + 8), 94, 3, frames);
            panel.addChild(rightButton);
            rightButton.translate(rightButton.width, 0);
            screen.add(panel);
            screen.focused = panel;
            screen.setSoftkeys(41, -1, 42);
            break;
         }
         case 18: {
            Rect frameRect = new Rect(screenArea);
            screen.add(Widget.createBox(screen, frameRect, 10896));
            frameRect.setSize(233, 218);
            // The 233 by 218 board is centred on the full screen, and the three animations below
            // are placed from its x.
            frameRect.centerIn(screenArea);
            Widget board = Widget.createImage(screen, frameRect, 49);
            screen.add(board);
            rect.setSize(71, 192);
            rect.setPosition(frameRect.x - 1, 28);
            int[] leftFrames;
            (leftFrames = new int[2])[0] = -1;
            leftFrames[1] = 52;
            Widget leftAnimation;
            (leftAnimation = Widget.createAnimation(screen, rect, 2, leftFrames, 300, 50)).play();
            screen.add(leftAnimation);
            rect.setSize(71, 192);
            rect.setPosition(162 + frameRect.x, 29);
            int[] rightFrames;
            (rightFrames = new int[2])[0] = -1;
            rightFrames[1] = 536870964;
            Widget rightAnimation;
            (rightAnimation = Widget.createAnimation(screen, rect, 2, rightFrames, 300, 51)).play();
            screen.add(rightAnimation);
            rect.setSize(82, 30);
            rect.setPosition(frameRect.x + 62 + 14, -1);
            int[] topFrames;
            (topFrames = new int[2])[0] = -1;
            topFrames[1] = 53;
            Widget topAnimation;
            (topAnimation = Widget.createAnimation(screen, rect, 2, topFrames, 300, 52)).play();
            screen.add(topAnimation);
            rect.set(10, 10, 215, 215);
            // shuffle the frames 54..60 into random slots
            int[] order = new int[7];
            boolean[] taken = new boolean[7];
            // For each value 54 + i, the code picks the pick-th still-free slot, so each of the
            // seven slots gets exactly one value. Pick must be below the free count, 7 - i.
            // Example: picks 2 then 2 put 54 in slot 2, then 55 in slot 3, because slot 2 is
            // taken.
            for(int i = 0; i < 7; i++) {
               int pick = mod(7 - i);
               int skipped = 0;
               int free = 0;
               for(int slot = 0; slot < 7; slot++) {
                  if(!taken[slot]) {
                     free++;
                     if(pick == free - 1) {
                        taken[slot] = true;
                        order[slot] = 54 + i;
                        break;
                     }
                  }
               }
            }

            Widget sequence;
            (sequence = Widget.createFrameSequence(screen, rect, 0, order, resourceTable.getEntry(0), 50)).id = 5003;
            screen.add(sequence);
            rect.set(-31, 0, 31, 31);
            Widget cursor;
            (cursor = Widget.createImage(screen, rect, 54)).id = 5002;
            screen.add(cursor);
            rect.set(frameRect.x + 93, 207, 49, 22);
            screen.add(Widget.createImage(screen, rect, 50));
            rect.set(board.x + 14 + 5, board.y + 59, 195, 56);
            screen.add(Widget.createImage(screen, rect, 51));
            rect.set(-130, 241, 130, 39);
            Widget banner = Widget.createImage(screen, rect, 46);
            screen.add(banner);
            banner.id = 5000;
            screen.setSoftkeys(-1, -1, 32);
            break;
         }
         case 21:
            buildPlayScreen(screen, -1, 89, 4);
            screen.setSoftkeys(53, -1, 54);
            break;
         case 22: {
            prepareScreen(screen);
            // Widget 300 comes from whatever prepareScreen built, and it is moved as the header
            // below.
            Rect header = screen.findWidget(300);
            rect.setSize(124, 148);
            rect.alignTo(screenArea, 16);
            rect.y = 89;
            Widget logo;
            (logo = Widget.createImage(screen, rect, -1)).frames = new int[3];
            logo.frames[0] = packItem(73, 0, 0);
            logo.frames[1] = packItem(536870985, 62, 0);
            logo.frames[2] = packItem(75, 38, 55);
            screen.add(logo);
            screen.focused = logo;
            logo.id = 302;
            // The logo is raised by its own vertical offset, and the intro widgets below are
            // raised by the same shift.
            int shift = logo.getOffsetY();
            logo.y -= shift;
            if(previousScreen != 21) {
               // Without the intro, the header's bottom is placed at y 265 and the logo sits
               // directly above it.
               header.y = 265 - header.height;
               logo.y = header.y - logo.height;
               Widget anchor = screen.findWidget(212);
               // move the logo in the draw order to just before the anchor widget
               for(int i = screen.widgetCount - 1; i >= 0; i--) {
                  if(screen.widgets[i] == logo) {
                     while(true) {
                        if(i < 0) {
                           break;
                        }

                        screen.widgets[i] = screen.widgets[i - 1];
                        if(screen.widgets[i - 1] == anchor) {
                           screen.widgets[i - 1] = logo;
                           break;
                        }

                        i--;
                     }
                     break;
                  }
               }

               logo.id = 303;
            } else {
               // Coming from screen 21 plays an intro. The logo, header, banner and caption move
               // into place over 0 to 700, then the banner and caption slide out over 700 to 1000.
               rect.setSize(130, 130);
               rect.setPosition(-42, 110);
               Widget banner = Widget.createImage(screen, rect, 46);
               screen.add(banner);
               banner.id = 5000;
               banner.y -= shift;
               rect.x = 160;
               rect.setSize(130, 39);
               Widget caption = Widget.createImage(screen, rect, 536870958);
               screen.add(caption);
               caption.id = 5001;
               caption.y -= shift;
               rect.copyFrom(banner);
               rect.centerIn(screenArea);
               rect.translate(0, -17);
               rect.y += shift;
               rect.height = 148;
               animate(logo, rect, 1, 0, 700);
               rect.copyFrom(header);
               rect.y = 265 - rect.height + 3;
               animate(header, rect, 1, 0, 700);
               rect.copyFrom(banner);
               rect.translate(0, shift);
               animate(banner, rect, 1, 0, 700);
               // The shift equals minus the width and x, so the banner ends with its right edge at
               // x 0, off the left side.
               rect.translate(-rect.width - rect.x, 0);
               animate(banner, rect, 1, 700, 1000);
               rect.copyFrom(caption);
               rect.translate(0, shift);
               animate(caption, rect, 1, 0, 700);
               // The caption moves right until its left edge is at 240, off the right side, taking
               // right() as x plus width.
               rect.translate(rect.width - (rect.right() - 240), 0);
               animate(caption, rect, 1, 700, 1000);
            }

            screen.setSoftkeys(-1, 48, 52);
            break;
         }
         case 23:
            prepareScreen(screen);
            if(gameFinished) {
               screen.setSoftkeys(-1, 49, 52);
            } else {
               screen.setSoftkeys(-1, -1, 52);
            }
            break;
         case 536870912:
            if(previousScreen == 1073741829) {
               prepareScreen(screen);
            }

            buildListMenu(screen);
            screen.setSoftkeys(33, -1, 34);
            break;
         case 536870913:
            prepareScreen(screen);
            buildRoundSummary(screen);
            screen.setSoftkeys(51, 33, 34);
            break;
         case 536870914:
            prepareScreen(screen);
            // Every active player is marked as played before the summary is built.
            for(int i = 0; i < 8; i++) {
               if(playerActive[i]) {
                  playerPlayed[i] = true;
               }
            }

            buildRoundSummary(screen);
            // The left soft key is offered only when more than one player is counted.
            screen.setSoftkeys(playerCount() > 1?45:-1, 33, 52);
            break;
         case 536870915:
            prepareScreen(screen);
            // The extra soft key 47 appears only when a name is being edited (buffer is set).
            if(buffer != null) {
               screen.setSoftkeys(47, -1, 34);
            } else {
               screen.setSoftkeys(-1, -1, 34);
            }
            break;
         case 536870916:
            prepareScreen(screen);
            // Widgets 212 and 213 are repositioned from resource int list 6 only when the outgoing
            // screen's focus is widget 801. The header moves up by its height only when time is
            // 1000, focus is not 268435457 and the header is below y 92.
            if(currentScreen.focused.id == 801) {
               screen.findWidget(212).setPosition(resourceTable.getInts(6)[0], 11);
               screen.findWidget(213).setPosition(resourceTable.getInts(6)[1], 11);
               Rect header;
               if(screen.getTime() == 1000 && screen.focused.id != 268435457 && (header = screen.findWidget(300)).y > 92) {
                  header.translate(0, -header.height);
               }
            }

            screen.setSoftkeys(-1, 33, 34);
            break;
         case 536870917: {
            prepareScreen(screen);
            screen.add(createHeader(screen));
            if(reelSymbol == -1) {
               buildLevelView(screen, false);
            }

            int rightKey = -1;
            // In bonus mode or when finished the right key is 49. Otherwise it is 44 only when
            // the current player's slot is done, and absent in every other case.
            if(!bonusMode && !gameFinished) {
               if(playerDone[currentPlayer]) {
                  rightKey = 44;
               }
            } else {
               rightKey = 49;
            }

            screen.setSoftkeys(43, -1, rightKey);
            break;
         }
         case 536870918:
         case 536870919: {
            if(screen.id == 536870918) {
               buildLevelSelect(screen);
               screen.setSoftkeys(-1, 50, -1);
               break;
            }

            // Removes the time panel 1348 and its neighbours, which screen 1073741827 creates,
            // before the player-count spinner replaces them.
            screen.remove(screen.findWidget(1348));
            screen.remove(screen.findWidget(1349));
            screen.remove(screen.findWidget(1350));
            rect.set(0, 215, 198, 66);
            rect.centerIn(contentArea);
            Widget panel = Widget.createContainer(screen, rect, 2, -1);
            screen.add(panel);
            screen.focused = panel;
            rect.relativeTo(panel);
            Widget spinner;
            (spinner = Widget.createSpinner(screen, rect, 42, 1, 5, 1, packItem(36, 23, 26), 37, 2)).value = 1;
            panel.addChild(spinner);
            spinner.id = 254;
            byte[] text = strings.getEntry(106);
            rect.set(0, spinner.y, textWidth(text, 96), 0);
            rect.alignTo(spinner, 16);
            panel.addChild(Widget.createLabel(screen, rect, text, 4, 96));
            // Preset here so the following step knows which screen comes next.
            nextScreenId = 268435458;
            screen.setSoftkeys(-1, 45, -1);
            break;
         }
         case 536870920:
            prepareScreen(screen);
            screen.setSoftkeys(-1, 45, 52);
            break;
         case 536870921:
            prepareScreen(screen);
            if(gameFinished) {
               screen.setSoftkeys(46, 49, 54);
            } else {
               screen.setSoftkeys(46, -1, 54);
            }
            break;
         case 1073741824:
            // Image group 2 is released before the game screen builds its own widgets, just as
            // screen 3 releases group 1.
            releaseImages(2);
            buildMainMenu(screen);
            screen.setSoftkeys(-1, 33, -1);
            break;
         case 1073741825:
            buildListMenu(screen);
            screen.setSoftkeys(33, -1, 34);
            break;
         case 1073741826:
            // Returning from 1073741827 on the same screen undoes that step. It re-enables the two
            // arrows, resets the label text, refreshes list 2257 and restores focus.
            // previousScreen is set to this id so a second pass does not undo again.
            if(previousScreen == 1073741827) {
               previousScreen = 1073741826;
               Widget firstArrow;
               (firstArrow = screen.findWidget(456)).enabled = true;
               Widget secondArrow;
               (secondArrow = screen.findWidget(457)).enabled = true;
               Widget label = screen.findWidget(2256);
               if(bonusMode) {
                  label.setStringId(41);
               } else {
                  label.setStringId(42);
               }

               screen.focused = findFocus(screen);
               screen.findWidget(2257).refresh();
               screen.setSoftkeys(47, -1, 34);
               break;
            }

            // With no entry index, the text is empty and the limit is 5. Otherwise the text is the
            // indexed entry and the limit is the first byte of the entry after it.
            if(Resources.currentIndex == -1) {
               dataBuffer = "".getBytes();
               timeLimit = 5;
            } else {
               dataBuffer = blocks[selectedIndex].getEntry(Resources.currentIndex);
               timeLimit = blocks[selectedIndex].getEntry(Resources.currentIndex + 1)[0];
            }

            prepareScreen(screen);
            buildLevelView(screen, true);
            // Soft key 47 is offered only when list 2257 has at least one item.
            screen.setSoftkeys(screen.findWidget(2257).itemCount > 0?47:-1, -1, 34);
            break;
         case 1073741827: {
            // Works on currentScreen, not on the screen being returned, so it expects to be used
            // with flag 2, where both are the same screen.
            currentScreen.setSoftkeys(-1, 47, 34);
            Widget label = currentScreen.findWidget(2256);
            if(bonusMode) {
               label.setStringId(95);
            } else {
               label.setStringId(96);
            }

            Widget firstArrow;
            if((firstArrow = currentScreen.findWidget(456)) != null) {
               firstArrow.enabled = false;
            }

            Widget secondArrow;
            if((secondArrow = currentScreen.findWidget(457)) != null) {
               secondArrow.enabled = false;
            }

            // The time panel is built only once; when widget 1348 already exists, only the label,
            // arrows and focus are changed.
            if(screen.findWidget(1348) == null) {
               Rect area = screen.findWidget(601);
               rect.set(11, area.y, 98, 146);
               Widget timePanel = Widget.createContainer(screen, rect, 2, -1);
               screen.add(timePanel);
               timePanel.id = 1348;
               // Width is measured from the sample text "1:35" plus two pixels, so the spinner has
               // a fixed width whatever value it shows.
               rect.width = textWidth("1:35".getBytes(), 94) + 1 + 1;
               rect.height = fontHeight(94);
               rect.alignTo(timePanel, 16);
               // The shift binds after the sum, so y is half of (area height + label offset -
               // spinner height).
               rect.y = area.height + label.getOffsetY() - rect.height >> 1;
               rect.translate(60, 0);
               // time limit spinner, 5..120 in steps of 5
               Widget spinner = Widget.createSpinner(screen, rect, 25, 5, 120, 5, -1, -1, 0);
               timePanel.addChild(spinner);
               timePanel.selected = spinner;
               spinner.font = 94;
               spinner.id = 250;
               spinner.value = timeLimit;
               rect.copyFrom(spinner);
               rect.setSize(22, 12);
               rect.translate(spinner.width - rect.width >> 1, -rect.height - 2);
               Widget upArrow;
               (upArrow = Widget.createImage(screen, rect, 805306371)).id = 332;
               timePanel.addChild(upArrow);
               // Each arrow starts disabled when the saved limit is already at that end of the
               // 5..120 range.
               if(timeLimit == 120) {
                  upArrow.enabled = false;
               }

               rect.copyFrom(spinner);
               rect.setSize(22, 12);
               rect.translate(spinner.width - rect.width >> 1, spinner.height);
               Widget downArrow;
               (downArrow = Widget.createImage(screen, rect, 3)).id = 333;
               timePanel.addChild(downArrow);
               // Like the panel in screen 2, the time panel starts at zero width at x 120.
               timePanel.x = 120;
               timePanel.width = 0;
               if(timeLimit == 5) {
                  downArrow.enabled = false;
               }
            }

            screen.focused = findFocus(screen);
            break;
         }
         case 1073741828:
            buildPlayScreen(screen, 2, 3, 1);
            screen.setSoftkeys(32, 35, 34);
            break;
         case 1073741829:
            prepareScreen(screen);
            buildListMenu(screen);
            screen.setSoftkeys(52, 36, 34);
            break;
         default:
            break;
      }

      // The old screen leaves only when a new screen was made. With widget 999 carried over it
      // leaves with 5 instead of 1.
      if((flags & 2) == 0 && currentScreen != null) {
         if((flags & 16) != 0) {
            currentScreen.leave(5);
         } else {
            currentScreen.leave(1);
         }
      }

      // Only a newly made screen without flag 32 animates; reused screens never do.
      if((flags & 2) == 0 && (flags & 32) == 0) {
         screen.setAnimated(true);
      } else {
         screen.setAnimated(false);
      }

      // The whole 240 by 299 area is redrawn after any screen change, even when only one widget
      // changed.
      dirtyRegion.union(screenArea);
      return screen;
   }

}
