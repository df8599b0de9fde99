/*
 * Loads the game's resource packs in stages selected by bit flags, and draws a loading bar from
 * the progress counter they advance. It also builds and animates stacked popup menus on the
 * current screen, packs small signed offsets into ints, and drives MIDP media players for themes
 * and short effects. All state is static and shared. Calls to openPopup and closePopup must pair,
 * because open pushes a panel onto currentScreen.popup and close pops it. playTheme opens and
 * starts players, and stopPlayer tears them down; playerUpdate keeps the playing flag in step with
 * player events, and playTheme reads that flag to decide whether to interrupt.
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

/**
 * Main game canvas - handles popup menus, resource loading and music playback
 */
public final class Game extends Canvas implements Runnable, PlayerListener {

	private static long
		lastTick = 0;

	/**
	 * Single generator shared by every call to mod.
	 */
	private static final Random
		rand = new Random();

	// Game specific resources:
	public static Image 	images[] = new Image[ 98 ];
	/**
	 * Holds a width and height per image slot. load_data copies the sizes of slots 0 and 1 into
	 * the alias slots 94 to 97, which share those images.
	 */
	public static final int imageSizes[][] = new int[ 98 ][ 2 ]; // image sizes
	public static Resources resourceLoader;
	private static Resources bankArchive;
	public static Resources imageArchive;

	public static Resources blocks[];

	public static Resources dataArrays;

	public static MenuScreen currentScreen = null;

//------------------------------------------------------------------------------------------------------
// Common

	// Some frequently-used service rectangles
	public static final Rect
		playAreaRect	= new Rect( 0, 0, 240, 281 ),
		displayRect		= new Rect( 0, 0, 240, 299 ),
		footerRect		= new Rect( 0, 281, 240, 18 ),

		titleRect		= new Rect( 17, 20, 206, 37 ),
		panelRect		= new Rect( 29, 60, 193, 357 );

	/**
	 * Not final: load_data resets boardRect when the 0x100000 bit is set.
	 */
	public static Rect
		boardRect		= new Rect( 8, 15, 224, 250 ),
		scratchRect		= new Rect();

	/**
	 * interpolate reads each entry as a percentage of travel and picks the index as
	 * easeCurve.length * per / 100, so the index stays in range only while per is below 100.
	 */
	public static int easeCurve[]; // easing table
	public static int slidePositions[];

	private static long
		t_PauseAnimationOffset = 0;
	/**
	 * Raised step by step in load_data and always set to progressSteps at its end;
	 * drawProgressBar scales it against that value.
	 */
	private static int
		loadProgress = 0;
	public static boolean
		soundEnabled = false;

	public static boolean
		gameFinished = false,
		hintPending[];

	/**
	 * Slot names and picture ids, never written here; openPopup reads blockUsed, blockData and
	 * blockIds at currentIndex.
	 */
	private static byte blockData[][] = new byte[ 8 ][]; // slot names
	private static int blockIds[] = new int[ 8 ]; // slot picture ids
	private static boolean isLocked[] = new boolean[ 8 ];

	public static byte imgRawData[];
	public static int
		menu_currentItem = -1,
		menu_currentItemOld = -1;

	private static int progressSteps = 32;

	// Music sections
	private static Resources soundArchive;
	public static int themeNumber = -1;
	public static Player music;
	/**
	 * Holds the id last started. Ids of 9 and above go down the effect path, so "lastSoundId < 9"
	 * means the current sound is music.
	 */
	private static int lastSoundId;
	/**
	 * Set by playerUpdate on STARTED and cleared on STOPPED or END_OF_MEDIA, so it follows the
	 * player rather than playTheme.
	 */
	private static boolean playing = false;
	/**
	 * Holds a handle from Stats.allocate, or -1 when none is held; it is killed before it is
	 * replaced or cleared.
	 */
	public static int musicTimer = -1;
	private static long sndStart;
	public static Player themePlayer; // player kept for replaying the current theme
	public static int retryCount;
	private static final int fontHeights[] = new int[ 3 ];
	private static int counter;
	public static boolean paused = false;
	/**
	 * playTheme appends "s" after the music start loop and playerUpdate appends "t" on STARTED,
	 * which leaves a trace of start attempts.
	 */
	public static String errorLog;
	/**
	 * Checked right after a player is opened; when it is set, the flag is cleared, the theme is
	 * forgotten and playTheme starts over for the same id.
	 */
	public static boolean restartTheme;

//------------------------------------------------------------------------------------------------------
// Popup menu

