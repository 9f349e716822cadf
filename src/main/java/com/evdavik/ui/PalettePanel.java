/*
 * Shows the color palette as a grid of clickable cells and lets the user assign the clicked color
 * to one of four paint slots of the shared PictureInfo. Slots 0 and 3 are per-row values stored at
 * the current row (getCurY) of the FF15 and FF16 line arrays, while slots 1 and 2 are single
 * values set through setColmapPaintIndex3 and setColmapPaintIndex2. Holding a key 0-3 sets an
 * override slot on the PictureInfo, which a left click then uses in place of the current paint.
 * Each click that lands on a color runs the onChange callback, and painting reads the same four
 * values back to mark the cells.
 */
package com.evdavik.ui;

import com.evdavik.model.PictureInfo;
import com.evdavik.model.Plus4Palette;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

/** Palette panel: a 16x8 grid of Plus/4 colors; cells holding one of the paint slots 0-3 show the slot digits. */
public class PalettePanel extends JPanel {
    /**
     * 16 by 8 gives 128 cells; any cell whose index reaches Plus4Palette.size() is neither drawn
     * nor clickable.
     */
    private static final int COLS=16,ROWS=8;
    private static final int CELL_W = 42, CELL_H = 39;
    /**
     * pic is read and written directly by both the listeners and paintComponent; onChange may be
     * null and is then skipped.
     */
    private final PictureInfo pic; private final Runnable onChange;
    public PalettePanel(PictureInfo pic, Runnable onChange){
        this.pic=pic; this.onChange=onChange;
        setPreferredSize(new Dimension(COLS*CELL_W,ROWS*CELL_H));
        // Tooltips for hovered palette cell
        ToolTipManager.sharedInstance().registerComponent(this);
        // The delay is set on the shared ToolTipManager, so it applies to every tooltip in the
        // application, not only this panel.
        ToolTipManager.sharedInstance().setInitialDelay(1000);

        addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent e){
                // Integer division maps pixels to cells, e.g. a click at (100, 50) gives x=2, y=1
                // and index 1*16+2=18.
                int x=e.getX()/CELL_W,y=e.getY()/CELL_H;
                if(x<0||x>=COLS||y<0||y>=ROWS)return;
                int index=y*COLS+x;
                if(index>= Plus4Palette.size()) return;
                // Override held via keys 0-3: assign selected color to that paint slot
                int ovr = pic.getOverridePaintIndex();
                // The override only applies to the left button; a right click with a key held
                // falls through to the normal path below.
                if (ovr != -1 && SwingUtilities.isLeftMouseButton(e)) {
                    switch (ovr) {
                        case 0 -> pic.getFF15Line()[pic.getCurY()] = (byte)index;
                        case 1 -> pic.setColmapPaintIndex3(index);
                        case 2 -> pic.setColmapPaintIndex2(index);
                        case 3 -> pic.getFF16Line()[pic.getCurY()] = (byte)index;
                    }
                    if (onChange != null) onChange.run();
                    return;
                }
                int paint=pic.getCurrentPaint();
                // Slot 1 maps to setColmapPaintIndex3 and slot 2 to setColmapPaintIndex2, the same
                // pairing paintComponent uses for markers 1 and 2.
                if(SwingUtilities.isLeftMouseButton(e)){
                    switch(paint){
                        case 0->pic.getFF15Line()[pic.getCurY()]=(byte)index;
                        case 1->pic.setColmapPaintIndex3(index);
                        case 2->pic.setColmapPaintIndex2(index);
                        case 3->pic.getFF16Line()[pic.getCurY()]=(byte)index;
                    }
                } else if(SwingUtilities.isRightMouseButton(e)) {
                    pic.getFF16Line()[pic.getCurY()] = (byte) index;
                }
                // Also runs for a click with another button, even though nothing was written then.
                if(onChange!=null)onChange.run();
            }
        });
        addMouseMotionListener(new MouseMotionAdapter(){
            public void mouseMoved(MouseEvent e){
                int x=e.getX()/CELL_W,y=e.getY()/CELL_H;
                if(x<0||x>=COLS||y<0||y>=ROWS){
                    setToolTipText(null);
                    return;
                }
                int index=y*COLS+x;
                if(index< 0 || index>= Plus4Palette.size()){
                    setToolTipText(null);
                }else{
                    // Tooltip shows the cell index in hex, e.g. index 18 gives "$12".
                    setToolTipText(String.format("$%02X", index & 0xFF));
                }
            }
        });
        // Holding keys 0-3 selects an override paint index while the window is focused
        InputMap im = getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap am = getActionMap();
        // Binds keys 0 to 3 in the focused window, so the override works while any component of
        // the window has focus, not only this panel.
        for (int i = 0; i <= 3; i++) {
            final int idx = i;
            int key = KeyEvent.VK_0 + idx;
            im.put(KeyStroke.getKeyStroke("pressed " + (char) key), "ovr_on_" + idx);
            im.put(KeyStroke.getKeyStroke("released " + (char) key), "ovr_off_" + idx);
            am.put("ovr_on_" + idx, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    pic.setOverridePaintIndex(idx);
                }
            });
            // Pressing 1, then 2, then releasing 1 leaves the override at 2, because the release
            // action for 1 sees a different index.
            am.put("ovr_off_" + idx, new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // clear only if still in same mode
                    if (pic.getOverridePaintIndex() == idx) pic.setOverridePaintIndex(-1);
                }
            });
        }
    }
    @Override protected void paintComponent(Graphics g){
        super.paintComponent(g);
        int cur=pic.getCurY();
        // The per-row slots are read at the current row, so moving the cursor to another row
        // changes which cells get markers 0 and 3.
        int sel0=pic.getFF15Line()[cur]&0xFF;
        int sel1=pic.getColmapPaintIndex3()&0xFF;
        int sel2=pic.getColmapPaintIndex2()&0xFF;
        int sel3=pic.getFF16Line()[cur]&0xFF;
        // Base font: bold 12pt for the slot markers
        Font baseFont = g.getFont().deriveFont(Font.BOLD, 12f);
        g.setFont(baseFont);
        for (int y = 0; y < ROWS; y++) {
            for (int x = 0; x < COLS; x++) {
                int idx = y * COLS + x;
                if (idx >= Plus4Palette.size()) continue;
                Color c = Plus4Palette.getColor(idx);
                int px = x * CELL_W, py = y * CELL_H;
                g.setColor(c);
                g.fillRect(px, py, CELL_W, CELL_H);
                // Collect the paint slots (0-3) that currently use this color
                StringBuilder sb = new StringBuilder();
                if (idx == sel0) sb.append('0');
                if (idx == sel1) sb.append('1');
                if (idx == sel2) sb.append('2');
                if (idx == sel3) sb.append('3');
                String marks = sb.toString();
                if (!marks.isEmpty()) {
                    // Separate letters with a space
                    String spaced = marks.replaceAll("", " ").trim(); // e.g. "1" -> "1", "01" -> "0 1"
                    if (marks.length() <= 2) {
                        // One line of markers, drawn with a shadow
                        int tx = px + 6; // horizontal padding
                        int ty = py + CELL_H / 2 + 4; // baseline-ish center
                        // The black copy is drawn one pixel up and left of the white copy so the
                        // digits stay readable on both light and dark cells.
                        g.setColor(Color.BLACK);
                        g.drawString(spaced, tx, ty);
                        g.setColor(Color.WHITE);
                        g.drawString(spaced, tx + 1, ty + 1);
                    } else {
                        // More than two markers: first two on a top line, the rest below
                        StringBuilder t = new StringBuilder();
                        StringBuilder b = new StringBuilder();
                        for (int i = 0; i < marks.length(); i++) {
                            char ch = marks.charAt(i);
                            (i < 2 ? t : b).append(ch).append(' ');
                        }
                        int tx = px + 6;
                        int ty1 = py + CELL_H / 2 - 3;
                        int ty2 = py + CELL_H / 2 + 13;
                        g.setColor(Color.BLACK);
                        g.drawString(t.toString().trim(), tx, ty1);
                        g.setColor(Color.WHITE);
                        g.drawString(t.toString().trim(), tx + 1, ty1 + 1);
                        g.setColor(Color.BLACK);
                        g.drawString(b.toString().trim(), tx, ty2);
                        g.setColor(Color.WHITE);
                        g.drawString(b.toString().trim(), tx + 1, ty2 + 1);
                    }
                }
                g.setColor(Color.DARK_GRAY);
                // The outline is one pixel wider and taller than the fill, so each cell's right
                // and bottom edges lie on the next cell's first column and row.
                g.drawRect(px, py, CELL_W, CELL_H);
            }
        }
    }
}
