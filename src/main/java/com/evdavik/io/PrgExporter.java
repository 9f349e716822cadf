/*
 * Writes a 160×200 multicolor picture as a Plus/4 PRG that loads at $1001. It either builds the
 * whole memory image from scratch or patches a bundled template whose load address must match, and
 * it can also emit assembler BYTE tables and a PNG preview. Both PRG paths and the assembler dump
 * share one layout: 200 per-line background bytes each for FF15 and FF16, an 8000-byte bitmap in
 * character-cell order, and four bands of 1000-byte luma and chroma planes. PrgImporter reads this
 * layout back through the package-visible address constants, so moving any of them changes both
 * sides.
 */
package com.evdavik.io;

import com.evdavik.model.PictureInfo;
import com.evdavik.model.Plus4Palette;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Export Plus/4 multicolor PRG files (.prg) and source code (.asm).
 * The template approach validates the load address and also writes a PNG preview.
 */
public final class PrgExporter {

    /**
     * The two header bytes written by exportPRG (0x01, 0x10) are this value in little-endian
     * order, and exportUsingIoTemplate rejects any template with a different load address.
     */
    private static final int LOAD_ADDR = 0x1001;       // 4097
    /**
     * Inclusive last address, so exportPRG writes $1001..$6000, which is 20480 bytes, after the
     * header; the last chroma plane ends at $5C18 + 999 = $5FFF, inside that range.
     */
    private static final int END_ADDR  = 0x6000;       // 24576
    // Memory layout (absolute addresses)
    static final int BITMAP_START = 8384;   // $20C0 - Bitmap (2bpp)
    /**
     * Used only in the assembler comment: BITMAP_START + 8000 - 1 = $3FFF.
     */
    private static final int BITMAP_END = 16383;    // $3FFF - End of bitmap

    // Attribute planes
    static final int FF14_LUMA0 = 16408;    // $4018 - Band 0 LUMA
    /**
     * Each band has a 1000-byte luma plane with its chroma plane 1024 bytes above it, and the next
     * band starts 1024 bytes later; band b holds the attributes of pixel rows 8*r + 2*b.
     */
    static final int FF14_CHROMA0 = 17432;  // $4418 - Band 0 CHROMA
    static final int FF14_LUMA1 = 18456;    // $4818 - Band 1 LUMA
    static final int FF14_CHROMA1 = 19480;  // $4C18 - Band 1 CHROMA
    static final int FF14_LUMA2 = 20504;    // $5018 - Band 2 LUMA
    static final int FF14_CHROMA2 = 21528;  // $5418 - Band 2 CHROMA
    static final int FF14_LUMA3 = 22552;    // $5818 - Band 3 LUMA
    static final int FF14_CHROMA3 = 23576;  // $5C18 - Band 3 CHROMA

    // Background colors
    static final int FF15_BASE = 6656;      // $1A00 - 200 bytes
    /**
     * Both tables hold one byte per pixel row, indexed by y from 0 to 199.
     */
    static final int FF16_BASE = 6912;      // $1B00 - 200 bytes

    private static final int SCREEN_W_CHARS = 40;
    private static final int CHAR_HEIGHT = 8;
    /**
     * Each bitmap byte packs four 2-bit pixels across one cell, so 40 cells × 4 = 160 pixels per
     * line.
     */
    private static final int PIX_W = 160;
    private static final int PIX_H = 200;

    private PrgExporter() {}