	public static final void openPopup( MenuScreen screen ) {
		// Collects up to five text ids in items. For the second screen type the worst case is one
		// lock or data entry plus 70, 72, 71 and 73, which is exactly five.
		int count = 0;
		int items[] = new int[ 5 ];
		switch ( screen.type ) {
			case 536870913:
				count++;
				items[ 0 ] = 70;
				count++;
				items[ 1 ] = 72;
				count++;
				items[ 2 ] = 73;
				break;
			case 536870914:
				// Reads the slot arrays at currentIndex, so a value of -1 here would throw.
				if ( blockUsed[ currentIndex ] ) {
					count++;
					items[ 0 ] = 69;
				}
				else if ( blockData[ currentIndex ] != null ) {
					count++;
					items[ 0 ] = 68;
				}
				items[ count++ ] = 70;
				if ( blockData[ currentIndex ] != null ) {
					items[ count++ ] = 72;
				}
				if ( blockIds[ currentIndex ] == 79 + currentIndex ) {
					items[ count++ ] = 71;
				}
				items[ count++ ] = 73;
				break;
			default:
				break;
		}

		Panel popup;
		( popup = currentScreen.getPanel( 358 ) ).setState( 1 );
		// The width starts at zero so that the grow calls below build it up from the row width and
		// the text widths.
		popup.width = 0;
		popup.visible = true;
		popup.next = currentScreen.popup;
		currentScreen.popup = popup;

		Rect r = new Rect( popup );
		// r is the row template: x 5, width 14, and half the popup's height. The popup is widened
		// by the row width plus 12.
		r.set( 5, 0, 14, popup.height / 2 );
		popup.grow( r.width + 10 + 2, 0 );

		int icon[];
		( icon = new int[ 1 ] )[ 0 ] = packItem( 27, 0, ( r.height - 15 ) / 2 - 1 );

		// widen the popup to the longest item text
		int maxWidth = 0;
		// Grows the row and the popup only by how much each text is wider than the widest so far,
		// so both end up fitting the longest text. Each new row is placed directly below the
		// previous one.
		for ( int i = 0; i < count; i++ ) {
			byte text[];
			int textW = textWidth( text = resourceLoader.getRawData( items[ i ] ), 94 );
			if ( maxWidth < textW ) {
				r.grow( textW - maxWidth, 0 );
				popup.grow( textW - maxWidth, 0 );
				maxWidth = textW;
			}
			Panel item = Panel.create( currentScreen, items[ i ], r, text, packOffset( 12, ( r.height - fontHeight( 94 ) ) / 2 ), 94, 2, icon );
			popup.add( item );
			r.translate( 0, item.height );
		}

		if ( count > 2 )
			popup.style = 1275068419;
		else
			popup.style = 0;

		// Aligns against the full-height rect, then pins y to 184 whatever the alignment chose.
		popup.align( displayRect, 16 );
		popup.y = 184;

		Rect header;
		( header = currentScreen.getPanel( 356 ) ).setPosition( popup.x - header.width - 12, 281 );
		r.setTo( header );
		r.y = 198;
		animate( header, r, 1, 0, 512 );

		Panel frame;
		( frame = currentScreen.getPanel( 357 ) ).x = popup.x - 12;
		r.setTo( frame );
		r.y = 198;
		animate( frame, r, 1, 0, 512 );
		r.x += 24;
		animate( frame, r, 1, 512, 1 );
		r.x = popup.right() + 12;
		animate( frame, r, 1, 513, 511 );

		Rect leftEdge;
		( leftEdge = currentScreen.getPanel( 359 ) ).x = popup.x - 12;
		leftEdge.y = 184;
		leftEdge.width = 12;
		r.setTo( leftEdge );
		leftEdge.width = 0;
		animate( leftEdge, r, 1, 512, 1 );

		Rect rightEdge;
		( rightEdge = currentScreen.getPanel( 360 ) ).x = popup.x;
		rightEdge.y = 184;
		rightEdge.width = 12;
		r.setTo( rightEdge );
		rightEdge.width = 0;
		animate( rightEdge, r, 1, 512, 1 );
		r.translate( popup.width, 0 );
		animate( rightEdge, r, 1, 513, 511 );

		Rect body;
		( body = currentScreen.getPanel( 361 ) ).x = popup.x;
		body.y = 184;
		body.width = popup.width;
		// The target is copied while width still equals the popup width; the width is zeroed only
		// after the copy.
		Rect bodyTarget = new Rect( body );
		body.width = 0;
		animate( body, bodyTarget, 1, 512, 512 );

		// The popup itself animates from width 0 to its final size, 5 pixels lower than the
		// decorations.
		popup.y += 5;
		r.setTo( popup );
		popup.width = 0;
		animate( popup, r, 1, 512, 512 );
	}

