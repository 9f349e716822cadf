package com.evdavik.io;

import com.evdavik.model.PictureInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Import-only support for multicolor (MULT) pictures.
 *
 * <br>Loads a multicolor picture, then converts it to the picture model:
 * <br>• Unpack to memory at its load address (or at $7800 without a valid one)
 * <br>• Convert nibble backgrounds (FF15/FF16) to Plus/4 format
 * <br>• Unpack the character-cell bitmap into 2bpp pixels
 * <br>• Build attribute planes (Luminance/Color) from the colormap
 */
public final class Plus4MultiImporter {

    // Multicolor data addresses in the loaded memory image
    private static final int LUMA_BASE      = 0x7800; // CPU $7800
    private static final int COLOR_BASE     = 0x7C00; // CPU $7C00
    private static final int BITMAP_BASE    = 0x8000; // CPU $8000
    /**
     * The four signature bytes end at $7BFD, right below the two background bytes read from $7BFE
     * and $7BFF.
     */
    private static final int MAGIC_ADDR     = 0x7BFA; // CPU $7BFA - "MULT" signature

    // Screen geometry
    private static final int SCREEN_W_PIX = 160;
    private static final int SCREEN_H_PIX = 200;
    private static final int CHAR_W = 40;
    private static final int CHAR_H = 25;

    private Plus4MultiImporter() {}

    /**
     * Import a Plus/4 multicolor picture.
     *
     * <br>Checks the "MULT" signature at $7BFA.
     * @param pic the picture object to fill with data
     * @param file the .prg file to import from
     * @throws IOException if the file is not a valid multicolor picture, 
     * based on reading the signature bytes
     */
    public static void importMulti(PictureInfo pic, File file) throws IOException {
        // If the load address puts nothing at $7BFA, that area stays zero, so the signature check
        // rejects the file.
        byte[] mem = loadToMemory(file);
        if (!hasMultiSignature(mem)) {
            throw new IOException("Selected file does not contain MULT multicolor signature at $7BFA.");
        }
        applyMultiToPicture(pic, mem);
    }

    /**
     * Import a Botticelli multicolor picture.
     * <br>Uses the same loader and signature check as {@link #importMulti}.
     * @param pic the picture object to fill with data
     * @param file the .prg file to import from
     * @throws IOException if there is an error reading the file or if the data is invalid
     */
    public static void importMultiBotticelli(PictureInfo pic, File file) throws IOException {
        importMulti(pic, file);
    }

    /**
     * Import a multicolor picture.
     * <br>Uses the same loader and signature check as {@link #importMulti}.
     * @param pic the picture object to fill with data
     * @param file the .prg file to import from
     * @throws IOException if there is an error reading the file or if the data is invalid
     */
    public static void importIstvanvMulticolor(PictureInfo pic, File file) throws IOException {
        importMulti(pic, file);
    }

