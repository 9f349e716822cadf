/*
 * A modal dialog edits the colors behind one block that is four columns wide and two rows tall:
 * two aux colors read with getAuxColorsAt, plus the FF15 and FF16 line values of the block's two
 * rows. Each value gets a checkbox, a swatch and a hex label; clicking a swatch opens a modal
 * palette chooser whose result updates the swatch and its label. Nothing is written to the
 * PictureInfo until Apply. Apply runs the caller's beforeApply hook, then writes only the checked
 * values: aux colors for every pixel of the block, and line values for rows that exist. Cancel
 * just disposes the dialog.
 */
package com.evdavik.ui;

import com.evdavik.model.PictureInfo;
import com.evdavik.model.Plus4Palette;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Per‑4x2 minibox recolor editor.
 * Shows the 6 underlying components (AUX0, AUX1, FF15/FF16 for row1 and row2)
 * and lets the user change underlying indices directly.
 */
public class RecolorBlockDialog extends JDialog {
    /**
     * baseX and baseY are the block's top-left column and row as given by the caller; beforeApply
     * may be null.
     */
    private final PictureInfo pic;
    private final int baseX;
    private final int baseY;
    private final Runnable beforeApply;

    /**
     * Only rows whose checkbox is selected are written on Apply; all start unchecked, so Apply
     * with nothing checked only runs the hook.
     */
    private final JCheckBox cbAux0 = new JCheckBox();
    private final JCheckBox cbAux1 = new JCheckBox();
    private final JCheckBox cbFF15r1 = new JCheckBox();
    private final JCheckBox cbFF16r1 = new JCheckBox();
    private final JCheckBox cbFF15r2 = new JCheckBox();
    private final JCheckBox cbFF16r2 = new JCheckBox();

    /**
     * Each swatch holds the pending index for its row until Apply copies it into the picture.
     */
    private final Swatch swAux0;
    private final Swatch swAux1;
    private final Swatch swFF15r1;
    private final Swatch swFF16r1;
    private final Swatch swFF15r2;
    private final Swatch swFF16r2;

    private final JLabel lblHexAux0 = new JLabel();
    private final JLabel lblHexAux1 = new JLabel();
    private final JLabel lblHexFF15r1 = new JLabel();
    private final JLabel lblHexFF16r1 = new JLabel();
    private final JLabel lblHexFF15r2 = new JLabel();
    private final JLabel lblHexFF16r2 = new JLabel();

