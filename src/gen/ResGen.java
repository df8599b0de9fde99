/*
 * ResGen: writes the resource files the game opens from its jar root (/t, /gfx, /th, /a, /snd and
 * /ama.png) in their plainest working form, from the text inputs next to this file. Layouts follow
 * the loaders in ResourceArchive and GameCanvas. No dependencies and
 * no randomness: the same inputs always give the same bytes.
 *
 * Run from the repo root:  java src/gen/ResGen.java src/gen <outdir>
 * Inputs: t.txt (140 texts), bank0.txt..bank4.txt (question banks), forfeits.txt, a.txt (tables).
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * ResGen builds each resource in memory and then writes it as a file from main. parseGlyphs must
 * run before anything calls rows(), text() or font(). The tables must be read before gfx(),
 * because the main menu image places its item names using tables 1 and 2.
 */
public class ResGen {

    // ---- glyphs: 5 columns, 7 rows above the base line, 2 more rows for descenders ----------------

    static final String GLYPHS = """
        ! ..#.. ..#.. ..#.. ..#.. ..#.. ..... ..#..
        " .#.#. .#.#. .#.#. ..... ..... ..... .....
        # .#.#. .#.#. ##### .#.#. ##### .#.#. .#.#.
        $ ..#.. .#### #.#.. .###. ..#.# ####. ..#..
        % ##... ##..# ...#. ..#.. .#... #..## ...##
        & .##.. #..#. #.#.. .#... #.#.# #..#. .##.#
        ' ..#.. ..#.. .#... ..... ..... ..... .....
        ( ...#. ..#.. .#... .#... .#... ..#.. ...#.
        ) .#... ..#.. ...#. ...#. ...#. ..#.. .#...
        * ..... ..#.. #.#.# .###. #.#.# ..#.. .....
        + ..... ..#.. ..#.. ##### ..#.. ..#.. .....
        , ..... ..... ..... ..... ..... .##.. .##.. ..#.. .#...
        - ..... ..... ..... ##### ..... ..... .....
        . ..... ..... ..... ..... ..... .##.. .##..
        / ..... ....# ...#. ..#.. .#... #.... .....
        0 .###. #...# #..## #.#.# ##..# #...# .###.
        1 ..#.. .##.. ..#.. ..#.. ..#.. ..#.. .###.
        2 .###. #...# ....# ...#. ..#.. .#... #####
        3 ##### ...#. ..#.. ...#. ....# #...# .###.
        4 ...#. ..##. .#.#. #..#. ##### ...#. ...#.
        5 ##### #.... ####. ....# ....# #...# .###.
        6 ..##. .#... #.... ####. #...# #...# .###.
        7 ##### ....# ...#. ..#.. .#... .#... .#...
        8 .###. #...# #...# .###. #...# #...# .###.
        9 .###. #...# #...# .#### ....# ...#. .##..
        : ..... .##.. .##.. ..... .##.. .##.. .....
        ; ..... .##.. .##.. ..... .##.. .##.. ..#.. .#... .....
        < ...#. ..#.. .#... #.... .#... ..#.. ...#.
        = ..... ..... ##### ..... ##### ..... .....
        > .#... ..#.. ...#. ....# ...#. ..#.. .#...
        ? .###. #...# ....# ...#. ..#.. ..... ..#..
        @ .###. #...# ....# .##.# #.#.# #.#.# .###.
        A .###. #...# #...# ##### #...# #...# #...#
        B ####. #...# #...# ####. #...# #...# ####.
        C .###. #...# #.... #.... #.... #...# .###.
        D ###.. #..#. #...# #...# #...# #..#. ###..
        E ##### #.... #.... ####. #.... #.... #####
        F ##### #.... #.... ####. #.... #.... #....
        G .###. #...# #.... #.### #...# #...# .####
        H #...# #...# #...# ##### #...# #...# #...#
        I .###. ..#.. ..#.. ..#.. ..#.. ..#.. .###.
        J ..### ...#. ...#. ...#. ...#. #..#. .##..
        K #...# #..#. #.#.. ##... #.#.. #..#. #...#
        L #.... #.... #.... #.... #.... #.... #####
        M #...# ##.## #.#.# #.#.# #...# #...# #...#
        N #...# #...# ##..# #.#.# #..## #...# #...#
        O .###. #...# #...# #...# #...# #...# .###.
        P ####. #...# #...# ####. #.... #.... #....
        Q .###. #...# #...# #...# #.#.# #..#. .##.#
        R ####. #...# #...# ####. #.#.. #..#. #...#
        S .#### #.... #.... .###. ....# ....# ####.
        T ##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..
        U #...# #...# #...# #...# #...# #...# .###.
        V #...# #...# #...# #...# #...# .#.#. ..#..
        W #...# #...# #...# #.#.# #.#.# #.#.# .#.#.
        X #...# #...# .#.#. ..#.. .#.#. #...# #...#
        Y #...# #...# .#.#. ..#.. ..#.. ..#.. ..#..
        Z ##### ....# ...#. ..#.. .#... #.... #####
        [ .###. .#... .#... .#... .#... .#... .###.
        \\ ..... #.... .#... ..#.. ...#. ....# .....
        ] .###. ...#. ...#. ...#. ...#. ...#. .###.
        ^ ..#.. .#.#. #...# ..... ..... ..... .....
        _ ..... ..... ..... ..... ..... ..... #####
        ` .#... ..#.. ...#. ..... ..... ..... .....
        a ..... ..... .###. ....# .#### #...# .####
        b #.... #.... #.##. ##..# #...# #...# ####.
        c ..... ..... .###. #.... #.... #...# .###.
        d ....# ....# .##.# #..## #...# #...# .####
        e ..... ..... .###. #...# ##### #.... .###.
        f ..##. .#..# .#... ###.. .#... .#... .#...
        g ..... ..... .#### #...# #...# .#### ....# #...# .###.
        h #.... #.... #.##. ##..# #...# #...# #...#
        i ..#.. ..... .##.. ..#.. ..#.. ..#.. .###.
        j ...#. ..... ..##. ...#. ...#. ...#. ...#. #..#. .##..
        k #.... #.... #..#. #.#.. ##... #.#.. #..#.
        l .##.. ..#.. ..#.. ..#.. ..#.. ..#.. .###.
        m ..... ..... ##.#. #.#.# #.#.# #.#.# #.#.#
        n ..... ..... #.##. ##..# #...# #...# #...#
        o ..... ..... .###. #...# #...# #...# .###.
        p ..... ..... ####. #...# #...# ####. #.... #.... #....
        q ..... ..... .#### #...# #...# .#### ....# ....# ....#
        r ..... ..... #.##. ##..# #.... #.... #....
        s ..... ..... .###. #.... .###. ....# ####.
        t .#... .#... ###.. .#... .#... .#..# ..##.
        u ..... ..... #...# #...# #...# #..## .##.#
        v ..... ..... #...# #...# #...# .#.#. ..#..
        w ..... ..... #...# #...# #.#.# #.#.# .#.#.
        x ..... ..... #...# .#.#. ..#.. .#.#. #...#
        y ..... ..... #...# #...# #...# .#### ....# #...# .###.
        z ..... ..... ##### ...#. ..#.. .#... #####
        { ...#. ..#.. ..#.. .#... ..#.. ..#.. ...#.
        | ..#.. ..#.. ..#.. ..#.. ..#.. ..#.. ..#..
        } .#... ..#.. ..#.. ...#. ..#.. ..#.. .#...
        ~ ..... ..... .#... #.#.# ...#. ..... .....
        """;

