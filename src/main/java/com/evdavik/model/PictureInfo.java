package com.evdavik.model;

import java.util.Arrays;

/**
 * Holds all picture-wide state:
 *  - 2bpp bitmap (160×200)
 *  - Color attributes (MC auxiliary, DFLI auxiliary)
 *  - Raster parameters for FF15/FF16
 *  - Current modes / selections
 */
public class PictureInfo {

    public enum ColorFormat { NONE, NORMAL, DFLI }

    public static final int MaxX = 320;
    public static final int MaxY = 200;

    private int xs;
    private int ys;

    /** Hires palette mode. */
    private int hires = 2;

    /** Color format mode used by the editor (NONE/NORMAL/DFLI). */
    private ColorFormat colorFormat = ColorFormat.DFLI;

    /** FF15/FF16 per-line values. */
    private final byte[] FF15Line; // length == ys
    private final byte[] FF16Line; // length == ys

    /** 2bpp MC bitmap: 200 lines x 160 pairs (0..3). Each byte 0..3. */
    private final byte[][] mc2bpp;

    /** Multicolor/DFLI auxiliary colors (palette indexes only). */
    private final byte[][] aux0_mc; // [40][25]
    private final byte[][] aux1_mc; // [40][25]
    private final byte[][][] aux0_dfli; // [40][25][4 bands]
    private final byte[][][] aux1_dfli; // [40][25][4 bands]

    /** Current scan line for paint ops. */
    private int curY;

    /** Current 2bpp paint index (0..3). */
    private int currentPaint;

    /** Override palette index for painting. */
    private int overridePaintIndex = -1; // -1 = no override

    /** Colmap indexes for the two discrete 2-bpp colors used by 2-bit raster style. */
    private int colmapPaintIndex2 = 17;
    private int colmapPaintIndex3 = 33;

    /** UI / zoom */
    private int zoomPercent = 200; // 100..800

    public PictureInfo(int width, int height) {
        this.xs = width;
        this.ys = height;

        // The per-line tables are sized by the height argument, not by MaxY. FF15 lines start at 0
        // and FF16 lines at 1.
        this.FF15Line = new byte[height];
        this.FF16Line = new byte[height];
        Arrays.fill(FF15Line, (byte)0);
        Arrays.fill(FF16Line, (byte)1);

        // The bitmap is always 200 lines of 160 pixel pairs, one byte per pair, whatever width and
        // height were passed in.
        this.mc2bpp = new byte[MaxY][MaxX / 2];
        for (int y = 0; y < MaxY; y++) Arrays.fill(mc2bpp[y], (byte)0);

        // Aux arrays are indexed [column][row]: 40 columns of 4 pixel pairs by 25 rows of 8 lines.
        this.aux0_mc = new byte[MaxX / 8][MaxY / 8];
        this.aux1_mc = new byte[MaxX / 8][MaxY / 8];

        this.aux0_dfli = new byte[MaxX / 8][MaxY / 8][4];
        this.aux1_dfli = new byte[MaxX / 8][MaxY / 8][4];

        // sensible defaults
        for (int y8 = 0; y8 < MaxY/8; y8++) {
            for (int x8 = 0; x8 < MaxX/8; x8++) {
                // These defaults match colmapPaintIndex2 and colmapPaintIndex3.
                aux0_mc[x8][y8] = 17;
                aux1_mc[x8][y8] = 33;
                for (int b = 0; b < 4; b++) {
                    // DFLI bands start at successive indexes: 17..20 for aux0 and 33..36 for aux1.
                    aux0_dfli[x8][y8][b] = (byte)(17 + b);
                    aux1_dfli[x8][y8][b] = (byte)(33 + b);
                }
            }
        }
    }

    // ---- getters/setters ----
    public int getXs() { return xs; }
    public int getYs() { return ys; }

    public int getHires() { return hires; }
    public void setHires(int h) { this.hires = h; }