	public static final void closePopup( MenuScreen screen ) {
		// Runs the opening animations in reverse. The header and frame drop back to y 281, and the
		// edges, body and popup collapse to width 0. screen.popup must be non-null.
		Panel header = screen.getPanel( 356 );
		Rect r = new Rect( header );
		Rect start = new Rect( r );
		r.y = 281;
		animate( header, r, 1, 512, 512 );

		Panel frame = screen.getPanel( 357 );
		r.setTo( frame );
		r.x = start.right() + 24;
		animate( frame, r, 1, 0, 511 );
		r.x = start.right();
		animate( frame, r, 1, 511, 1 );
		r.y = 281;
		animate( frame, r, 1, 512, 512 );

		Panel leftEdge = screen.getPanel( 359 );
		r.setTo( leftEdge );
		r.width = 0;
		animate( leftEdge, r, 1, 511, 1 );

		Panel rightEdge = screen.getPanel( 360 );
		r.setTo( rightEdge );
		r.x = start.right() + 12;
		animate( rightEdge, r, 1, 0, 511 );
		r.width = 0;
		animate( rightEdge, r, 1, 511, 1 );

		Panel body = screen.getPanel( 361 );
		r.setTo( body );
		r.width = 0;
		animate( body, r, 1, 0, 512 );

		// A nested popup with id 2255 on top of the stack is collapsed along with the base popup.
		if ( screen.popup.id == 2255 ) {
			Panel current = screen.popup;
			r.setTo( current );
			r.width = 0;
			animate( current, r, 1, 0, 512 );
			animate( current, r, Integer.MIN_VALUE, 512, 0 );
		}

		Panel popup = screen.getPanel( 358 );
		r.setTo( popup );
		r.width = 0;
		animate( popup, r, 1, 0, 512 );
		popup.visible = false;
		// Pops the stack, restoring whatever popup was open before this one.
		screen.popup = popup.next;
	}

//------------------------------------------------------------------------------------------------------
// Packed values: id in bits 0..7, signed y offset in bits 8..17, signed x offset in bits 18..27, flags above

	public static final int packItem( int id, int dx, int dy ) {
		// Magnitudes are stored in 9 bits with bit 27 as the sign, so dx must stay within ±511 to
		// round-trip through unpackX. For example, dx = -3 gives (3 << 18) + 134217728, which
		// unpacks as -3. id must be below 256 or it runs into the y field.
		int x;
		if ( dx >= 0 )
			x = dx << 18 & 0xffc0000;
		else
			x = ( -dx << 18 & 0xffc0000 ) + 134217728;
		int y;
		// The y magnitude sits in bits 8 to 16 and its sign in bit 17, so dy must stay within
		// ±511.
		if ( dy >= 0 )
			y = dy << 8 & 0x3ff00;
		else
			y = ( -dy << 8 & 0x3ff00 ) + 131072;
		return id + x + y;
	}

	public static final int packItem( int id, int dx, int dy, int flags ) {
		int x;
		if ( dx >= 0 )
			x = dx << 18 & 0xffc0000;
		else
			x = ( -dx << 18 & 0xffc0000 ) + 134217728;
		int y;
		if ( dy >= 0 )
			y = dy << 8 & 0x3ff00;
		else
			y = ( -dy << 8 & 0x3ff00 ) + 131072;
		// Flags start at bit 28. unpackFlags uses an arithmetic shift, so a flag value of 8 comes
		// back as -8.
		return id + x + y + ( flags << 28 );
	}

