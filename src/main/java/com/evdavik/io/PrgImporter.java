/*
 * Reads a PRG in the layout PrgExporter writes, using its address constants, and fills the
 * picture's background lines, 2bpp pixels and aux colors. Addresses resolve through the file's own
 * load address, so the body may load anywhere as long as it covers every address read.
 */
package com.evdavik.io;

import com.evdavik.model.PictureInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.IntUnaryOperator;

public final class PrgImporter {
    private PrgImporter() {}

    public static void importPRG(PictureInfo pic, File file) throws IOException {
        byte[] prg;
        try (FileInputStream fis = new FileInputStream(file)) {
            prg = fis.readAllBytes();
        }
        // A file needs at least its two header bytes, which hold the little-endian load address.
        if (prg.length < 2) throw new IOException("PRG túl rövid");
        int load = (prg[0] & 0xFF) | ((prg[1] & 0xFF) << 8);
        byte[] mem = Arrays.copyOfRange(prg, 2, prg.length);

        // Maps an absolute address to a body byte and throws an unchecked exception for any
        // address outside the file, so the PRG must cover $1A00 up to $5FFF, the last chroma byte.
        IntUnaryOperator get = address -> {
            int off = address - load;
            if (off < 0 || off >= mem.length)
                throw new RuntimeException(String.format("Címtartományon kívül: $%04X", address));
            return mem[off] & 0xFF;
        };
        
        // 1) RAM-háttér sorok ($1A00, $1B00)
        for (int y = 0; y < 200; y++) {
            pic.getFF15Line()[y] = (byte) get.applyAsInt(PrgExporter.FF15_BASE + y);
            pic.getFF16Line()[y] = (byte) get.applyAsInt(PrgExporter.FF16_BASE + y);
        }

        // 2) Bitmap $20C0-$3FFF → 2bpp pixelek
        byte[] bmp = new byte[40 * 25 * 8];
        for (int row = 0; row < 25; row++) {
            for (int xChar = 0; xChar < 40; xChar++) {
                for (int yInChar = 0; yInChar < 8; yInChar++) {
                    int addr = PrgExporter.BITMAP_START + row * 320 + xChar * 8 + yInChar;
                    // Each byte is stored at the same offset it was read from, which is the order
                    // fillPixelsFromPlus4Bitmap consumes with its running index.
                    bmp[row * 320 + xChar * 8 + yInChar] = (byte) get.applyAsInt(addr);
                }
            }
        }
        // Fill 160×200 2bpp pixels (each byte holds four pixels)
        fillPixelsFromPlus4Bitmap(pic, bmp);

        // 3) FF14 attribútumok
        int[] LUMA_BASE   = {PrgExporter.FF14_LUMA0, PrgExporter.FF14_LUMA1, PrgExporter.FF14_LUMA2, PrgExporter.FF14_LUMA3};
        int[] CHROMA_BASE = {PrgExporter.FF14_CHROMA0, PrgExporter.FF14_CHROMA1, PrgExporter.FF14_CHROMA2, PrgExporter.FF14_CHROMA3};
        for (int band = 0; band < 4; band++) {
            int baseL = LUMA_BASE[band];
            int baseC = CHROMA_BASE[band];
            for (int rowPair = 0; rowPair < 25; rowPair++) {
                // Only one pixel per cell per band, (xChar*4, y0), gets aux colors. It is the same
                // pixel the exporters sample, so a round trip keeps the attribute bytes, while
                // other pixels' aux colors stay as they were.
                int y0 = rowPair * 8 + band * 2;   // 2 pixelsor a blokkban
                for (int xChar = 0; xChar < 40; xChar++) {
                    int addrL = baseL + rowPair * 40 + xChar;
                    int addrC = baseC + rowPair * 40 + xChar;
                    
                    int l = get.applyAsInt(addrL);
                    int c = get.applyAsInt(addrC);

                    // Decode palette indices
                    int aux1L = (l >> 4) & 0xF;
                    int aux2L = (l) & 0xF;
                    int aux2C = (c >> 4) & 0xF;
                    int aux1C = (c) & 0xF;

                    // Luminance is 0..7, clear the high bit
                    aux1L = aux1L & 0x7;
                    aux2L = aux2L & 0x7;

                    int idxAux1 = (aux1L << 4) | (aux1C & 0xF);
                    int idxAux2 = (aux2L << 4) | (aux2C & 0xF);
                    
                    // Blokk 4 pixel széles
                    int px = xChar * 4;
                    int py = y0;
                    pic.setAuxColorAt(px, py, 0, idxAux1);
                    pic.setAuxColorAt(px, py, 1, idxAux2);
                }
            }
        }
    }
    
    private static void fillPixelsFromPlus4Bitmap(PictureInfo pic, byte[] packed) {
        // Each byte holds four 2bpp pixels, leftmost pixel in bits 7-6
        int i = 0;
        for (int row = 0; row < 25; row++) {
            for (int xChar = 0; xChar < 40; xChar++) {
                int x = xChar * 4;
                for (int yInChar = 0; yInChar < 8; yInChar++) {
                    // Bits 7-6 become the leftmost pixel, so $6C yields pixels 1, 2, 3, 0.
                    int b = packed[i++] & 0xFF;
                    int y = row * 8 + yInChar;
                    pic.setPixel2bpp(x,     y, (b >> 6) & 3);
                    pic.setPixel2bpp(x + 1, y, (b >> 4) & 3);
                    pic.setPixel2bpp(x + 2, y, (b >> 2) & 3);
                    pic.setPixel2bpp(x + 3, y, (b     ) & 3);
                }
            }
        }
    }
}
