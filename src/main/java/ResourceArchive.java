/*
 * Reads a packed archive of byte entries from a named resource or a stream, and lets the game
 * pick, edit and write entries back. The data begins with a little-endian 16-bit count of offsets,
 * followed by that many 4-byte little-endian offsets relative to the end of the table, and then
 * the entry data. Entry i runs from offset i to offset i + 1. A fully loaded archive keeps entries
 * and drops offsets; otherwise offsets stay and readEntry reopens the resource for each read.
 * buildImage rebuilds a PNG from a compact entry, and the static selectors treat entries as
 * item-and-value pairs.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class ResourceArchive
{

	/**
	 * The PNG signature, written at the start of every image buildImage rebuilds.
	 */
	public static final byte[] PNG_SIGNATURE = { -119, 80, 78, 71, 13, 10, 26, 10 };
	
	private InputStream stream;
	
	private String resourceName;
	/**
	 * Absolute positions that already include dataStart. It is null once all entries are in
	 * memory, and readEntry uses that to tell the two modes apart.
	 */
	private int[] offsets;
	private int dataStart;
	private byte[][] entries;
	/**
	 * One flag per item/value pair, created on first use by the selectors and cleared again once
	 * every pair in their range is used.
	 */
	public boolean[] used;
	
	private final void openStream()
	{
		try { stream = resourceName.getClass().getResourceAsStream( resourceName ); } catch( Exception ex ) { }
	}	
	
	private final void closeStream()
	{
		try
		{
			if( stream != null )
				stream.close();
			stream = null;
		}
		catch( IOException ex ) { }
	}
	
	/**
	 * Returns at once if a table is already loaded. Example: a count of 3 gives a 12-byte table
	 * and dataStart 14, so stored offsets 0, 5, 9 become 14, 19, 23, describing two entries of 5
	 * and 4 bytes.
	 */
	private final void readOffsets()
	{
		if( offsets != null ) return;
		try
		{
			int count = (stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8);
			offsets = new int[ count ];
			byte[] table = new byte[ 4 * count ];
			
			readFully( stream, table );
			dataStart = 2 + (4 * count);
			
			for( int i = 0; i < offsets.length; i++ )
				offsets[ i ] = dataStart + readInt( table, i * 4, false );
		}
		catch( Exception ex ) { }
	}
	
	/**
	 * Reads entries back to back from the current stream position, which must be just past the
	 * offset table; n offsets give n - 1 entries. Clearing offsets afterwards switches readEntry
	 * to the in-memory copies.
	 */
	public final void readEntries()
	{
		try
		{
			if( offsets.length > 0 )
				entries = new byte[ offsets.length - 1 ][];
			if( entries != null )
				for( int i = 0; i < entries.length; i++ )
				{
					entries[ i ] = new byte[ offsets[ i + 1 ] - offsets[ i ] ];

					readFully( stream, entries[ i ] );
				}
			offsets = null;
		}
		catch( Exception ex ) { }
	}
	
	/**
	 * A null stream leaves the archive empty. The stream is read fully but not closed here.
	 */
	public ResourceArchive( InputStream inputStream )
	{
		if( inputStream == null ) return;
		stream = inputStream;

		readOffsets();
		readEntries();
		
		stream = null;
	}
	
	/**
	 * With load false only the table is read before the resource is closed, so entries are later
	 * fetched one at a time through readEntry.
	 */
	public ResourceArchive( String resourceName, boolean load )
	{
		this.resourceName = resourceName;
		openStream();
		readOffsets();
		
		if( load )
			readEntries();
		
		closeStream();
	}
	
	public final void release()
	{
		closeStream();
		if( offsets != null )
			offsets = null;
		if( entries != null )
		{
			for( int i = 0; i < entries.length; i++ )
				entries[ i ] = null;
			entries = null;
		}
	}
	
	/**
	 * In memory, an index out of range gives null. In table mode every call reopens the resource,
	 * skips to the entry and reads it; any failure gives null.
	 */
	public final byte[] readEntry( int index )
	{
		if( ( offsets == null ) && ( index < entries.length ) && ( index >= 0 ) )
			return entries[ index ];
		
		if( offsets != null )
		{
			try
			{
				byte[] entry = new byte[ offsets[ index + 1 ] - offsets[ index ] ];

				openStream();
				stream.skip( offsets[ index ] );	// offsets are counted from the start of the resource

				readFully( stream, entry );

				closeStream();
				return entry;
			}
			catch( Exception ex ) { return null; }
		}
		
		return null;
	}
	
	public final int getCount()
	{
		// Counts in-memory entries only, so an archive opened with load false reports 0.
		return entries == null ? 0 : entries.length;
	}
	
	/**
	 * Shared by both selectors; currentIndex is the entry index of the item picked last.
	 */
	public static int lastIndex = -1;
	public static int currentIndex;
	
	public static final byte[] selectNextEntry()
	{
		ResourceArchive entity;
		int count;
		if( GameCanvas.bankIndex < 6 )
		{
			entity = GameCanvas.banks[ GameCanvas.bankIndex ];
			// Below bank 6 only the first half of the pairs is drawn from, and
			// selectNextRangeEntry takes the second half. Example: 16 entries are 8 pairs, so
			// count is 4 here and the range is 4 to 8 there.
			count = entity.getCount() >> 2;
		}
		else
		{
			entity = GameCanvas.banks[ 6 ];
			count = entity.getCount() >> 1;
		}

		if( entity.used == null ) // if never used before, reset
		{
			entity.used = new boolean[ ( entity.entries.length / 2 + 1 ) ];
			for( int i = 0; i < entity.entries.length; i++ )
				entity.used[ i / 2 ] = false;
		}
		
		// count unused entries
		int howMany = 0;
		for( int i = 0; i < count; i++ )
			if( !entity.used[ i ] ) howMany++;

		int index;
		if( howMany == 0 )
		{
			// all entries used: start over
			for( int i = 0; i < count; i++ )
				entity.used[ i ] = false;
			howMany = count;
		}
		
		// pick counts down over unused pairs. Example: flags false, true, false with pick 2: i = 0
		// takes pick to 1, i = 1 is skipped, i = 2 takes it to 0, and the loop exits at i = 3,
		// giving index 2.
		int pick = GameCanvas.randomBelow( howMany ) + 1;

		int i;
		for( i = 0; ( i < count ) && ( pick != 0 ); i++ )
			if( !entity.used[ i ] )
				pick--;
		
		index = i - 1;
		entity.used[ index ] = true;
		
		// Once finished is set, pairs are walked in order, wrapping at count; the randomly drawn
		// pair is still marked used.
		if( GameCanvas.finished )
		{
			if( lastIndex == -1 )
				lastIndex = 0;
			else 
			{
				lastIndex++;
				if( lastIndex >= count ) lastIndex = 0;
			}
			index = lastIndex;
		}
		
		// Points at the item entry; its value entry follows at currentIndex + 1.
		currentIndex = index * 2;
		return entity.readEntry( currentIndex );
	}
	
	/**
	 * Same scheme over pairs begin to end - 1; from bank 6 up it uses every pair of banks[7]
	 * instead.
	 */
	public static final byte[] selectNextRangeEntry()
	{
		ResourceArchive entity;
		int begin, end;

		if( GameCanvas.bankIndex < 6 )
		{
			begin = (entity = GameCanvas.banks[ GameCanvas.bankIndex ]).getCount() >> 2;
			end = (entity.getCount() >> 2) * 2;
		}
		else
		{
			entity = GameCanvas.banks[ 7 ];
			begin = 0;
			end = entity.getCount() >> 1;
		}

		if( entity.used == null ) // if never used before, reset
		{
			entity.used = new boolean[ (entity.entries.length / 2 + 1) ];
			for( int i = 0; i < entity.used.length; i++ )
				entity.used[ i ] = false;
		}
		
		// count unused entries
		int howMany = 0;
		for( int i = begin; i < end; i++ )
			if( !entity.used[ i ] ) howMany++;

		if( howMany == 0 )
		{
			// all entries used: start over
			for( int i = begin; i < end; i++ )
				entity.used[ i ] = false;
			howMany = end - begin;
		}
		
		int pick = GameCanvas.randomBelow( howMany ) + 1;

		int i;
		for( i = begin; ( i < end ) && ( pick != 0 ); i++ )
			if( !entity.used[ i ] )
				pick--;
		
		int index = i - 1;
		entity.used[ index ] = true;
		
		if( GameCanvas.finished )
		{
			if( lastIndex == -1 ) 
				lastIndex = begin;
			else 
			{
				lastIndex++;
				// lastIndex may come from selectNextEntry, below this range.
				if( lastIndex >= end || lastIndex < begin ) lastIndex = begin;
			}
			index = lastIndex;
		}
		currentIndex = index * 2;
		return entity.readEntry( currentIndex );
	}

	public final int getSelectedValue()
	{
		// Reads the value paired with the last selected item. currentIndex is static, so call this
		// on the archive the selection came from.
		return entries[ currentIndex + 1 ][ 0 ];
	}
	
	/**
	 * Copies the bytes into a new array one longer; with no entries yet the archive starts with
	 * this one.
	 */
	public final void appendEntry( byte[] entry )
	{
		int size = entries == null ? 1 : entries.length + 1;
		byte[][] grown = new byte[ size ][];
		
		int i;
		for( i = 0; i < size - 1; i++ )
			grown[ i ] = entries[ i ];
		
		// copy the new entry
		grown[ i ] = new byte[ entry.length ];
		System.arraycopy( entry, 0, grown[ i ], 0, entry.length );
		
		entries = grown;
	}
	
	/**
	 * Drops entries 2 * index and 2 * index + 1, shifting later entries down by two.
	 */
	public final void removePair( int index )
	{
		index *= 2;
		byte[][] remaining = new byte[ entries.length - 2 ][];
		
		int i = 0;
		for( ; i < index; i++ )
			remaining[ i ] = entries[ i ];
		
		for( ; i < remaining.length; i++ )
			remaining[ i ] = entries[ i + 2 ];
		
		entries = remaining;
	}
	
	public final void setEntry( int index, byte[] entry, int marker )
	{
		// The value entry must already exist; only its first byte is replaced.
		entries[ 2 * index ] = entry;
		entries[ 2 * index + 1 ][ 0 ] = (byte) marker;
	}
	
	public final void clear()
	{
		// Leaves an empty array, so getCount returns 0 and serialize writes a single offset.
		entries = new byte[ 0 ][];
	}
	
	/**
	 * Worked example: entries of 5, 2 and 7 bytes give count 4 and offsets 0, 5, 7, 14, with data
	 * from byte 18, so output needs at least 32 bytes. Offsets are written low byte first to match
	 * readOffsets.
	 */
	public final void serialize( byte[] output )
	{
		int entryCount = entries == null ? 0 : entries.length + 1;
		byte[] intBytes = intToBytes( entryCount );
		
		byte[] bytes = new byte[ 2 ];
		bytes[ 0 ] = (byte) (entryCount & 0xFF);
		bytes[ 1 ] = (byte) ((entryCount & 0xFF00) >> 8);

		// write header while updating offsets
		int counter = 0;
		output[ counter++ ] = bytes[ 0 ];
		output[ counter++ ] = bytes[ 1 ];
		
		int off = 0;
		for( int i = 0; i < entryCount - 1; i++ )
		{
			intBytes = intToBytes( off );
			for( int j = 0; j < 4; j++ )
				output[ counter++ ] = intBytes[ 3 - j ];
			off += entries[ i ].length;
		}
		intBytes = intToBytes( off );
		for( int j = 0; j < 4; j++ )
			output[ counter++ ] = intBytes[ 3 - j ];
	
		// write data
		for( int i = 0; i < entryCount - 1; i++ )
		{
			System.arraycopy( entries[ i ], 0, output, counter, entries[ i ].length );
			counter += entries[ i ].length;
		}
	}

	/**
	 * The entry holds a palette count, 16-bit big-endian width and height, then blocks that each
	 * carry a 4-byte big-endian length and data but no name or CRC. Names are inferred from
	 * position, only the palette at paletteIndex is kept, and CRCs and IEND are added.
	 * paletteIndex -2 records the size only; decoding failures return null.
	 */
	public final Image buildImage( int index, int paletteIndex )
	{
		Image image = null;
		byte[] rawEntry = readEntry( index );
		// The extra 200 bytes hold the signature, IHDR, IEND and the name and CRC added to each
		// kept block.
		byte[] png = new byte[ rawEntry.length + 200 ];
		
		// parsing variables
		int i, blockDataLength, readOffset = 1, outIndex;
		int width, height; // header
		int shouldSkip; // outer block
		
		int paletteCount = rawEntry[ 0 ];
		int lastBlockName;
		int lastPLTE = 0;
		byte[] bytes;
		
		// prepare PNG signature
		int pngIndex = 8;
		System.arraycopy( PNG_SIGNATURE, 0, png, 0, PNG_SIGNATURE.length );
		// copy the blocks of the original PNG
		for( i = 0; readOffset < rawEntry.length; i++ )
		{
			bytes = png;
			outIndex = pngIndex;
			shouldSkip = 0;
			if( i == 0 ) // header hardcodes
			{
				// blocks length
				blockDataLength = 13; 
				
				// original width and height
				width = ( ( rawEntry[ readOffset++ ] & 0xFF ) << 8 ) | ( rawEntry[ readOffset++ ] & 0xFF );
				height = ( ( rawEntry[ readOffset++ ] & 0xFF ) << 8 ) | ( rawEntry[ readOffset++ ] & 0xFF );
				
				// Stored before the -2 check, so a size-only request still fills cellSizes.
				GameCanvas.cellSizes[ index ][ 0 ] = width;
				GameCanvas.cellSizes[ index ][ 1 ] = height;
				
				// only the size was requested
				if( paletteIndex == -2 )
					return null;

				// IHDR
				System.arraycopy( intToBytes( blockDataLength ), 0, png, pngIndex, 4 ); pngIndex += 4; //length
				System.arraycopy( intToBytes( 0x49484452 ), 0, png, pngIndex, 4 ); pngIndex += 4; 
				
				// width and height
				System.arraycopy( intToBytes( width ), 0, png, pngIndex, 4 ); pngIndex += 4;
				System.arraycopy( intToBytes( height ), 0, png, pngIndex, 4 ); pngIndex += 4;
				
				// bitdepth, colortype, compression, filter, interlace
				png[ pngIndex++ ] = 8; png[ pngIndex++ ] = 3; png[ pngIndex++ ] = 0; png[ pngIndex++ ] = 0; png[ pngIndex++ ] = 0;
				outIndex = pngIndex;
			}
			else
			{
				blockDataLength = readInt( rawEntry, readOffset, true );
				
				// Below index 3 the first block after the header goes to loadFont when
				// paletteIndex is 0 and is not copied into the PNG.
				if( ( index < 3 ) && ( i == 1 ) ) // font
				{
					lastBlockName = 0x664F4E54; 
					shouldSkip = 1;
				}
				else if( ( lastPLTE < paletteCount ) ) // PLTE
				{
					lastBlockName = 0x504C5445; 
					lastPLTE++;
					// only the requested palette is kept
					if( ( paletteIndex != lastPLTE - 1 ) ) 
						shouldSkip = 1;
				}
				else if( blockDataLength == 1 ) // tRNS
				{
					lastBlockName = 0x74524E53; 
				}
				else // IDAT
					lastBlockName = 0x49444154;
				
				if( shouldSkip == 0 )
				{
					// copy block length
					System.arraycopy( rawEntry, readOffset, png, outIndex, 4 ); readOffset += 4;
					outIndex += 4;

					// copy block name
					System.arraycopy( intToBytes( lastBlockName ), 0, png, outIndex, 4 ); outIndex += 4;

					System.arraycopy( rawEntry, readOffset, png, outIndex, blockDataLength ); readOffset += blockDataLength;
					outIndex += blockDataLength;
				}
				// parse font
				else if( lastBlockName == 0x664F4E54 )
				{
					if( paletteIndex == 0 )
						GameCanvas.loadFont( rawEntry, index, readOffset + 4 );
						
					readOffset += 4 + blockDataLength;
				}
				// skip block
				else
					readOffset += 4 + blockDataLength;
			}

			if( shouldSkip == 0 )
			{
				// write CRC32 which is calculated over the block name and the block data
				System.arraycopy( 
					intToBytes( crc32( bytes, blockDataLength + 4, outIndex - blockDataLength - 4 ) ), 
					0, bytes, outIndex, 4 );
				outIndex += 4; // skip CRC
			}
			if( ( bytes == png ) ) pngIndex = outIndex;
		}
		// IEND
		System.arraycopy( intToBytes( 0 ), 0, png, pngIndex, 4 ); pngIndex += 4;
		System.arraycopy( intToBytes( 0x49454E44 ), 0, png, pngIndex, 4 ); pngIndex += 4;
		System.arraycopy( intToBytes( 0xAE426082 ), 0, png, pngIndex, 4 ); pngIndex += 4;
		
		if( paletteIndex == 0 )
		{
			try { image = Image.createImage( png, 0, pngIndex ); } catch( Exception ex ) { ex.printStackTrace(); }	
			return image;
		}
		try { image = Image.createImage( png, 0, pngIndex ); } catch( Exception ex ) { ex.printStackTrace(); }	
		return image;
	}	
	
	public static final int[] CRC_TABLE = new int[ 256 ];
	
	/**
	 * Table-driven CRC over length bytes from offset, using CRC_TABLE; it starts from all ones and
	 * inverts the result. The mask after the shift keeps it unsigned.
	 */
	public static final int crc32( byte[] data, int length, int offset )
	{
		int crc = -1;
		for( int i = offset, max = i + length; i < max; i++ )
			crc = ( crc >> 8 & 16777215 ) ^ CRC_TABLE[ ( crc ^ data[ i ] ) & 255 ]; 
		return crc ^ -1;
	}


	public final Player createPlayer( int index )
	{
		Player player;
	
		try 
		{
			ByteArrayInputStream bais;
			// Plays the entry as MIDI from memory; returns null if the entry cannot be read or the
			// player cannot be created.
			player = Manager.createPlayer( bais = new ByteArrayInputStream( readEntry( index ) ), "audio/midi" );
			bais.close();
			return player;
			
		}
		catch( Exception ignored ) { }
		return null;
	}
	
	public final int[] readInts( int index )
	{
		byte[] entry = readEntry( index );
		// Groups bytes in fours, little-endian. Example: bytes 1, 1, 0, 0 give 257, and byte -1
		// counts as 255.
		int[] returnValues = new int[ entry.length / 4 ];
		int counter = 0;
		for( int i = 0; i < entry.length; )
		{
			for( int j = 0; j < 4; j++ )
			{
				int t = entry[ i++ ];
				// treat the byte as unsigned
				if( t < 0 )
					t += 256;
				returnValues[ counter ] += ( t << 8*j );
			}
			counter++;
		}
		
		return returnValues;
	}
	
	// reads 4 bytes starting at index; bigEndian selects the byte order
	public static final int readInt( byte[] data, int index, boolean bigEndian )
	{
		// Example: bytes 0, 0, 1, 2 give 258 big-endian and 33619968 little-endian.
		int returnValue = 0;
		for( int i = ( bigEndian ? 3 : 0 ), j = ( bigEndian ? -1 : 1 ), k = index, max = index + 4; k < max; k++ )
		{
			returnValue |= ( data[ k ] & 255 ) << 8 * ( i + j * ( k - index ) );
		}
		return returnValue;
	}
	
	/**
	 * Big-endian: 258 becomes 0, 0, 1, 2. serialize reads the result backwards to write
	 * little-endian.
	 */
	public static final byte[] intToBytes( int number )
	{
		byte[] bytes = new byte[ 4 ];
		for( int j = 3; j >= 0; j-- )
		{
			bytes[ j ] = (byte) ( number & 255 );
			number >>= 8;
		}
		return bytes;
	}
	
	public static final void readFully( InputStream input, byte[] buffer )
	{
		// Loops because read may return fewer bytes than asked; an exception leaves the buffer
		// partly filled.
		try { for( int i = 0; i < buffer.length; ) { i += input.read( buffer, i, buffer.length - i ); } }
		catch( Exception e ) { }
	}
}