	public static final int unpackX( int packed ) {
		int x = packed >> 18 & 0x1ff;
		if ( ( packed & 0x8000000 ) != 0 )
			x = -x;
		return x;
	}

	public static final int unpackY( int packed ) {
		int y = packed >> 8 & 0x1ff;
		if ( ( packed & 0x20000 ) != 0 )
			y = -y;
		return y;
	}

	public static final int unpackId( int packed ) { return packed & 0xff; }

	public static final int unpackFlags( int packed ) { return packed >> 28; }

	/**
	 * Puts offset into the y field without a sign bit. For example, packOffset(12, 6) = 1548,
	 * which unpacks to id 12 and y 6.
	 */
	public static final int packOffset( int base, int offset ) { return base + ( offset << 8 ); }

	// Random number in [0, range); 0 when range is 0
	public static final int mod( int range ) {
		if ( range == 0 )
			return 0;
		// Masking to 24 bits makes the value non-negative, so Java's remainder is in [0, |range|)
		// for any non-zero range.
		return ( rand.nextInt() & 0xffffff ) % range;
	}

	/**
	 * Maps a signed byte value from -128..-1 to 128..255.
	 */
	public static final int unsignedByte( int b ) {
		if ( b < 0 )
			b += 256;
		return b;
	}

	public static final char makeChar( int a, int b ) {
		if ( a < 0 )
			a += 256;
		if ( b < 0 )
			b += 256;
		// a is the low byte and b the high byte. For example, makeChar(-1, 1) = 255 + 256 = 511.
		return ( char ) ( a + ( b << 8 ) );
	}

//------------------------------------------------------------------------------------------------------
// Resources management methods