    /**
     * FIRST to LAST covers the 94 printable ASCII characters from '!' to '~'. ROWS is 9: seven
     * rows above the base line plus two descender rows, so GLYPH has 94 entries of 9 masks each.
     */
    static final int FIRST = 0x21, LAST = 0x7E, ROWS = 9;
    /** GLYPH[c - FIRST][row] = bit mask, bit 0 = leftmost of 6 columns (the 6th is for bold). */
    static final int[][] GLYPH = new int[LAST - FIRST + 1][ROWS];

    /**
     * Each line of GLYPHS is one character, a space, then 7 or 9 row strings; glyphs with only 7
     * rows leave rows 7 and 8 at zero.
     */
    static void parseGlyphs() {
        int n = 0;
        for (String line : GLYPHS.strip().split("\n")) {
            line = line.strip();
            // The character opening each line must equal FIRST + n, so table order matches
            // character codes and a missing or swapped line stops the run.
            if (line.charAt(0) != FIRST + n) throw new IllegalStateException("glyph order at " + line);
            // substring(2) skips the character and its space. Splitting on runs of spaces then
            // gives one 5-column string per row.
            String[] rows = line.substring(2).trim().split(" +");
            for (int r = 0; r < rows.length; r++)
                for (int c = 0; c < 5; c++)
                    if (rows[r].charAt(c) == '#') GLYPH[n][r] |= 1 << c;
            n++;
        }
        // The count check proves that every code from FIRST to LAST got exactly one line.
        if (n != GLYPH.length) throw new IllegalStateException("glyph count " + n);
    }

    /**
     * The mask array is cloned so bolding never changes GLYPH. In the bold formula, << binds
     * tighter than & and & tighter than |=. A pixel is added where its left neighbour is inked and
     * its right neighbour is not. For example "#.#" (5) becomes 0b1101: the middle gap stays, and
     * the ink spreads into the sixth column.
     */
    static int[] rows(int c, boolean bold) {
        int[] r = GLYPH[c - FIRST].clone();
        if (bold) for (int i = 0; i < ROWS; i++) r[i] |= r[i] << 1 & ~(r[i] >> 1); // thicken, keep 1-px gaps
        return r;
    }

    /** {first inked column, ink width} of a glyph. */
    static int[] span(int[] rows) {
        // OR-ing every row gives all columns inked anywhere. Trailing zeros give the first inked
        // column, and 32 minus leading and trailing zeros gives the width. For 14 (0b01110) that
        // is first column 1, width 3.
        int all = 0;
        for (int r : rows) all |= r;
        return new int[] { Integer.numberOfTrailingZeros(all), 32 - Integer.numberOfLeadingZeros(all) - Integer.numberOfTrailingZeros(all) };
    }