    public RecolorBlockDialog(Window owner, PictureInfo pic, int bx, int by, Runnable beforeApply) {
        super(owner, "Recolor actual 4×2 colorblock", Dialog.ModalityType.APPLICATION_MODAL);
        this.pic = pic; this.baseX = bx; this.baseY = by; this.beforeApply = beforeApply;

        // Gather underlying values
        int[] auxColors = pic.getAuxColorsAt(bx, by);
        int aux0 = auxColors[0] & 0xFF;
        int aux1 = auxColors[1] & 0xFF;
        // For display use row at by, and also row at by+1 (row by again at the bottom edge)
        int ff15Row1 = pic.getFF15Line()[by] & 0xFF;
        int ff16Row1 = pic.getFF16Line()[by] & 0xFF;
        // At the last row there is no second row, so row 2 shows row 1's values; Apply then
        // ignores the row 2 checkboxes because y2 fails its bounds check.
        int ff15Row2 = (by + 1 < pic.getYs()) ? (pic.getFF15Line()[by + 1] & 0xFF) : ff15Row1;
        int ff16Row2 = (by + 1 < pic.getYs()) ? (pic.getFF16Line()[by + 1] & 0xFF) : ff16Row1;

        // Build swatches
        swAux0 = new Swatch(aux0, idx -> lblHexAux0.setText(hexLabel(idx)));
        swAux1 = new Swatch(aux1, idx -> lblHexAux1.setText(hexLabel(idx)));
        swFF15r1 = new Swatch(ff15Row1, idx -> lblHexFF15r1.setText(hexLabel(idx)));
        swFF16r1 = new Swatch(ff16Row1, idx -> lblHexFF16r1.setText(hexLabel(idx)));
        swFF15r2 = new Swatch(ff15Row2, idx -> lblHexFF15r2.setText(hexLabel(idx)));
        swFF16r2 = new Swatch(ff16Row2, idx -> lblHexFF16r2.setText(hexLabel(idx)));

        // Swatch's constructor does not call its callback, so the labels get their starting text
        // here.
        lblHexAux0.setText(hexLabel(aux0));
        lblHexAux1.setText(hexLabel(aux1));
        lblHexFF15r1.setText(hexLabel(ff15Row1));
        lblHexFF16r1.setText(hexLabel(ff16Row1));
        lblHexFF15r2.setText(hexLabel(ff15Row2));
        lblHexFF16r2.setText(hexLabel(ff16Row2));

        for (JLabel lab : List.of(lblHexAux0, lblHexAux1, lblHexFF15r1, lblHexFF16r1, lblHexFF15r2, lblHexFF16r2)) {
            lab.setHorizontalAlignment(SwingConstants.LEFT);
        }

        JPanel root = new JPanel(new BorderLayout(8, 8));
        root.setBorder(new EmptyBorder(8, 8, 8, 8));

        JLabel info = new JLabel(String.format("Recolor 4×2 block at X=%d–%d  Y=%d–%d",
                baseX, baseX + 3, baseY, baseY + 1));
        info.setHorizontalAlignment(SwingConstants.LEFT);
        root.add(info, BorderLayout.NORTH);

        JPanel grid = new JPanel(new GridBagLayout());
        GridBagConstraints gc = new GridBagConstraints();
        gc.insets = new Insets(2, 2, 2, 2);
        gc.anchor = GridBagConstraints.WEST;
        gc.fill = GridBagConstraints.NONE;

        Font rowFont = info.getFont().deriveFont(Font.PLAIN, 13f);
        int row = 0;
        addRow(grid, gc, row++, cbAux0, "AUX0", swAux0, lblHexAux0, rowFont);
        addRow(grid, gc, row++, cbAux1, "AUX1", swAux1, lblHexAux1, rowFont);
        addRow(grid, gc, row++, cbFF15r1, "FF15 row1", swFF15r1, lblHexFF15r1, rowFont);
        addRow(grid, gc, row++, cbFF16r1, "FF16 row1", swFF16r1, lblHexFF16r1, rowFont);
        addRow(grid, gc, row++, cbFF15r2, "FF15 row2", swFF15r2, lblHexFF15r2, rowFont);
        addRow(grid, gc, row++, cbFF16r2, "FF16 row2", swFF16r2, lblHexFF16r2, rowFont);

        root.add(grid, BorderLayout.CENTER);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JButton btnCancel = new JButton("Cancel");
        JButton btnApply = new JButton("Apply");
        btnCancel.addActionListener(e -> dispose());
        btnApply.addActionListener(e -> applyAndClose());
        buttons.add(btnCancel); buttons.add(btnApply);
        root.add(buttons, BorderLayout.SOUTH);

        setContentPane(root);
        pack();
        setMinimumSize(new Dimension(280, 280));
        setLocationRelativeTo(owner);
    }

    /**
     * Places one row in four GridBag columns; only the hex label column has weightx 1, so it takes
     * any extra width and the first three stay packed to the left.
     */
    private static void addRow(JPanel grid, GridBagConstraints gc, int row,
                               JCheckBox cb, String labelText, Swatch sw, JLabel hexLabel, Font f) {
        cb.setHorizontalAlignment(SwingConstants.LEFT);
        JLabel lab = new JLabel(labelText);
        lab.setFont(f); lab.setHorizontalAlignment(SwingConstants.LEFT);
        hexLabel.setFont(f);
        gc.gridx = 0; gc.gridy = row; gc.weightx = 0; grid.add(cb, gc);
        gc.gridx = 1; gc.gridy = row; gc.weightx = 0; grid.add(lab, gc);
        gc.gridx = 2; gc.gridy = row; gc.weightx = 0; grid.add(sw, gc);
        gc.gridx = 3; gc.gridy = row; gc.weightx = 1; grid.add(hexLabel, gc);
    }

    /**
     * Masks to one byte and formats as two hex digits, e.g. 18 gives "$12".
     */
    private String hexLabel(int idx) {
        return String.format("$%02X", idx & 0xFF);
    }