    /** Direct PRG writer */
    public static void exportPRG(PictureInfo pic, File file) throws IOException {
        // The image is built with index = address - $1001, so FF15 row 0 lands at 6656 - 4097 =
        // 2559; any area that no loop writes stays zero.
        int load = LOAD_ADDR;
        int end = END_ADDR;
        int total = end - load + 1;
        byte[] mem = new byte[total];

        // FF15/FF16 background lines
        for (int y = 0; y < PIX_H; y++) {
            // Rows 0..199 are read, so both line arrays must hold at least 200 entries.
            mem[(FF15_BASE - load) + y] = pic.getFF15Line()[y];
            mem[(FF16_BASE - load) + y] = pic.getFF16Line()[y];
        }

        // 2bpp bitmap in character-cell order (2 bits per pixel)
        int offBmp = BITMAP_START - load;
        // i runs sequentially, so byte i equals row*320 + xChar*8 + yInChar: eight consecutive
        // bytes are the eight lines of one cell, and one cell row spans 320 bytes.
        int i = 0;
        for (int row = 0; row < 25; row++) { // 25 rows
            for (int xChar = 0; xChar < 40; xChar++) { // 40 chars
                int x = xChar * 4; // 4 pixels per char
                for (int yInChar = 0; yInChar < 8; yInChar++) { // 8 lines per char
                    int y = row * 8 + yInChar; // 0..199
                    int p0 = pic.getPixel2bpp(x,     y) & 3;
                    int p1 = pic.getPixel2bpp(x + 1, y) & 3;
                    int p2 = pic.getPixel2bpp(x + 2, y) & 3;
                    int p3 = pic.getPixel2bpp(x + 3, y) & 3;
                    // The leftmost of the four pixels goes into bits 7-6, so pixels 1,2,3,0 pack
                    // to 0b01101100 = $6C.
                    mem[offBmp + i++] = (byte)((p0 << 6) | (p1 << 4) | (p2 << 2) | p3);
                }
            }
        }

        // ATTRIBUTES (4 bands × (LUMA + CHROMA))
        int[] LUMA_BASE   = {FF14_LUMA0, FF14_LUMA1, FF14_LUMA2, FF14_LUMA3};
        int[] CHROMA_BASE = {FF14_CHROMA0, FF14_CHROMA1, FF14_CHROMA2, FF14_CHROMA3};

        // Each band samples one pixel row per cell row, y0 = rowPair*8 + band*2, so band 1 reads
        // rows 2, 10, 18 and so on; only the leftmost pixel of each cell (x = xChar*4) decides
        // that cell's colors.
        for (int band = 0; band < 4; band++) {
            int baseL  = LUMA_BASE[band]  - load;
            int baseC  = CHROMA_BASE[band] - load;

            for (int rowPair = 0; rowPair < 25; rowPair++) {
                int y0 = rowPair * 8 + band * 2;
                int rowOff = (rowPair * 40);

                for (int xChar = 0; xChar < 40; xChar++) {
                    int px = xChar * 4;

                    // Read palette indices
                    int[] aux = pic.getAuxColorsAt(px, y0);
                    // Each aux index holds luminance in its high nibble and chroma in its low
                    // nibble, and the & 0x7 drops bit 7, so index $D3 gives luminance 5 and chroma
                    // 3.
                    int idx1 = aux[0] & 0xFF;
                    int idx2 = aux[1] & 0xFF;

                    int aux1L =  (idx1 / 16) & 0x7; // AUX1 luminance (bits 6–4)
                    int aux1C =  (idx1 % 16) & 0xF; // AUX1 chroma    (bits 3–0)
                    int aux2L =  (idx2 / 16) & 0x7; // AUX2 luminance (bits 6–4)
                    int aux2C =  (idx2 % 16) & 0xF; // AUX2 chroma    (bits 3–0)

                    // LUMA byte: aux1L (high nibble), aux2L (low nibble)
                    int lumByte   = ((aux1L & 0xF) << 4) | (aux2L & 0xF);

                    // CHROMA byte: aux2C (high nibble), aux1C (low nibble)
                    int chrByte   = ((aux2C & 0xF) << 4) | (aux1C & 0xF);

                    // Aux indices $53 and $2A give luma byte $52 (AUX1 luminance high, AUX2 low)
                    // and chroma byte $A3 (AUX2 chroma high, AUX1 low); PrgImporter splits the
                    // nibbles in the same crossed order.
                    mem[baseL + rowOff + xChar] = (byte) lumByte;
                    mem[baseC + rowOff + xChar] = (byte) chrByte;
                }
            }
        }

        try (FileOutputStream fos = new FileOutputStream(file)) {
            // Little-endian load address $1001, matching LOAD_ADDR.
            fos.write(0x01);
            fos.write(0x10);
            fos.write(mem);
        }
    }
    