	/**
	 * Loads game resources.
	 * @param which - Bit field that determines which set of data should be loaded.
	 */
	private static final void load_data( int which ) {

		// Allocates the theme slots and fills the CRC-32 table from the reflected polynomial
		// 0xEDB88320.
		if ( ( which & 0x10 ) != 0 ) {
			try {
				blocks = new Resources[ 8 ];
			}
			catch ( Exception e ) {}

			// CRC-32 lookup table
			for ( int j = 0; j < 256; j++ ) {
				int b = j;
				for ( byte i = 0; i < 8; i++ ) {
					int a = ( b & 1 ) == 1 ? 1 : 0;
					// Masking after the signed shift clears the copied sign bit, which makes the
					// shift behave as an unsigned one.
					b = ( b >> 1 ) & 0x7fffffff;
					if ( a != 0 ) b ^= 0xedb88320;
				}
				Resources.crcTable[ j ] = b;
			}
		}

		if ( ( which & 1 ) != 0 ) {
			try {
				soundArchive = new Resources( "/snd", true );
			}
			catch ( Exception e ) {}
			loadProgress += 5;
		}

		try { Thread.sleep( 0 ); } catch ( Exception e ) {}

		if ( ( which & 8 ) != 0 ) {
			try {
				resourceLoader = new Resources( "/t", true );
			}
			catch ( Exception e ) {}
			loadProgress += 5;
		}
		try { Thread.sleep( 0 ); } catch ( Exception e ) {}

		if ( ( which & 0x60 ) != 0 ) {
			try {
				imageArchive = new Resources( "/gfx", true );
			}
			catch ( Exception e ) {}
			loadProgress += 5;

			for ( int i = 0; i < imageArchive.size(); i++ )
				imageArchive.getImage( i, -2 );
		}
		try { Thread.sleep( 0 ); } catch ( Exception e ) {}

		// Needs imageArchive already loaded. The 0x100 bit alone does not load it, so it must
		// have come from this call or an earlier one. Slots 94 to 96 and 97 are variants of
		// entries 0 and 1 and reuse their sizes.
		if ( ( which & 0x160 ) != 0 ) {
			for ( int i = 0; i < 2; i++ )
				images[ 0 + i ] = imageArchive.getImage( i, 0 );

			for ( int i = 1; i < 4; i++ ) {
				images[ 94 + i - 1 ] = imageArchive.getImage( 0, i );
				imageSizes[ 94 + i - 1 ][ 0 ] = imageSizes[ 0 ][ 0 ];
				imageSizes[ 94 + i - 1 ][ 1 ] = imageSizes[ 0 ][ 1 ];
			}

			for ( int i = 1; i < 2; i++ ) {
				images[ 97 + i - 1 ] = imageArchive.getImage( 1, 1 );
				imageSizes[ 97 + i - 1 ][ 0 ] = imageSizes[ 1 ][ 0 ];
				imageSizes[ 97 + i - 1 ][ 1 ] = imageSizes[ 1 ][ 1 ];
			}
		}
		try { Thread.sleep( 0 ); } catch ( Exception e ) {}

		if ( ( which & 0x20 ) != 0 ) {
			loadProgress++;
		}

		System.gc();
		try { Thread.sleep( 20 ); } catch ( java.lang.InterruptedException e ) {}

		if ( ( which & 0x600 ) != 0 ) {
			try {
				bankArchive = new Resources( "/th", false );
			}
			catch ( Exception e ) {}
		}
		// Splits the first six entries of the background pack into sub-packs and rebases each
		// offset by adding the parent entry's offset. This needs bankArchive from the 0x600
		// bits and blocks from 0x10.
		if ( ( 0x2000 & which ) != 0 ) {
			for ( int i = 0; i < 6; i++ ) {
				ByteArrayInputStream buffer = new ByteArrayInputStream( bankArchive.getRawData( 0 + i ) );
				blocks[ 0 + i ] = new Resources( buffer, false, true );
				for ( int j = 0; j < blocks[ 0 + i ].offsets.length; j++ )
					blocks[ 0 + i ].offsets[ j ] += bankArchive.offsets[ 0 + i ];
				try {
					buffer.close();
				}
				catch ( IOException ex ) {}
			}
		}

		// Runs after the split above, so one call can both split and close the background pack.
		if ( ( which & 0x200 ) != 0 ) {
			bankArchive.close();
			bankArchive = null;
		}

		System.gc();
		try { Thread.sleep( 30 ); } catch ( Exception e ) {}

		if ( ( which & 0x20000 ) != 0 ) {
			try {
				dataArrays = new Resources( "/a", true );
			}
			catch ( Exception e ) {}
			// Entry 7 becomes the easing table used by interpolate.
			easeCurve = dataArrays.readInts( 7 );
			slidePositions = dataArrays.readInts( 6 );
		}

		Thread.yield();

		if ( ( which & 0x100000 ) != 0 ) {
			Thread.yield();
			loadProgress += 5;

			boardRect.set( 0, 0, 224, 250 );
			boardRect.copyFrom( playAreaRect );

			initNewBGRoomSet();

			hintPending = new boolean[ 6 ];

			for ( int i = 0; i < hintPending.length; i++ )
				hintPending[ i ] = true;

			loadProgress++;
			Thread.yield();
		}

		// Loads the existing save data, or resets every slot and writes fresh data when none can
		// be initialised.
		if ( ( which & 0x200000 ) != 0 ) {
			if ( initSaveData() )
				loadSaveData( -1 );
			else {
				resetAllSlots();
				storeSaveData( -1 );
			}
			loadProgress += 5;
		}

		loadProgress = progressSteps;
	}

	private static final void unload_data( int what ) {
		// Bit 2 releases slot 69 and bit 1 releases slots 70 to 72; the gc and pause that follow
		// give the memory a chance to be reclaimed.
		if ( ( what & 2 ) != 0 ) {
			images[ 69 ] = null;
		}

		if ( ( what & 1 ) != 0 ) {
			images[ 72 ] = null;
			images[ 70 ] = null;
			images[ 71 ] = null;
		}

		System.gc();
		try {
			Thread.sleep( 30 );
			return;
		}
		catch ( InterruptedException e ) {
			return;
		}
	}

	private final void drawProgressBar( Graphics g ) {
		g.setColor( 0x35BFFE );
		g.drawRect( ( 240 - 120 ) >> 1, 190, 120, 10 );

		// Scales progress to 117 pixels and centres the fill. For example, loadProgress 16 gives
		// 117 * 16 / 32 = 58 pixels, drawn from x = 62 + (59 >> 1) = 91.
		final int progWidth = ( ( loadProgress * ( 120 - 3 ) ) / progressSteps );
		g.fillRect( ( ( 240 - 120 ) >> 1 ) + 2 + ( ( ( 120 - 3 ) - progWidth ) >> 1 ), 192, progWidth, 7 );

		// Draws white ticks every 8 pixels outward from the centre at x 120, covering half the
		// fill width on each side.
		for ( int i = 0; i < ( progWidth >> 1 ); i += 8 )
		{
			g.setColor( 0xFFFFFF );
			g.drawLine( 120 - i, 192, 120 - i, 192 + 6 );
			g.drawLine( 120 + i, 192, 120 + i, 192 + 6 );
		}
	}

