import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A panel that owns up to 40 Menu items, kept both in the items array and in a circular prev/next
 * ring, plus three soft-key labels drawn in the bottom strip.
 */
public final class WidgetPanel  {
	/**
	 * itemCount is the number of filled slots at the front of items, from 0 to 40.
	 */
	public int type, itemCount;
	/**
	 * Soft-key labels are chunks from Game.archive. drawSoftKeys compares them with == against
	 * fresh getChunk results, so a match needs the very array that getChunk returns for that id.
	 */
	public byte leftText[], rightText[], centerText[];
	/**
	 * Bits 0x0030 ask paint to redraw the soft-key strip even when the dirty area does not reach
	 * it.
	 */
	public char dirtyFlags;
	public Image background;
	public Menu items[], focused;


	
	/**
	 * Marks the panel area dirty so that the first paint covers it.
	 */
	public WidgetPanel(int type) {
		Game.dirtyRect.union(Game.panelRect);
		items = new Menu[40];
		this.type = type;		
	}

	public final void setSoftKeys(int left, int center, int right) {
		ResourceArchive ra = Game.archive;
		leftText = ra.getChunk(left);
		rightText = ra.getChunk(right);
		centerText= ra.getChunk(center);
		// Sets bits 0x0030 so the next paint redraws the new labels.
		dirtyFlags|= 0x0030;
	}
	