    // ---- indexed images ----------------------------------------------------------------------

    static final class Img {
        /**
         * The pixels hold palette indices, one byte each, stored row by row at y * w + x.
         */
        final int w, h;
        final byte[] px;
        Img(int w, int h, int fill) { this.w = w; this.h = h; px = new byte[w * h]; rect(0, 0, w, h, fill); }
        /**
         * Coordinates outside the image are silently dropped, so rect, border and text may draw
         * partly off the image.
         */
        void set(int x, int y, int c) { if (x >= 0 && y >= 0 && x < w && y < h) px[y * w + x] = (byte) c; }
        /**
         * rect fills x to x + rw - 1 and y to y + rh - 1; a zero or negative size draws nothing.
         */
        void rect(int x, int y, int rw, int rh, int c) {
            for (int j = y; j < y + rh; j++) for (int i = x; i < x + rw; i++) set(i, j, c);
        }
        /**
         * border draws four strips of thickness t along the edges; the corners are painted twice
         * with the same index.
         */
        void border(int x, int y, int rw, int rh, int t, int c) {
            rect(x, y, rw, t, c); rect(x, y + rh - t, rw, t, c); rect(x, y, t, rh, c); rect(x + rw - t, y, t, rh, c);
        }
        /** Draws s with the glyph table, scaled; (x, y) is the top of the 9-row cell. Returns the pen x. */
        int text(String s, int x, int y, int scale, int c) {
            for (char ch : s.toCharArray()) {
                // A space has no glyph and only moves the pen 4 * scale. Any other character must
                // lie between FIRST and LAST, because rows() indexes GLYPH[ch - FIRST].
                if (ch == ' ') { x += 4 * scale; continue; }
                // Drawing starts at the glyph's first inked column, which makes the spacing
                // proportional.
                int[] r = rows(ch, false), sp = span(r);
                for (int j = 0; j < ROWS; j++)
                    for (int i = 0; i < sp[1]; i++)
                        if ((r[j] >> (sp[0] + i) & 1) != 0) rect(x + i * scale, y + j * scale, scale, scale, c);
                // The pen advances by the ink width plus one blank column. For example 'I' (width
                // 3) at scale 2 moves 8 pixels.
                x += (sp[1] + 1) * scale;
            }
            return x;
        }
        /**
         * width() runs text() on a 1x1 scratch image, where clipping drops almost all the ink, and
         * subtracts the trailing gap. For example "Play" at scale 2 gives (5 + 4 + 6 + 6) * 2 - 2
         * = 40.
         */
        static int width(String s, int scale) { return new Img(1, 1, 0).text(s, 0, 0, scale, 0) - scale; }
        /** zlib of the scanlines: filter byte 0, then one palette index per pixel. */
        byte[] idat() {
            // Each scanline takes w + 1 bytes. The new array is zero-filled, so the leading filter
            // byte of every row is already 0; only the pixels are copied in after it.
            byte[] raw = new byte[(w + 1) * h];
            for (int y = 0; y < h; y++) System.arraycopy(px, y * w, raw, y * (w + 1) + 1, w);
            // A Deflater built with the default (non-nowrap) setting writes a zlib stream, which
            // is what PNG IDAT data requires. Level 9 asks for the strongest compression.
            Deflater d = new Deflater(9);
            d.setInput(raw);
            d.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!d.finished()) out.write(buf, 0, d.deflate(buf));
            // end() frees the deflater's native memory once the output is complete.
            d.end();
            return out.toByteArray();
        }
    }

    static byte[] plte(int... rgb) {
        byte[] p = new byte[rgb.length * 3];
        // Each 0xRRGGBB value becomes three bytes R, G, B, and its argument position is its
        // palette index. For example plte(0, 0xFFFFFF) gives 00 00 00 FF FF FF.
        for (int i = 0; i < rgb.length; i++) { p[3 * i] = (byte) (rgb[i] >> 16); p[3 * i + 1] = (byte) (rgb[i] >> 8); p[3 * i + 2] = (byte) rgb[i]; }
        return p;
    }

    /** A /gfx entry: u8 P, u16be w, h, then u32be-length chunks: [font], P x PLTE, [tRNS], IDAT. */
    static byte[] gfxEntry(Img img, byte[] font, List<byte[]> palettes, boolean transparent0) {
        Out o = new Out();
        // The leading count byte covers only the palettes, not the font, tRNS or IDAT chunks that
        // follow.
        o.u8(palettes.size()).u16be(img.w).u16be(img.h);
        // Only font entries carry the font chunk; it goes before the palettes.
        if (font != null) o.u32be(font.length).bytes(font);
        for (byte[] p : palettes) o.u32be(p.length).bytes(p);
        // In PNG tRNS terms, the single alpha value 0 applies to palette index 0 only.
        if (transparent0) o.u32be(1).u8(0);
        byte[] idat = img.idat();
        return o.u32be(idat.length).bytes(idat).toByteArray();
    }

    /** An ordinary PNG file (for /ama.png). */
    static byte[] png(Img img, byte[] palette) {
        // This is the fixed 8-byte PNG signature.
        Out o = new Out().bytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
        // IHDR sets bit depth 8 and colour type 3 (indexed), matching one palette byte per pixel,
        // with compression 0, filter 0 and no interlace.
        pngChunk(o, "IHDR", new Out().u32be(img.w).u32be(img.h).bytes(new byte[] { 8, 3, 0, 0, 0 }).toByteArray());
        pngChunk(o, "PLTE", palette);
        pngChunk(o, "IDAT", img.idat());
        pngChunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    /**
     * Each chunk is written as length, type, data, then a CRC computed over the type and data but
     * not the length.
     */
    static void pngChunk(Out o, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        // The int cast keeps the low 32 bits of the CRC value, which u32be writes big-endian.
        o.u32be(data.length).bytes(t).bytes(data).u32be((int) crc.getValue());
    }

    // ---- fonts -------------------------------------------------------------------------------

    static final int PER_ROW = 16;

    /** Glyph sheet and font chunk: u16le count, u16le lineHeight, per glyph u16le code, T=1,
     *  bearing 0, advance-1, one tile {sx, sy, w, h=9, dx=0, dy=2} (rows 7..8 hang below base). */
    static byte[] font(boolean bold, int lineHeight, List<byte[]> palettes) {
        // Cells are 6 columns wide (7 when bold, for the sixth ink column plus a gap) and 10 rows
        // high. The 94 glyphs at 16 per row need (94 + 15) / 16 = 6 rows, so the regular sheet is
        // 96x60.
        int cw = bold ? 7 : 6, ch = ROWS + 1, n = LAST - FIRST + 1;
        Img sheet = new Img(PER_ROW * cw, (n + PER_ROW - 1) / PER_ROW * ch, 0);
        Out f = new Out().u16le(n).u16le(lineHeight);
        for (int c = FIRST; c <= LAST; c++) {
            // The glyph index mod 16 gives the cell column and index / 16 the cell row. For
            // example 'A' (index 32) sits at cx 0, cy 20.
            int cx = (c - FIRST) % PER_ROW * cw, cy = (c - FIRST) / PER_ROW * ch;
            int[] r = rows(c, bold), sp = span(r);
            for (int j = 0; j < ROWS; j++)
                for (int i = 0; i < 6; i++)
                    if ((r[j] >> i & 1) != 0) sheet.set(cx + i, cy + j, 1);
            // The tile's source x starts at the first inked column, so tiles cover only ink. The
            // advance byte and the tile width both hold the ink width, for example 5 for 'A'.
            f.u16le(c).u8(1).u8(0).u8(sp[1]).u8(cx + sp[0]).u8(cy).u8(sp[1]).u8(ROWS).u8(0).u8(2);
        }
        // Index 0 is made transparent, so each palette only recolours the ink at index 1.
        return gfxEntry(sheet, f.toByteArray(), palettes, true);
    }

    // ---- /gfx --------------------------------------------------------------------------------

    /** Image sizes by entry; "a-b" is a range. Unlisted entries are 1x1. */
    static final String SIZES = """
        4:13x7 6:13x7 7:13x7 8:176x220 9-12:120x24 13-14:38x209 15:82x89 16-18:24x20 19:23x49
        20:9x9 21:176x209 24-26:7x7 27:77x97 28:112x97 29-30:11x26 31-32:86x67 33:62x42 34:15x124
        35:10x15 36:16x16 37:36x37 38-39:8x55 40:108x3 42:64x48 43:82x61 44:24x32 45:176x52
        46:20x20 47:144x54 48:19x19 49:87x41 50-51:53x43 52-53:6x4 54-55:176x106 56:7x106
        57:94x29 58:176x209 59:158x162 60-67:24x24 68:176x168 69:36x16 70:148x99 71:58x146
        72:55x147 73:61x22 74-80:25x24 81-97:64x48 98-99:176x220 100:176x22 101:90x108
        102:157x20 103:125x145
        """;
    static final int[] FILLS = { 0x1E3A6E, 0x2E4A2A, 0x5A2A3A, 0x3A2E5E, 0x2A4E5A, 0x5A4A24, 0x40404A };
    static final String[] MENU = { "Play", "Options", "Own lists", "Help", "Info", "Info 2", "Exit" };

    static List<byte[]> gfx(int[][] tables) {
        // Items look like "a-b:WxH" or "a:WxH"; a single index splits into one element, so the
        // first and last bounds match. For example 9-12:120x24 sets entries 9 to 12.
        int[][] size = new int[104][];
        for (String item : SIZES.trim().split("\\s+")) {
            String[] kv = item.split(":"), range = kv[0].split("-"), wh = kv[1].split("x");
            for (int i = Integer.parseInt(range[0]); i <= Integer.parseInt(range[range.length - 1]); i++)
                size[i] = new int[] { Integer.parseInt(wh[0]), Integer.parseInt(wh[1]) };
        }
        List<byte[]> out = new ArrayList<>();
        // Entries 0 to 2 are fonts with line heights 13, 17 (bold) and 11, carrying four, two and
        // one palettes.
        out.add(font(false, 13, List.of(plte(0, 0xFFFFFF), plte(0, 0xFFE040), plte(0, 0xC0F0FF), plte(0, 0xA0FFA0))));
        out.add(font(true, 17, List.of(plte(0, 0xFFFFFF), plte(0, 0x002060))));
        out.add(font(false, 11, List.of(plte(0, 0xFFFFFF))));
        // Entries 3 to 103 follow, so the archive holds 104 entries in all.
        for (int i = 3; i < 104; i++) {
            int w = size[i] == null ? 1 : size[i][0], h = size[i] == null ? 1 : size[i][1];
            // Fill colours cycle through the 7 FILLS by entry number, and edge is the fill
            // lightened. For example entry 8 takes 0x2E4A2A.
            int fill = FILLS[i % FILLS.length], edge = lighter(fill);
            Img img = new Img(w, h, 0);
            boolean clear = true; // index 0 transparent
            if (i == 4 || i == 6 || i == 7) {               // up (4, 6) and down (7) arrows
                // Row r is 2r + 1 pixels wide, starting at 6 - r, which makes a 13x7 triangle.
                // Entry 7 draws row r at y 6 - r, so its widest row is at the top.
                for (int r = 0; r < 7; r++) img.rect(6 - r, i == 7 ? 6 - r : r, 2 * r + 1, 1, 1);
            } else if (i >= 9 && i <= 12 || i == 21 || i == 27 || i == 28) { // menu focus frames, screen
                                                            // frame and side panels over the content
                img.border(0, 0, w, h, 2, 1);
            } else if (i == 70) {                           // reel window: the symbols show through
                // A 6-pixel band at index 2 has a 1-pixel outline at index 3 drawn over it. The
                // inside stays at index 0, which is transparent.
                img.border(0, 0, w, h, 6, 2);
                img.border(0, 0, w, h, 1, 3);
            } else if (i == 51) {                           // tab, plus the soft-key arrows on top
                // The tab is filled with index 2 and outlined with 3. Then a 26x7 corner is
                // cleared back to transparent for the arrows.
                img.rect(0, 0, w, h, 2);
                img.border(0, 0, w, h, 1, 3);
                img.rect(0, 0, 26, 7, 0);
                // Column c spans rows 3 - c to 3 + c, so the left triangle points left from x 0
                // and the mirrored one points right from x 25.
                for (int c = 0; c < 4; c++) { img.rect(c, 3 - c, 1, 2 * c + 1, 1); img.rect(25 - c, 3 - c, 1, 2 * c + 1, 1); }
                img.rect(4, 2, 8, 3, 1);
                img.rect(14, 2, 8, 3, 1);
            } else {
                // With clear false, index 0 is the opaque fill, and the border is drawn in edge
                // colour index 1.
                clear = false;                               // plain placeholder: fill and border
                img.border(0, 0, w, h, 1, 1);
            }
            if (i == 8) {                                   // main menu with the item names baked in
                for (int k = 0; k < MENU.length; k++) {
                    // Items 0 to 3 take the box of entries 9 to 12, and items 4 to 6 take entries
                    // 11, 10 and 9. All of these are 120x24.
                    int[] box = size[k < 4 ? 9 + k : 15 - k];
                    // Text is centred in its box from the table position. The 14 is 7 rows at
                    // scale 2, so the vertical inset is (24 - 14) / 2 = 5; "Play" (width 40) is
                    // inset (120 - 40) / 2 = 40. Tables 1 and 2 need at least 7 values each.
                    int x = tables[1][k] + (box[0] - Img.width(MENU[k], 2)) / 2, y = tables[2][k] + (box[1] - 14) / 2;
                    img.text(MENU[k], x, y, 2, 2);
                }
            }
            // Transparent images use index 1 for the drawing (0xFFD040 for entries 9 to 12, white
            // otherwise), 2 for the fill and 3 for the edge. Opaque images use 0 for the fill and
            // 1 for the edge; entry 8 adds white at index 2 for the menu text.
            byte[] pal = clear ? plte(0, i >= 9 && i <= 12 ? 0xFFD040 : 0xFFFFFF, fill, edge)
                               : i == 8 ? plte(fill, edge, 0xFFFFFF) : plte(fill, edge);
            out.add(gfxEntry(img, null, List.of(pal), clear));
        }
        return out;
    }

    static int lighter(int rgb) {
        // Each channel is moved halfway to 255, rounding down. For example 0x1E3A6E becomes
        // 0x8E9CB6.
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        return (r + 255) / 2 << 16 | (g + 255) / 2 << 8 | (b + 255) / 2;
    }

    // ---- text inputs -------------------------------------------------------------------------

    static List<String> lines(Path p) throws IOException {
        List<String> out = new ArrayList<>();
        // Blank lines and lines starting with '#' are skipped, so no text, bank line or forfeit
        // can begin with '#'.
        for (String l : Files.readAllLines(p, StandardCharsets.US_ASCII))
            if (!l.isBlank() && !l.startsWith("#")) out.add(l);
        return out;
    }

    static byte[] ascii(String s, String where) {
        // Only printable ASCII from 0x20 to 0x7E plus newline passes; a tab, for example, is
        // rejected with its code.
        for (char c : s.toCharArray())
            if ((c < 0x20 || c > 0x7E) && c != '\n') throw new IllegalArgumentException(where + ": non-ASCII " + (int) c);
        // The empty check comes after the character scan, so an empty string also stops the run.
        if (s.isEmpty()) throw new IllegalArgumentException(where + ": empty");
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * The limit -1 keeps trailing empty pieces, so the piece count minus 1 equals the number of
     * "%%". For example "a%%b%%" splits into three pieces, giving 2.
     */
    static int markers(String s) { return s.split("%%", -1).length - 1; }

    static List<byte[]> texts(Path p) throws IOException {
        List<byte[]> out = new ArrayList<>();
        for (String l : lines(p)) {
            // A line is an index, a space, then text between the first and last double quote, so
            // quotes inside the text are kept.
            int sp = l.indexOf(' '), q1 = l.indexOf('"'), q2 = l.lastIndexOf('"');
            int index = Integer.parseInt(l.substring(0, sp));
            // The index must equal the number of texts already read, so indexes run 0, 1, 2 ...
            // with no gaps or repeats.
            if (index != out.size() || q1 < 0 || q2 <= q1) throw new IllegalArgumentException("t.txt line " + l);
            // A literal backslash followed by n becomes a real line break.
            String s = l.substring(q1 + 1, q2).replace("\\n", "\n");
            // Texts 26 and 122 need one "%%", 126 needs two, 131 and 132 need four, and every
            // other text needs none.
            int want = switch (index) { case 26, 122 -> 1; case 126 -> 2; case 131, 132 -> 4; default -> 0; };
            if (markers(s) != want) throw new IllegalArgumentException("text " + index + ": needs " + want + " %%");
            if ((index == 75 || index == 98 || index == 99 || index == 101) && !s.endsWith(" "))
                throw new IllegalArgumentException("text " + index + " must end with a space");
            out.add(ascii(s, "text " + index));
        }
        if (out.size() != 140) throw new IllegalArgumentException("t.txt: " + out.size() + " texts, need 140");
        return out;
    }

    /** A bank: pairs (text, 1-byte seconds), the 10 kind A pairs first, then the 10 kind B. */
    static byte[] bank(Path p) throws IOException {
        List<byte[]> entries = new ArrayList<>();
        int n = 0;
        for (String l : lines(p)) {
            // The limit of 3 splits only the first two '|', so the question text itself may
            // contain '|'.
            String[] f = l.split("\\|", 3);
            int secs = Integer.parseInt(f[1]);
            // The first ten lines must be kind A and the next ten kind B; an eleventh A line is
            // refused. Seconds must be 5 to 120, which fits in one byte, and texts at most 100
            // characters.
            if (!f[0].equals(n < 10 ? "A" : "B") || secs < 5 || secs > 120 || f[2].length() > 100)
                throw new IllegalArgumentException(p + ": bad line " + l);
            entries.add(ascii(f[2], p.toString()));
            // Each line adds two entries, its text and one seconds byte, so a full bank archive
            // holds 40 entries.
            entries.add(new byte[] { (byte) secs });
            n++;
        }
        if (n != 20) throw new IllegalArgumentException(p + ": " + n + " lines, need 10 A + 10 B");
        return archive(entries);
    }

    static byte[] forfeits(Path p) throws IOException {
        List<byte[]> out = new ArrayList<>();
        for (String l : lines(p)) {
            if (markers(l) != 1) throw new IllegalArgumentException("forfeit needs one %%: " + l);
            out.add(ascii(l, "forfeits"));
        }
        if (out.size() != 39) throw new IllegalArgumentException("forfeits: " + out.size() + ", need 39");
        return archive(out);
    }

    /** The 18 /a tables as ints; table 0 holds the reel frame bytes, one per int. */
    static int[][] tables(Path p) throws IOException {
        int[][] t = new int[18][];
        for (String l : lines(p)) {
            // The index comes before the first colon; the values after it are split on whitespace.
            String[] kv = l.split(":", 2), v = kv[1].trim().split("\\s+");
            int index = Integer.parseInt(kv[0].trim());
            if (v[0].equals("reel")) {
                // "reel frames distance x spacing" builds the table from reel() instead of listing
                // its values.
                t[index] = reel(Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3]), Integer.parseInt(v[4]));
            } else {
                t[index] = new int[v.length];
                // Long.decode accepts decimal, 0x or # hex, octal with a leading 0, and a sign.
                // The cast then wraps, so 0xFFFFFFFF becomes -1 and "010" reads as 8.
                for (int i = 0; i < v.length; i++) t[index][i] = (int) (long) Long.decode(v[i]);
            }
        }
        // Every one of the 18 tables must appear; a repeated index keeps the later line.
        for (int i = 0; i < t.length; i++) if (t[i] == null) throw new IllegalArgumentException("a.txt: table " + i + " missing");
        return t;
    }

    /** Frames 0..frames of 7 (x, y) pairs; the column scrolls down with an ease-out and wraps. */
    static int[] reel(int frames, int distance, int x, int spacing) {
        // Each frame holds 14 values, 7 (x, y) pairs, and frames 0 to frames inclusive are
        // produced.
        int[] b = new int[(frames + 1) * 14];
        for (int f = 0; f <= frames; f++) {
            // The offset follows distance * (1 - ((frames - f) / frames)^2) in integer steps, so
            // frames must be above zero. For frames 4 and distance 100 it gives 0, 44, 75, 94,
            // 100.
            int s = distance - distance * (frames - f) * (frames - f) / (frames * frames);
            for (int k = 0; k < 7; k++) {
                b[f * 14 + 2 * k] = x;
                // The modulo keeps symbols inside a loop of 7 * spacing. For example, spacing 20,
                // k = 6 and s = 75 give (120 + 75) % 140 = 55.
                b[f * 14 + 2 * k + 1] = (k * spacing + s) % (7 * spacing);
            }
        }
        return b;
    }

    static byte[] ints(int[] v) {
        Out o = new Out();
        // Each value is written as four bytes, little-endian.
        for (int i : v) o.u32le(i);
        return o.toByteArray();
    }

    // ---- /snd: one Standard MIDI File (type 0, 1000 ticks per quarter at 120 bpm = 0.5 ms) ------

    /** Clip start and length in seconds; length 0 marks a jingle. */
    static final double[][] CLIPS = {
        { 0, 10.2 }, { 15, 14.5 }, { 32, 3.5 }, { 36, 5.8 }, { 42, 12 }, { 56, 12.5 }, { 71, 9.1 },
        { 81, 11 }, { 92.2, 8 }, { 10.2, 0 }, { 104.8, 0 }, { 106.5, 0 }, { 108, 0 }, { 111, 0 },
        { 112.4, 0 }, { 114, 0 }, { 115.8, 0 }, { 117.53, 0 }, { 119.3, 0 }, { 102, -1 } };
    /**
     * Semitone offsets above the clip's root note.
     */
    static final int[] PENTA = { 0, 2, 4, 7, 9, 12, 14, 16 };

    static byte[] midi() {
        List<int[]> ev = new ArrayList<>(); // {tick, order, status, data1, data2}
        // A data2 of -1 marks a two-byte message such as this program change, so no second data
        // byte is written.
        ev.add(new int[] { 0, 0, 0xC0, 11, -1 });   // channel 0: vibraphone
        ev.add(new int[] { 0, 0, 0xC1, 32, -1 });   // channel 1: acoustic bass
        for (int c = 0; c < CLIPS.length; c++) {
            // At 2000 ticks per second, seconds become ticks; for example 92.2 s gives 184400.
            int start = (int) Math.round(CLIPS[c][0] * 2000), len = (int) Math.round(CLIPS[c][1] * 2000);
            // * and % bind left to right, so the root is 60 + (5c mod 12). For example clip 3 gets
            // 63.
            int root = 60 + c * 5 % 12;
            if (len > 0) {                           // music: eighth notes over a bass line
                // Notes fall every 500 ticks (0.25 s), and only while a note has at least 400
                // ticks left in the clip. A 3.5 s clip therefore gets 14 notes.
                for (int t = 0, i = 0; t + 400 <= len; t += 500, i++) {
                    // The melody index runs (3i + i/4) mod 8; for example i = 5 gives 16 mod 8 =
                    // 0, the root.
                    note(ev, 0, root + PENTA[(i * 3 + i / 4) % PENTA.length], start + t, 450, 90);
                    // The bass plays on even steps, 24 semitones down, and moves up 7 semitones
                    // every eighth step.
                    if (i % 2 == 0) note(ev, 1, root - 24 + (i / 8 % 2) * 7, start + t, 900, 100);
                }
            } else if (len == 0) {                   // jingle: three rising notes in 1.5 s
                // The three notes start 400 ticks apart at +2, +7 and +12 semitones, and the last
                // one rings for 1600 ticks.
                for (int i = 0; i < 3; i++) note(ev, 0, root + PENTA[2 * i + 1], start + i * 400, i == 2 ? 1600 : 380, 110);
            } else {                                 // countdown tick: a wood block
                // Channel index 9 is the General MIDI percussion channel, where key 76 is a wood
                // block.
                note(ev, 9, 76, start, 150, 120);
            }
        }
        // List.sort is stable. Sorting by tick and then order puts note-offs (order 0) before
        // note-ons (order 1) at the same tick, so a repeated key is not cut off by its own earlier
        // release.
        ev.sort((a, b) -> a[0] != b[0] ? Integer.compare(a[0], b[0]) : Integer.compare(a[1], b[1]));
        // The track opens with a tempo meta event at delta 0 setting 500000 µs per quarter.
        Out trk = new Out().vlq(0).bytes(new byte[] { (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20 });
        int now = 0;
        for (int[] e : ev) {
            // A status byte is written for every event, with each delta time from the previous
            // event.
            trk.vlq(e[0] - now).u8(e[2]).u8(e[3]);
            if (e[4] >= 0) trk.u8(e[4]);
            now = e[0];
        }
        // Tick 244000 is 122 s; it lies after the last event, which ends at 241000, so the delta
        // stays positive.
        trk.vlq(244000 - now).bytes(new byte[] { (byte) 0xFF, 0x2F, 0 }); // end of track at 122 s
        byte[] track = trk.toByteArray();
        // The header has length 6, format 0, one track and 1000 ticks per quarter.
        return new Out().bytes("MThd".getBytes(StandardCharsets.US_ASCII)).u32be(6).u16be(0).u16be(1).u16be(1000)
            .bytes("MTrk".getBytes(StandardCharsets.US_ASCII)).u32be(track.length).bytes(track).toByteArray();
    }

    static void note(List<int[]> ev, int ch, int key, int tick, int len, int vel) {
        ev.add(new int[] { tick, 1, 0x90 | ch, key, vel });
        // The release is a note-off with velocity 0, len ticks after the note-on.
        ev.add(new int[] { tick + len, 0, 0x80 | ch, key, 0 });
    }

    // ---- archive and byte output ---------------------------------------------------------------

    /** u16le N = entries + 1, N x u32le offsets from the end of the table, then the data. */
    static byte[] archive(List<byte[]> entries) {
        // Offsets start at 0 and each next one is the running end, so entry i spans offset[i] to
        // offset[i + 1]. For example entries of 3 and 5 bytes give count 3, offsets 0, 3, 8, then
        // the 8 data bytes; an empty list gives count 1 and one offset.
        Out o = new Out().u16le(entries.size() + 1);
        int off = 0;
        o.u32le(0);
        // off is updated inside the call, so each offset written is the end of that entry.
        for (byte[] e : entries) o.u32le(off += e.length);
        for (byte[] e : entries) o.bytes(e);
        return o.toByteArray();
    }

    /**
     * Every writer returns this for chaining. u8 relies on ByteArrayOutputStream.write keeping
     * only the low 8 bits, and the wider forms are built from two halves in the required byte
     * order.
     */
    static final class Out extends ByteArrayOutputStream {
        Out u8(int v) { write(v); return this; }
        Out u16le(int v) { return u8(v).u8(v >> 8); }
        Out u16be(int v) { return u8(v >> 8).u8(v); }
        Out u32le(int v) { return u16le(v).u16le(v >> 16); }
        Out u32be(int v) { return u16be(v >> 16).u16be(v); }
        Out bytes(byte[] b) { write(b, 0, b.length); return this; }
        /**
         * This is the MIDI variable-length form: 7 bits per byte, with the high bit set on every
         * byte but the last. Leading empty groups are skipped from shift 28, so at most five bytes
         * come out. For example 500 gives 0x83 0x74.
         */
        Out vlq(int v) {
            int shift = 28;
            while (shift > 0 && (v >> shift) == 0) shift -= 7;
            for (; shift > 0; shift -= 7) u8(0x80 | (v >> shift & 0x7F));
            return u8(v & 0x7F);
        }
    }

    // ---- main --------------------------------------------------------------------------------

    public static void main(String[] args) throws IOException {
        if (args.length != 2) throw new IllegalArgumentException("usage: java ResGen.java <inputdir> <outdir>");
        Path in = Path.of(args[0]), out = Path.of(args[1]);
        Files.createDirectories(out);
        // The glyph table must be filled before gfx() draws text or builds fonts.
        parseGlyphs();
        // The tables are read first because gfx() lays out the main menu from tables 1 and 2.
        int[][] tables = tables(in.resolve("a.txt"));

        Files.write(out.resolve("t"), archive(texts(in.resolve("t.txt"))));
        Files.write(out.resolve("gfx"), archive(gfx(tables)));
        List<byte[]> th = new ArrayList<>();
        // /th nests archives: banks 0 to 4, then the forfeits at index 5.
        for (int b = 0; b < 5; b++) th.add(bank(in.resolve("bank" + b + ".txt")));
        th.add(forfeits(in.resolve("forfeits.txt")));
        Files.write(out.resolve("th"), archive(th));
        List<byte[]> a = new ArrayList<>();
        for (int i = 0; i < tables.length; i++) {
            // Tables 1 to 17 are stored as u32le ints.
            if (i > 0) { a.add(ints(tables[i])); continue; }
            byte[] raw = new byte[tables[0].length];
            // Table 0 keeps only the low 8 bits of each value, so 140 is stored as byte 0x8C.
            for (int k = 0; k < raw.length; k++) raw[k] = (byte) tables[0][k];
            a.add(raw);
        }
        Files.write(out.resolve("a"), archive(a));
        Files.write(out.resolve("snd"), archive(List.of(midi())));
        // The 120x60 logo is index 0 (0x1E3A6E) with a 2-pixel border in index 1.
        Img logo = new Img(120, 60, 0);
        logo.border(0, 0, 120, 60, 2, 1);
        Files.write(out.resolve("ama.png"), png(logo, plte(0x1E3A6E, 0xFFD040)));
    }
}
