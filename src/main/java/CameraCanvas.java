/*
 * Shows a live camera preview inside an overlay rectangle and lets the user capture a small
 * picture from it. The constructor decides whether the camera is available. showCamera then
 * creates the shared player, renders the current screen into images[106] as the background, starts
 * the preview and makes this canvas current. paint redraws that background and the soft-key labels
 * around the overlay. keyPressed takes a snapshot or leaves, and both paths return through
 * hideCamera to the parent canvas. The player and its VideoControl are static, so every instance
 * shares them until stopCamera releases them.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

public final class CameraCanvas extends Canvas
{
	/**
	 * Static, so all instances share one player and one video control; startCamera or stopCamera
	 * closes the old player.
	 */
	private static VideoControl videoControl;
	public static Player player;
	/**
	 * Bytes from the last takeSnapshot call, or null when it failed.
	 */
	private byte[] snapshot;
	private boolean cameraSupported;

	/**
	 * Copied at construction; paint repaints only the area outside it, so the video shown inside
	 * is not painted over.
	 */
	private Rect overlay;
	private Canvas parentCanvas;
	/**
	 * Keeps the screen clip while paint copies the offscreen buffer, so the clip can be restored
	 * afterwards.
	 */
	public Rect savedClip = new Rect();

	private static String snapshotOptions;

	public CameraCanvas( Rect overlay, Canvas parentCanvas )
	{
		this.overlay = new Rect( overlay );
		this.parentCanvas = parentCanvas;
		setFullScreenMode( true );

		// The camera counts as supported only if the platform lists snapshot encodings. This also
		// overwrites GameCanvas.debugLog.
		GameCanvas.debugLog = System.getProperty( "video.snapshot.encodings" );
		if( (GameCanvas.debugLog != null) && ( GameCanvas.debugLog.length() > 0 ) )
		{
			cameraSupported = true;
		}
		else
			cameraSupported = false;
	}

	/**
	 * Closes any earlier player first so that only one capture player is open, then creates,
	 * realizes and prefetches a new one. Every exception gives false; if creation itself throws,
	 * player stays null.
	 */
	private final boolean startCamera()
	{
		try
		{
			if( player != null )
			{
				player.close();
				player = null;
				videoControl = null;
			}

			player = Manager.createPlayer( "capture://video" );
			player.realize(); player.prefetch();

			return true;
		}
		catch( MediaException me ) { }
		catch( IOException ioe ) { }
		catch( Exception e ) { }

		return false;
	}

	private Image snapshotImage = null;

	/**
	 * Returns true only when the preview is running and this canvas is current; failures after the
	 * player is created show a status message instead.
	 */
	public final boolean showCamera()
	{
		if( cameraSupported )
		{
			if( startCamera() )
			{
				try
				{
					videoControl = (VideoControl) player.getControl( "VideoControl" );
					videoControl.initDisplayMode( VideoControl.USE_DIRECT_VIDEO, this );
					// resize camera preview to 3:4 to match the snapshot size
					int videoWidth = overlay.width;
					// Worked sizes for an overlay 120 wide: 160 high in portrait, 90 in landscape,
					// and 98 when loadingFlag or inputEnabled is set, that last check overriding
					// landscape. These ratios match the snapshot sizes in takeSnapshot.
					int videoHeight = videoWidth * 4 / 3;
					if( GameCanvas.landscapeCamera ) videoHeight = videoWidth * 3 / 4;
					if( GameCanvas.loadingFlag || GameCanvas.inputEnabled ) videoHeight = videoWidth * 9 / 11;

					// center camera preview within the overlay
					int x = overlay.left;
					// With overlay height 90 and video height 160, y is top minus 35, so the
					// preview overhangs the overlay by 35 pixels above and below.
					int y = overlay.top - ( videoHeight - overlay.height ) / 2;
					try
					{
						videoControl.setDisplayLocation( x, y );
						videoControl.setDisplaySize( videoWidth, videoHeight );
					}
					catch( Exception error )
					{
						// If the device rejects the location or size, the preview falls back to
						// full screen.
						videoControl.setDisplayFullScreen( true );
					}
					videoControl.setVisible( true );
					// Raised so keyPressed ignores keys while the background is rendered and the
					// player starts.
					painting = true;

					GameCanvas.dirtyRect.copyFrom( GameCanvas.fullRect );
					// Renders the current screen into images[106], which paint uses as the
					// background around the preview; dirtyRect is set to the full area first so
					// the whole screen is drawn.
					GameCanvas.currentScreen.paintScreen( GameCanvas.images[ 106 ].getGraphics() );

					player.start();
					Display.getDisplay( cMIDlet.instance ).setCurrent( this ); 
					GameCanvas.cameraShown = true;
					painting = false;

					return true;
				}
				catch( MediaException me )
				{
					showStatus( 138 ); // camera initialization failed
					return false;
				}
			}
			else
			{
				GameCanvas.dirtyRect.copyFrom( GameCanvas.fullRect );
				showStatus( 137 ); // camera player could not be created
			}
		}
		return false;
	}

	/**
	 * Loads the given index into widget 2255 of the current screen when that widget exists, then
	 * resets the soft-key labels through setLabels.
	 */
	public final void showStatus( int index )
	{
		Widget widget;
		if( ( widget = GameCanvas.currentScreen.findById( 2255 ) ) != null )
		{
			widget.loadData( index );
			widget.visible = true;
		}
		GameCanvas.currentScreen.setLabels( -1, -1, 36 );
	}

	/**
	 * Needs a prior successful showCamera, since videoControl must be set. painting is left true,
	 * so this canvas ignores keys until the next showCamera clears it; the player stays open until
	 * stopCamera.
	 */
	public final void hideCamera()
	{
		painting = true;

		
		videoControl.setVisible( false );
		GameCanvas.gameState = 0;
		GameCanvas.cameraShown = false;

		Display.getDisplay( cMIDlet.instance ).setCurrent( parentCanvas );
	}
	/**
	 * Releases the shared player; with no player it only clears the fields.
	 */
	public final void stopCamera()
	{
		if( player != null )
			player.close();
		player = null;
		videoControl = null;
	}

	/**
	 * Returns null when both attempts fail, because every exception is swallowed.
	 */
	public final byte[] takeSnapshot()
	{
		snapshot = null;
		try
		{
			try
			{
				// choose the snapshot size
				if( GameCanvas.loadingFlag || GameCanvas.inputEnabled )
					snapshotOptions = "width=352&height=288";
				else if( GameCanvas.landscapeCamera )
					snapshotOptions = "width=160&height=120";
				else
					snapshotOptions = "width=120&height=160";
				// The sizes follow the preview ratios in showCamera: 352x288 for the loadingFlag
				// or inputEnabled case, 160x120 in landscape, 120x160 in portrait.
				snapshot = videoControl.getSnapshot( snapshotOptions );
			}
			catch( MediaException me )
			{
				// Take a snapshot without specifying any encoding options
				snapshot = videoControl.getSnapshot( null );
			}
		}
		catch( Exception ex ) { }

		return snapshot;
	}

	/**
	 * Crops the source centrally to 4:3, then scales it nearest-neighbour to imgCellWidth by three
	 * quarters of that. Each destination pixel is drawn by clipping to it alone and drawing the
	 * whole source shifted so the sampled pixel lands there. Example: a 120x160 source is taller
	 * than 90, so it is cropped to 120x90 with YBorder 35; at width 64 the result is 64x48, and
	 * destination (10, 0) samples source (18, 35), drawn at offset (-8, -35).
	 */
	private final Image scaleImage( Image sourceImage, int imgCellWidth )
	{
		int originalWidth  = sourceImage.getWidth();
		int originalHeight = sourceImage.getHeight();

		// resize
		int imgWidth = imgCellWidth;
		int imgHeight = imgCellWidth * 3 / 4;
		int x, y, imgX, imgY;
		int newCameraWidth = originalWidth, newCameraHeight = originalHeight, XBorder = 0, YBorder = 0;
		if( originalHeight > originalWidth * 3 / 4 )
		{
			newCameraHeight = originalWidth * 3 / 4;
			YBorder = ( originalHeight - newCameraHeight ) / 2;
		}
		else if( originalHeight < originalWidth * 3 / 4 )
		{
			newCameraWidth = originalHeight * 4 / 3;
			XBorder = ( originalWidth - newCameraWidth ) / 2;
		}
		Image imgCopy = Image.createImage( imgWidth, imgHeight );
		Graphics g = imgCopy.getGraphics();
		
		for( y = 0; y < imgHeight; y++ )
		{
			for( x = 0; x < imgWidth; x++ )
			{
				// With loadingFlag or inputEnabled set, the destination column is mirrored,
				// flipping the picture left to right.
				if( GameCanvas.loadingFlag || GameCanvas.inputEnabled ) g.setClip( imgWidth - ( 1 + x ), y, 1 /*width*/, 1 /*height*/ );
				else                g.setClip( x, y, 1 /*width*/, 1 /*height*/ );

				imgX = x * newCameraWidth / imgWidth;
				imgY = y * newCameraHeight / imgHeight;

				if( GameCanvas.loadingFlag || GameCanvas.inputEnabled ) g.drawImage( sourceImage, imgWidth - ( 1 + x ) - imgX - XBorder, y - imgY - YBorder, Graphics.TOP | Graphics.LEFT );
				else                g.drawImage( sourceImage, x - imgX - XBorder, y - imgY - YBorder ,Graphics.TOP | Graphics.LEFT );
			}
		}

		return imgCopy;
	}

	private boolean painting = false;

	/**
	 * Draws into the offscreen image images[125] when it exists, otherwise straight to the screen.
	 * The fixed numbers assume a 176x220 screen whose bottom 11 rows hold the status bar.
	 */
	public final void paint( Graphics graphics )
	{
		painting = true;
		Graphics g;
		if( GameCanvas.images[ 125 ] != null )
			g = GameCanvas.images[ 125 ].getGraphics();
		else g = graphics;

		g.setClip( 0, 0, 176, 209 );
		// redraw the background around the camera preview
		GameCanvas.dirtyRect.setBounds( 0, 0, 176, overlay.top );
		GameCanvas.dirtyRect.applyClip( g );
		g.drawImage( GameCanvas.images[ 106 ], 0, 0, Graphics.TOP | Graphics.LEFT );
		GameCanvas.dirtyRect.setBounds( 0, overlay.top, overlay.left, overlay.height );
		GameCanvas.dirtyRect.applyClip( g );
		g.drawImage( GameCanvas.images[ 106 ], 0, 0, Graphics.TOP | Graphics.LEFT );
		GameCanvas.dirtyRect.setBounds( overlay.getRight(), overlay.top, 176 - overlay.getRight(), overlay.height );
		GameCanvas.dirtyRect.applyClip( g );
		g.drawImage( GameCanvas.images[ 106 ], 0, 0, Graphics.TOP | Graphics.LEFT );
		GameCanvas.dirtyRect.setBounds( 0, overlay.getBottom(), 176, 220 - overlay.getBottom() );
		GameCanvas.dirtyRect.applyClip( g );
		g.drawImage( GameCanvas.images[ 106 ], 0, 0, Graphics.TOP | Graphics.LEFT );

		drawStatusBar( g );

		if( g != graphics )
		{
			// The buffer is copied with a full-screen clip, and the caller's clip is restored
			// afterwards.
			savedClip.readClip( graphics );
			graphics.setClip( 0, 0, 176, 220 );
			graphics.drawImage( GameCanvas.images[ 125 ], 0, 0, Graphics.TOP | Graphics.LEFT );
			savedClip.applyClip( graphics );
		}

		// Leaves the screen clip set to the overlay when painting ends.
		overlay.applyClip( graphics );

		painting = false;
	}

	/**
	 * Worked positions for a label 40 pixels wide: left at x 3, centre at (176 - 40) >> 1 = 68,
	 * right at 176 - 40 - 3 = 133.
	 */
	private final void drawStatusBar( Graphics g )
	{
		g.setClip( 0, 209, 176, 11 );
		g.setColor( 0 );
		g.fillRect( 0, 209, 176, 11 );

		byte[] strData;
		Screen currentScreen = GameCanvas.currentScreen;
		// draw left soft menu
		if( ((strData = currentScreen.leftLabel) != null) )
		{
			GameCanvas.drawText( strData, 0, strData.length, 3, 209, g, 514 );
		}

		// draw center soft menu
		if( ((strData = currentScreen.centerLabel) != null) )
		{
			int w = (176 - GameCanvas.textWidth( strData, 514 ) ) >> 1;
			GameCanvas.drawText( strData, 0, strData.length, w, 209, g, 514 );
		}

		// draw right soft menu
		if( ((strData = currentScreen.rightLabel) != null) )
		{
			int w = GameCanvas.textWidth( strData, 514 );
			GameCanvas.drawText( strData, 0, strData.length, ( 176 - w - 3 ), 209, g, 514 );
		}
	}

	public final void keyPressed( int keyCode )
	{
		// Keys are dropped while painting is set, which includes the time after hideCamera until
		// the next showCamera.
		if( painting ) 
			return;
		if( ( GameCanvas.mapKey( keyCode ) == 16 ) && ( GameCanvas.currentScreen.leftLabel != null ) )
			;
		else if( ( GameCanvas.mapKey( keyCode ) == 18 ) && ( GameCanvas.currentScreen.centerLabel != null ) )
		{
			// Without a snapshot the camera stays on, and the key can be pressed again.
			if( takeSnapshot() == null )
				return;
			// The decoded picture goes into images[119] through pictureId.
			snapshotImage = Image.createImage( snapshot, 0, snapshot.length );
			GameCanvas.pictureId = 119;
			System.gc();
			//scale to 64x48
			if( ( snapshotImage.getWidth() > 64 ) || ( snapshotImage.getHeight() > 48 ) )
			{
				// Pictures larger than 64x48 are scaled with cell width 64, giving 64x48; smaller
				// ones are stored as decoded.
				GameCanvas.images[ GameCanvas.pictureId ] = scaleImage( snapshotImage, 64 );
				System.gc();
			}
			else
				GameCanvas.images[ GameCanvas.pictureId ] = snapshotImage;

			// Flag 18 is set before returning to the parent canvas; the right-label path does the
			// same with flag 17.
			BitFlags.setFlag( 18 );
			hideCamera();
		}
		else if( ( GameCanvas.mapKey( keyCode ) == 17 ) && ( GameCanvas.currentScreen.rightLabel != null ) )
		{
			BitFlags.setFlag( 17 );
			hideCamera();
		}
	}
}
