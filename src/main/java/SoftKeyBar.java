/*
 * Keeps a screen's menu items and draws its soft-key bar. Items are held in an array of at most 40
 * and are also linked into a circular prev/next ring. Labels are text arrays from Game.texts, and
 * the bar fills the strip at y 209 to 220, 176 pixels wide. pollAction reads the keys each tick
 * and maps soft keys to return codes, or else lets the focused item update. reloadImages picks a
 * default focus, marks everything dirty, and uses two static bitsets to load the images the items
 * need and, optionally, to drop others. paint draws the background, then the items, then the bar
 * when its strip or label flags are dirty.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SoftKeyBar
{
   /**
    * drawBar compares these arrays by reference against specific Game.texts entries, so a label
    * must be the exact array the bank returned.
    */
   public byte[] leftText;
   public byte[] rightText;
   public byte[] centerText;
   public Image background;
   public MenuItem[] items;
   public int itemCount;
   /**
    * State 1 skips drawBar and prepareImages, state 3 skips drawBar and forces a full-screen
    * repaint, and state 16 enables the center key in pollAction.
    */
   public int state;
   public int focusIndex;
   /**
    * Receives updates in pollAction. It is set to the first focusable item added or chosen in
    * reloadImages, and sendEvent with bit 0x1 clears it.
    */
   public MenuItem focused;
   /**
    * Bits 0x30 ask paint to redraw the bar. reloadImages sets every bit, and paint resets them to
    * zero.
    */
   public char dirtyFlags;                            // dirty flag
   /**
    * Five words give 160 bits, and bit j of word i is image slot i*32+j. The arrays are static, so
    * every bar shares them.
    */
   private static final int[] loadedBits = new int[5];// images loaded by the bar
   private static final int[] neededBits = new int[5];// images needed by the items

   public SoftKeyBar(final int state) {
      // Adds the view area to the repaint region so the new screen gets drawn.
      Game.dirtyRect.union(Game.viewRect);
      items = new MenuItem[40];
      focusIndex = -1;
      this.state = state;
   }

   public final void setLabels(final int left, final int center, final int right) {
      final ResourceBank bank = Game.texts;   // btn texts
      this.leftText   = bank.get(left);
      this.rightText  = bank.get(right);
      this.centerText = bank.get(center);
      // Sets the bar bits so the next paint redraws the new labels.
      dirtyFlags |= 0x00000030;
   }

   public final void drawBar(final Graphics graphics) {
      if(state == 3
            || state == 1) {
         return;
      }
      int arrowDrawn = 0;
      // Clears the bar strip to black before any early return, so a skipped bar shows as blank.
      graphics.setClip(0, 209, 176, 11);
      graphics.setColor(0x00000000);
      graphics.fillRect(0, 209, 176, 11);
      if(Game.mode == 12
            || Game.mode==10 && focused!=null && (focused.id!=358 || focused.width==0)) {
         return;
      }
      // Focus ids with bit 0x10000000 replace the normal labels. Two ids add a left text, and the
      // centered text is entry 57 for one id and entry 136 otherwise.
      if(focused!=null && (focused.id&0x10000000)!=0) {
         if(focused.id==268435459) {
            final byte[] text;
            Game.drawText(text = Game.texts.get(41), 0, text.length, 3, 209, graphics, 0x00000202);
         }
         else if(focused.id==268435457) {
            final byte[] text;
            Game.drawText(text = Game.texts.get(135), 0, text.length, 3, 209, graphics, 0x00000202);
         }
         final byte[] text;
         if(focused.id == 268435461) {
            text = Game.texts.get(57);
         } else {
            text = Game.texts.get(136);
         }
         final int w = Game.textWidth(text, 0x00000202);
         // Subtraction binds tighter than the shift, so x = (176 - w) >> 1. For a width of 40 this
         // gives 68.
         Game.drawText(text, 0, text.length, 176 - w >> 1, 209, graphics, 0x00000202);
         return;
      }
      // Left labels 39, 43 and 40 are shown as a left arrow from image 51 at (3,212). Only with 39
      // is the right label still drawn as text.
      if(leftText == Game.texts.get(39)
            || leftText == Game.texts.get(43)
            || leftText == Game.texts.get(40))
      {
         graphics.drawRegion(Game.images[51], 0, 0, 13, 7, 0, 3, 212, 0);
         arrowDrawn = 1;
         if(leftText == Game.texts.get(39)) {
            final int w = Game.textWidth(rightText, 0x00000202);
            Game.drawText(rightText, 0, rightText.length, 176 - w - 3, 209, graphics, 0x00000202);
         }
      }
      if(rightText == Game.texts.get(44)) {
         graphics.drawRegion(Game.images[51], 13, 0, 13, 7, 0, 160, 212, 0);
         arrowDrawn = 1;
      }
      // Once any arrow is drawn, the plain text labels are skipped.
      if(arrowDrawn != 0) {
         return;
      }
      if (leftText != null) {
         Game.drawText(leftText, 0, leftText.length, 3, 209, graphics, 0x00000202);
      }
      if (centerText != null) {
         final int w = Game.textWidth(centerText, 0x00000202);
         Game.drawText(centerText, 0, centerText.length, 176 - w >> 1, 209, graphics, 0x00000202);
      }
      if (rightText != null) {
         final int w = Game.textWidth(rightText, 0x00000202);
         // Right-aligned with a 3-pixel margin: a width of 30 gives x = 176 - 30 - 3 = 143.
         Game.drawText(rightText, 0, rightText.length, 176 - w - 3, 209, graphics, 0x00000202);
      }
   }

   /**
    * Does nothing once 40 items are held.
    */
   public final void addItem(final MenuItem item) {
      if (itemCount < 40) {
         item.bar = this;
         items[itemCount++] = item;
         if (item.focusable  && focused == null) {
            focused = item;
         }
         // circular links: the new item goes between the previous last one and the first one
         item.next = items[0];
         // The new item is placed after the previous last item. For the first item the index
         // clamps to 0, so it links to itself. For a third item, prev is items[1] and next is
         // items[0].
         int index = itemCount - 2;
         if (index < 0) index = 0;
         item.prev = items[ index ];
         item.prev.next = item;
         item.next.prev = item;
      }
   }
   
   /**
    * Unlinks the item from the ring, sends it event 1, and shifts the later items left to keep
    * their order. An item that is not in the list is ignored.
    */
   public final void removeItem(final MenuItem item) {
      for (int i = 0; i < itemCount; i++) {
         if (items[i] == item) {
            item.prev.next = item.next;
            item.next.prev = item.prev;
            item.handleEvent(1);
            for (; i < itemCount - 1; ++i) {
               items[i] = items[i + 1];
            }
            --itemCount;
            break;
         }
      }
   }
   
   /**
    * Every item gets the event. Without bit 0x1 the list is left as it is. Example: event 5 with
    * ids [999, 3, 999] keeps both 999 items at slots 0 and 1, nulls the rest, and sets itemCount
    * to 2.
    */
   public final void sendEvent(final int event) {
      int kept = 0;
      for (int i = 0; i < itemCount; i++) {
         items[i].handleEvent(event);
         // With bit 0x4 also set, items whose id is 999 are kept, moved to the front and counted.
         if((event&0x00000001)!=0 && ((event&0x00000004)==0 || items[i].id!=999)) {
            items[i].bar = null;
            items[i] = null;
         } else if((event&0x00000001)!=0) {
            items[kept] = items[i];
            if (kept++ != i) items[i] = null;
         }
      }
      if((event&0x00000001)!=0) {
         itemCount = kept;
         focused = null;
      }
   }

   /**
    * A type-1 item gives the id of its selected child, or -1 when none is selected. Any other item
    * gives its own id, and -1 is returned when nothing has focus.
    */
   public final int getFocusedCommand() {
      if (focused != null) {
         if (focused.type == 1) {
            if (focused.selected != null) {
               return focused.selected.id;
            }
            return -1;
         } else {
            return focused.id;
         }
      }
      return -1;
   }

   /**
    * Searches top-level items and the children of type-1 items in array order, and returns the
    * first match or null.
    */
   public final MenuItem findItem(final int id) {
      for (int i = 0; i < itemCount; i++) {
         final MenuItem mitem = items[i];
         if (mitem.id == id) {
            return mitem;
         }
         if (mitem.type == 1) {
            for (int j = 0; j < mitem.childCount; ++j) {
               if (mitem.children[j].id == id) {
                  return mitem.children[j];
               }
               if (mitem.id == id) {
                  return mitem;
               }
            }
         }
      }
      return null;
   }

   public final MenuItem findFirstList() {
      for (int i = 0; i < itemCount; i++) {
         if (items[i] != null && items[i].type == 1) {
            return items[i];
         }
      }
      return null;
   }

   public final int pollAction() {
      if (KeyState.isPressed (57)) {
         Game.handleSelect(this);
      } else
      if (Game.pendingAction != -1
            && KeyState.isPressed ( 40 )
            ) {
         Game.runPendingAction();
      }
      // Clearing key 45 makes a single press force only one full-screen repaint.
      if(KeyState.isPressed (45)) {
         Game.dirtyRect.copyFrom( Game.fullScreenRect );
         KeyState.clear(45);
      }
      // A flagged focus outside mode 10 maps keys 17, 16 and 18 to 4, 64 and 128, ahead of the
      // label checks.
      if (focused != null && (focused.id & 0x10000000) != 0
            && Game.mode != 10) {
         if (KeyState.isPressed (17)) {
            return 4;
         }
         if (KeyState.isPressed (16)) {
            return 64;
         }
         if (KeyState.isPressed (18)) {
            return 128;
         }
      }
      // This is an else chain, so with key 17 pressed, keys 16 and 18 go unchecked even when the
      // right label is null. A missing label falls through to the focus update.
      if (Game.mode != 10) {
         if (KeyState.isPressed (17)) {
            if (rightText != null)
               return 1;
         } else
         if (KeyState.isPressed (16)) {
            if(leftText != null) {
               return 2;
            }
         } else if (KeyState.isPressed (18)) {
            if (centerText != null || state == 16) {
               return 32;
            } else if (leftText != null && state != 16) {
               return 2;
            }
         }
      }
      int result = 4;
      // In mode 10 a flagged focus is not updated. result stays 4, and the call returns 16.
      if (focused != null && ((focused.id & 0x10000000) == 0 || Game.mode != 10)) {
         result = focused.update();
      }
      updateItems();
      if (result == 8) {
         return 8;
      }
      return 16;
   }
   
   /**
    * Only types 11 and 12 are updated here, at the top level and one level into type-1 lists. A
    * focused item of such a type is also updated once in pollAction.
    */
   public final void updateItems() {
      for(int i = 0; i < itemCount; ++i) {
         if (items[i].type == 11 || items[i].type == 12) {
            items[i].update();
         } else if (items[i].type == 1) {
            for(int j = 0; j < items[i].childCount; ++j) {
               if (items[i].children[j].type == 11 
                     || items[i].children[j].type == 12) {
                  items[i].children[j].update();
               }
            }
         }
      }
   }
   
   public final void paint(final Graphics g) {
      if (state == 3) {
         Game.dirtyRect.union(Game.fullScreenRect);
      }
      Game.dirtyRect.applyClip(g);
      if (background != null) {
         g.drawImage(background, 0, 0, 0x00000000);
      }
      // Items paint in array order, so later items draw over earlier ones.
      for (int i = 0; i < itemCount; i++) {
            items[i].paint(g);
      }
      if (Game.dirtyRect.bottom() > 209 || (dirtyFlags & 0x30) != 0) {
         this.drawBar(g);
         // -49 equals ~0x30, which clears the bar bits.
         dirtyFlags &= -49;
      }
      dirtyFlags = '\0';
   }

   public final void reloadImages(final boolean fastUnload) {
      final long curtimeStart = System.currentTimeMillis();
      if (state != 1) {
         Game.prepareImages();
      }
      if (focused == null) { // default
         for (int i = 0; i < itemCount; i++) {
            if (items[i].focusable) {
               focused = items[i];
               break;
            }
         }
      }
      // Marks everything dirty so the next paint redraws the bar.
      dirtyFlags = '\377';
      //compute images dependency
      for (int i = 0; i < neededBits.length; i++) neededBits[i] = 0;
      for (int i = 0; i < itemCount; i++) {
         final MenuItem item = items[i];
         collectBits(item);
         if (item.type == 1) {
            for (int j = 0; j < item.childCount; ++j) {
               collectBits(item.children[j]);
            }
         }
      }
      //always load
      neededBits[0] |= 0x10 | 0x20
                     | 0x40 | 0x80;
      neededBits[1] |= 0x80000 | 0x40000 
                     | 0x10000 | 0x20000 | 0x8000;
      // unload unneeded
      if (fastUnload) {
         int index = 0;
         int slot = 0;
         while ( slot < Game.images.length) {
            for (int j = 0; j < 32; ++j, slot++) {
               if((neededBits[index] & 1 << j) != 0) {
                  if((loadedBits [index] & 1 << j) != 0 && slot >= 4)
                  {
                     neededBits[index] &= ~(1 << j);
                  }
               } else if (slot < 4/*minIcon*/ || slot >= 115/*maxIcon*/) {

               } else if((loadedBits [index] & 1<<j)!=0) {
                  Game.images[slot] = null;
                  loadedBits[index] &= ~(1 << j);
               }
            }
            index++;
         }
         // Lets the collector free the dropped images before new ones are loaded.
         System.gc();
         try {
            Thread.sleep(30);
         }
         catch (InterruptedException e) {
         }
      }
      // load needed
      final int maxIcon = 115;
      int index = 0;
      int slot = 0;
      // Loads needed slots 0 to 114 that are empty. loadedBits marks only what this loop loads, so
      // images placed by other code are never unloaded here.
      while(slot < maxIcon) {
         for (int j = 0; j < 32 && slot < maxIcon; ++j, slot++) {
            // index*32+j equals slot.
            if((neededBits[index]&1<<j)!=0 && Game.images[index*32+j] == null) {
               Game.images[index*32+j] = Game.imageLoader.load(index*32 + j, 0);
               loadedBits[index] |= 1 << j;
            }
         }
         index++;
      }
      // The elapsed time is logged and added to Profiler.loadTime.
      final long elapsed = System.currentTimeMillis()-curtimeStart;
      Game.logLoadTime(elapsed);
      Profiler.loadTime += elapsed;
   }

   /**
    * Maps each image id other than -1 to a slot and sets its bit. For example, slot 51 sets bit 19
    * of word 1.
    */
   private static final void collectBits(final MenuItem item) {
      int slot = 0;
      int[] ids;
      if ((ids = item.imageIds) != null) {
         for (int i = 0; i < ids.length; i++) {
            if (ids[i] != -1) {
               slot = Game.imageIndex(ids[i]);
               neededBits[slot / 32] |= 1 << slot % 32;
            }
         }
      }
      // Frame images count only for type 11. An exception ends this pass quietly, but bits set
      // before it stay set.
      try {
         if (item.frameImageIds != null && item.type == 11) {
            int frameSlot = 0;
            for (int j = 0; j < item.frameImageIds.length; ++j) {
               ids = item.frameImageIds[j];
               for (int k = 0; k < ids.length; ++k) {
                  if (ids[k] != -1) {
                     frameSlot = Game.imageIndex(ids[k]);
                     neededBits[frameSlot / 32] |= 1 << frameSlot % 32;
                  }
               }
            }
         }
      } catch (Exception e) {
      }
   }

}
