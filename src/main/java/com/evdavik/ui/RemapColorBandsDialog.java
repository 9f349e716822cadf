/*
 * A modal Swing editor that shows every picture row (0–199) with its FF15/FF16 colour indices and
 * its 40 aux colour cells. Even rows edit aux slot 0 and odd rows edit aux slot 1. Clicking a
 * swatch opens a blocking palette picker that changes only the dialog's copy of the index.
 * Checkboxes decide which values Apply writes back into the shared PictureInfo: Apply runs the
 * optional hook, then each Row commits in top-to-bottom order, then the dialog closes. Cancel
 * closes without writing anything.
 */
package com.evdavik.ui;

import com.evdavik.model.PictureInfo;
import com.evdavik.model.Plus4Palette;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class RemapColorBandsDialog extends JDialog {

    /**
     * Picture read when rows are built and written only by Apply; the caller's instance is edited
     * in place.
     */
    private final PictureInfo pic;
    /**
     * Holds one Row per picture line with a vertical strut after each, so code that walks its
     * children must filter with instanceof Row.
     */
    private final JPanel list;
    /**
     * May be null; when set, it runs once per Apply, before any row writes to the picture.
     */
    private final Runnable beforeApply; // optional hook run before applying

    /**
     * Same as the three-argument constructor, with no pre-apply hook.
     */
    public RemapColorBandsDialog(Window owner, PictureInfo pic) {
        this(owner, pic, null);
    }

    public RemapColorBandsDialog(Window owner, PictureInfo pic, Runnable beforeApply) {
        // Application-modal, so showing this dialog blocks other windows until it is disposed.
        super(owner, "Remap Color Bands", ModalityType.APPLICATION_MODAL);
        this.pic = pic;
        this.beforeApply = beforeApply;

        // List container
        list = new JPanel();
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        list.setBorder(new EmptyBorder(4, 8, 8, 8));

        // Builds all 200 rows up front; each row reads its initial values from pic now, so later
        // changes to pic are not reflected.
        for (int y = 0; y < 200; y++) {
            Row row = new Row(y);
            list.add(row);
            list.add(Box.createVerticalStrut(2));
        }

        JScrollPane scroll = new JScrollPane(list,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        // larger block/unit scroll
        scroll.getVerticalScrollBar().setUnitIncrement(96);
        // A block scroll is three unit steps, so one page moves 288 pixels.
        scroll.getVerticalScrollBar().setBlockIncrement(96 * 3);

        // Header labels use borders and fixed widths to line up roughly with the FlowLayout
        // columns of each Row; changing Row spacing may misalign them.
        JPanel header = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4)); // tighter gaps
        JLabel hRow = new JLabel("Rows");
        hRow.setPreferredSize(new Dimension(55, hRow.getPreferredSize().height));
        JLabel hBg = new JLabel("BG $FF15"); JLabel hMc = new JLabel("MC $FF16");
        hBg.setBorder(new EmptyBorder(0, 10, 0, 10)); hMc.setBorder(new EmptyBorder(0, 17, 0, 8));
        JLabel hFF14Row = new JLabel("FF14 rows"); hFF14Row.setBorder(new EmptyBorder(0, 20, 0, 30));

        JLabel hCols = new JLabel("FF14 columns");
        header.setBorder(new EmptyBorder(4, 8, 0, 8));
        header.add(hRow); header.add(hBg); header.add(hMc); header.add(hFF14Row); header.add(hCols);

        // bottom bar with selection helpers + OK/Cancel
        JPanel south = new JPanel(new BorderLayout(8, 8));
        JPanel selPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
        JButton btnAll   = new JButton("Select all");
        JButton btnNone  = new JButton("Unselect all");
        JButton btnFF15  = new JButton("Select all ff15");
        JButton btnFF16  = new JButton("Select all ff16");
        JButton btnAux0  = new JButton("Select all aux0");
        JButton btnAux1  = new JButton("Select all aux1");
        selPanel.add(btnAll); selPanel.add(btnNone); selPanel.add(btnFF15); selPanel.add(btnFF16); selPanel.add(btnAux0); selPanel.add(btnAux1);

        JPanel okPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 4));
        JButton cancel = new JButton("Cancel");
        JButton apply = new JButton("Apply");
        okPanel.add(cancel); okPanel.add(apply);

        south.add(selPanel, BorderLayout.WEST);
        south.add(okPanel,  BorderLayout.EAST);

        JPanel root = new JPanel(new BorderLayout(8, 4));
        root.add(header, BorderLayout.NORTH);
        root.add(scroll, BorderLayout.CENTER);
        root.add(south,  BorderLayout.SOUTH);

        setContentPane(root);
        setPreferredSize(new Dimension(1300, 800));
        pack();
        setLocationRelativeTo(owner);

        // Buttons
        cancel.addActionListener(e -> dispose());
        // Commit order matters: rows are committed from index 0 upward, and each aux commit writes
        // two rows, so later rows win where writes overlap.
        apply.addActionListener(e -> {
            if (beforeApply != null) beforeApply.run();
            for (Component c : list.getComponents()) {
                if (c instanceof Row) ((Row) c).commitToPicture();
            }
            dispose();
        });

        // Selection helpers
        btnAll.addActionListener(e -> setAllSelection(true));
        btnNone.addActionListener(e -> setAllSelection(false));
        btnFF15.addActionListener(e -> setSelectionFF(true, false));
        btnFF16.addActionListener(e -> setSelectionFF(false, true));
        btnAux0.addActionListener(e -> setSelectionAuxSlot(0, true));
        btnAux1.addActionListener(e -> setSelectionAuxSlot(1, true));
    }

    // ===== Selection helpers ================================================

    private void setAllSelection(boolean sel) {
        for (Component c : list.getComponents()) {
            if (c instanceof Row) {
                Row r = (Row) c;
                r.ff.selectAll(sel);
                r.aux.selectAll(sel);
            }
        }
    }

    /**
     * Only ever turns checkboxes on; a false argument leaves that column unchanged rather than
     * clearing it.
     */
    private void setSelectionFF(boolean ff15Sel, boolean ff16Sel) {
        for (Component c : list.getComponents()) {
            if (c instanceof Row) {
                Row r = (Row) c;
                if (ff15Sel) r.ff.setFF15Selected(true);
                if (ff16Sel) r.ff.setFF16Selected(true);
            }
        }
    }

    /**
     * Masks slot to 0 or 1, then selects all aux cells on rows of that slot, which means even rows
     * for 0 and odd rows for 1.
     */
    private void setSelectionAuxSlot(int slot, boolean sel) {
        slot &= 1;
        for (Component c : list.getComponents()) {
            if (c instanceof Row) {
                Row r = (Row) c;
                if (r.aux.getSlot() == slot) r.aux.selectAll(sel);
            }
        }
    }

    // ===== One row ==========================================================

    private class Row extends JPanel {
        private final int y;
        private final FFStrip ff;
        private final AuxStrip aux;

        Row(int y) {
            super(new BorderLayout());
            this.y = y;

            ff = new FFStrip(y);
            // Slot follows row parity; for example, row 6 edits aux0 and row 7 edits aux1.
            boolean auxIsSlot0 = (y % 2 == 0);
            aux = new AuxStrip(y, auxIsSlot0 ? 0 : 1);

            JLabel rowLbl = new JLabel(String.format("%03d", y));
            rowLbl.setPreferredSize(new Dimension(55, rowLbl.getPreferredSize().height));

            // Clears the low bit, so both lines of a pair show the same even number; for example,
            // rows 6 and 7 both show 06.
            int ff14Row = (y / 2) * 2;
            JLabel ff14Lbl = new JLabel(String.format("%02d", ff14Row));
            ff14Lbl.setBorder(new EmptyBorder(0, 16, 0, 16)); // ← add space on left/right

            // tighter gaps in row
            JPanel line = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            line.add(rowLbl);
            line.add(ff);
            line.add(ff14Lbl);
            line.add(aux);

            // light separators every 2 rows (FF14 bands)
            Border topLine = (y % 2 == 0 && y > 0)
                    ? BorderFactory.createMatteBorder(1, 0, 0, 0, Color.LIGHT_GRAY)
                    : BorderFactory.createMatteBorder(0, 0, 0, 0, Color.LIGHT_GRAY);
            Border pad = new EmptyBorder(2, 2, 2, 2);
            setBorder(new CompoundBorder(topLine, pad));

            add(line, BorderLayout.CENTER);
        }

        void commitToPicture() {
            ff.commitToPicture();
            aux.commitToPicture();
        }
    }

    // ===== FF strip ========================================================

    private class FFStrip extends JPanel {
        private final int y;

        private final JCheckBox cbFF15;
        private final Swatch ff15Sw;
        private final JCheckBox cbFF16;
        private final Swatch ff16Sw;

        FFStrip(int y) {
            super(new FlowLayout(FlowLayout.LEFT, 4, 0)); // tighter
            // clampY keeps the index within 0–199 for the line arrays.
            this.y = clampY(y);

            // The & 0xFF masks the signed byte to 0–255 for palette lookup.
            int idxFF15 = pic.getFF15Line()[this.y] & 0xFF;
            int idxFF16 = pic.getFF16Line()[this.y] & 0xFF;

            ff15Sw = new Swatch(idxFF15, null);
            cbFF15 = new JCheckBox("ff15", true);

            ff16Sw = new Swatch(idxFF16, null);
            cbFF16 = new JCheckBox("ff16", true);

            add(cbFF15);
            add(ff15Sw);
            add(Box.createHorizontalStrut(8));
            add(cbFF16);
            add(ff16Sw);
        }

        void commitToPicture() {
            // Writes only the checked values, back into the same arrays that supplied them; the
            // stored byte keeps the low 8 bits of the swatch index.
            if (cbFF15.isSelected()) pic.getFF15Line()[y] = (byte) (ff15Sw.getIndex() & 0xFF);
            if (cbFF16.isSelected()) pic.getFF16Line()[y] = (byte) (ff16Sw.getIndex() & 0xFF);
        }

        void selectAll(boolean sel) {
            cbFF15.setSelected(sel);
            cbFF16.setSelected(sel);
        }

        void setFF15Selected(boolean sel) { cbFF15.setSelected(sel); }
        void setFF16Selected(boolean sel) { cbFF16.setSelected(sel); }
    }

    // ===== AUX strip =======================================================

    private class AuxStrip extends JPanel {
        private final int y;
        private final int slot;         // 0 or 1 (current slot editor)
        /**
         * Fixed at 40 cells, one per column, each mapped to pixel x = column × 4.
         */
        private final AuxCell[] cells = new AuxCell[40];

        AuxStrip(int y, int slot) {
            super(new FlowLayout(FlowLayout.LEFT, 2, 0)); // tighter
            this.y = clampY(y);
            this.slot = slot & 1;

            JLabel lblSlot = new JLabel(slot == 0 ? "aux0" : "aux1");
            lblSlot.setBorder(new EmptyBorder(0, 8, 0, 8));
            add(lblSlot);

            for (int xc = 0; xc < 40; xc++) {
                int px = xc * 4;
                // Reads the value for this strip's slot at the column's first pixel; for example,
                // column 5 reads x = 20.
                int present = pic.getAuxColorsAt(px, this.y)[this.slot] & 0xFF;
                AuxCell c = new AuxCell(xc, present);
                cells[xc] = c;
                add(c);
            }
        }

        int getSlot() { return slot; }

        void selectAll(boolean sel) {
            for (AuxCell c : cells) if (c != null) c.setSelected(sel);
        }

        void commitToPicture() {
            // paired rows: apply to (yBase, yBase+1)
            int band = (y % 8) / 2;
            int rowPair = y / 8;
            int yBase = rowPair * 8 + band * 2;

            int yA = clampY(yBase);
            int yB = clampY(yBase + 1);

            for (int xc = 0; xc < 40; xc++) {
                AuxCell cell = cells[xc];
                // Null checks are defensive; the constructor fills all 40 entries.
                if (cell != null && cell.isSelected()) {
                    int px = xc * 4;
                    int idx = cell.getIndex();
                    // The same index goes to both lines of the pair, for this strip's slot only,
                    // so the even and odd rows of a pair together cover slots 0 and 1.
                    pic.setAuxColorAt(px, yA, this.slot, idx);
                    pic.setAuxColorAt(px, yB, this.slot, idx);
                }
            }
        }
    }

    // Per-cell AUX widget with index CHECKBOX + swatch
    private static class AuxCell extends JPanel {
        private final JCheckBox cb;
        private final Swatch sw;

        AuxCell(int xChar, int initial) {
            setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
            setBorder(new EmptyBorder(0, 2, 0, 2));

            JLabel cap = new JLabel(String.format("%02d", xChar));
            cap.setFont(cap.getFont().deriveFont(Font.PLAIN, 14f)); // bigger row/columns head

            cb = new JCheckBox();

            // column header row: caption + checkbox, centered
            JPanel topRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 2, 0));
            topRow.setOpaque(false);              // let the parent background show
            topRow.add(cap);                      // text
            topRow.add(cb);
            add(topRow);

            add(Box.createVerticalStrut(2));

            sw = new Swatch(initial, null);
            sw.setAlignmentX(Component.CENTER_ALIGNMENT);
            add(sw);

            add(Box.createVerticalStrut(2));
        }

        int getIndex() { return sw.getIndex(); }
        void setIndex(int idx) { sw.setIndex(idx); }
        boolean isSelected() { return cb.isSelected(); }
        void setSelected(boolean sel) { cb.setSelected(sel); }
    }

    // ===== Tiny helpers / widgets =========================================

    private static String hex2(int v) { return String.format("$%02X", v & 0xFF); }

    /**
     * A clickable colour block that holds a palette index masked to 0–255. Clicking it runs the
     * palette chooser and adopts the chosen index. A cancelled choice returns -1 and leaves the
     * index unchanged.
     */
    private static class Swatch extends JPanel {
        private int index;
        private final IntConsumer onPick;

        Swatch(int idx, IntConsumer onPick) {
            this.index = idx & 0xFF;
            this.onPick = onPick;
            setPreferredSize(new Dimension(24, 18));
            setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
            setBackground(Plus4Palette.getColor(index));
            setToolTipText(hex2(index));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    int sel = choosePalette(index);
                    if (sel >= 0) setIndex(sel);
                }
            });
        }
        void setIndex(int idx) {
            // Updates the background colour, tooltip and optional callback together so they always
            // show the same index.
            this.index = idx & 0xFF;
            setBackground(Plus4Palette.getColor(index));
            setToolTipText(hex2(index));
            if (onPick != null) onPick.accept(this.index);
            repaint();
        }
        int getIndex() { return index; }
    }

    /**
     * Limits a row index to 0–199; for example, -3 becomes 0 and 250 becomes 199.
     */
    private static int clampY(int y) { return Math.max(0, Math.min(199, y)); }

    /**
     * Shows a blocking colour grid and returns the clicked index, or -1 on Cancel or window close.
     * The initial argument is not used.
     */
    private static int choosePalette(int initial) {
        // Application-modal, so setVisible below blocks until a cell click, Cancel or close
        // disposes the dialog.
        JDialog dlg = new JDialog((Window) null, "Choose Plus/4 color", ModalityType.APPLICATION_MODAL);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JPanel grid = new JPanel(new GridLayout(8, 16, 2, 2));
        grid.setBorder(new EmptyBorder(8, 8, 8, 8));
        // A one-element array, so the listener lambdas can set the result that is returned after
        // the dialog closes.
        int[] result = {-1};
        int total = Plus4Palette.size();
        for (int i = 0; i < total; i++) {
            JPanel cell = new JPanel();
            cell.setBackground(Plus4Palette.getColor(i));
            cell.setPreferredSize(new Dimension(16, 14));
            cell.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
            // A per-iteration copy of i, because the listener needs an effectively final value.
            int idx = i;
            cell.setToolTipText(String.format("#%d (%s)", idx, hex2(idx)));
            cell.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) { result[0] = idx; dlg.dispose(); }
            });
            grid.add(cell);
        }
        JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(e -> { result[0] = -1; dlg.dispose(); });
        south.add(cancel);
        dlg.setLayout(new BorderLayout());
        dlg.add(grid, BorderLayout.CENTER);
        dlg.add(south, BorderLayout.SOUTH);
        dlg.pack();
        dlg.setLocationRelativeTo(null);
        dlg.setVisible(true);
        return result[0];
    }
}
