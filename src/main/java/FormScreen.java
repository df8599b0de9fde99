import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 *	Form screen management: a list of items plus three soft-key labels.
 */
public final class FormScreen
{
	/**
	 * Modes 1 and 3 draw no soft-key row, mode 3 repaints the whole screen, and mode 1 skips
	 * prepareScreen.
	 */
	public int mode;

	// bits 0x30 request a repaint of the soft-key row
	public char dirtyFlags;

	// drawn at the right edge
	public byte[] leftLabel;

	// drawn at the left edge
	public byte[] rightLabel;

	// drawn centred
	public byte[] centerLabel;

	public FormItem[] items;
	public int itemCount;
	public Image background;
	/** Currently focused item. */
	public FormItem focusedItem;

	// one bit per image slot, 32 slots per int
	private static final int[] loadedImages = new int[4];
	private static final int[] neededImages = new int[4];

	/**
	 * Marks the form area for repaint. The list holds at most 40 items; addItem ignores any beyond
	 * that.
	 */
	public FormScreen(int mode)
	{
		Game.dirtyRect.union(Game.formRect);

		this.items = new FormItem[40];
		this.mode = mode;
	}

	/**
	 * Sets the three soft-key labels from text ids.
	 */
	public final void setSoftKeyLabels(int left, int center, int right)
	{
		TextTable table = Game.texts;
		this.leftLabel  = table.getText(left);
		this.rightLabel = table.getText(right);
		this.centerLabel = table.getText(center);
		// 48 is 0x30, the soft-key repaint bits that paint checks.
		this.dirtyFlags |= 48;
	}

	/**
	 * Paints the three softkey labels at the bottom row of the screen.
	 */
	public final void paintSoftKeys(Graphics g)
	{
		if (this.mode == 3 || this.mode == 1) return;

		// softkey row bounds; 128x11 at y=138
		g.setClip(0, 138, 128, 11);
		g.setColor(0);
		g.fillRect(0, 138, 128, 11);

		// State 12 never shows labels. State 10 shows them only with no focused item, or when the
		// focused item has id 358 and a nonzero width.
		if (Game.state != 12 && (
			Game.state != 10 || this.focusedItem == null || (
				this.focusedItem.mid == 358 &&
				this.focusedItem.width != 0
			)))
		{
			// Items whose id has flag 0x10000000 show their own labels
			if (this.focusedItem != null &&
			    (this.focusedItem.mid & 0x10000000) != 0)
			{
				byte[] string;
				byte[] label;

				// 268435461 is 0x10000005, so these ids all carry the 0x10000000 flag tested
				// above.
				if (this.focusedItem.mid == 268435461)
					string  = Game.texts.getText(55);
				else
					string  = Game.texts.getText(134);
				//(text, offset, length, x, y, g, font)
				Game.drawText(string, 0, string.length, 3, 139, g, 106);

				if (this.focusedItem.mid == 268435459)
				{
					string = Game.texts.getText(39);
					int x = 128 - Game.textWidth(string, 106);
					Game.drawText(string, 0, string.length, x, 139, g, 106);
				}
				else if (this.focusedItem.mid == 268435457)
				{
					label = Game.texts.getText(133);
					final int x = 128 - Game.textWidth(label, 106);
					Game.drawText(label, 0, label.length, x, 139, g, 106);
				}
			}
			else
			{
				int arrowDrawn = 0;

				// Compares array identity, not content: a label matches only if it is the very
				// array getText returned for that id.
				if (this.leftLabel == Game.texts.getText(37)
				|| this.leftLabel == Game.texts.getText(41)
				|| this.leftLabel == Game.texts.getText(38))
				{
					// images[43] — softkey arrow sheet; region x=0,y=0,w=10,h=7 drawn at (3, 140)
					g.drawRegion(Game.images[43], 0, 0, 10, 7, 0, 3, 140, Graphics.TOP | Graphics.LEFT);
					// Once an arrow icon is drawn, the return below skips the plain text labels.
					arrowDrawn = 1;
					if (this.leftLabel == Game.texts.getText(37))
					{
						final int labelWidth = Game.textWidth(this.rightLabel, 106);
						final int x = 128 - labelWidth - 3;
						Game.drawText(this.rightLabel, 0, this.rightLabel.length, x, 139, g, 106);
					}
				}
				if (this.rightLabel == Game.texts.getText(42))
				{
					// region x=10,y=0,w=11,h=7 drawn at (115, 140)
					g.drawRegion(Game.images[43], 10, 0, 11, 7, 0, 115, 140, Graphics.TOP | Graphics.LEFT);
					arrowDrawn = 1;
				}
				if (arrowDrawn != 0) return;
				if (this.leftLabel != null)
				{
					final int labelWidth = Game.textWidth(this.leftLabel, 106);
					Game.drawText(this.leftLabel, 0, this.leftLabel.length, 128 - labelWidth - 3, 139, g, 106);
				}
				if (this.centerLabel != null)
				{
					// Centred in the 128-pixel row: a label 40 pixels wide starts at x 44.
					final int x = (128 - Game.textWidth(this.centerLabel, 106)) >> 1;
					Game.drawText(this.centerLabel, 0, this.centerLabel.length, x, 139, g, 106);
				}
				if (this.rightLabel != null)
				{
					Game.drawText(this.rightLabel, 0, this.rightLabel.length, 3, 139, g, 106);
				}
			}
		}
	}