	// Moves rect from start towards target by per percent; false once rect has reached target
	private static final boolean interpolate( Rect start, Rect rect, Rect target, int per, boolean curve ) {
		// At 100 percent only the position snaps to target; the size is not copied.
		if ( per >= 100 ) {
			rect.setPosition( target.x, target.y );
			return false;
		}
		int curveIndex = ( ( easeCurve.length * per ) / 100 );
		if ( target.x == rect.x && target.y == rect.y &&
			target.right() == rect.right() && target.bottom() == rect.bottom() )
			return false;

		// A linear step uses per directly. For example, moving x from 0 to 100 at per 50 gives 50.
		// A curved step uses easeCurve[curveIndex] as the percentage instead.
		rect.x = start.x + ( ( target.x - start.x ) * ( curve ? easeCurve[ curveIndex ] : per ) ) / 100;
		rect.y = start.y + ( ( target.y - start.y ) * ( curve ? easeCurve[ curveIndex ] : per ) ) / 100;
		rect.setRight( start.right() + ( ( target.right() - start.right() ) * ( curve ? easeCurve[ curveIndex ] : per ) ) / 100 );
		rect.setBottom( start.bottom() + ( ( target.bottom() - start.bottom() ) * ( curve ? easeCurve[ curveIndex ] : per ) ) / 100 );
		return true;
	}

//------------------------------------------------------------------------------------------------------
// Music

	private static final void playTheme( int id ) {
		try {
			// Nothing plays while sound is off or paused is set. Any exception in the whole
			// method is swallowed and the method simply returns.
			if ( soundEnabled && !paused ) {
				// A running music track is never interrupted; only effects or silence let a new
				// sound start.
				if ( playing && lastSoundId < 9 )
					return;

				// sound effects
				if ( id >= 9 ) {
					sndStart = System.currentTimeMillis();
					stopPlayer();
					try {
						music = soundArchive.openPlayer( id );
						if ( restartTheme ) {
							restartTheme = false;
							themeNumber = -1;
							music = null;
							playTheme( id );
							return;
						}
						if ( restartTheme ) {
							restartTheme = false;
							themeNumber = -1;
							music = null;
							playTheme( id );
							return;
						}
						if ( restartTheme ) {
							restartTheme = false;
							themeNumber = -1;
							music = null;
							playTheme( id );
							return;
						}
						if ( id < 9 )
							music.addPlayerListener( cMIDlet.canvas );
					}
					catch ( Exception e ) {}
					try {
						if ( music == null )
							return;
						music.start();
						// Measures how long opening and starting took and passes that delay on to
						// Stats.record and advanceEffectTimers.
						sndStart = System.currentTimeMillis() - sndStart;
						Stats.record( sndStart );
						advanceEffectTimers( sndStart );
					}
					catch ( Exception e ) {}
					lastSoundId = id;
					return;
				}

				// Asking for the current theme again is ignored unless key state 58 is held and no
				// music is playing.
				if ( id == themeNumber && ( playing && lastSoundId < 9 || !KeyState.isHeld( 58 ) ) )
					return;

				if ( id < 6 ) {
					themeNumber = id;

					if ( musicTimer != -1 ) {
						Stats.kill( musicTimer );
						musicTimer = -1;
					}

					// Theme 0 gets a 15000 timer; the other themes get 30000.
					if ( id == 0 )
						musicTimer = Stats.allocate( 15000, 58, false );
					else
						musicTimer = Stats.allocate( 30000, 58, false );

					Stats.activate( musicTimer );
				}

				// replay the kept theme player instead of reopening it
				if ( themePlayer != null && id == lastSoundId && KeyState.isHeld( 58 ) ) {
					try {
						if ( playing && music != themePlayer ) {
							stopPlayer();
						}
						themePlayer.start();
						return;
					}
					catch ( Exception e ) {
						return;
					}
				}

				sndStart = System.currentTimeMillis();
				stopPlayer();

				try {
					try {
						music = soundArchive.openPlayer( id );
						if ( restartTheme ) {
							restartTheme = false;
							themeNumber = -1;
							music = null;
							playTheme( id );
							return;
						}
						if ( restartTheme ) {
							restartTheme = false;
							themeNumber = -1;
							music = null;
							playTheme( id );
							return;
						}
						if ( restartTheme ) {
							restartTheme = false;
							themeNumber = -1;
							music = null;
							playTheme( id );
							return;
						}
						if ( id < 9 )
							music.addPlayerListener( cMIDlet.canvas );
					}
					catch ( Exception e ) {}

					try {
						music.start();
					}
					catch ( MediaException e ) {}

					int startTries = 0;
					// Retries start every 20 ms, up to 500 times, which is roughly ten seconds,
					// until the player reports STARTED.
					while ( music.getState() != Player.STARTED && startTries < 500 ) {
						try {
							music.start();
						}
						catch ( MediaException e ) {}
						startTries++;

						try { Thread.sleep( 20 ); } catch ( Exception e ) {}
					}

					errorLog += "s";

					if ( paused )
						music.stop();

					lastSoundId = id;

					// Keeps the player for quick replay only when this id is the current theme;
					// otherwise the theme is forgotten.
					if ( id == themeNumber )
						themePlayer = music;
					else
						themeNumber = -1;

					sndStart = System.currentTimeMillis() - sndStart;

					// Theme 2 adds an extra 1000 ms to the measured delay.
					if ( id == 2 )
						sndStart += 1000;
					Stats.record( sndStart );
					advanceEffectTimers( sndStart );
					return;
				}
				catch ( Exception e ) {
					return;
				}
			}
			return;
		}
		catch ( Exception e ) {
			return;
		}
	}