    public ColorFormat getColorFormat() { return colorFormat; }
    public void setColorFormat(ColorFormat cf) { this.colorFormat = cf; }

    public byte[] getFF15Line() { return FF15Line; }
    public byte[] getFF16Line() { return FF16Line; }

    /** 2-bpp pixel (0..3) at multicolor coords x (0..159), y (0..199); 0 outside. */
    public int getPixel2bpp(int x, int y) {
        if (x < 0 || x >= MaxX/2 || y < 0 || y >= MaxY) return 0;
        // Reads stay in 0..3 even if a stored byte had higher bits set.
        return mc2bpp[y][x] & 0b11;
    }
    public void setPixel2bpp(int x, int y, int v) {
        if (x < 0 || x >= MaxX/2 || y < 0 || y >= MaxY) return;
        // Only the low two bits are kept, so 5 is stored as 1.
        mc2bpp[y][x] = (byte)(v & 0b11);
    }

    /** Returns two PAL indexes that define the two discrete colors (index 2 and 3) for a 2-bpp raster style. */
    public int[] getAuxColorsAt(int px, int py) {
        // Callers must keep px in 0..159 and py in 0..199, because there is no range check here.
        int col = px / 4;      // 40 columns
        int row = py / 8;      // 25 rows
        if (colorFormat == ColorFormat.DFLI) {
            // For example, py=13 gives 13&7=5, and 5>>1 gives band 2.
            int band = dfliVerticalBand(py); // 0..3
            return new int[]{ aux0_dfli[col][row][band] & 0xFF, aux1_dfli[col][row][band] & 0xFF };
        } else {
            return new int[]{ aux0_mc[col][row] & 0xFF, aux1_mc[col][row] & 0xFF };
        }
    }

    /** Update one of the two aux colors at a 2bpp cell (which=0 or 1). */
    public void setAuxColorAt(int px, int py, int which, int palIndex) {
        int col = px / 4;
        int row = py / 8;
        // The index is kept as an unsigned byte. Reads mask with 0xFF to get 0..255 back.
        palIndex &= 0xFF;
        if (colorFormat == ColorFormat.DFLI) {
            int band = dfliVerticalBand(py);
            // Any value of which other than 0 writes aux1.
            if (which == 0) aux0_dfli[col][row][band] = (byte)palIndex;
            else            aux1_dfli[col][row][band] = (byte)palIndex;
        } else {
            if (which == 0) aux0_mc[col][row] = (byte)palIndex;
            else            aux1_mc[col][row] = (byte)palIndex;
        }
    }

    /** DFLI band: 0..3 (2-line bands within 8 lines). */
    private int dfliVerticalBand(int py) { return (py & 7) >> 1; }

    // ---- UI state ----
    public int getCurY() { return curY; }
    /**
     * The value is clamped to 0..ys-1, and it becomes 0 when ys is 0.
     */
    public void setCurY(int y) { this.curY = Math.max(0, Math.min(ys-1, y)); }

    public int getCurrentPaint() { return currentPaint; }
    public void setCurrentPaint(int idx) { this.currentPaint = idx & 0b11; }

    public int getOverridePaintIndex() { return overridePaintIndex; }
    /**
     * The value is stored unmasked, so -1 stays as "no override".
     */
    public void setOverridePaintIndex(int idx) { this.overridePaintIndex = idx; }

    public int getColmapPaintIndex2() { return colmapPaintIndex2; }
    public void setColmapPaintIndex2(int idx) { this.colmapPaintIndex2 = idx & 0xFF; }

    public int getColmapPaintIndex3() { return colmapPaintIndex3; }
    public void setColmapPaintIndex3(int idx) { this.colmapPaintIndex3 = idx & 0xFF; }

    public int getZoomPercent() { return zoomPercent; }
    /**
     * The value is clamped to 100..800.
     */
    public void setZoomPercent(int p) { this.zoomPercent = Math.max(100, Math.min(800, p)); }
}