	/**
	 * Add item to the list.
	 */
	public final void addItem(final FormItem item)
	{
		// When the list is full, the item is dropped silently and its links and form stay
		// unchanged.
		if (this.itemCount < this.items.length)
		{
			item.form = this;
			this.items[this.itemCount++] = item;
			if (focusedItem == null && item.isSelectable)
				focusedItem = item;

			// Link new item into circular list
			item.next = this.items[0];
			// The new item goes between the previous last item and items[0]. For the first item
			// both indices are 0, so it links to itself.
			int prevIndex = this.itemCount - 2;
			if (prevIndex < 0) prevIndex = 0;
			item.prev = this.items[prevIndex];
			item.prev.next = item;
			item.next.prev = item;
		}
	}

	/**
	 * Remove item from the list.
	 */
	public final void removeItem(final FormItem item)
	{
		for (int i = 0; i < this.itemCount; ++i)
		{
			if (this.items[i] == item)
			{
				// Unlinks from the ring before shifting, so neighbours never point at the removed
				// item.
				item.prev.next = item.next;
				item.next.prev = item.prev;
				item.dispose(1);
				// Shifts later items left to keep the array packed and in order.
				while (i < this.itemCount - 1)
				{
					this.items[i] = this.items[i + 1];
					++i;
				}
				--this.itemCount;
				break;
			}
		}
	}

	/**
	 * Disposes all items with the given flags; flag 1 also drops them
	 * (flag 4 keeps the items whose id is 999, moved to the front).
	 */
	public final void clearItems(int methodFlags)
	{
		int kept = 0;
		for (int i = 0; i < this.itemCount; ++i)
		{
			this.items[i].dispose(methodFlags);

			// Items stay in place without flag 1; with flag 4 items with id 999 move to the front.
			if ((methodFlags & 1) == 0) continue;
			if ((methodFlags & 4) != 0 && this.items[i].mid == 999)
			{
				this.items[kept] = this.items[i];
				if (kept++ != i)
					this.items[i] = null;
				continue;
			}

			this.items[i].form = null;
			this.items[i] = null;
		}

		if ((methodFlags & 1) != 0)
		{
			// With flag 4, only the kept items stay counted.
			this.itemCount = kept;

			// refreshImages picks the first selectable item when focus is null.
			this.focusedItem = null;
		}
	}

	/**
	 * Id of the focused item (for a group, of its selected child), or -1.
	 */
	public final int getFocusedId()
	{
		if (this.focusedItem != null)
		{
			// Type 1 is a group, so its selected child's id is reported.
			if (this.focusedItem.type == 1)
				return (this.focusedItem.selectedChild != null) ? this.focusedItem.selectedChild.mid : -1;
			return this.focusedItem.mid;
		}
		return -1;
	}

