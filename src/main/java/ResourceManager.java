/*
 * Reads a packed library of byte blocks: a 2-byte little-endian count, that many 4-byte
 * little-endian offsets, then the block data. The name constructor reads the header and either
 * caches every block in dataBlocks or keeps the offsets and reopens the resource on each getData;
 * a non-null offsets array marks the uncached mode. Blocks come in pairs of data then delay, which
 * the static pickers walk through Game.resources, storing the pick in selectedIndex for
 * getSelectedDelay. Blocks can also be edited and written back by serialize, rebuilt into PNG
 * images by buildImage, or wrapped as MIDI players.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class ResourceManager {
    /**
     * Cached blocks, null until readData or appendBlock fills them; pairs of a data block then a
     * delay block are what the pickers, setBlock and removeBlockPair expect.
     */
    private byte[][] dataBlocks;
    /**
     * One already-returned flag per block pair, created lazily and shared by nextBlock and
     * nextBlockInRange on the same library.
     */
    public boolean[] picked;
    /**
     * Header size, 2 + 4 * count bytes, added to each stored offset so offsets are absolute stream
     * positions.
     */
    private int baseOffset;
    /**
     * Absolute start of each block, with one entry more than there are blocks; set to null once
     * the blocks are cached.
     */
    private int[] offsets;
    private String resourceName;
    private InputStream stream;
    /**
     * Shared by every library and both pickers; -1 until the first pick made with
     * Game.useRotation.
     */
    public static int rotation = -1;
    /**
     * Data block index of the latest pick, always even; its delay block is at selectedIndex + 1.
     */
    public static int selectedIndex = 0;
    /**
     * The 8-byte PNG file signature that starts every image buildImage rebuilds.
     */
    public static final byte[] pngSignature = {(byte) 0x89, (byte) 0x50, (byte) 0x4e, (byte) 0x47, (byte) 0xd, (byte) 0xa, (byte) 0x1a, (byte) 0xa};
    /**
     * Lookup table for crc32, indexed by the low byte of the running checksum XOR the next input
     * byte.
     */
    public static final int[] crcTable = new int[256];

    private final void openStream() {
        try {
            // If the resource is missing, stream stays null and the following reads throw, which
            // their own catch blocks log.
            stream = resourceName.getClass().getResourceAsStream(resourceName);
            if (stream == null) {
                Logger.logError(new StringBuffer().append("IS_Open: Couldn't open library: ").append(resourceName).toString());
            }
        } catch (Exception ex) {
            Logger.logInfo(new StringBuffer().append("CResManager:IS_open: ").append(ex).toString());
        }
    }

    private final void closeStream() {
        try {
            if (stream != null) {
                stream.close();
            }
            // Reached only when close succeeds, so a failing close leaves the field set.
            stream = null;
        } catch (IOException e) {
            Logger.logInfo(new StringBuffer().append("CResManager:IS_close - error: ").append(stream).toString());
        }
    }

    private final void readHeader() {
        if (offsets != null) {
            return;
        }
        try {
            int count = 0;
            // Little-endian 16-bit count: bytes 0x03 0x00 give 3. A null stream throws here and
            // leaves offsets null.
            count = (stream.read() & 0xFF) + ((stream.read() & 0xFF) << 8);
            offsets = new int[count];
            byte[] data = new byte[count * 4];
            readFully(stream, data);
            // With count 3 the header is 2 + 12 = 14 bytes, so a stored offset of 0 becomes 14.
            baseOffset = (count * 4) + 2;
            for (int i = 0; i < count; i++) {
                offsets[i] = baseOffset + readInt(data, (i * 4), false);
            }
        } catch (Exception ex) {
            Logger.logInfo(new StringBuffer().append("CResManager:cacheHeader - ").append(resourceName).append("E: ").append(ex).toString());
            ex.printStackTrace();
        }
    }

    public final void readData() {
        try {
            // Offsets {14, 20, 30} give two blocks of 6 and 10 bytes, read in order because the
            // stream sits just past the header. A count of 0 leaves dataBlocks null; a failed
            // header leaves offsets null and the exception is only logged.
            if (offsets.length > 0) {
                dataBlocks = new byte[offsets.length - 1][];
            }
            if (dataBlocks != null) {
                for (int i = 0; i < dataBlocks.length; i++) {
                    dataBlocks[i] = new byte[offsets[i + 1] - offsets[i]];
                    readFully(stream, dataBlocks[i]);
                }
            }
            // A null offsets now tells getData to serve from dataBlocks.
            offsets = null;
        } catch (Exception ex) {
            Logger.logInfo(new StringBuffer().append("CResManager:cacheData - ").append(ex).toString());
        }
    }

    /**
     * Reads and caches everything from a caller-supplied stream, which is dropped but not closed;
     * a null stream leaves the instance empty.
     */
    public ResourceManager(final InputStream inputStream) {
        if (inputStream == null) {
            return;
        }
        stream = inputStream;
        readHeader();
        readData();
        stream = null;
    }

    /**
     * Without preLoad only the offsets are kept, and each getData reopens the resource by name.
     */
    public ResourceManager(final String libName, boolean preLoad) {
        this.resourceName = libName;
        openStream();
        readHeader();
        if (preLoad) {
            readData();
        }
        closeStream();
    }

    public final void release() {
        closeStream();
        if (offsets != null) {
            offsets = null;
        }
        if (dataBlocks != null) {
            for (int i = 0; i < dataBlocks.length; i++) {
                dataBlocks[i] = null;
            }
            dataBlocks = null;
        }
    }

    public final byte[] getData(final int a_index) {
        // In cached mode an index outside 0 to dataBlocks.length - 1 falls through to the log and
        // returns null.
        if (offsets == null && a_index < dataBlocks.length && a_index >= 0) {
            return dataBlocks[a_index];
        }
        byte[] ret = null;

        if (offsets != null) {
            try {
                // In uncached mode the size is the gap to the next offset, so valid indices run 0
                // to offsets.length - 2; others throw and are logged. Offsets are absolute, so a
                // fresh stream is skipped straight to the block.
                ret = new byte[offsets[a_index + 1] - offsets[a_index]];
                openStream();
                stream.skip(offsets[a_index]);
                readFully(stream, ret);
                closeStream();
                return ret;
            } catch (Exception ioe) {
                Logger.logInfo(new StringBuffer().append("CResManager:getData - Reading non-cached: ").append(ioe).toString());
            }
        }
        Logger.logVerbose(new StringBuffer().append("CResManager:getData - wrong index from ").append(resourceName).toString());
        return null;
    }

    /**
     * Counts cached blocks only: an uncached library returns 0 without logging.
     */
    public final int getCount() {
        if ((dataBlocks == null) && (offsets == null)) {
            Logger.logError("CResManager:getCount - data is null");
        }
        if (dataBlocks == null) {
            return 0;
        }
        return dataBlocks.length;
    }

    public static final byte[] nextBlock() {
        ResourceManager res;
        if (Game.stage < 6) {
            res = Game.resources[Game.stage];
            // Each pair is two blocks, so >> 2 keeps the pairs in the first half: 12 blocks give
            // pairs 0 to 2 here, while nextBlockInRange uses 3 to 5.
            int count = res.getCount() >> 2;

            if (res.picked == null) {
                // One flag per pair plus a spare, all false.
                res.picked = new boolean[(res.dataBlocks.length / 2) + 1];
                for (int i = 0; i < (res.dataBlocks.length); i++) {
                    res.picked[i / 2] = false;
                }
            }
            int unpickedCount = 0;
            for (int i = 0; i < count; i++) {
                if (res.picked[i] == false) {
                    unpickedCount++;
                }
            }
            // Every pair in range has been used, so the range starts over.
            if (unpickedCount == 0) {
                for (int i = 0; i < count; i++) {
                    res.picked[i] = false;
                }
                unpickedCount = count - 0;
            }
            // The loop counts down over unpicked pairs and stops one step past the pick-th one,
            // hence the i-- below. Example: picked {true, false, false} with pick 2 ends with i 3,
            // then 2.
            int pick = Game.randomIndex(unpickedCount) + 1;
            int i;
            for (i = 0; i < count; i++) {
                if (pick == 0) {
                    break;
                }
                if (res.picked[i] == false) {
                    pick--;
                }
            }
            i--;
            res.picked[i] = true;
            // The random pick is still marked, but the pair returned steps 0, 1, up to count - 1
            // and wraps back to 0.
            if (Game.useRotation == true) {
                if (rotation == -1) {
                    rotation = 0;
                } else {
                    rotation++;
                    if (rotation >= count) {
                        rotation = 0;
                    }
                }
                i = rotation;
            }
            // Pair 2 gives data block 4, whose delay is block 5.
            selectedIndex = 2 * i;

            return res.getData(selectedIndex);
        } else {
            res = Game.resources[6];
            // Stage 6 and above draw from every pair of resources[6]: 12 blocks give 6 pairs.
            int count = res.getCount() >> 1;

            if (res.picked == null) {
                res.picked = new boolean[(res.dataBlocks.length / 2) + 1];
                for (int i = 0; i < (res.dataBlocks.length); i++) {
                    res.picked[i / 2] = false;
                }
            }
            int unpickedCount = 0;

            for (int i = 0; i < count; i++) {
                if (res.picked[i] == false) {
                    unpickedCount++;
                }
            }
            if (unpickedCount == 0) {
                for (int i = 0; i < count; i++) {
                    res.picked[i] = false;
                }
                unpickedCount = count - 0;
            }
            // Same countdown walk and i-- as the first branch.
            int pick = Game.randomIndex(unpickedCount) + 1;
            int i;

            for (i = 0; i < count; i++) {
                if (pick == 0) {
                    break;
                }

                if (res.picked[i] == false) {
                    pick--;
                }
            }
            i--;
            res.picked[i] = true;

            if (Game.useRotation == true) {
                if (rotation == -1) {
                    rotation = 0;
                } else {
                    rotation++;
                    if (rotation >= count) {
                        rotation = 0;
                    }
                }
                i = rotation;
            }
            selectedIndex = 2 * i;
            return res.getData(selectedIndex);
        }
    }

    public static final byte[] nextBlockInRange() {
        ResourceManager res;

        int startIndex = 0;
        int endIndex = 0;

        if (Game.stage < 6) {
            res = Game.resources[Game.stage];
            // The pairs in the second half: 12 blocks give start 3 and end 6, so pairs 3 to 5.
            // Stage 6 and above use every pair of resources[7].
            startIndex = res.getCount() >> 2;

            endIndex = (res.getCount() >> 2) * 2;
        } else {
            res = Game.resources[7];
            startIndex = 0;
            endIndex = res.getCount() >> 1;
        }
        if (res.picked == null) {
            res.picked = new boolean[(res.dataBlocks.length / 2) + 1];
            for (int i = 0; i < res.picked.length; i++) {
                res.picked[i] = false;
            }
        }
        int unpickedCount = 0;

        for (int i = startIndex; i < endIndex; i++) {
            if (res.picked[i] == false) {
                unpickedCount++;
            }
        }
        // Only this range is cleared, so marks left by nextBlock on the lower pairs of the same
        // library stay.
        if (unpickedCount == 0) {
            for (int i = startIndex; i < endIndex; i++) {
                res.picked[i] = false;
            }
            unpickedCount = endIndex - startIndex;
        }
        // With start 3, picked {true, false, false} at 3 to 5 and pick 1: pair 3 is passed, pair 4
        // brings pick to 0, the loop stops at 5 and i-- gives 4.
        int pick = Game.randomIndex(unpickedCount) + 1;
        int i = startIndex;

        for (; i < endIndex; i++) {
            if (pick == 0) {
                break;
            }

            if (res.picked[i] == false) {
                pick--;
            }
        }
        i--;
        res.picked[i] = true;
        if (Game.useRotation == true) {
            if (rotation == -1) {
                // Rotation here cycles from startIndex to endIndex - 1.
                rotation = startIndex;
            } else {
                rotation++;
                // rotation may come from nextBlock, below this range.
                if (rotation >= endIndex || rotation < startIndex) {
                    rotation = startIndex;
                }
            }
            i = rotation;
        }
        selectedIndex = 2 * i;

        return res.getData(selectedIndex);
    }

    public final int getSelectedDelay() {
        // First byte of the delay block after the latest pick, read signed, so 200 comes back as
        // -56. Call it on the library the pick came from.
        return dataBlocks[selectedIndex + 1][0];
    }

    /**
     * Grows the array by one and stores a copy of a_data, so later changes to the caller's array
     * do not show; works from a null dataBlocks.
     */
    public final void appendBlock(final byte[] a_data) {
        byte[][] temp;
        int size;
        if (dataBlocks == null) {
            size = 1;
        } else {
            size = dataBlocks.length + 1;
        }
        temp = new byte[size][];
        int i;

        for (i = 0; i < size - 1; i++) {
            temp[i] = dataBlocks[i];
        }
        temp[i] = new byte[a_data.length];
        System.arraycopy(a_data, 0, temp[i], 0, a_data.length);
        dataBlocks = temp;
    }

    public final void removeBlockPair(final int a_pairIndex) {
        // Removes blocks 2 * a_pairIndex and the one after: with 6 blocks and a_pairIndex 1,
        // blocks 0, 1, 4 and 5 remain.
        int index = (2 * a_pairIndex);
        byte[][] temp = new byte[dataBlocks.length - 2][];
        int i;

        for (i = 0; i < index; i++) {
            temp[i] = dataBlocks[i];
        }
        i = index;
        for (; i < temp.length; i++) {
            temp[i] = dataBlocks[i + 2];
        }

        dataBlocks = temp;
    }

    public final void setBlock(final int _index, final byte[] _block, final int _delay) {
        // Stores the caller's array itself, not a copy; the delay is cut to its low 8 bits inside
        // the existing delay block.
        dataBlocks[2 * _index] = _block;
        dataBlocks[(2 * _index) + 1][0] = (byte) _delay;
    }

    public final void clear() {
        // An empty array rather than null, so getCount returns 0 and serialize writes a one-offset
        // header.
        dataBlocks = new byte[0][];
    }

    // Writes the blocks in the same layout that readHeader and readData expect.
    public final void serialize(final byte[] _data) {
        int currentOffset = 0;

        // One offset per block plus the end offset; a null dataBlocks writes a count of 0.
        int offsetCount = 0;
        if (dataBlocks == null) {
            offsetCount = 0;
        } else {
            offsetCount = dataBlocks.length + 1;
        }
        int pos = 0;
        int i = 0;
        int o;
        byte[] header = intToBytes(offsetCount);
        byte low = (byte) (offsetCount & 0xFF);
        // Only the low 16 bits are stored, matching what readHeader reads.
        byte hi = (byte) ((offsetCount & 0xFF00) >> 8);

        _data[pos++] = low;
        _data[pos++] = hi;
        // Offsets are relative to the data and readHeader adds the header size back; header[3 - o]
        // flips intToBytes' big-endian bytes to little-endian. The caller must size _data to 2 + 4
        // * offsetCount plus all block lengths.
        for (i = 0; i < offsetCount - 1; i++) {
            header = intToBytes(currentOffset);
            for (o = 0; o < 4; o++) {
                _data[pos++] = header[3 - o];
            }
            currentOffset += dataBlocks[i].length;
        }
        // The end offset is the total data length: blocks of 6 and 10 bytes give offsets 0, 6 and
        // 16.
        header = intToBytes(currentOffset);
        for (o = 0; o < 4; o++) {
            _data[pos++] = header[3 - o];
        }
        for (i = 0; i < offsetCount - 1; i++) {
            System.arraycopy(dataBlocks[i], 0, _data, pos, dataBlocks[i].length);
            pos += dataBlocks[i].length;
        }
    }

    // Rebuilds a PNG stream (signature, IHDR, stored chunks, IEND) from the packed block.
    public final Image buildImage(int _index, final int _paletteIndex) {
        // packed[0] is the number paletteCount of variant records. Next comes a 2-byte width and
        // 2-byte height, then records of a 4-byte big-endian length and data. Chunk types are not
        // stored but chosen by position. _paletteIndex picks the variant copied; -2 only records
        // the size.
        Image result = null;
        byte[] packed = getData(_index);
        // Room beyond packed for the signature, IHDR, IEND and the 8 bytes of type and CRC added
        // to each copied record.
        byte[] imageBuff = new byte[packed.length + 200];

        int paletteCount = packed[0];
        int readOffset = 1;
        // Writing starts after the 8-byte signature.
        int dst = 8;
        int width = 0;
        int chunkIndex = 0;
        int palettesSeen = 0;
        int checksum = 0;

        int chunkType;
        int chunkSize = 0;

        System.arraycopy(pngSignature, 0, imageBuff, 0, pngSignature.length);

        while (readOffset < packed.length) {
            boolean copy = true;
            if (chunkIndex == 0) {
                // 13 is the IHDR data length, used by the CRC below.
                chunkSize = 13;
                width = (packed[readOffset++] & 0xFF) << 8 | (packed[readOffset++] & 0xFF);
                int height = (packed[readOffset++] & 0xFF) << 8 | (packed[readOffset++] & 0xFF);

                // Sizes are stored before the -2 exit, so that call only measures.
                Game.imageSizes[_index][0] = width;
                Game.imageSizes[_index][1] = height;
                if (_paletteIndex == -2) {
                    return null;
                }

                // Length 13 and the type code, then width and height as 4-byte big-endian values.
                System.arraycopy(intToBytes(13), 0, imageBuff, dst, 4);
                System.arraycopy(intToBytes(1229472850), 0, imageBuff, dst + 4, 4);
                System.arraycopy(intToBytes(width), 0, imageBuff, dst + 4 + 4, 4);
                System.arraycopy(intToBytes(height), 0, imageBuff, dst + 4 + 4 + 4, 4);
                dst += 4 + 4 + 4 + 4;

                // Bit depth 8, colour type 3 (palette-indexed), then compression, filter and
                // interlace methods 0 complete the 13 data bytes.
                imageBuff[dst++] = 8;
                imageBuff[dst++] = 3;
                imageBuff[dst++] = 0;
                imageBuff[dst++] = 0;
                imageBuff[dst++] = 0;
            } else {
                // Big-endian length; readOffset still points at it, so the raw 4 bytes can be
                // copied below.
                chunkSize = readInt(packed, readOffset, true);
                // For the first three indices the record after the header is never copied. When
                // _paletteIndex is 0 its data goes to Game.markBlock instead.
                if (_index < 3 && chunkIndex == 1) {
                    chunkType = 1716473428;
                    copy = false;
                } else {
                    // The next paletteCount records are variants; only the one whose 0-based
                    // position equals _paletteIndex is copied.
                    if (palettesSeen < paletteCount) {
                        chunkType = 1347179589;
                        palettesSeen++;
                        if (_paletteIndex != (palettesSeen - 1)) {
                            copy = false;
                        }
                    } else if (chunkSize == 1) {
                        chunkType = 1951551059;
                    } else {
                        chunkType = 1229209940;
                    }
                }
                if (copy == true) {
                    // The stored length is copied as is, so the packed form must keep it
                    // big-endian.
                    System.arraycopy(packed, readOffset, imageBuff, dst, 4);
                    readOffset += 4;

                    System.arraycopy(intToBytes(chunkType), 0, imageBuff, dst + 4, 4);

                    dst += 8;

                    System.arraycopy(packed, readOffset, imageBuff, dst, chunkSize);

                    dst += chunkSize;
                    readOffset += chunkSize;
                } else {
                    if (chunkType == 1716473428) {
                        if (_paletteIndex == 0) {
                            // readOffset + 4 is where this record's data starts.
                            Game.markBlock(packed, _index, readOffset + 4);
                        }
                        readOffset += 4 + chunkSize;
                    } else {
                        readOffset += 4 + chunkSize;
                    }
                }
            }
            if (copy == true) {
                // CRC covers the chunk type and its data
                checksum = crc32(imageBuff, chunkSize + 4, dst - chunkSize - 4);

                // For IHDR dst is 29 here: the CRC spans bytes 12 to 28, type through data, and is
                // written at 29 to 32.
                System.arraycopy(intToBytes(checksum), 0, imageBuff, dst, 4);
                dst += 4;
            }
            // Skipped records count too, so chunkIndex 1 is always the record right after the
            // header.
            chunkIndex++;
        }

        // Closing chunk: length 0, its type and a fixed CRC, since it never carries data.
        byte[] end = intToBytes(0);

        System.arraycopy(end, 0, imageBuff, dst, 4);
        System.arraycopy(intToBytes(1229278788), 0, imageBuff, dst + 4, 4);
        System.arraycopy(intToBytes(-1371381630), 0, imageBuff, dst + 4 + 4, 4);
        dst += 4 + 4 + 4;
        // Both branches build the same image; this one also prints the index on failure, and
        // result stays null either way on failure.
        if (_paletteIndex == 0) {
            try {
                result = Image.createImage(imageBuff, 0, dst);
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println(new StringBuffer().append("IMAGE ").append(_index).append(" IS WRONG------------------").toString());
            }
        } else {
            try {
                result = Image.createImage(imageBuff, 0, dst);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    // CRC-32 over buff[offset .. offset + length)
    public static final int crc32(final byte[] buff, int length, int offset) {
        // Starts at all ones and inverts at the end.
        int checksum = -1;

        for (int i = offset; i < offset + length; ++i) {
            // >> 8 keeps the sign, so the 0xFFFFFF mask turns it into an unsigned shift.
            checksum = crcTable[(checksum ^ buff[i]) & 0xFF] ^ (checksum >> 8 & 0xFFFFFF);
        }
        return checksum ^= -1;
    }

    public final Player createPlayer(final int _index) {
        Player player = null;

        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(getData(_index));
            // realize and prefetch run here, so the returned player is ready to start.
            player = Manager.createPlayer(stream, "audio/midi");
            player.realize();
            player.prefetch();

            VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
            if (volume != null) {
                // Index 7 gets 255, every other index 200.
                volume.setLevel(200);
                if (_index == 7) {
                    volume.setLevel(255);
                }
            }
            stream.close();
        } catch (Exception ex) {
            // On failure the player built so far is returned, or null if creation itself failed.
            Logger.logInfo(new StringBuffer().append("CResManager:getPlayer - ").append(ex).toString());
        }
        return player;
    }

    public final int[] readIntArray(int _id) {
        byte[] data = getData(_id);
        // Little-endian ints: bytes 0x10 0x00 0x00 0x00 give 16; adding 256 to negatives makes
        // each byte unsigned.
        int[] a_result = new int[data.length / 4];

        int elID = 0;

        for (int i = 0; i < data.length; elID++) {
            for (int o = 0; o < 4; o++) {
                int rc = data[i++];
                if (rc < 0) {
                    rc += 256;
                }
                a_result[elID] += rc << (8 * o);
            }
        }
        return a_result;
    }

    public static final int readInt(final byte[] _data, final int _offset, final boolean _bigEndian) {
        int result = 0;
        // Bytes 00 00 01 02 give 258 big-endian and 0x02010000 little-endian.
        int startByte = _bigEndian ? 3 : 0;
        int step = _bigEndian ? -1 : 1;
        for (int i = _offset; i < (_offset + 4); i++) {
            result |= (_data[i] & 0xFF) << ((startByte + step * (i - _offset)) * 8);
        }
        return result;
    }

    // Big-endian byte order
    public static final byte[] intToBytes(final int _value) {
        // 258 gives 00 00 01 02.
        byte[] result = new byte[4];

        int tempValue = _value;
        for (int i = (4 - 1); i >= 0; i--) {
            result[i] = (byte) (0xff & tempValue);
            tempValue = tempValue >> 8;
        }
        return result;
    }

    public static final void readFully(final InputStream _iStream, final byte[] _data) {
        int i = 0;
        try {
            // read may deliver fewer bytes than asked, so the loop advances by what each call
            // returned; an exception is logged and leaves _data partly filled.
            for (i = 0; i < _data.length; i += _iStream.read(_data, i, _data.length - i)) {
            }
        } catch (Exception ex) {
            Logger.logInfo(new StringBuffer().append("CResManager:read - Ex: ").append(ex).toString());
        }
    }
}
