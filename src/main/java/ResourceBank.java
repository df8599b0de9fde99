/*
 * Holds a table of byte entries read from an archive whose header is a 2-byte little-endian count
 * followed by that many 4-byte little-endian offsets, measured from the end of the header, with
 * consecutive offsets bounding each entry. A bank either loads every entry into memory, after
 * which offsets is null and getEntry returns stored arrays, or keeps only the offsets and reads
 * each entry through the reader on request. Many entries form pairs, a payload at an even index
 * followed by a flag entry, and the static pickers choose pairs without repeats until a range is
 * used up. serialize writes the same header format back, and loadImage rebuilds a packed entry
 * into a PNG stream.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class ResourceBank {
	private static final String[] resourcePaths = { "/gfx", "/snd", "/t", "/th", "/a" };

	/**
	 * Each row supplies, in order, the three numeric ArchiveReader arguments for the path at the
	 * same index in resourcePaths, so both arrays must keep the same length and order.
	 */
	private static final int[][] resourceConfig = { { 12054, 12050, 5 }, { 19397, 19397, 1 }, { 8735, 8735, 1 }, { 32753, 32753, 1 }, { 355, 355, 1 } };

	private byte[][] entries;

	/**
	 * One flag per entry pair, index p covering entries 2p and 2p + 1; created lazily by the
	 * pickers and shared by both.
	 */
	public boolean[] used;

	private int dataOffset;

	/**
	 * Absolute start positions of the entries plus one end position; non-null only while entries
	 * are read on demand.
	 */
	private int[] offsets;

	private int archiveIndex;

	private ArchiveReader reader;

	/**
	 * Shared by both pickers across all banks; -1 means the next cycle-mode pick starts at the
	 * range start.
	 */
	public static int cursor = -1;

	public boolean keepOpen;

	/**
	 * Even entry index of the last picked pair, so getCurrentEntryFlag finds its flag entry at
	 * lastIndex + 1.
	 */
	public static int lastIndex;

	public static final byte[] pngSignature = { -119, 80, 78, 71, 13, 10, 26, 10 };

	public static final int[] crcTable = new int[256];

	private final void readOffsets() {
		// Returns at once if the table was already read, so the header is never read twice.
		if (this.offsets != null) {
			return;
		}

		try {
			byte[] raw = new byte[2];
			this.reader.readAt(-1L, raw);

			// Low byte first: bytes 3 and 1 give 3 + 256 = 259 offsets.
			int i = raw[0] & 0xFF;
			i += (raw[1] & 0xFF) << 8;
			this.offsets = new int[i];

			raw = new byte[4 * i];
			this.reader.readAt(-1L, raw);

			// Stored offsets count from the end of this header: 5 offsets give 2 + 20 = 22, so a
			// stored 0 becomes position 22.
			this.dataOffset = 2 + 4 * this.offsets.length;

			for (i = 0; i < this.offsets.length; i++) {
				this.offsets[i] = this.dataOffset + readInt(raw, i * 4, false);
			}
		} catch (Exception ignore) {
		}
	}

	public final void loadEntries() {
		try {
			// n offsets bound n - 1 entries, the last offset marking where the final entry ends;
			// offsets 22, 30, 41 give entries of 8 and 11 bytes.
			if (this.offsets != null && this.offsets.length > 0) {
				this.entries = new byte[this.offsets.length - 1][];
			}
			if (this.entries != null) {
				for (int i = 0; i < this.entries.length; i++) {
					this.entries[i] = new byte[this.offsets[i + 1] - this.offsets[i]];
					this.reader.readAt(-1L, this.entries[i]);
				}
			}
			// Clearing offsets switches getEntry and getEntryCount to the in-memory entries, even
			// if none were read.
			this.offsets = null;
		} catch (Exception ignore) {
		}
	}

	public ResourceBank(InputStream source, int idx) {
		if (source == null) {
			return;
		}

		this.archiveIndex = -1;
		this.reader = new ArchiveReader(source, idx);
		readOffsets();
		loadEntries();
		this.reader.close();
	}

	public ResourceBank(int idx, boolean eager) {
		// Without eager only the offset table is kept, and each getEntry opens the archive for a
		// single read.
		this.reader = new ArchiveReader(resourcePaths[idx], resourceConfig[idx][0], resourceConfig[idx][1], resourceConfig[idx][2]);
		this.archiveIndex = idx;
		readOffsets();

		if (eager) {
			loadEntries();
		}

		this.reader.close();
	}

	public final void setKeepOpen(boolean flag) {
		// The reader is opened for either value of flag; close ends the batch.
		this.reader.open();
		this.keepOpen = flag;
	}

	public final void close() {
		this.reader.close();
		this.keepOpen = false;
	}

	public final void release() {
		this.reader.close();

		if (this.offsets != null) {
			this.offsets = null;
		}
		if (this.entries != null) {
			for (int i = 0; i < this.entries.length; i++) {
				this.entries[i] = null;
			}

			this.entries = null;
		}
	}

	public final byte[] getEntry(int idx) {
		// In-memory mode returns the stored array itself, not a copy, so caller changes show up in
		// the bank; an index outside the table gives null.
		if (this.offsets == null && idx < this.entries.length && idx >= 0) {
			return this.entries[idx];
		}

		if (this.offsets == null) {
			return null;
		}
		try {
			// Size and absolute position come from consecutive offsets: with offsets 22, 30, 41,
			// idx 1 reads 11 bytes from position 30. A bad idx throws and yields null.
			byte[] out = new byte[this.offsets[idx + 1] - this.offsets[idx]];
			if (this.reader != null) {
				if (!this.keepOpen) {
					this.reader.open();
				}
				this.reader.readAt(this.offsets[idx], out);
				if (!this.keepOpen) {
					this.reader.close();
				}
			} else {
				// With no reader the archive is reopened from its table row and the call repeats.
				this.reader = new ArchiveReader(resourcePaths[this.archiveIndex], resourceConfig[this.archiveIndex][0], resourceConfig[this.archiveIndex][1],
						resourceConfig[this.archiveIndex][2]);

				out = getEntry(idx);
			}
			return out;
		} catch (Exception error) {
			return null;
		}
	}

	public final int getEntryCount() {
		if (this.offsets == null) {
			return this.entries == null ? 0 : this.entries.length;
		}
		return this.offsets.length - 1;
	}

	/**
	 * Picks an unused pair from the first half of the current level's pairs, or from all pairs of
	 * bank 6 from level 6 on, and returns its payload entry. bank.entries must be loaded, since
	 * used is sized from it.
	 */
	public static final byte[] pickUnusedEntry() {
		ResourceBank bank;

		int pairCount;
		int endPair;
		int firstPair = endPair = pairCount = 0;

		if (Game.currentLevel < 6) {
			bank = Game.banks[Game.currentLevel];

			firstPair = 0;
			// Half the pair count: 20 entries make 10 pairs, so pairs 0 to 4 are eligible here and
			// 5 to 9 in pickUnusedEntryTail.
			endPair = bank.getEntryCount() >> 2;
			pairCount = endPair - firstPair;
		} else {
			bank = Game.banks[6];
			firstPair = 0;
			endPair = bank.getEntryCount() >> 1;
			pairCount = endPair - firstPair;
		}

		if (bank.used == null) {
			bank.used = new boolean[bank.entries.length / 2 + 1];
			for (int i = 0; i < bank.entries.length; i++) {
				bank.used[i / 2] = false;
			}
		}
		int candidateCount = 0;
		for (int i = firstPair; i < endPair; i++) {
			if (!bank.used[i]) {
				candidateCount++;
			}
		}
		// Once every pair in the range is used the range is reset, so repeats start only after all
		// pairs were picked once.
		if (candidateCount == 0) {
			for (int i = firstPair; i < endPair; i++) {
				bank.used[i] = false;
			}
			candidateCount = pairCount;
		}

		// pick is 1-based and the walk stops just past the pick-th unused pair: with used
		// F,T,F,F and pick 2, index 0 lowers it to 1, index 1 is skipped, index 2 lowers it to
		// 0, so idx is 2.
		int pick = Game.randomIndex(candidateCount) + 1;

		int i = firstPair;
		while ((i < endPair) && (pick != 0)) {
			if (!bank.used[i]) {
				pick--;
			}
			i++;
		}

		int idx = i - 1;
		bank.used[idx] = true;

		// Cycle mode replaces the random pick with the cursor, which steps through the range and
		// wraps; the random pick stays marked used.
		if (Game.cycleMode) {
			if (cursor == -1) {
				cursor = firstPair;
			} else {
				cursor++;
				if (cursor >= endPair) {
					cursor = firstPair;
				}
			}
			idx = cursor;
		}
		lastIndex = idx * 2;
		return bank.getEntry(lastIndex);
	}

	/**
	 * Same selection as pickUnusedEntry over the second half of the pairs, or all pairs of bank 7
	 * from level 6 on, sharing used, cursor and lastIndex.
	 */
	public static final byte[] pickUnusedEntryTail() {
		ResourceBank bank;

		int pairCount;
		int endPair;
		int firstPair = endPair = pairCount = 0;

		if (Game.currentLevel < 6) {
			bank = Game.banks[Game.currentLevel];

			// 22 entries make 11 pairs and give pairs 5 to 9 here, so with an odd pair count the
			// last pair is never picked.
			firstPair = bank.getEntryCount() >> 2;
			endPair = (bank.getEntryCount() >> 2) * 2;
			pairCount = endPair - firstPair;
		} else {
			bank = Game.banks[7];
			firstPair = 0;
			endPair = bank.getEntryCount() >> 1;
			pairCount = endPair - firstPair;
		}

		if (bank.used == null) {
			bank.used = new boolean[bank.entries.length / 2 + 1];
			for (int i = 0; i < bank.used.length; i++) {
				bank.used[i] = false;
			}
		}
		int candidateCount = 0;
		for (int i = firstPair; i < endPair; i++) {
			if (!bank.used[i]) {
				candidateCount++;
			}
		}
		if (candidateCount == 0) {
			for (int i = firstPair; i < endPair; i++) {
				bank.used[i] = false;
			}
			candidateCount = pairCount;
		}

		int pick = Game.randomIndex(candidateCount) + 1;

		int i = firstPair;
		while ((i < endPair) && (pick != 0)) {
			if (!bank.used[i]) {
				pick--;
			}
			i++;
		}

		int idx = i - 1;
		bank.used[idx] = true;

		if (Game.cycleMode) {
			if (cursor == -1) {
				cursor = firstPair;
			} else {
				cursor++;
				if (cursor >= endPair) {
					cursor = firstPair;
				}
			}
			idx = cursor;
		}
		lastIndex = idx * 2;
		return bank.getEntry(lastIndex);
	}

	/**
	 * First byte of the flag entry paired with the last pick; entries must be loaded.
	 */
	public final int getCurrentEntryFlag() {
		return this.entries[(lastIndex + 1)][0];
	}

	/**
	 * Appends a copy of data by rebuilding the array one slot longer; a pair takes two calls,
	 * payload then flag.
	 */
	public final void addEntry(byte[] data) {
		int newCount;
		byte[][] newBuffer = new byte[newCount = this.entries == null ? 1 : this.entries.length + 1][];

		int i = 0;
		while (i < newCount - 1) {
			newBuffer[i] = this.entries[i];
			i++;
		}

		newBuffer[i] = new byte[data.length];

		System.arraycopy(data, 0, newBuffer[i], 0, data.length);
		this.entries = newBuffer;
	}

	/**
	 * idx is a pair index: both its entries go and later ones shift down two, so six entries minus
	 * pair 1 leave entries 0, 1, 4, 5.
	 */
	public final void removeEntry(int idx) {
		idx *= 2;

		byte[][] replacement = new byte[this.entries.length - 2][];
		int i = 0;

		for (i = 0; i < idx; i++) {
			replacement[i] = this.entries[i];
		}
		for (i = idx; i < replacement.length; i++) {
			replacement[i] = this.entries[(i + 2)];
		}
		this.entries = replacement;
	}

	/**
	 * The payload is stored by reference, while the tag overwrites byte 0 of the existing flag
	 * entry.
	 */
	public final void setEntry(int idx, byte[] payload, int tag) {
		this.entries[(2 * idx)] = payload;
		this.entries[(2 * idx + 1)][0] = ((byte) tag);
	}

	public final void clearEntries() {
		// An empty array, unlike null, keeps getEntry working and lets addEntry start from index
		// 0.
		this.entries = new byte[0][];
	}

	/**
	 * destination needs 2 + 4 * (n + 1) bytes plus all entry bytes: entries of 3 and 5 bytes give
	 * count 3, offsets 0, 3, 8 and 22 bytes in all.
	 */
	public final void serialize(byte[] destination) {
		int i;
		int index = 0;
		int entryCount;
		entryCount = this.entries == null ? 0 : this.entries.length + 1;

		byte b0 = (byte) (entryCount & 0xFF);
		byte b1 = (byte) ((entryCount & 0xFF00) >> 8);
		destination[(index++)] = b0;
		destination[(index++)] = b1;

		int position = 0;
		for (int j = 0; j < entryCount - 1; j++) {
			byte[] buffer = toBigEndian(position);
			for (i = 0; i < 4; i++) {
				// Copying the big-endian bytes backwards writes the offset little-endian, as
				// readOffsets reads it.
				destination[(index++)] = buffer[(3 - i)];
			}
			position += this.entries[j].length;
		}

		// The final offset is the total payload length, marking the end of the last entry.
		byte[] marker = toBigEndian(position);
		for (i = 0; i < 4; i++) {
			destination[(index++)] = marker[(3 - i)];
		}

		for (int j = 0; j < entryCount - 1; j++) {
			System.arraycopy(this.entries[j], 0, destination, index, this.entries[j].length);
			index += this.entries[j].length;
		}
	}

	// Rebuilds a full PNG stream (signature, IHDR, chunks with CRCs, IEND) from a packed entry.
	public final Image loadImage(int idx, int paletteIndex) {

		// Packed layout: byte 0 is the palette count, then width and height as 2-byte big-endian
		// values, then chunks of a 4-byte big-endian length and data with no type or CRC; each
		// type is inferred from position and length.
		Image decoded = null;
		byte[] source = getEntry(idx);
		// The 200 spare bytes must hold the signature, IHDR, IEND and 8 bytes of type and CRC per
		// kept chunk.
		byte[] target = new byte[source.length + 200];
		int readOffset = 1;
		int writeOffset = 8;
		int paletteCount = source[0];
		int palettesSeen = 0;
		int chunkLength = 0;
		int chunkIndex = 0;

		System.arraycopy(pngSignature, 0, target, 0, pngSignature.length);

		while (readOffset < source.length) {
			boolean skipChunk = false;

			if (chunkIndex == 0) {
				chunkLength = 13;

				int width = (source[(readOffset++)] & 0xFF) << 8 | source[(readOffset++)] & 0xFF;

				int height = (source[(readOffset++)] & 0xFF) << 8 | source[(readOffset++)] & 0xFF;

				Game.imageSizes[idx][0] = width;
				Game.imageSizes[idx][1] = height;

				// paletteIndex -2 only records the size and returns null.
				if (paletteIndex == -2) {
					return null;
				}
				System.arraycopy(toBigEndian(chunkLength), 0, target, writeOffset, 4);
				// "IHDR"
				System.arraycopy(toBigEndian(1229472850), 0, target, writeOffset + 4, 4);
				System.arraycopy(toBigEndian(width), 0, target, writeOffset + 8, 4);
				System.arraycopy(toBigEndian(height), 0, target, writeOffset + 12, 4);
				writeOffset += 16;
				// Bit depth 8, color type 3 (indexed), then compression, filter and interlace 0.
				target[writeOffset] = 8;
				target[(writeOffset + 1)] = 3;
				target[(writeOffset + 2)] = 0;
				target[(writeOffset + 3)] = 0;
				target[(writeOffset + 4)] = 0;

				writeOffset += 5;
			} else {
				chunkLength = readInt(source, readOffset, true);
				int chunkType;

				if ((idx < 3) && (chunkIndex == 1)) {
					// custom "fOnT" chunk, never written to the image
					chunkType = 1716473428;
					skipChunk = true;
				} else if (palettesSeen < paletteCount) {
					// "PLTE", only the palette selected by paletteIndex is kept
					chunkType = 1347179589;
					palettesSeen++;
					// paletteIndex picks the palette by position, 0 the first, 1 the second, so
					// exactly one PLTE is written.
					if (paletteIndex != palettesSeen - 1) {
						skipChunk = true;
					}
				} else if (chunkLength == 1) {
					// "tRNS"
					chunkType = 1951551059;
				} else {
					// "IDAT"
					chunkType = 1229209940;
				}

				if (!skipChunk) {
					System.arraycopy(source, readOffset, target, writeOffset, 4);
					readOffset += 4;

					System.arraycopy(toBigEndian(chunkType), 0, target, writeOffset + 4, 4);

					writeOffset += 8;

					System.arraycopy(source, readOffset, target, writeOffset, chunkLength);
					writeOffset += chunkLength;
					readOffset += chunkLength;
				} else if (chunkType == 1716473428) {
					if (paletteIndex == 0) {
						// readOffset still points at the length field, hence the + 4.
						Game.recordFrame(source, idx, readOffset + 4);
					}
					readOffset += 4 + chunkLength;
				} else {
					readOffset += 4 + chunkLength;
				}

			}

			if (!skipChunk) {
				// The CRC covers type and data, 4 + chunkLength bytes ending at writeOffset; for
				// IHDR these 17 bytes start at the type.
				System.arraycopy(toBigEndian(crc32(target, 4 + chunkLength, writeOffset - chunkLength - 4)), 0, target, writeOffset, 4);
				writeOffset += 4;
			}

			chunkIndex++;
		}

		// "IEND" chunk with its fixed CRC
		System.arraycopy(toBigEndian(0), 0, target, writeOffset, 4);
		System.arraycopy(toBigEndian(1229278788), 0, target, writeOffset + 4, 4);
		System.arraycopy(toBigEndian(-1371381630), 0, target, writeOffset + 8, 4);

		writeOffset += 12;

		if (paletteIndex == 0) {
			try {
				decoded = Image.createImage(target, 0, writeOffset);
			} catch (Exception error) {
				error.printStackTrace();
				System.out.println("IMAGE " + idx + " IS WRONG------------------");
			}

			return decoded;
		}
		try {
			decoded = Image.createImage(target, 0, writeOffset);
		} catch (Exception error) {
			error.printStackTrace();
			return decoded;
		}
		return decoded;
	}

	/**
	 * Reflected CRC-32 over buffer[start, start + length); length precedes start. The mask after
	 * >> 8 makes the signed shift unsigned.
	 */
	public static final int crc32(byte[] buffer, int length, int start) {
		int hash = -1;

		for (int i = start; i < start + length; i++) {
			hash = crcTable[((hash ^ buffer[i]) & 0xFF)] ^ hash >> 8 & 0xFFFFFF;
		}

		return hash ^ 0xFFFFFFFF;
	}

	public final Player createPlayer(int idx) {
		Player player = null;
		try {
			ByteArrayInputStream inputStream = null;

			// A null entry makes the stream constructor throw, so null is returned.
			player = Manager.createPlayer(inputStream = new ByteArrayInputStream(getEntry(idx)), "audio/midi");

			inputStream.close();

		} catch (Exception ignore) {
		}

		return player;
	}

	/**
	 * Little-endian 4-byte ints; the entry length must be a multiple of 4. Bytes 1, 2, 0, 0 give
	 * 513.
	 */
	public final int[] readIntArray(int idx) {
		byte[] data = getEntry(idx);
		int[] out = new int[data.length / 4];

		int index = 0;
		int value;
		for (int i = 0; i < data.length;) {
			for (int j = 0; j < 4; j++) {
				value = data[(i++)];
				if (value < 0) {
					value += 256;
				}
				out[index] += (value << (8 * j));
			}
			index++;
		}

		return out;
	}

	public static final int readInt(byte[] buffer, int offset, boolean bigEndian) {
		int value = 0;

		// Big-endian starts at shift 24 and steps down: bytes 0, 0, 1, 2 read as 258 big-endian
		// and 0x02010000 little-endian.
		int start = bigEndian ? 3 : 0;
		int step = bigEndian ? -1 : 1;

		for (int i = offset; i < offset + 4; i++) {
			value |= (buffer[i] & 0xFF) << (start + step * (i - offset)) * 8;
		}

		return value;
	}

	public static final byte[] toBigEndian(int value) {
		byte[] out = new byte[4];
		// Fills from the last byte back: 258 gives 0, 0, 1, 2; negatives work since only 8 low
		// bits are kept each step.
		for (int i = 3; i >= 0; i--) {
			out[i] = ((byte) (0xFF & value));
			value >>= 8;
		}

		return out;
	}
}