	public final void playerUpdate( Player p, String event, Object eventData ) {
		// STOPPED and END_OF_MEDIA clear playing. When track 6 ends or stops, 40 is posted to
		// KeyState.
		if ( event != PlayerListener.STOPPED && event != PlayerListener.END_OF_MEDIA ) {
			if ( event == PlayerListener.STARTED ) {
				errorLog += "t";
				playing = true;
			}
		}
		else {
			playing = false;
			if ( lastSoundId == 6 ) {
				KeyState.post( 40 );
				return;
			}
		}
	}

	public static final void stopPlayer() {
		// Walks the player down through stop, deallocate and close. Each stage is retried every 20
		// ms up to 50 times, and retryCount counts the tries. The player reference, and the kept theme
		// when it is this player, are cleared at the end.
		try {
			if ( music != null ) {
				if ( music.getState() == Player.STARTED ) {
					try {
						music.stop();
					}
					catch ( MediaException e ) {}

					retryCount = 0;
					while ( music.getState() == Player.STARTED && retryCount < 50 ) {
						retryCount++;
						try {
							Thread.sleep( 20 );
							music.stop();
						}
						catch ( MediaException e ) {}
					}
				}
				if ( music.getState() == Player.PREFETCHED ) {
					music.deallocate();

					retryCount = 0;
					while ( music.getState() == Player.PREFETCHED && retryCount < 50 ) {
						retryCount++;
						Thread.sleep( 20 );
						music.deallocate();
					}
				}

				if ( music.getState() != Player.CLOSED ) {
					try {
						music.close();
					}
					catch ( Exception e ) {}

					retryCount = 0;
					while ( music.getState() != Player.CLOSED && retryCount < 50 ) {
						retryCount++;
						try {
							Thread.sleep( 20 );
							music.close();
						}
						catch ( Exception e ) {}
					}
				}

				if ( themePlayer == music )
					themePlayer = null;
				music = null;
			}
			return;
		}
		catch ( Exception e ) {
			return;
		}
	}

	public static final void stopMusic() {
		// Clearing themeNumber means the next request for the same theme is not skipped as a
		// repeat.
		themeNumber = -1;
		stopPlayer();
		if ( musicTimer != -1 ) {
			Stats.kill( musicTimer );
			musicTimer = -1;
		}
	}

	public static final int fontHeight( int fontId ) {
		// Uses the high byte of the font id as the index. For example, font 94 gives 94 >> 8 = 0,
		// so glyphHeights[0], which loadFont fills.
		return glyphHeights[ fontId >> 8 ];
	}
}