    /**
     * IO Template method with validation and source code generation
     */
    public static void exportUsingIoTemplate(PictureInfo pic, File outPrg, File outAsm) throws IOException {
        // 1) Load template
        byte[] tpl = loadIoTemplate();
        // A file shorter than two bytes has no load address to check.
        if (tpl.length < 2) {
            throw new IOException("Template PRG too short.");
        }

        // 2) Validate load address
        int loadAddr = ((tpl[1] & 0xFF) << 8) | (tpl[0] & 0xFF);
        // Only a template loading at $1001 is accepted, because every patch below derives its
        // offset from the fixed address constants.
        if (loadAddr != LOAD_ADDR) {
            throw new IOException(String.format(
                    "Unexpected template load address: $%04X (expected $%04X)", loadAddr, LOAD_ADDR));
        }

        // 3) Patch FF15/FF16
        for (int y = 0; y < PIX_H; y++) {
            // Every patch goes through prgOffset and a bounds check, so an address before the
            // template body or past its end is skipped without error and the template keeps its
            // own byte there.
            int off15 = prgOffset(loadAddr, FF15_BASE + y);
            int off16 = prgOffset(loadAddr, FF16_BASE + y);
            if (off15 >= 2 && off15 < tpl.length) tpl[off15] = pic.getFF15Line()[y];
            if (off16 >= 2 && off16 < tpl.length) tpl[off16] = pic.getFF16Line()[y];
        }

        // 4) Patch bitmap
        for (int row = 0; row < 25; row++) {
            for (int xChar = 0; xChar < 40; xChar++) {
                int x = xChar * 4;
                for (int yInChar = 0; yInChar < 8; yInChar++) {
                    int y = row * 8 + yInChar;
                    int p0 = pic.getPixel2bpp(x,     y) & 3;
                    int p1 = pic.getPixel2bpp(x + 1, y) & 3;
                    int p2 = pic.getPixel2bpp(x + 2, y) & 3;
                    int p3 = pic.getPixel2bpp(x + 3, y) & 3;
                    // This is the same cell-order address as exportPRG's running index, computed
                    // directly here because the template is patched in place.
                    int addr = BITMAP_START + row * 320 + xChar * 8 + yInChar;
                    int ofs = prgOffset(loadAddr, addr);
                    if (ofs >= 2 && ofs < tpl.length) {
                        tpl[ofs] = (byte)((p0 << 6) | (p1 << 4) | (p2 << 2) | p3);
                    }
                }
            }
        }

        // 5) Patch attributes
        int[] LUMA_BASE   = {FF14_LUMA0, FF14_LUMA1, FF14_LUMA2, FF14_LUMA3};
        int[] CHROMA_BASE = {FF14_CHROMA0, FF14_CHROMA1, FF14_CHROMA2, FF14_CHROMA3};
        for (int band = 0; band < 4; band++) {
            // Unlike exportPRG, the bases stay absolute here because prgOffset subtracts the load
            // address itself.
            int baseL = LUMA_BASE[band];
            int baseC = CHROMA_BASE[band];

            for (int rowPair = 0; rowPair < 25; rowPair++) {
                int y0 = rowPair * 8 + band * 2;
                int rowOff = (rowPair * 40);

                for (int xChar = 0; xChar < 40; xChar++) {
                    int px = xChar * 4;

                    // Read palette indices
                    int[] aux = pic.getAuxColorsAt(px, y0);
                    int idx1 = aux[0] & 0xFF;
                    int idx2 = aux[1] & 0xFF;

                    // The nibble split and crossed packing match exportPRG, so both export paths
                    // store identical attribute bytes.
                    int aux1L =  (idx1 / 16) & 0x7; // AUX1 luminance (bits 6–4)
                    int aux1C =  (idx1 % 16) & 0xF; // AUX1 chroma    (bits 3–0)
                    int aux2L =  (idx2 / 16) & 0x7; // AUX2 luminance (bits 6–4)
                    int aux2C =  (idx2 % 16) & 0xF; // AUX2 chroma    (bits 3–0)

                    // LUMA byte: aux1L (high nibble), aux2L (low nibble)
                    int lumByte   = ((aux1L & 0xF) << 4) | (aux2L & 0xF);

                    // CHROMA byte: aux2C (high nibble), aux1C (low nibble)
                    int chrByte   = ((aux2C & 0xF) << 4) | (aux1C & 0xF);

                    int ofsL = prgOffset(loadAddr, baseL + rowOff + xChar);
                    int ofsC = prgOffset(loadAddr, baseC + rowOff + xChar);

                    if (ofsL >= 2 && ofsL < tpl.length) tpl[ofsL] = (byte) (lumByte & 0xFF);
                    if (ofsC >= 2 && ofsC < tpl.length) tpl[ofsC] = (byte) (chrByte & 0xFF);
                }
            }
        }

        // 6) Save patched PRG
        try (FileOutputStream fos = new FileOutputStream(outPrg)) {
            // The whole template is written, including its header and any bytes outside the
            // patched areas.
            fos.write(tpl);
        }

        // 7) Generate source file + PNG preview
        writeAsm(pic, outAsm);
        // The PNG is named after the PRG, not the assembler file, and is written only after the
        // PRG and the source succeed; an exception in either one skips it.
        writePngPreview(pic, outPrg);
    }