	/**
	 * Find item by id (searches groups).
	 */
	public final FormItem findItem(final int id)
	{
		for (int i = 0; i < this.itemCount; ++i)
		{
			final FormItem item;
			if ((item = this.items[i]).mid == id)
				return item;

			if (item.type == 1)
			{
				for (int j = 0; j < item.childCount; ++j)
				{
					if (item.children[j].mid == id)
						return item.children[j];
					if (item.mid == id)
						return item;
				}
			}
		}
		return null;
	}

	/**
	 * Return the first group item.
	 */
	public final FormItem findGroup()
	{
		for (int i = 0; i < this.itemCount; ++i)
		{
			if (this.items[i] != null && this.items[i].type == 1)
				return this.items[i];
		}
		return null;
	}

	/**
	 * Deal with key pressing.
	 */
	public final int getKeyAction()
	{
		if (Input.isPressed(57))
		{
			Game.handleFormKey(this);
		}

		else if (Game.returnState != -1 && Input.isPressed(40))
		{
			Game.restoreState();
		}

		if (Input.isPressed(45))
		{
			Game.dirtyRect.copyFrom(Game.screenRect);
			Input.clearKey(45);
		}

		// Items whose id has flag 0x10000000 take the soft keys
		if (this.focusedItem != null &&
			(this.focusedItem.mid & 0x10000000) != 0 && Game.state != 10)
		{
			// Flagged items: 17 returns 128, 16 returns 64 and 18 returns 16, before the normal
			// soft-key handling.
			if (Input.isPressed(17)) return 128;
			if (Input.isPressed(16)) return 64;
			if (Input.isPressed(18)) return 16;
		}

		// In state 10 soft keys are ignored and keys go to the focused item.
		if (Game.state != 10) {
			if (Input.isPressed(17))
			{
				if (this.mode == 19 ||
				this.mode == 20 || (this.rightLabel != null))
					return 1;
			}
			else if (Input.isPressed(16))
			{
				if (this.leftLabel != null)  return 2;
			}
			else if (Input.isPressed(18))
			{
				if (this.centerLabel != null || this.mode == 16)
					return 32;
				else if (this.leftLabel != null && this.mode != 16)
					return 2;
			}
		}

		// Without a focused item this defaults to 4. Only 8 from handleKeys is passed through;
		// anything else returns 16.
		int result = 4;
		if (this.focusedItem != null)
			result = this.focusedItem.handleKeys();

		this.updateItems();

		if (result == 8)
			return 8;
		return 16;
	}

	/**
	 * Lets items of types 11 and 12, also inside groups, handle keys.
	 */
	public final void updateItems()
	{
		for (int i = 0; i < this.itemCount; ++i)
		{
			if (this.items[i].type != 11 && this.items[i].type != 12)
			{
				if (this.items[i].type == 1)
				{
					for (int j = 0; j < this.items[i].childCount; ++j)
					{
						if (this.items[i].children[j].type == 11 || this.items[i].children[j].type == 12)
							this.items[i].children[j].handleKeys();
					}
				}
			}
			else
				this.items[i].handleKeys();
		}
	}

