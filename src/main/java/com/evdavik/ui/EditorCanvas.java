/*
 * Shows and edits a 160x200 picture of 2-bit pixel values held in the shared PictureInfo, centred
 * in the panel and scaled by its zoom percent, with each pixel twice as wide as it is tall. Mouse
 * input is turned into picture coordinates by the same centring maths that paintComponent uses.
 * Left-drag paints with a square brush, right-drag cycles values, Alt-left picks a colour, and
 * Ctrl-left opens a dialog for one 4x2 block. Values 0 and 3 take their colour from per-row
 * arrays, while values 1 and 2 use per-pixel aux colours. A press stores an undo snapshot of all
 * of these before the first change, and drags add none, so one stroke is one undo step.
 */
package com.evdavik.ui;

import com.evdavik.model.PictureInfo;
import com.evdavik.model.Plus4Palette;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.function.IntConsumer;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class EditorCanvas extends JPanel {
    private final PictureInfo pic;
    /**
     * VERTICAL pins x and HORIZONTAL pins y to the first picture point reached after the key goes
     * down; NONE leaves both coordinates free.
     */
    private enum LineLockMode { NONE, VERTICAL, HORIZONTAL }
    private boolean showGrid = false;
    private boolean showDfliGrid = false;
    private boolean heatmapEnabled = false;
    // Temporary line lock (P = vertical, L = horizontal)
    private LineLockMode lineLockMode = LineLockMode.NONE;
    /**
     * When both lineLockX and lineLockY are -1 the lock is armed but not anchored; the next
     * in-picture move or paint stores both values.
     */
    private int lineLockX = -1;
    private int lineLockY = -1;
    private Runnable heatmapListener;

    // Undo (3-step, snapshot based)
    private final java.util.Deque<byte[]> undoStack = new java.util.ArrayDeque<>();
    /**
     * Called with the current stack size after every push, undo and clear, so a listener can
     * enable or label an undo control.
     */
    private IntConsumer undoListener = null; // notified with the undo stack size
    /**
     * pushUndo trims the oldest entries from the tail, so at most three snapshots are kept.
     */
    private static final int UNDO_LIMIT = 3;

    // Brush size (1 = single pixel, 2 = 2x2, 3 = 3x3)
    private int brushSize = 1;
    /**
     * Picture coordinates of the point under the cursor after line locking, or -1 when outside;
     * paintComponent uses them only to place the brush preview box.
     */
    private int hoverX = -1, hoverY = -1;
    
    private IntConsumer brushSizeListener = null;
    public void setBrushSizeListener(IntConsumer listener) { this.brushSizeListener = listener; }
    public void setHeatmapListener(Runnable r) { this.heatmapListener = r; }
    public boolean isHeatmapEnabled() { return heatmapEnabled; }


    public void toggleDfliGrid() {
        showDfliGrid = !showDfliGrid;
        repaint();
    }

    /**
     * The size is clamped to 1..64, e.g. 0 becomes 1 and 100 becomes 64. The listener and repaint
     * run only when the value actually changes.
     */
    public void setBrushSize(int size) {
        int s = Math.max(1, Math.min(64, size));
        if (s != brushSize) {
            brushSize = s;
            if (brushSizeListener != null) brushSizeListener.accept(brushSize);
            repaint();
        }
    }
    public int getBrushSize() { return brushSize; }

    // Custom cursors: eyedropper when ALT is held
    private Cursor defaultCursor;
    private Cursor eyedropperCursor;

    public EditorCanvas(PictureInfo pic) {
        this.pic = pic;
        setBackground(Color.BLACK);
        setPreferredSize(calcPreferred());
        setFocusTraversalKeysEnabled(false);

        // Prepare cursors
        this.defaultCursor = getCursor();
        // createEyedropperCursor falls back to the crosshair cursor, so this field is set even
        // when the icon resource cannot be loaded.
        this.eyedropperCursor = createEyedropperCursor();

        MouseAdapter paint = new MouseAdapter() {
            // Ctrl-left pushes no snapshot here because the dialog callback does that. Every other
            // press, including a right click, snapshots first so the whole drag that follows
            // undoes as one step.
            @Override public void mousePressed(MouseEvent e) { updateCursorForAlt(e); if (SwingUtilities.isLeftMouseButton(e) && e.isControlDown()) { handleRecolorBlock(e); } else if (SwingUtilities.isLeftMouseButton(e) && e.isAltDown()) { applyEyedropper(e); updateHoverFromMouse(e.getX(), e.getY()); } else { pushUndo(); applyPaint(e); } }
            // Drags push no snapshots; they keep painting into the state already saved by
            // mousePressed.
            @Override public void mouseDragged(MouseEvent e) { updateCursorForAlt(e); if (SwingUtilities.isLeftMouseButton(e) && e.isAltDown()) { applyEyedropper(e); updateHoverFromMouse(e.getX(), e.getY()); } else { applyPaint(e); } }
            @Override public void mouseMoved(MouseEvent e) { updateCursorForAlt(e); updateHoverFromMouse(e.getX(), e.getY()); }
            // Clearing the hover point removes the brush preview box when the pointer leaves the
            // panel.
            @Override public void mouseExited(MouseEvent e) { hoverX = hoverY = -1; if (defaultCursor != null) setCursor(defaultCursor); repaint(); }
        };
        addMouseListener(paint);
        addMouseMotionListener(paint);

        // Keys
        InputMap im = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap am = getActionMap();
        // Toggle grid: Caps Lock
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_CAPS_LOCK, 0), "toggleGrid");
        am.put("toggleGrid", new AbstractAction() { @Override public void actionPerformed(ActionEvent e) {
            showGrid = !showGrid; repaint();
        }});

        // Temporary override paint: press 0..3 while held (momentary)
        for (int k = KeyEvent.VK_0; k <= KeyEvent.VK_3; k++) {
            final int idx = k - KeyEvent.VK_0;
            im.put(KeyStroke.getKeyStroke("pressed " + (char)k), "ovr_on_" + idx);
            im.put(KeyStroke.getKeyStroke("released " + (char)k), "ovr_off_" + idx);
            am.put("ovr_on_" + idx, new AbstractAction() { @Override public void actionPerformed(ActionEvent e) {
                pic.setOverridePaintIndex(idx);
            }});
            am.put("ovr_off_" + idx, new AbstractAction() { @Override public void actionPerformed(ActionEvent e) {
                if (pic.getOverridePaintIndex() == idx) pic.setOverridePaintIndex(-1);
            }});
        }

        
        // Line lock while held: P = vertical line, L = horizontal line
        // Releasing the key disables the lock.
        im.put(KeyStroke.getKeyStroke("pressed P"), "lock_vertical_on");
        im.put(KeyStroke.getKeyStroke("released P"), "lock_off_P");
        am.put("lock_vertical_on", new AbstractAction() { @Override public void actionPerformed(ActionEvent e) {
            // The mode check stops key auto-repeat from re-arming the lock and moving its anchor
            // on every repeated press.
            if (lineLockMode != LineLockMode.VERTICAL) {
                lineLockMode = LineLockMode.VERTICAL;
                lineLockX = -1; lineLockY = -1; // lock at first point under cursor
            }
        }});
        im.put(KeyStroke.getKeyStroke("pressed L"), "lock_horizontal_on");
        im.put(KeyStroke.getKeyStroke("released L"), "lock_off_L");
        am.put("lock_horizontal_on", new AbstractAction() { @Override public void actionPerformed(ActionEvent e) {
            if (lineLockMode != LineLockMode.HORIZONTAL) {
                lineLockMode = LineLockMode.HORIZONTAL;
                lineLockX = -1; lineLockY = -1;
            }
        }});
        // Releasing P ends only the vertical lock, so a horizontal lock taken over by L stays on
        // when P comes up.
        am.put("lock_off_P", new AbstractAction() { @Override public void actionPerformed(ActionEvent e) {
            if (lineLockMode == LineLockMode.VERTICAL) { lineLockMode = LineLockMode.NONE; lineLockX = lineLockY = -1; }
        }});
        am.put("lock_off_L", new AbstractAction() { @Override public void actionPerformed(ActionEvent e) {
            if (lineLockMode == LineLockMode.HORIZONTAL) { lineLockMode = LineLockMode.NONE; lineLockX = lineLockY = -1; }
        }});

        // Toggle heatmap overlay: H
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_H, 0), "toggleHeatmap");
        // The listener runs after the flag flips, so it can read the new state through
        // isHeatmapEnabled.
        am.put("toggleHeatmap", new AbstractAction() { @Override public void actionPerformed(ActionEvent e) {
            heatmapEnabled = !heatmapEnabled;
            if (heatmapListener != null) heatmapListener.run();
            repaint();
        }});
    }
    // ---- Undo integration ----
    public void setUndoListener(IntConsumer listener) { this.undoListener = listener; }
    public int getUndoCount() { return undoStack.size(); }
    /** Drops every snapshot, e.g. after an import replaced the picture. */
    public void clearUndo() {
        undoStack.clear();
        if (undoListener != null) undoListener.accept(0);
    }

    /** Perform one undo step. Returns true if applied. */
    public boolean performUndo() {
        // Snapshots are taken from the front, newest first. The listener gets the remaining count,
        // and an empty stack returns false without touching the picture.
        if (undoStack.isEmpty()) return false;
        byte[] snap = undoStack.removeFirst();
        restoreSnapshot(snap);
        repaint();
        if (undoListener != null) undoListener.accept(undoStack.size());
        return true;
    }

    /** Create and push current canvas state onto the undo stack (public helper). */
    public void pushUndoSnapshot() { pushUndo(); }

    /**
     * New snapshots go to the front. On a fourth push the size becomes 4 and removeLast drops the
     * oldest, leaving 3.
     */
    private void pushUndo() {
        byte[] snap = createSnapshot();
        undoStack.addFirst(snap);
        while (undoStack.size() > UNDO_LIMIT) undoStack.removeLast();
        if (undoListener != null) undoListener.accept(undoStack.size());
    }

    /**
     * The layout is 32000 pixel bytes, then 200 bytes from getFF15Line and 200 from getFF16Line,
     * then 64000 aux bytes, two per pixel. That totals 96400, the buffer's starting capacity. On
     * any exception an empty array is returned.
     */
    private byte[] createSnapshot() {
        final int W = 160, H = 200;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(96400);
            DataOutputStream dos = new DataOutputStream(bos);
            // 1) pixel indices 2bpp
            for (int y=0; y<H; ++y) for (int x=0; x<W; ++x) dos.writeByte(pic.getPixel2bpp(x,y));
            // 2) scanline colors
            for (int y=0; y<H; ++y) dos.writeByte(pic.getFF15Line()[y]);
            for (int y=0; y<H; ++y) dos.writeByte(pic.getFF16Line()[y]);
            // 3) aux colors per pixel (COLMAP 2/3)
            for (int y=0; y<H; ++y) for (int x=0; x<W; ++x) {
                int[] aux = pic.getAuxColorsAt(x,y);
                dos.writeByte(aux[0] & 0xFF); dos.writeByte(aux[1] & 0xFF);
            }
            dos.flush();
            return bos.toByteArray();
        } catch (Exception e) { return new byte[0]; }
    }

    /**
     * Bytes must be read in exactly the order createSnapshot wrote them. Each read stops at the
     * first missing byte, so an empty snapshot changes nothing, and a short one leaves only the
     * sections before the gap restored.
     */
    private void restoreSnapshot(byte[] data) {
        final int W = 160, H = 200;
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // 1) pixels
            for (int y=0; y<H; ++y) for (int x=0; x<W; ++x) pic.setPixel2bpp(x,y, dis.readByte());
            // 2) scanlines
            for (int y=0; y<H; ++y) pic.getFF15Line()[y] = dis.readByte();
            for (int y=0; y<H; ++y) pic.getFF16Line()[y] = dis.readByte();
            // 3) per-pixel aux colors 2/3
            for (int y=0; y<H; ++y) for (int x=0; x<W; ++x) {
                // Masking turns the signed byte back into a 0..255 palette index, undoing the sign
                // extension of readByte.
                int a0 = dis.readByte() & 0xFF;
                int a1 = dis.readByte() & 0xFF;
                pic.setAuxColorAt(x,y,0,a0); pic.setAuxColorAt(x,y,1,a1);
            }
        } catch (Exception ignored) { }
    }

    /**
     * The picture is 160 columns at 2x width and 200 rows at 1x height, times the zoom, with a
     * floor of 320x200. At 150% this gives 480x300; at 50% it gives 160x100, which is raised to
     * 320x200.
     */
    private Dimension calcPreferred() {
        double base = pic.getZoomPercent() / 100.0;
        int w = (int)Math.round(160 * (2 * base));
        int h = (int)Math.round(200 * (1 * base));
        return new Dimension(Math.max(320, w), Math.max(200, h));
    }
    public void setZoomPercent(int p) {
        pic.setZoomPercent(p);
        setPreferredSize(calcPreferred());
        // revalidate makes the parent layout pick up the new preferred size; without it the panel
        // would keep its old bounds.
        revalidate();
        repaint();
    }

    /**
     * At 200% zoom in an 800x400 panel, scaleX is 4 and scaleY is 2, the image is 640x400 and offX
     * is 80. A mouse point at (100,51) then maps to picture pixel (5,25).
     */
    private void updateHoverFromMouse(int px, int py) {
        int w = getWidth(), h = getHeight();
        double base = pic.getZoomPercent() / 100.0;
        double scaleX = 2.0 * base;
        double scaleY = 1.0 * base;
        int imgW = (int)Math.floor(160 * scaleX);
        int imgH = (int)Math.floor(200 * scaleY);
        int offX = (w - imgW)/2;
        int offY = (h - imgH)/2;
        if (px < offX || py < offY || px >= offX + imgW || py >= offY + imgH) { hoverX = hoverY = -1; repaint(); return; }
        int x = (int)Math.floor((px - offX)/scaleX);
        int y = (int)Math.floor((py - offY)/scaleY);
        if (x < 0 || x >= 160 || y < 0 || y >= 200) { hoverX = hoverY = -1; repaint(); return; }
        // Line lock uses the same rule as applyPaint, so the hover point and the painted point
        // agree while P or L is held.
        if (lineLockMode != LineLockMode.NONE) {
            if (lineLockX == -1 && lineLockY == -1) { lineLockX = x; lineLockY = y; }
            else {
                if (lineLockMode == LineLockMode.VERTICAL) { x = lineLockX; }
                if (lineLockMode == LineLockMode.HORIZONTAL) { y = lineLockY; }
            }
        }
        hoverX = x; hoverY = y; repaint();
    }

    private void applyEyedropper(MouseEvent e) {
        int w = getWidth(), h = getHeight();
        double base = pic.getZoomPercent() / 100.0;
        double scaleX = 2.0 * base;
        double scaleY = 1.0 * base;
        int imgW = (int)Math.floor(160 * scaleX);
        int imgH = (int)Math.floor(200 * scaleY);
        int offX = (w - imgW)/2;
        int offY = (h - imgH)/2;
        int px = e.getX(), py = e.getY();
        if (px < offX || py < offY || px >= offX + imgW || py >= offY + imgH) return;
        int x = (int)Math.floor((px - offX)/scaleX);
        int y = (int)Math.floor((py - offY)/scaleY);
        if (x < 0 || x >= 160 || y < 0 || y >= 200) return;
        // Value 1 copies aux slot 1 into the index for paint 3, and value 2 copies slot 0 into the
        // index for paint 2. This matches the slots that paintSinglePixel writes, so a picked
        // colour paints back unchanged. For values 0 and 3 only the current paint is changed.
        int v = pic.getPixel2bpp(x,y) & 3;
        switch (v) {
            case 1: {
                int idx = pic.getAuxColorsAt(x,y)[1] & 0xFF;
                pic.setColmapPaintIndex3(idx);
                break;
            }
            case 2: {
                int idx = pic.getAuxColorsAt(x,y)[0] & 0xFF;
                pic.setColmapPaintIndex2(idx);
                break;
            }
        }
        pic.setCurrentPaint(v);
        // Move current line to the picked row
        pic.setCurY(y);
        if (heatmapListener != null) heatmapListener.run();
        repaint();
    }


    /** Ctrl+Left-click: open RecolorBlockDialog for the 4x2 block under cursor. */
    private void handleRecolorBlock(MouseEvent e) {
        int w = getWidth(), h = getHeight();
        double base = pic.getZoomPercent() / 100.0;
        double scaleX = 2.0 * base;
        double scaleY = 1.0 * base;
        int imgW = (int)Math.floor(160 * scaleX);
        int imgH = (int)Math.floor(200 * scaleY);
        int offX = (w - imgW)/2;
        int offY = (h - imgH)/2;
        int px = e.getX(), py = e.getY();
        if (px < offX || py < offY || px >= offX + imgW || py >= offY + imgH) return;
        int x = (int)Math.floor((px - offX)/scaleX);
        int y = (int)Math.floor((py - offY)/scaleY);
        if (x < 0 || x >= 160 || y < 0 || y >= 200) return;
        // Clearing the low bits snaps to the block origin, e.g. pixel (13,7) gives block (12,6).
        int baseX = x & ~3;      // multiple of 4
        int baseY = y & ~1;      // multiple of 2
        java.awt.Window owner = SwingUtilities.getWindowAncestor(this);
        // The dialog's callback pushes the undo snapshot, so no snapshot is taken unless the
        // dialog calls it.
        RecolorBlockDialog dlg = new RecolorBlockDialog(owner, pic, baseX, baseY, () -> {
            // push undo & notify heatmap listener
            pushUndoSnapshot();
            if (heatmapListener != null) {
                heatmapListener.run();
            }
        });
        dlg.setVisible(true);
        repaint();
    }

    private void applyPaint(MouseEvent e) {
        // These guards keep Ctrl or Alt drags from painting, because mouseDragged sends every
        // non-Alt-left drag here.
        if (SwingUtilities.isLeftMouseButton(e) && e.isControlDown()) return;
        if (e.isAltDown()) return;
        int w = getWidth(), h = getHeight();
        double base = pic.getZoomPercent() / 100.0;
        double scaleX = 2.0 * base;       // 2x horizontal
        double scaleY = 1.0 * base;       // 1x vertical

        int imgW = (int)Math.floor(160 * scaleX);
        int imgH = (int)Math.floor(200 * scaleY);
        int offX = (w - imgW)/2;
        int offY = (h - imgH)/2;

        int px = e.getX(), py = e.getY();
        if (px < offX || py < offY || px >= offX + imgW || py >= offY + imgH) return;

        int x = (int)Math.floor((px - offX)/scaleX);
        int y = (int)Math.floor((py - offY)/scaleY);
        if (x < 0 || x >= 160 || y < 0 || y >= 200) return;
        if (lineLockMode != LineLockMode.NONE) {
            if (lineLockX == -1 && lineLockY == -1) { lineLockX = x; lineLockY = y; }
            else {
                if (lineLockMode == LineLockMode.VERTICAL) { x = lineLockX; }
                if (lineLockMode == LineLockMode.HORIZONTAL) { y = lineLockY; }
            }
        }
        hoverX = x; hoverY = y;

        // A middle-button drag returns here without painting or repainting.
        if (SwingUtilities.isLeftMouseButton(e)) {
            paintBrushAt(x, y);
        } else if (SwingUtilities.isRightMouseButton(e)) {
            cycleBrushAt(x, y);
        } else {
            return;
        }
        repaint();
    }

    /** Paint a square brush centered at (cx, cy) using current paint or override. Clips to picture bounds. */
    private void paintBrushAt(int cx, int cy) {
        int size = Math.max(1, brushSize);
        if (size <= 1) { paintSinglePixel(cx, cy); return; }
        // Even sizes reach one pixel further up and left than down and right. Size 3 at (10,10)
        // covers 9..11, while size 4 covers 8..11. Pixels outside the picture are skipped, not
        // shifted inward.
        int half = size / 2; // odd sizes are centered
        int startX = cx - half;
        int startY = cy - half;
        int endX = startX + size - 1;
        int endY = startY + size - 1;
        for (int y = startY; y <= endY; ++y) {
            if (y < 0 || y >= 200) continue;
            for (int x = startX; x <= endX; ++x) {
                if (x < 0 || x >= 160) continue;
                paintSinglePixel(x, y);
            }
        }
    }

    /** Cycle 0..3 over a square brush area (same logic as cycleSinglePixel per pixel). */
    private void cycleBrushAt(int cx, int cy) {
        int size = Math.max(1, brushSize);
        if (size <= 1) { cycleSinglePixel(cx, cy); return; }
        int half = size / 2;
        int startX = cx - half;
        int startY = cy - half;
        int endX = startX + size - 1;
        int endY = startY + size - 1;
        for (int y = startY; y <= endY; ++y) {
            if (y < 0 || y >= 200) continue;
            for (int x = startX; x <= endX; ++x) {
                if (x < 0 || x >= 160) continue;
                cycleSinglePixel(x, y);
            }
        }
    }

    private void paintSinglePixel(int x, int y) {
        // An override index of -1 means no digit key is held, so the current paint is used.
        int paintIdx = (pic.getOverridePaintIndex() != -1) ? pic.getOverridePaintIndex() : pic.getCurrentPaint();
        pic.setPixel2bpp(x, y, paintIdx);
        // Only values 2 and 1 write an aux slot, slot 0 and slot 1 respectively. Values 0 and 3
        // leave the aux colours alone because their colour comes from the row arrays.
        if (paintIdx == 2) pic.setAuxColorAt(x, y, 0, pic.getColmapPaintIndex2());
        else if (paintIdx == 1) pic.setAuxColorAt(x, y, 1, pic.getColmapPaintIndex3());
    }

    private void cycleSinglePixel(int x, int y) {
        int v = pic.getPixel2bpp(x, y);
        // Masking wraps the value, so 3 becomes 0.
        v = (v + 1) & 3;
        pic.setPixel2bpp(x, y, v);
    }

    private void updateCursorForAlt(MouseEvent e) {
        // Both cursors must exist before the cursor is swapped; otherwise the current cursor is
        // left as it is.
        if (eyedropperCursor == null || defaultCursor == null) return;
        if (e.isAltDown()) {
            setCursor(eyedropperCursor);
        } else {
            setCursor(defaultCursor);
        }
    }

    private Cursor createEyedropperCursor() {
        try {
            java.awt.Image img = new javax.swing.ImageIcon(EditorCanvas.class.getResource("/com/evdavik/ui/pipette.png")).getImage();
            int w = img.getWidth(null);
            int h = img.getHeight(null);
            // A zero or negative size means the image did not load, so the crosshair is used. Any
            // exception, such as from a missing resource, leads to the same crosshair fallback.
            if (w <= 0 || h <= 0) {
                return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
            }
            // Hotspot at bottom-left of the icon
            java.awt.Point hotSpot = new java.awt.Point(0, h - 1);
            return java.awt.Toolkit.getDefaultToolkit().createCustomCursor(img, hotSpot, "EyedropperCustom");
        } catch (Exception ex) {
            return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
        }
    }

    @Override protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int w = getWidth(), h = getHeight();

        double base = pic.getZoomPercent() / 100.0;
        double scaleX = 2.0 * base;       // 2x horizontal
        double scaleY = 1.0 * base;       // 1x vertical

        int imgW = (int)Math.floor(160 * scaleX);
        int imgH = (int)Math.floor(200 * scaleY);
        int offX = (w - imgW)/2;
        int offY = (h - imgH)/2;

        for (int y = 0; y < 200; y++) {
            // The row used for colour lookup is clamped to getYs()-1. If getYs returned 100, rows
            // 100..199 would use row 99's colours.
            int actY = Math.min(Math.max(y, 0), pic.getYs()-1);
            int idx0 = pic.getFF15Line()[actY] & 0xFF;
            int idx1 = pic.getFF16Line()[actY] & 0xFF;

            for (int x = 0; x < 160; x++) {
                int v = pic.getPixel2bpp(x, y);
                int idx;
                // Value 0 uses the getFF15Line row colour and 3 the getFF16Line row colour. Value
                // 2 uses aux slot 0 and value 1 aux slot 1, the same pairing paintSinglePixel
                // writes.
                switch (v) {
                    case 0: idx = idx0; break;
                    case 3: idx = idx1; break;
                    case 2: idx = pic.getAuxColorsAt(x,y)[0]; break;
                    case 1: idx = pic.getAuxColorsAt(x,y)[1]; break;
                    default: idx = idx1; break;
                }
                Color c = Plus4Palette.getColor(idx & 0xFF);

                int sx = offX + (int)Math.floor(x * scaleX);
                int sy = offY + (int)Math.floor(y * scaleY);
                // Each cell runs from the floor of its start to the ceiling of its end, so
                // neighbours never leave gaps. At scaleX 2.5, pixel 0 spans 0..2 and pixel 1
                // starts at 2, overlapping by one screen pixel.
                int sw = Math.max(1, (int)Math.ceil((x+1) * scaleX) - (int)Math.floor(x * scaleX));
                int sh = Math.max(1, (int)Math.ceil((y+1) * scaleY) - (int)Math.floor(y * scaleY));

                g.setColor(c);
                g.fillRect(sx, sy, sw, sh);
            }
        }

        // Heatmap mode: highlight all pixels that use the current paint index
        if (heatmapEnabled) {
            // Only the current paint is highlighted, not a held override value. Each matching cell
            // gets a translucent wash at alpha 80 in a colour chosen for that value.
            int ch = pic.getCurrentPaint() & 3;
            Color overlay;
            switch (ch) {
                case 0: overlay = new Color(0, 255, 255, 80); break;   // cyan
                case 1: overlay = new Color(255, 165, 0, 80);  break;   // orange
                case 2: overlay = new Color(0, 255, 0, 80);    break;   // green
                case 3: overlay = new Color(255, 0, 255, 80);  break;   // magenta
                default: overlay = new Color(255, 255, 255, 80); break;
            }
            g.setColor(overlay);
            for (int y = 0; y < 200; ++y) {
                for (int x = 0; x < 160; ++x) {
                    int v = pic.getPixel2bpp(x, y) & 3;
                    if (v == ch) {
                        int sx = offX + (int)Math.floor(x * scaleX);
                        int sy = offY + (int)Math.floor(y * scaleY);
                        int sw = Math.max(1, (int)Math.ceil((x+1) * scaleX) - (int)Math.floor(x * scaleX));
                        int sh = Math.max(1, (int)Math.ceil((y+1) * scaleY) - (int)Math.floor(y * scaleY));
                        g.fillRect(sx, sy, sw, sh);
                    }
                }
            }
        }

        // The band's top and bottom come from the current row's start and the next row's start. At
        // 100% zoom these are 1 px apart, so one line is drawn; at 300% a line is drawn at the top
        // and another 2 px lower. Both lines span the full panel width.
        int cy0 = offY + (int)Math.floor(pic.getCurY() * (1 * base));
        int cy1 = offY + (int)Math.floor((pic.getCurY() + 1) * (1 * base));
        // Draw a highly visible current line band (1..2 px tall)
        int lineTop = cy0;
        int lineBottom = Math.max(cy0, cy1 - 1);
        g.setColor(Color.WHITE);
        g.drawLine(0, lineTop, getWidth()-1, lineTop);
        if (lineBottom != lineTop) g.drawLine(0, lineBottom, getWidth()-1, lineBottom);
        // Optional subtle border to help see it
        g.setColor(new Color(255,255,255,80));
        // The faint rectangle outlines the current row across the picture width only, at least one
        // pixel tall.
        g.drawRect(offX, cy0, imgW-1, Math.max(1, cy1 - cy0) - 1);

        // Caps Lock grid: 41 vertical lines every 4 picture columns and 26 horizontal lines every
        // 8 rows, both edges included.
        if (showGrid) {
            g.setColor(new Color(255,255,255,120));
            // vertical lines every 4 pixels
            for (int cx=0; cx<=40; cx++) {
                int x = offX + (int)Math.floor(cx*4*scaleX);
                g.drawLine(x, offY, x, offY + imgH - 1);
            }
            // horizontal lines every 8 rows
            for (int cy=0; cy<=25; cy++) {
                int y = offY + (int)Math.floor(cy*8*scaleY);
                g.drawLine(offX, y, offX + imgW - 1, y);
            }
        }

        // DFLI line-doubling grid (2px vertical cells; 4px horizontal columns)
        if (showDfliGrid) {
            g.setColor(new Color(255,255,200,120));
            for (int cx=0; cx<=40; cx++) {
                int x = offX + (int)Math.floor(cx*4*scaleX);
                g.drawLine(x, offY, x, offY + imgH - 1);
            }
            for (int ry=0; ry<=100; ry++) {
                int yy = ry*2;
                int y = offY + (int)Math.floor(yy*scaleY);
                g.drawLine(offX, y, offX + imgW - 1, y);
            }
        }
        // Brush preview overlay (when brushSize > 1 and hovering inside)
        if (brushSize > 1 && hoverX >= 0 && hoverY >= 0) {
            int size = brushSize;
            int half = size / 2;
            int startX = hoverX - half;
            int startY = hoverY - half;
            int endX = startX + size - 1;
            int endY = startY + size - 1;
            // Clip to canvas for drawing overlay
            startX = Math.max(0, startX);
            startY = Math.max(0, startY);
            endX   = Math.min(159, endX);
            endY   = Math.min(199, endY);
            int sx0 = offX + (int)Math.floor(startX * scaleX);
            int sy0 = offY + (int)Math.floor(startY * scaleY);
            int sx1 = offX + (int)Math.ceil((endX + 1) * scaleX);
            int sy1 = offY + (int)Math.ceil((endY + 1) * scaleY);
            int bw = Math.max(1, sx1 - sx0);
            int bh = Math.max(1, sy1 - sy0);
            g.setColor(new Color(255,255,255,200));
            g.drawRect(sx0, sy0, bw-1, bh-1);
        }
    }
}