    private static int prgOffset(int loadAddr, int targetAddr) {
        // The 2 skips the PRG header, so address $1A00 with load $1001 maps to 2 + 2559 = 2561.
        return 2 + (targetAddr - loadAddr);
    }

    private static byte[] loadIoTemplate() throws IOException {
        // This is an absolute classpath path; if the resource is missing, the relative file
        // io/dfli.prg is tried against the working directory, and the method throws only when both
        // are absent.
        String cp = "/com/evdavik/io/dfli.prg";
        try (InputStream in = PrgExporter.class.getResourceAsStream(cp)) {
            if (in != null) { 
                byte[] data = in.readAllBytes();
                System.out.println("Loaded DFLI template from resource: " + cp);
                return data; }
        }
        File f = new File("io/dfli.prg");
        if (f.isFile()) return Files.readAllBytes(f.toPath());
        throw new FileNotFoundException("Missing template: io/dfli.prg (or classpath " + cp + ")");
    }

    /** Generate complete source code with memory maps */
    private static void writeAsm(PictureInfo pic, File outAsm) throws IOException {
        // Tables are written in memory order (FF15, FF16, bitmap, then the four FF14 bands), each
        // under a label the assembler source can refer to.
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(outAsm), "UTF-8"))) {
            pw.println("; Auto-generated by MeDFLIstvan - with memory address recommendations");
            pw.println("; BYTE tables for CBM PRG Studio (8 bytes/line)");
            pw.println();

            // FF15 (6656–6855; 200 bytes)
            pw.printf("; FF15 ($%04X-$%04X)\n", FF15_BASE, FF15_BASE+199);
            pw.println("FF15_datas");
            dumpLinear200Asm(pw, pic.getFF15Line());

            // FF16 (6912–7111; 200 bytes)
            pw.printf("; FF16 ($%04X-$%04X)\n", FF16_BASE, FF16_BASE+199);
            pw.println("FF16_datas");
            dumpLinear200Asm(pw, pic.getFF16Line());
            pw.println();

            // Bitmap (8384–16383; 8000 bytes)
            pw.printf("; Bitmap ($%04X-$%04X)\n", BITMAP_START, BITMAP_END);
            pw.println("Bitmap_datas");
            dumpBitmapAsm(pw, pic);

            // FF14 bands in order
            dumpFF14Asm(pw, pic, "FF14_1", FF14_LUMA0, FF14_CHROMA0, 0);
            dumpFF14Asm(pw, pic, "FF14_2", FF14_LUMA1, FF14_CHROMA1, 1);
            dumpFF14Asm(pw, pic, "FF14_3", FF14_LUMA2, FF14_CHROMA2, 2);
            dumpFF14Asm(pw, pic, "FF14_4", FF14_LUMA3, FF14_CHROMA3, 3);
        }
    }

    private static void dumpLinear200Asm(PrintWriter pw, byte[] arr) {
        // Emits the 200 bytes as 25 BYTE lines of eight values. A full line is flushed only when
        // the ninth value arrives, so the last line is printed after the loop, followed by a blank
        // line.
        int n = 0;
        StringBuilder line = new StringBuilder("BYTE ");
        for (int i = 0; i < 200; i++) {
            int v = arr[i] & 0xFF;
            if (n == 8) {
                pw.println(line);
                line.setLength(0);
                line.append("BYTE ");
                n = 0;
            }
            if (n > 0) line.append(',');
            line.append(hex(v));
            n++;
        }
        if (n > 0) pw.println(line);
        pw.println();
    }

    private static void dumpBitmapAsm(PrintWriter pw, PictureInfo pic) {
        // Walks the bitmap in the same cell order and packing as exportPRG, giving 8000 values on
        // 1000 lines.
        int count = 0;
        StringBuilder line = new StringBuilder("BYTE ");

        for (int row = 0; row < 25; row++) {
            for (int xChar = 0; xChar < 40; xChar++) {
                int x = xChar * 4;
                for (int yInChar = 0; yInChar < 8; yInChar++) {
                    int y = row * 8 + yInChar;
                    int p0 = pic.getPixel2bpp(x,     y) & 3;
                    int p1 = pic.getPixel2bpp(x + 1, y) & 3;
                    int p2 = pic.getPixel2bpp(x + 2, y) & 3;
                    int p3 = pic.getPixel2bpp(x + 3, y) & 3;
                    int packed = (p0 << 6) | (p1 << 4) | (p2 << 2) | p3;

                    if (count == 8) {
                        pw.println(line);
                        line.setLength(0);
                        line.append("BYTE ");
                        count = 0;
                    }
                    if (count > 0) line.append(',');
                    line.append(hex(packed));
                    count++;
                }
            }
        }

        if (count > 0) pw.println(line);
        pw.println();
    }

    /**
     * Prints the luma plane, then the chroma plane, for one band; the addresses appear only in
     * comments, with the end left open.
     */
    private static void dumpFF14Asm(PrintWriter pw, PictureInfo pic,
                                    String label, int baseLuma, int baseChroma, int band) {
        // LUMA
        pw.printf("; %s LUMA  ($%04X-...)\n", label, baseLuma);
        pw.println(label + "_LUMA_datas");
        dumpFF14BandAsm(pw, pic, band, true);

        // CHROMA
        pw.printf("; %s CHROMA($%04X-...)\n", label, baseChroma);
        pw.println(label + "_CHROMA_datas");
        dumpFF14BandAsm(pw, pic, band, false);

        pw.println();
    }

    private static void dumpFF14BandAsm(PrintWriter pw, PictureInfo pic, int band, boolean luma) {
        int written = 0;
        StringBuilder line = new StringBuilder("BYTE ");

        for (int rowPair = 0; rowPair < 25; rowPair++) { // 25 sor-pár
            // Samples the same pixel row and leftmost cell pixel as the PRG writers, so each table
            // matches, byte for byte, the plane written at that band's address.
            int y0 = rowPair * 8 + band * 2;

            for (int xChar = 0; xChar < 40; xChar++) {
                int px = xChar * 4;

                int idx1 = pic.getAuxColorsAt(px, y0)[0] & 0xFF; // AUX1
                int idx2 = pic.getAuxColorsAt(px, y0)[1] & 0xFF; // AUX2

                int aux1L =  (idx1 / 16) & 0x7;
                int aux1C =  (idx1 % 16) & 0xF;
                int aux2L =  (idx2 / 16) & 0x7;
                int aux2C =  (idx2 % 16) & 0xF;

                // Picks the luma byte (AUX1 high, AUX2 low) or the chroma byte (AUX2 high, AUX1
                // low); the extra & 0x7 changes nothing because luminance was already masked.
                int val = luma
                        ? (((aux1L & 0x7) << 4) | (aux2L & 0x7))
                        : (((aux2C & 0xF) << 4) |  (aux1C & 0xF));

                if (written == 8) {
                    pw.println(line);
                    line.setLength(0);
                    line.append("BYTE ");
                    written = 0;
                }
                if (written > 0) line.append(',');
                line.append(hex(val));
                written++;
            }
        }

        // No blank line is printed here; dumpFF14Asm adds one only after the chroma plane.
        if (written > 0) pw.println(line);
    }

    private static String hex(int v) {
        // Locale.ROOT keeps the hex digits independent of the default locale, and the mask yields
        // two digits for any int, so 10 gives $0A and -1 gives $FF.
        return String.format(Locale.ROOT, "$%02X", v & 0xFF);
    }

    /* PNG preview generation with 2:1 aspect ratio */
    private static void writePngPreview(PictureInfo pic, File outPrg) throws IOException {
        String baseName = outPrg.getName();
        // With dot > 0, a name that only starts with a dot stays whole: pic.prg becomes pic.png,
        // but .prg becomes .prg.png. If outPrg has no parent, the PNG goes to a relative path.
        int dot = baseName.lastIndexOf('.');
        String pngName = (dot > 0 ? baseName.substring(0, dot) : baseName) + ".png";
        File outPng = new File(outPrg.getParentFile(), pngName);
        BufferedImage img = renderPreviewImage(pic);
        ImageIO.write(img, "PNG", outPng);
    }

    private static BufferedImage renderPreviewImage(PictureInfo pic) {
        // Each of the 160 pixels is drawn two image pixels wide, giving a 320×200 image with the
        // 2:1 pixel aspect.
        final int w = PIX_W * 2, h = PIX_H;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);

        for (int y = 0; y < PIX_H; y++) {
            // The background row is clamped to getYs() - 1, so when getYs() is below 200 the
            // remaining rows reuse the background colors of the last row.
            int actY = Math.min(Math.max(y, 0), pic.getYs() - 1);
            int idx0 = pic.getFF15Line()[actY] & 0xFF;
            int idx1 = pic.getFF16Line()[actY] & 0xFF;

            for (int x = 0; x < PIX_W; x++) {
                int v = pic.getPixel2bpp(x, y) & 3;
                int idx;
                // Pixel value 0 shows the FF15 color, 3 the FF16 color, 1 the second aux color and
                // 2 the first aux color at that pixel.
                switch (v) {
                    case 0 -> idx = idx0;
                    case 1 -> idx = pic.getAuxColorsAt(x, y)[1] & 0xFF;
                    case 2 -> idx = pic.getAuxColorsAt(x, y)[0] & 0xFF;
                    default -> idx = idx1;
                }
                Color c = Plus4Palette.getColor(idx & 0xFF);
                int rgb = c.getRGB();
                int sx = x * 2;
                img.setRGB(sx,     y, rgb);
                img.setRGB(sx + 1, y, rgb);
            }
        }
        return img;
    }
}