    //Core conversion of 160×200 4×8 cell multi to 2bpp pixels and attributes
    private static void applyMultiToPicture(PictureInfo pic, byte[] mem) {
        // --- Background colors ($7BFE, $7BFF) ---
        int ff16Raw = mem[LUMA_BASE + 0x03FE] & 0xFF;
        // Byte $7BFE feeds FF16 and $7BFF feeds FF15, each nibble-swapped, e.g. 0x71 becomes 0x17.
        int ff15Raw = mem[LUMA_BASE + 0x03FF] & 0xFF;
        int ff16 = nibbleSwap(ff16Raw);
        int ff15 = nibbleSwap(ff15Raw);

        byte[] ff15Line = pic.getFF15Line();
        byte[] ff16Line = pic.getFF16Line();
        // All 200 lines get the same pair, so the imported picture has flat backgrounds.
        for (int y = 0; y < SCREEN_H_PIX; y++) {
            ff15Line[y] = (byte) ff15;
            ff16Line[y] = (byte) ff16;
        }

        // --- Extract character-cell multi bitmap at BITMAP_BASE ---
        byte[] bmp = new byte[CHAR_W * CHAR_H * 8]; // 40×25×8 = 8000
        int bi = 0;
        for (int row = 0; row < CHAR_H; row++) {
            for (int cx = 0; cx < CHAR_W; cx++) {
                for (int yInChar = 0; yInChar < 8; yInChar++) {
                    // The bitmap is 25 rows of 320 bytes, 8 per cell, and bi advances in the same
                    // order, so this copies $8000-$9F3F unchanged. Example: row 1, cx 2, yInChar 3
                    // reads $8000+320+16+3 = $8153.
                    int addr = BITMAP_BASE + row * (CHAR_W * 8) + cx * 8 + yInChar;
                    bmp[bi++] = mem[addr];
                }
            }
        }

        // Fill 2bpp pixels
        fillPixelsFromPlus4Bitmap(pic, bmp);

        // Fill per-block LUM and COL attributes
        for (int cy = 0; cy < CHAR_H; cy++) {
            for (int cx = 0; cx < CHAR_W; cx++) {
                int off = cy * CHAR_W + cx;

                int lumB = mem[LUMA_BASE + off] & 0xFF;  // high nibble aux0L, low nibble aux1L
                int chrB = mem[COLOR_BASE + off] & 0xFF; // high nibble aux1C, low nibble aux0C

                // The nibble order is crossed between planes: luminance keeps aux0 high, color
                // keeps aux0 low. Example: lumB 0x53 and chrB 0x2A give idx0 0x5A and idx1 0x32.
                int aux0L = (lumB >> 4) & 0xF;
                int aux1L = (lumB) & 0xF;
                int aux1C = (chrB >> 4) & 0xF;
                int aux0C = (chrB) & 0xF;

                // Luminance is 0..7, clear the high bit
                aux0L = aux0L & 0x7;
                aux1L = aux1L & 0x7;

                // An index holds luminance in bits 6-4 and color in bits 3-0, so it stays within
                // 0..0x7F.
                int idx0 = (aux0L << 4) | (aux0C & 0xF);
                int idx1 = (aux1L << 4) | (aux1C & 0xF);

                int baseX = cx * 4;
                int baseY = cy * 8;

                // The same aux pair covers all 32 pixels of the 4×8 cell.
                for (int dy = 0; dy < 8; dy++) {
                    int y = baseY + dy;
                    if (y < 0 || y >= SCREEN_H_PIX) continue;

                    for (int dx = 0; dx < 4; dx++) {
                        int x = baseX + dx;
                        if (x < 0 || x >= SCREEN_W_PIX) continue;

                        pic.setAuxColorAt(x, y, 0, idx0);
                        pic.setAuxColorAt(x, y, 1, idx1);
                    }
                }
            }
        }
    }

    // Each byte holds four 2bpp pixels, leftmost pixel in bits 7-6
    private static void fillPixelsFromPlus4Bitmap(PictureInfo pic, byte[] packed) {
        int i = 0;
        for (int row = 0; row < CHAR_H; row++) {
            for (int xChar = 0; xChar < CHAR_W; xChar++) {
                int x = xChar * 4;
                for (int yInChar = 0; yInChar < 8; yInChar++) {
                    int b = packed[i++] & 0xFF;
                    int y = row * 8 + yInChar;
                    pic.setPixel2bpp(x,     y, (byte)((b >> 6) & 3));
                    pic.setPixel2bpp(x + 1, y, (byte)((b >> 4) & 3));
                    pic.setPixel2bpp(x + 2, y, (byte)((b >> 2) & 3));
                    pic.setPixel2bpp(x + 3, y, (byte)(b        & 3));
                }
            }
        }
    }
    
    //Load the file into the Plus/4's 64KB memory space at its load address if it fits, otherwise raw at $7800
    private static byte[] loadToMemory(File file) throws IOException {
        byte[] raw = Files.readAllBytes(file.toPath());
        byte[] mem = new byte[0x10000]; // 64KB Plus/4 memory

        // The first two bytes are the little-endian load address, e.g. 0x00 0x78 means $7800. It
        // is used only if it is nonzero and the remaining data fits below $10000.
        if (raw.length >= 2) {
            int loadAddr = (raw[1] & 0xFF) << 8 | (raw[0] & 0xFF);
            int dataLen = raw.length - 2;
            if (loadAddr > 0 && loadAddr + dataLen <= 0x10000) {
                System.arraycopy(raw, 2, mem, loadAddr, dataLen);
                return mem;
            }
        }
        // Fallback: assume data starts at LUMA_BASE
        int maxCopy = Math.min(raw.length, mem.length - LUMA_BASE);
        System.arraycopy(raw, 0, mem, LUMA_BASE, maxCopy);
        return mem;
    }

    //Check if the signature "MULT" is present at $7BFA
    private static boolean hasMultiSignature(byte[] mem) {
        return (mem[MAGIC_ADDR + 0] & 0xFF) == 'M'
            && (mem[MAGIC_ADDR + 1] & 0xFF) == 'U'
            && (mem[MAGIC_ADDR + 2] & 0xFF) == 'L'
            && (mem[MAGIC_ADDR + 3] & 0xFF) == 'T';
    }

    /**
     * Swaps the two nibbles of a byte, e.g. 0x3C becomes 0xC3.
     */
    private static int nibbleSwap(int v) {
        int lo = v & 0x0F;
        int hi = (v >> 4) & 0x0F;
        return (lo << 4) | hi;
    }
}