	public final void drawSoftKeys(Graphics g) {
		// Types 3 and 1 get no soft-key strip at all.
		if ((type == 3 || type == 1) ) return;
		
		// The strip spans y 281 to 303 and the full 240 pixel width. It is cleared to black before
		// any early return, so the states below leave it blank.
		g.setClip(0, 281, 240, 23);
		g.setColor(0x000000);
		g.fillRect(0, 281, 240, 23);
		
		if (Game.state == 12) return;
		if ( Game.state == 10 && focused != null
				&& (focused.id != 358 || focused.width == 0))
			return;
		
		// A focused item whose id has bit 0x10000000 set gets fixed labels in place of the panel's
		// own. Ids 0x10000003 and 0x10000001 also get a left label.
		if (focused != null && (focused.id & 0x10000000) != 0)
		{	
			if (focused.id == 0x10000003)
			{
				byte buf[];
				Game.drawText((buf = Game.archive.getChunk(43)), 0, buf.length, 3, 281, g, 96);
			}
			else if (focused.id == 0x10000001)
			{
				byte buf[];
				Game.drawText((buf = Game.archive.getChunk(135)), 0, buf.length, 3, 281, g, 96);
			}
			byte buf[];
			if (focused.id == 0x10000005)
				buf = Game.archive.getChunk(58);
			else
				buf = Game.archive.getChunk(136);
			
			// The right label sits flush against the edge with no margin: a text width of 40 gives
			// x 200.
			int x = 240 - Game.textWidth(buf, 96);
			Game.drawText(buf, 0, buf.length, x, 281, g, 96);
			return;
		}	
		boolean iconDrawn = false;
		
		if (leftText == Game.archive.getChunk(41) ||
			leftText == Game.archive.getChunk(44) || 
			leftText == Game.archive.getChunk(42))
		{
			// Draws an 18x11 region of image 33 at (3, 284) in place of the left text.
			g.drawRegion(Game.images[33],  0, 0, 18, 11, 0, 3, 284, Graphics.TOP | Graphics.LEFT);
			iconDrawn = true;
			
			// Only with chunk 41 is the right text still drawn beside the icon.
			if (leftText == Game.archive.getChunk(41))
			{
				int width = Game.textWidth(rightText, 96);
				Game.drawText(rightText, 0, rightText.length, 240 - width - 3, 281, g, 96);
			}
		}
		if (rightText == Game.archive.getChunk(45))
		{
			g.drawRegion(Game.images[33],  18, 0, 18, 11, 0, 219, 284, Graphics.TOP | Graphics.LEFT);
			iconDrawn = true;
		}
			

		// Once an icon is drawn, the text labels below are skipped, the center one included.
		if (iconDrawn) return;
		
		if (leftText != null)
		{
			if (leftText == Game.archive.getChunk(40))
			{
				// Image 29 is loaded on first use and then stays in Game.images.
				if (Game.images[29] == null)
				{
					Game.images[29] = Game.imageStore.loadImage(29, 0);
				}
				g.drawImage(Game.images[29], 0, 282, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				Game.drawText(leftText, 0, leftText.length, 3, 281, g, 96);
			}
		}
		if (centerText != null)
		{
			int x = 240 - Game.textWidth(centerText, 96);
			// Centers the label: a width of 60 gives (240 - 60) >> 1 = 90.
			x = x >> 1;
			Game.drawText(centerText, 0, centerText.length, x, 281, g, 96);
		}
		if (rightText != null)
		{
			int width = Game.textWidth(rightText, 96);
			// The label ends 3 pixels from the right edge: a width of 50 gives x 187.
			Game.drawText(rightText, 0, rightText.length, 240 - width - 3, 281, g, 96);
		}
	}
	/**
	 * Items past the 40th are silently ignored.
	 */
	public final void addItem(Menu item) {
		if (itemCount < 40)
		{
			item.panel = this;
			items[itemCount++] = item;	
			// The first focusable item added becomes the focus.
			if (item.focusable)
			{
				if (focused == null)
					focused = item;
			}
			// Splices the new item between the previous last item and items[0]. For the first
			// item, i is clamped to 0, so prev and next are both itself and it forms a ring of
			// one. For a third item, prev is items[1] and next is items[0].
			item.next = items[0];
			int i = itemCount - 2;
			if (i < 0) i = 0;
			item.prev = items[i];
			
			// The neighbours are patched only after the item's own links are set, because they are
			// reached through those links.
			item.prev.next = item;
			item.next.prev = item;
		}
	}

	/**
	 * Unlinks the item from the ring, releases it and shifts the later entries down so that slots
	 * 0..itemCount-1 stay filled. Nothing happens when item is not present.
	 */
	public final void removeItem(Menu item) {
		for (int i = 0; i < itemCount; i++)
		{
			if (items[i] == item)
			{
				// Relies on the ring links made by addItem.
				item.prev.next = item.next;
				item.next.prev = item.prev;
				item.release(1);
				// Shifts the later entries down one place: removing slot 1 of [A, B, C] leaves [A,
				// C, null].
				while(i < itemCount - 1)
				{
					items[i] = items[i+1];
					i++;
				}	
				items[i] = null;
				itemCount--;
				break;
			}
		}
	}

	/**
	 * When bit 1 is set, the item array is cleared. When bit 4 is also set, items whose id is 999
	 * are kept, moved to the front, and itemCount becomes their number.
	 */
	public final void cleanup(int which)
	{
		int kept = 0;
		for (int i = 0; i < itemCount; i++)
		{
			// release(which) is called on every item whatever the bits are.
			items[i].release(which);
			if ((which & 1) != 0 && 
					((which & 4) == 0 || items[i].id != 999))
			{
				items[i].panel = null;
				items[i] = null;
			}
			else if ((which & 1) != 0)
			{
				// Compacts the kept items. With which = 5 and ids [999, 7, 999], the first item
				// stays at slot 0, the third moves to slot 1, and itemCount becomes 2.
				items[kept] = items[i];
				// When kept equals i, the item is already in place and must not be nulled.
				if (kept++ != i)
					items[i] = null;
			}
		}
		if ((which & 1) != 0)
		{
			itemCount = kept;
			// Focus is dropped even when the focused item was kept; load picks a new one.
			focused = null;
		}
	}

	public final int getFocusedId() {
		if (focused != null)
		{
			// A kind 1 item reports the id of its selected child, or -1 when none is selected.
			if (focused.kind == 1)
			{
				if (focused.selected != null)
				{
					return focused.selected.id;
				}
				else
					return -1;
			}
			else
				return focused.id;
		}
		return -1;
	}

	/**
	 * Searches the top-level items and one level of children of kind 1 items, returning the first
	 * match in array order.
	 */
	public final Menu findItemById(int id) {
		Menu item = null;
		for (int i = 0; i < itemCount; i++)
		{
			item = items[i];
			
			if (item.id == id)
				return item;
			
			if (item.kind == 1)
			{
				for (int j = 0; j < item.childCount; j++)
				{
					if (item.children[j].id == id)
						return item.children[j];
					
					if (item.id == id)
						return item;
				}
			}
		}

		return null;
	}

	public final Menu findContainer() {
		for (int i = 0; i < itemCount; i++)
		{
			if (items[i] != null && items[i].kind == 1)
				return items[i];
		}		
		return null;
	}
			

	
	/**
	 * Checks global keys first, then maps soft keys to result codes. If no code is returned, it
	 * updates the focused item and returns 8 when that update returns 8, otherwise 16.
	 */
	public final int processKeys() {
		/* a navigation key cancels the pending full redraw */
		if (Game.fullRedraw)
		{
			if (Input.isPressed(16) || Input.isPressed(17) || Input.isPressed(18))
				Game.fullRedraw = false;
		}
		
		// Key 57 opens the panel menu. Key 40 returns to the previous panel only when one is
		// recorded (not -1).
		if (Input.isPressed(57))
			Game.openPanelMenu(this);
		else if (Game.previousPanel != -1 && Input.isPressed(40))
		{ 
			Game.restorePreviousPanel();
		}

		if (Input.isPressed(45))
		{
			// Key 45 marks the whole screen dirty and is consumed so that it acts once.
			Game.dirtyRect.copyFrom(Game.screenRect);
			Input.clear(45);
		}

		// Special focused items map keys 17, 16 and 18 to 0x80, 0x40 and 0x04, except in state 10.
		if (focused != null && ((focused.id & 0x10000000) != 0) && Game.state != 10)
		{
			if (Input.isPressed(17))
			{
				return 0x80;
			}
			else if (Input.isPressed(16))
			{
				return 0x40;
			}
			else if (Input.isPressed(18))
			{
				return 0x0004;
			}
		}

		if (Game.state != 10)
		{
			// Only the first pressed key of 17, 16 and 18 is examined. If its label is missing,
			// control falls through to the item update.
			if (Input.isPressed(17))
			{
				if (rightText != null)
				{
					return 0x0001;
				}
			}
			else if (Input.isPressed(16))
			{
				if (leftText != null)
				{
					return 0x0002;
				}
			}
			else if (Input.isPressed(18))
			{
				if (centerText != null || type == 16)
				{
					return 0x0020;
				}
				else if (leftText != null && type != 16)
				{
					return 0x0002;
				}
			}
		}

		int result = 4;
		
		// Kinds 11 and 12 are left out here because updateItems already updates them on every
		// call.
		if (focused != null && focused.kind != 11 
				&& focused.kind != 12)
		{
			result = focused.update();
		}
		
		updateItems();
		if (result == 8)
			return 8;
		else
			return 16;
	}
	
	/**
	 * Updates every item of kind 11 or 12, and such children of kind 1 items, whether focused or
	 * not.
	 */
	public final void updateItems() {
		
		for (int i = 0; i < itemCount; i++)
		{
			if (items[i].kind == 11 ||
				items[i].kind == 12 )
				items[i].update();
			else if (items[i].kind == 1)
			{
				for (int j = 0; j < items[i].childCount; j++)
					if (items[i].children[j].kind == 11 ||
							items[i].children[j].kind == 12 )
						items[i].children[j].update();
			}
		}
	}
	
	public final void paint(Graphics g) {
		// Type 3 or a pending full redraw widens the dirty area to the whole screen before it is
		// used as the clip.
		if (type == 3 || Game.fullRedraw)
		{
			Game.dirtyRect.union(Game.screenRect);
		}
		Game.dirtyRect.applyClip(g);
		
		if (background != null)
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		// Items are painted in array order, so later items are drawn over earlier ones.
		for (int i = 0; i < itemCount; i++) 
		{
			items[i].paint(g);
		}
		
		if (Game.dirtyRect.getBottom() > 281 || (dirtyFlags&0x0030) != 0)
		{
			drawSoftKeys(g);
			dirtyFlags&=(0xFFCF);
		}
		
		dirtyFlags = 0;
	}

	/**
	 * Bit sets over image slots: slot s is bit s % 32 of word s / 32, so slot 35 is bit 3 of word
	 * 1.
	 */
	private static final int loadedMask[] = new int[4];
	private static final int neededMask[] = new int[4];
	
	/**
	 * Sets needed bits for every id in imageIds that is not -1, and for kind 11 menus also for
	 * every id in rowImageIds.
	 */
	private static final void collectResourceIds(Menu menu)
	{
		int arr[];
		if ((arr = menu.imageIds) != null)
		{
			for (int j = 0; j < arr.length; j++)
			{
				if (arr[j] != -1)
				{	
					int slot = Game.imageSlot(arr[j]);

					neededMask[slot/32] |= 1 << (slot% 32);
				}
			}
		}

		// An exception during the row scan ends it for this menu; bits already set stay.
		try
		{
			if (menu.rowImageIds != null && menu.kind == 11)
			{
				for (int i = 0; i < menu.rowImageIds.length; i++)
				{
					arr = menu.rowImageIds[i];
					for (int j = 0; j < arr.length; j++)
					{
						if (arr[j] != -1)
						{	
							int slot = Game.imageSlot(arr[j]);

							neededMask[slot/32] |= 1 << (slot%32);
						}
					}
				}
			}

		}
		catch(Exception e) {	}
	}
	
	
	/**
	 * Chooses a focus if none is set, then builds neededMask from all items and the children of
	 * kind 1 items. It then loads missing images; any exception abandons the rest silently.
	 */
	public final void load(boolean clear)
	{
		try
		{
		
		long start, total;
		start = System.currentTimeMillis();
		if (type != 1)
		{
			Game.beginLoad();
		}

		if (focused == null)
		{
			for (int i = 0; i < itemCount; i++)
			{
				if (items[i].focusable)
				{
					focused = items[i];
					break;
				}
			}
		}

		dirtyFlags = 0xFF;
		for (int i = 0; i < neededMask.length; i++)
			neededMask[i] = 0;

		for (int i = 0; i < itemCount; i++)
		{
			collectResourceIds(items[i]);
		
			if (items[i].kind == 1)
			{
				for (int j = 0; j < items[i].childCount; j++)
				{
					collectResourceIds(items[i].children[j]);
				}
			}
		}
		
		// images that are always kept
		neededMask[0] |= 0x4;
		// Together these keep slots 2, 3, 30, 31, 32 and 33 on every load.
		neededMask[0] |= 0x8;
		
		neededMask[1] |= 0x2;
		neededMask[1] |= 0x1;
		
		neededMask[0] |= 1 << 31;
		neededMask[0] |= 1 << 30;
		
		if (clear)
		{
			int j = 0;
			
			// Walks the slots 32 at a time, advancing j once per word.
			for (int i = 0 ; i < Game.images.length; )
			{
				for (int k = 0; k < 32; k++, i++)
				{
					if ((neededMask[j]&(1 << k)) != 0)
					{
						// already loaded: no need to load it again
						if ((loadedMask[j]&(1<<k)) != 0)
						{
							// Slots 0 and 1 keep their needed bit even when already loaded.
							if (i < 2) continue;
							
							// A slot that is already loaded has its need bit cleared so that it is
							// not loaded again.
							neededMask[j]&= ~(1 << k);
						}
					}
					// no longer needed: unload it
					else if (i >= 2 && i < 78 && (loadedMask[j]&(1<<k)) != 0)
					{
						Game.images[i] = null;
						loadedMask[j]&= ~(1 << k);

					}
				}
				j++;
			}
			// Collects garbage and pauses 30 ms so the dropped images can be freed before new ones
			// load.
			System.gc();
			try
			{
				Thread.sleep(30);
			}
			catch(InterruptedException ie) {}
		}
		
		int j = 0;
		// Only slots 0 to 77 are loaded, and only where the slot is needed and still null.
		for (int i = 0 ; i < 78; j++)
		{
			for (int k = 0; k < 32 && i < 78; k++, i++)
				if ((neededMask[j]&(1<<k)) != 0 && Game.images[(j * 32) + k] == null)
				{
					Game.images[(j * 32) + k] = Game.imageStore.loadImage((j * 32) + k,0);
					loadedMask[j]|=1<< k;
				}
		}
		
		// The elapsed time goes both to Game and to Stats.loadTime.
		Game.addLoadTime(total = System.currentTimeMillis() - start);
		Stats.loadTime += total;
		}
		catch(Exception e) { return; }
				
	}

}