	/**
	 * Repaint all visible items.
	 */
	public final void paint(final Graphics graphics)
	{
		if (mode == 3)
			Game.dirtyRect.union(Game.screenRect);
		Game.dirtyRect.applyClip(graphics);

		if (background != null)
			graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < itemCount; ++i)
			items[i].paint(graphics);
		// Soft keys are redrawn when the dirty area reaches below y 138 or a 0x30 bit is set.
		if (Game.dirtyRect.getBottom() > 138 || (dirtyFlags & 0x30) != 0)
		{
			paintSoftKeys(graphics);
			dirtyFlags &= 0xFFCF;
		}
		dirtyFlags = '\0';
	}

	/**
	 * Helper: mark the images an item uses as needed in the bitmask.
	 */
	private static final void markImages(final FormItem item)
	{
		int index;
		int[] ids;
		if ((ids = item.imageIds) != null)
		{
			int k = 0;
			while (k < ids.length)
			{
				if (ids[k] != -1)
				{
					index = Game.imageIndex(ids[k]);
					// 32 images per word: image 45 is word 1, bit 13.
					neededImages[index / 32] |= (1 << index % 32);
				}
				++k;
			}
		}
		try
		{
			// State images count only for type 11. Any exception here stops marking silently,
			// leaving the remaining images unmarked.
			if (item.stateImageIds != null && item.type == 11)
			{
				int row = 0;
				while (row < item.stateImageIds.length)
				{
					int[] rowIds = item.stateImageIds[row];
					for (int f = 0; f < rowIds.length; f++)
					{
						if (rowIds[f] != -1)
						{
							index = Game.imageIndex(rowIds[f]);
							neededImages[index / 32] |= 1 << index % 32;
						}
					}
					++row;
				}
				return;
			}
		}
		catch (Exception ex) {}
	}

	/**
	 * Refresh images as needed.
	 */
	public final void refreshImages(final boolean freeUnused)
	{
		long startTime = System.currentTimeMillis();

		if (this.mode != 1)
			Game.prepareScreen();

		// Ensure a focused item
		if (this.focusedItem == null)
		{
			for (int i = 0; i < this.itemCount; ++i)
			{
				if (this.items[i].isSelectable)
				{
					this.focusedItem = this.items[i];
					break;
				}
			}
		}

		// Mark everything dirty
		this.dirtyFlags = '\u00ff';

		// Build set of needed images
		for (int i = 0; i < neededImages.length; ++i)
			neededImages[i] = 0;

		for (int j = 0; j < this.itemCount; ++j)
		{
			final FormItem item = this.items[j];
			markImages(item);
			if (item.type == 1)
			{
				for (int k = 0; k < item.childCount; ++k)
					markImages(item.children[k]);
			}
		}

		// Images 3-6 and 40-43 are always needed
		neededImages[0] |= 8;
		neededImages[0] |= 16;
		neededImages[0] |= 32;
		neededImages[0] |= 64;
		// Word 1 bit 8 (256) is image 40, because 32 + 8 = 40.
		neededImages[1] |= 2048;
		neededImages[1] |= 1024;
		neededImages[1] |= 512;
		neededImages[1] |= 256;


		Log.println("FREE IMAGES: ");
		// Free images that are loaded but no longer needed
		if (freeUnused)
		{
			int mask = 0;
			int slot = 0;
			while (slot < Game.images.length)
			{
				for (int bit = 0; bit < 32; ++bit, ++slot)
				{
					if ((neededImages[mask] & 1 << bit) != 0)
					{
						// already loaded: no need to load it again
						if ((loadedImages[mask] & 1 << bit) != 0 && slot >= 3)
							neededImages[mask] &= ~(1 << bit);
					}
					else if (slot >= 3 && slot < 88 && (loadedImages[mask] & 1 << bit) != 0)
					{
						Game.images[slot] = null;
						Log.println("/ " + slot);
						loadedImages[mask] &= ~(1 << bit);
					}
				}
				++mask;
			}
			// Collects and pauses briefly, so freed images can be reclaimed before new ones load.
			System.gc();
			try
			{
				Thread.sleep(30L);
			}
			catch (InterruptedException e)
			{
			}
		}

		// Load needed images that are not currently loaded
		Log.println("LOADING IMAGES:");
		int mask = 0;
		for (int slot = 0; slot < 88;)
		{
			for (int bit = 0; bit < 32 && slot < 88; ++bit, ++slot)
			{
				if ((neededImages[mask] & 1 << bit) == 0) continue;

				if (Game.images[mask * 32 + bit] == null)
				{
					Log.print(" " + (mask * 32 + bit));

					// Loads only empty slots. Images stored elsewhere without a loaded bit are
					// never freed here.
					Game.images[mask * 32 + bit] = Game.imageLoader.load(mask * 32 + bit, 0);
					loadedImages[mask] |= 1 << bit;
				}
			}
			++mask;
		}


		Log.println("---------------------------------");
		// The measured time includes prepareScreen, the collection and the pause.
		long elapsed = System.currentTimeMillis() - startTime;
		Game.addLoadTime(elapsed);
		Stats.imageLoadTime += elapsed;
	}


}
