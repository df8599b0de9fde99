/*
 * Runs one screen of up to 40 sprites. Each added sprite is kept in an array and in a circular
 * doubly linked ring through prev and next, and one selectable sprite is tracked as the selection.
 * handleInput turns softkey flags into return codes, and paintMenu draws the background, the items
 * and the softkey bar. loadImages should run when a screen is set up: it records every image the
 * items refer to as bits in static masks that all managers share, can free loaded images no longer
 * marked, then builds the missing ones.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteManager {
	//--------------------------------------------------
	public SpriteManager( int kind ) {
		// Adding the menu area to the dirty view rect gets the softkey strip repainted on the
		// first paint.
		Game.viewRect.union( Game.menuRect );
		items			= new Sprite[MAX_SPRITES];
		this.kind = kind;

	}
	//--------------------------------------------------
	public final void setLabels( int leftText, int centerText, int rightText )
	{
		this.leftText = Game.resources.getData(leftText);
		this.rightText = Game.resources.getData(rightText);
		this.centerText = Game.resources.getData(centerText);
		// Bits 0x30 mark the labels as changed, so the next paintMenu redraws the bar even when
		// the dirty area stays above it.
		dirtyFlags |= 0x30;
	}
	//--------------------------------------------------
	public final void drawMenuBar(Graphics g)
	{
		if ( kind == 3 || kind == 1 )
			return;
		// The bar is the strip from y 149 to 159 across the full 128 pixel width; the clip keeps
		// the black fill and the labels inside it.
		g.setClip(0, 149, 128, 11);
		g.setColor(0x00000000);
		g.fillRect(0, 149, 128, 11);

		// After clearing, state 12 leaves the bar empty. So does state 10 with a selection, unless
		// that selection has id 358 and a nonzero width.
		if ( Game.state == 12 || 
			 (Game.state == 10  &&  selected != null && ( selected.id != 358 || selected.width == 0)) )
			return;

		// Selections whose id has bit 0x10000000 set get fixed labels. Ids 0x10000003 and
		// 0x10000001 add a left label, and the right label is resource 55 for 0x10000005,
		// otherwise 133, set flush against the right edge.
		if (selected != null	&&
			(selected.id & 0x10000000) != 0)
		{
			if (selected.id == 0x10000003)
			{
				byte[] s = Game.resources.getData(39);
				Game.drawText(s, 0, s.length, 3, 151, g, 129);
			}
			else if (selected.id == 0x10000001) {
				byte[] s = Game.resources.getData(132);
				Game.drawText(s, 0, s.length, 3, 151, g, 129);
			}
			byte[] s;
			if ( selected.id == 0x10000005 ) {
				s = Game.resources.getData(55);
			}
			else
			{
				s = Game.resources.getData(133);
			}
			final int x = 128 -
							 Game.textWidth(s, 129);
			Game.drawText(s, 0, s.length, x, 151, g, 129);
			return;
		}

		boolean iconDrawn = false;
		// Labels are compared by reference, not by content.
		if (leftText == Game.resources.getData(37) ||
			leftText == Game.resources.getData(41) ||
			leftText == Game.resources.getData(38))
		{
			// Left labels 37, 41 or 38 are shown as the 11x7 icon at the sheet's origin instead of
			// text. Only label 37 still draws the right label as text, 3 pixels from the edge.
			g.drawRegion(Game.images[52], 0, 0,
						 11, 7, 0,
						 3, 152, Graphics.TOP | Graphics.LEFT);
			iconDrawn = true;
			if (leftText == Game.resources.getData(37)) {
				final int width = Game.textWidth(rightText, 129);
				Game.drawText(rightText, 0, rightText.length,
							  128 - width - 3, 151,
							  g,
							  129);
			}
		}
		if (rightText == Game.resources.getData(42))
		{
			// Right label 42 draws the 12x7 icon that starts 11 pixels into the sheet, at x 114.
			g.drawRegion(Game.images[52], 11, 0,
						 12, 7, 0,
						 114, 152, Graphics.TOP |
						 Graphics.LEFT);
			iconDrawn = true;
		}

		// Once any icon is drawn, no text label is drawn, and that includes the center label.
		if (iconDrawn)
			return;
		// start drawing the text
		if (leftText != null) {
			Game.drawText(leftText, 0, leftText.length, 3, 151, g,
						  129);
		}

		if (centerText != null) {
			// For a label 40 pixels wide, x = (128 - 40) >> 1 = 44.
			int x = (128 -
						Game.textWidth(centerText, 129)) >> 1;
			Game.drawText(centerText, 0, centerText.length, x, 151, g,
						  129);
		}
		if (rightText != null) {
			int x = Game.textWidth(rightText, 129);
			// For a label 30 pixels wide, x = 95, which leaves a 3 pixel right margin.
			x = 128 - x - 3;
			Game.drawText(rightText, 0, rightText.length, x, 151, g,
						  129);
		}
	}
	//--------------------------------------------------
	public final void addItem(Sprite item)
	{
		// When 40 items are already held, the sprite is ignored and its owner is left as it was.
		if (itemCount < MAX_SPRITES)
		{
			item.owner = this;
			items[itemCount++] = item;
			if (item.selectable && selected == null)
				selected = item;
			// The new sprite goes between the previous last item and items[0], which closes the
			// ring. The first sprite ever added gets prevIndex -1, clamped to 0, so it links to
			// itself both ways.
			item.next = items[0];
			int prevIndex = itemCount - 2;
			if (prevIndex < 0)
				prevIndex = 0;
			item.prev = items[prevIndex];
			item.prev.next = item;
			item.next.prev = item;
		}
	}
	//--------------------------------------------------
	public final void removeItem(Sprite item)
	{
		for (int i = 0; i < itemCount; i++)
		{
			if (items[i] == item)
			{
				// The neighbours are unlinked before setState(1). The array is then shifted down,
				// so the remaining items keep their order.
				item.prev.next = item.next;
				item.next.prev = item.prev;
				item.setState(1);
				// remove item from array
				for (; i < itemCount - 1; i++)
					items[i] = items[i + 1];
				itemCount--;
				break;
			}
		}
	}
	//--------------------------------------------------
	public final void updateItems(int mask)
	{
		// Bit 1 detaches every item, except id 999 items when bit 4 is also set. With bit 4 the
		// kept items move to the front and the count becomes their number.
		int kept = 0;
		for (int i = 0; i < itemCount; i++)
		{
			// setState(mask) reaches every item before any of them is detached.
			items[i].setState(mask);
			if ((mask & 1) != 0 &&
				((mask & 4) == 0 ||
				 items[i].id != 999	))
			{
				items[i].owner = null;
				items[i] = null;
			}
			else if ((mask & 1) != 0)
			{
				// Example with mask 5 and items A(999), B, C(999): A stays at 0, B is nulled, C
				// moves to slot 1 and slot 2 is nulled, so the count becomes 2.
				items[kept] = items[i];
				if (kept++ != i)
					items[i] = null;
			}
		}
		if ((mask & 1) != 0)
		{
			itemCount = kept;
			// The selection is cleared even when the selected item was one of those kept.
			selected = null;
		}
	}
	//--------------------------------------------------
	public final int getSelectedValue()
	{
		if (selected != null)
		{
			// A type 1 group reports the id of its target, or -1 without one. Other types report
			// their own id.
			if (selected.type == 1)
			{
				if (selected.target != null)
					return selected.target.id;
				else return -1;
			}
			else return selected.id;
		}
		return -1;
	}
	// returns the first item or group child whose id matches
	public final Sprite findItem(int id)
	{
		for (int i = 0; i < itemCount; i++)
		{
			Sprite item = items[i];
			if (item.id == id)
			{
				return item;
			}
			// Only the direct children of type 1 groups are searched, one level deep.
			if (item.type == 1)
			{
				for (int k = 0; k < item.childCount; k++)
				{
					if (item.children[k].id == id)
					{
						return item.children[k];
					}
					else if (item.id == id)
					{
						return item;
					}
				}
			}
		}
		return null;
	}
	//--------------------------------------------------
	public final Sprite findFirstGroup()
	{
		for (int i = 0; i < itemCount; i++)
			if (items[i] != null && items[i].type == 1)
				return items[i];
		return null;
	}
	//--------------------------------------------------
	public final int handleInput()
	{
		// Flag 57 hands control to Game.handleMenu. Otherwise flag 40 triggers goBack, but only
		// while a command is pending.
		if ( BitFlags.isFlagSet(57) )
			Game.handleMenu(this);

		else if (Game.pendingCommand != -1 && BitFlags.isFlagSet(40) )
			Game.goBack();

		// Flag 45 resets the view rect to the full screen once and is then cleared.
		if ( BitFlags.isFlagSet(45) )  {
			Game.viewRect.copyFrom( Game.fullRect );
			BitFlags.clearFlag( 45 );
		}
		
		
		// Outside state 10, a selection with a special id maps flags 17, 16 and 18 to 128, 64 and
		// 16 before any softkey check.
		if (selected != null	&&
			(selected.id & 0x10000000) != 0 &&
			Game.state != 10)
		{
			if (BitFlags.isFlagSet(17))
			{
				return 128;
			}
			else if (BitFlags.isFlagSet(16))
				return 64;
			else if (BitFlags.isFlagSet(18))
				return 16;
		}

		if ( Game.state != 10 ) {
			if ( BitFlags.isFlagSet( 17 )  ) {
				// A softkey counts only when its label is set. Flag 18 returns 32 when a center
				// label exists or kind is 16, and otherwise falls back to 2 when a left label
				// exists. An unlabeled key falls through to the item update below.
				if (  rightText != null )
					return 1;
			}
			else if ( BitFlags.isFlagSet( 16 )  ) {
				if (  leftText != null )
					return 2;
			} else if ( BitFlags.isFlagSet( 18 ) ) {
				if( centerText != null || kind == 16  )
					return 32;
				if ( leftText != null && kind != 16  )
					return 2;
			}
		}


		// With no selection the action stays 4, so the result is 16. Only 8 from the selected
		// item's update is passed on, and every other value becomes 16.
		int action = 4;
		if (selected != null)
		{
			action = selected.update();
		}
		updateItemStates();
		if (action == 8)
			return 8;
		else
		return 16;
	}
	//--------------------------------------------------
	public final void updateItemStates()
	{
		for (int i = 0; i < itemCount; i++)
		{
			// Items of types 11 and 12 are updated on every input pass, as are those children of
			// groups, whether or not they are selected.
			if (items[i].type == 11 || items[i].type == 12)
			{
				items[i].update();
			}
			else if (items[i].type == 1)
			{
				for (int ii = 0; ii < items[i].childCount; ii++)
				{
					if (items[i].children[ii].type == 11 ||
						items[i].children[ii].type == 12)
					{
						items[i].children[ii].update();
					}
				}
			}
		}
	}
	//--------------------------------------------------
	public final void paintMenu(Graphics g)
	{
		// Kind 3 screens and full repaints widen the dirty area to the whole screen before
		// clipping.
		if ( kind == 3 || Game.repaintAll )
		{
			Game.viewRect.union( Game.fullRect );

		}
		Game.viewRect.applyClip( g );

		if (background != null)
			g.drawImage(background, 0, 0,
						Graphics.LEFT | Graphics.TOP);
		// Items are drawn in array order, so later items paint over earlier ones.
		for (int i = 0; i < itemCount; i++)
			items[i].draw(g);
		
		//Draw softkeys only when needed
		if( Game.viewRect.getBottom() > 149 || (dirtyFlags & 0x30) != 0  ) {
			drawMenuBar(g);
			dirtyFlags &= ~0x30;	
		}
		
		dirtyFlags = 0;
	}
	private static final void markImages(Sprite sprite) {
		// get all the images list for this sprite
		int [] imgIds;
		if ( (imgIds = sprite.ids ) != null ) {
			for ( int i = 0; i < imgIds.length; i ++ ) {
				if ( imgIds[i] == -1 )
					continue;
				// bitIndex gives a bit position p, stored as bit p % 32 of word p / 32. Example: p
				// = 37 sets bit 5 of word 1. Entries of -1 are skipped.
				int pos = Game.bitIndex( imgIds[i]  );
				neededImages[ pos/ 32 ] |=( 1 << pos % 32 );
			}
		}
			
		try {
			// Frame image ids are collected only for type 11 sprites. Any exception while scanning
			// them keeps the bits already set and is ignored.
			if ( sprite.frames != null && sprite.type == 11 ) {
				for ( int i = 0; i < sprite.frames.length; i ++ ) {
					int frameIds[] = sprite.frames[i];
					for ( int j = 0; j < frameIds.length ; j ++ ) {
						if ( frameIds[j] == -1 )
							continue;
						int pos = Game.bitIndex( frameIds[j]  );
						neededImages[ pos/ 32 ] |=( 1 << pos % 32 );
					}
				}
			}
		} catch ( Exception e  ) {}
	}
	//--------------------------------------------------
	public final void loadImages(boolean free)
	{
		long then = System.currentTimeMillis();
		// Kind 1 screens skip resetScreen.
		if ( kind != 1  )
			Game.resetScreen();
		if ( selected == null )
			for ( int i = 0; i < itemCount; i++) {
				if( items[i].selectable ) {
					selected = items[i];
					break;
				}
			}
		
			// Every dirty bit is set, so the first paint also redraws the bar.
			dirtyFlags = 0xFF;
			// The masks are static, so marks left by the previous screen have to be cleared first.
			for ( int i = 0; i < neededImages.length; i ++) {
				neededImages[i] = 0;
			}

			// calculate the images needed for this screen
			for ( int i = 0 ; i < itemCount; i++ ) {
				markImages(items[i]);
				if ( items[i].type == 1 )
					for ( int j = 0; j < items[i].childCount; j ++) {
						markImages( items[i].children[j] );
					}
			}
		
			// images that are always needed
			neededImages[0] |= 0x08;
			// Together with 0x08 above, images 3 to 6 are always marked.
			neededImages[0] |= 0x10;
			neededImages[0] |= 0x20;
			neededImages[0] |= 0x40;
			
			// Word 1 bits 16 to 20 mark images 48 to 52; 52 is the icon sheet drawBar uses.
			neededImages[1] |= 0x100000;
			neededImages[1] |= 0x80000;
			neededImages[1] |= 0x20000;
			neededImages[1] |= 0x40000;
			neededImages[1] |= 0x10000;
			
			Logger.logVerbose( "FREE IMAGES: " );
			// manage reloading - currently only needed for loading screen
			if ( free ) {
				int mask = 0, index = 0;
				// Index advances in steps of 32 while mask moves one word per step. A marked image
				// from index 3 up that is already loaded is unmarked, so it is not rebuilt. An
				// unmarked loaded image at 3 to 110 is freed.
				while ( index < Game.images.length ) {
					for ( int i = 0; i < 32; i ++, index ++ ) {
						if ( ( neededImages[mask] & ( 1 << i ) ) != 0 ) {
							// if this image is already loaded, dont reload it
							if ( (loadedImages[mask] & ( 1 << i ) ) != 0 && index >= 3 )
								neededImages[mask] &= ~( 1 << i );
						} else if ( index >= 3 && index < 111 && (loadedImages[mask] & ( 1 << i ) ) != 0 ) {
							// free images that are no longer needed
							Game.images[index] = null;
							Logger.logVerbose( "/ " + index );
							loadedImages[mask] &= ~( 1 << i ) ;
						}
					}
					mask++;
				}
				// purge memory
				System.gc();
				// The collection request and a 30 ms pause come before any new image is built.
				try {
					Thread.sleep( 30 );
				} catch ( InterruptedException e  ) {}
			}
			Logger.logVerbose( "LOADING IMAGES:" );
			int mask = 0, index = 0;
			// Only images 0 to 110 are built, and only into empty slots. Slot mask * 32 + i
			// matches the bit, so bit 5 of word 1 is image 37.
			while ( index < 111 ) {
				for ( int i = 0; i < 32 && index < 111; i ++, index ++ ) {
					if ( ( neededImages[mask] & ( 1 << i ) ) != 0 ) {
						if ( Game.images[ mask*32 + i ] == null ) {
							Logger.logInfo(" " + (mask*32 + i ) );
							// reload!
							Game.images[ mask*32 + i ] = Game.imageLoader.buildImage( mask*32 + i, 0  ); 
							loadedImages[mask] |= ( 1 << i );
						}
					}
					
				}
				mask ++;
			}
			Logger.logVerbose( "---------------------------------" );
			long now;
			Game.logLoadTime( ( now = System.currentTimeMillis() ) - then  );
			// The load duration is measured from the start of this method.
			Timers.pausedTime += ( now - then );

	}
	//--------------------------------------------------
	private static final int MAX_SPRITES = 40;

	/**
	 * Slots 0 to itemCount - 1 hold the items in insertion order.
	 */
	public Sprite[] items;
	public int itemCount;
	public int kind;
	public Image background;
	public byte[] leftText;
	public byte[] rightText;
	public byte[] centerText;
	public Sprite selected;
	/**
	 * Bits 0x30 mean the softkey labels changed. paintMenu clears every bit after each paint.
	 */
	public char dirtyFlags;

	/**
	 * Bit n of word n / 32 stands for image n. Five words cover 160 images, and the masks are
	 * shared by every manager.
	 */
	private static final int [] loadedImages = new int[5];
	private static final int [] neededImages = new int[5];

};