    private void applyAndClose() {
        // Run the caller's hook before applying
        if (beforeApply != null) beforeApply.run();
        // Now apply per-minibox setters according to checkboxes
        int y1 = baseY;
        int y2 = baseY + 1;
        // If the block's first row is outside the picture, the dialog closes with no writes.
        if (y1 < 0 || y1 >= pic.getYs()) { dispose(); return; }

        if (cbAux0.isSelected()){
            int idx = swAux0.getIndex();
            // Writes aux slot 0 to each pixel of the block, up to 4 columns by 2 rows, stopping at
            // x 160 and y 200, e.g. baseX 158 writes only columns 158 and 159.
            for (int y = y1; y <= y2 && y < 200; y++)
                for (int x = baseX; x < baseX + 4 && x < 160; x++)
                    pic.setAuxColorAt(x, y, 0, idx);
        }
        if (cbAux1.isSelected()){
            int idx = swAux1.getIndex();
            for (int y = y1; y <= y2 && y < 200; y++)
                for (int x = baseX; x < baseX + 4 && x < 160; x++)
                    pic.setAuxColorAt(x, y, 1, idx);
        }
        if (cbFF15r1.isSelected()){
            int idx = swFF15r1.getIndex();
            if (y1 >= 0 && y1 < pic.getYs()) pic.getFF15Line()[y1] = (byte) (idx & 0xFF);
        }
        if (cbFF16r1.isSelected()){
            int idx = swFF16r1.getIndex();
            if (y1 >= 0 && y1 < pic.getYs()) pic.getFF16Line()[y1] = (byte) (idx & 0xFF);
        }
        // Row 2 is written only when baseY+1 is a valid row; otherwise its checkbox has no effect.
        if (cbFF15r2.isSelected() && y2 >= 0 && y2 < pic.getYs()) {
            int idx = swFF15r2.getIndex();
            pic.getFF15Line()[y2] = (byte) (idx & 0xFF);
        }
        if (cbFF16r2.isSelected() && y2 >= 0 && y2 < pic.getYs()) {
            int idx = swFF16r2.getIndex();
            pic.getFF16Line()[y2] = (byte) (idx & 0xFF);
        }
        dispose();
    }

    // --- Small color swatch component with chooser
    private static class Swatch extends JPanel {
        private int index;
        private final IntConsumer onChange;
        Swatch(int idx, IntConsumer onChange) {
            // Index is masked to 0-255 both here and in setIndex, so the stored value is always
            // one byte.
            this.index = idx & 0xFF;
            this.onChange = onChange;
            setPreferredSize(new Dimension(24, 16));
            setMaximumSize(new Dimension(24, 16));
            setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
            setBackground(Plus4Palette.getColor(index));
            setToolTipText(String.format("Index: %d ($%02X)", index, index));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    // A negative result from the chooser means it was cancelled or closed, and the
                    // swatch keeps its index.
                    int sel = choosePalette(SwingUtilities.getWindowAncestor(Swatch.this), index);
                    if (sel >= 0) setIndex(sel);
                }
            });
        }
        /**
         * Refreshes the color and tooltip, then notifies the callback, which in this dialog
         * updates the matching hex label.
         */
        void setIndex(int idx) {
            index = idx & 0xFF;
            setBackground(Plus4Palette.getColor(index));
            setToolTipText(String.format("Index: %d ($%02X)", index, index));
            repaint();
            if (onChange != null) onChange.accept(index);
        }
        int getIndex(){ return index; }
    }

    /**
     * Builds a modal grid with one cell per palette index, laid out 8 rows by 16 columns. A click
     * on a cell records its index and disposes the dialog. Returns -1 when Cancel is pressed or
     * the window is closed.
     */
    private static int choosePalette(Window parent, int initialIndex) {
        JDialog dlg = new JDialog(parent, "Choose Plus/4 color", Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JPanel grid = new JPanel(new GridLayout(8, 16, 2, 2));
        grid.setBorder(new EmptyBorder(8, 8, 8, 8));
        // One-element array so the listeners can write the result that this method returns after
        // the dialog closes.
        int[] result = {-1};
        int total = Plus4Palette.size();
        for (int i = 0; i < total; i++) {
            JPanel cell = new JPanel();
            cell.setBackground(Plus4Palette.getColor(i));
            cell.setPreferredSize(new Dimension(22, 18));
            cell.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
            int idx = i; cell.setToolTipText(String.format("#%d (0x%02X)", idx, idx));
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
        dlg.setLocationRelativeTo(parent);
        // For a modal dialog this call blocks until the dialog is disposed, so result[0] holds the
        // final choice when it is read below.
        dlg.setVisible(true);
        return result[0];
    }
}
