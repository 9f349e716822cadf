/*
 * Lets the user pick one of six recolouring modes, shows the picture remapped live, and on Apply
 * writes the remap into the picture. Every mode is reduced to one lookup table, currentMap,
 * holding one target palette index per source index. recomputeMapAndPreview rebuilds that table
 * whenever the mode, the threshold, a user checkbox or a user swatch changes, then repaints.
 * PreviewPanel and applyFilterAndClose both read the same table through applyMapToIndex, so the
 * preview shows the indices Apply will write. Swatch and choosePalette form a small modal picker
 * for the user-colour slots.
 */
package com.evdavik.ui;

import com.evdavik.model.PictureInfo;
import com.evdavik.model.Plus4Palette;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Konsistenter Farbfilter: wirkt auf ALLE vier Palettenwerte jedes Pixels
 * (FF15 bg, FF16 mc1, AUX0, AUX1).
 *
 * Modi:
 *  - Black & White (Threshold)
 *  - Grayscale
 *  - Sepia
 *  - Hybrid Blue (Spalten 7, 14, 15 + Schwarz)
 *  - Hybrid Green (Spalten 6, 11, 13, 16 + Schwarz)
 *  - User Colors (30 freie Slots; Checkbox + Farbeintrag via Modal-Paletta)
 *
 * Anwendung:
 *  - Mappen von FF15/FF16 je Zeile und AUX0/AUX1 je Pixel.
 */
public class ColorFilterDialog extends JDialog {

    // Bereits vorhandene Abhängigkeiten/Modelle
    private final PictureInfo pic;
    /**
     * Optional callback run once, just before Apply changes the picture; null skips it.
     */
    private final Runnable beforeApply;

    // Palette
    private final int paletteSize;
    /**
     * Filled once in the constructor; every brightness and distance computation reads colours from
     * here.
     */
    private final Color[] paletteColors;
    /**
     * Darkest entry by luminance, with ties keeping the lowest index; it serves as black for BW
     * and for every column-limited mode.
     */
    private final int blackIndex;
    private final int whiteIndex;

    private enum FilterType { BW, GRAYSCALE, SEPIA, HYBRID_BLUE, HYBRID_GREEN, USER_COLORS }
    /**
     * Starts as BW to match the preselected rbBW and the BW card, which is shown first because it
     * is added first.
     */
    private FilterType currentFilter = FilterType.BW;

    // Mapping (Quellindex -> Zielindex)
    private int[] currentMap;

    // UI
    private final PreviewPanel previewPanel;
    private final JRadioButton rbBW;
    private final JRadioButton rbGray;
    private final JRadioButton rbSepia;
    private final JRadioButton rbHybridBlue;
    private final JRadioButton rbHybridGreen;
    private final JRadioButton rbUserColors;

    // Settings-Panels
    private final JSlider bwThresholdSlider;
    private final JLabel bwValueLabel;
    private final JPanel filterSettingsCards;

    // User Colors
    private static final int USER_COLOR_COUNT = 30;
    /**
     * Slot i's checkbox and swatch share index i; buildMapUserColors reads them as pairs.
     */
    private final JCheckBox[] userChecks = new JCheckBox[USER_COLOR_COUNT];
    private final Swatch[] userSwatches = new Swatch[USER_COLOR_COUNT];

    // ===== Konstruktor =====

    public ColorFilterDialog(Window owner, PictureInfo pic, Runnable beforeApply) {
        super(owner, "Color Filter", ModalityType.APPLICATION_MODAL);
        this.pic = pic;
        this.beforeApply = beforeApply;

        this.paletteSize = Plus4Palette.size();
        this.paletteColors = new Color[paletteSize];
        for (int i=0;i<paletteSize;i++) paletteColors[i] = Plus4Palette.getColor(i);
        // Must run after paletteColors is filled, since both scans read it.
        this.blackIndex = findDarkestIndex();
        this.whiteIndex = findBrightestIndex();

        setLayout(new BorderLayout(8,8));
        ((JComponent)getContentPane()).setBorder(new EmptyBorder(8,8,8,8));

        // Linke Seite: Auswahl
        JPanel leftPanel = new JPanel();
        leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));

        JLabel lblTitle = new JLabel("Color filters");
        lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD, 16f));
        lblTitle.setAlignmentX(Component.LEFT_ALIGNMENT);
        leftPanel.add(lblTitle);
        leftPanel.add(Box.createVerticalStrut(6));
        
        // A zero-height 309-pixel strut gives the left column a preferred width of at least that
        // much.
        leftPanel.add(Box.createHorizontalStrut(309));


        ButtonGroup bg = new ButtonGroup();
        rbBW          = new JRadioButton("Black & White with Threshold");
        rbGray        = new JRadioButton("Grayscale");
        rbSepia       = new JRadioButton("Sepia");
        rbHybridBlue  = new JRadioButton("Hybrid Blue");
        rbHybridGreen = new JRadioButton("Hybrid Green");
        rbUserColors  = new JRadioButton("User Colors");
        rbBW.setSelected(true);

        Font listFont = rbBW.getFont().deriveFont(Font.PLAIN, 14f);
        rbBW.setFont(listFont);
        rbGray.setFont(listFont);
        rbSepia.setFont(listFont);
        rbHybridBlue.setFont(listFont);
        rbHybridGreen.setFont(listFont);
        rbUserColors.setFont(listFont);

        JPanel rbPanel = new JPanel();
        rbPanel.setLayout(new BoxLayout(rbPanel, BoxLayout.Y_AXIS));
        rbPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        rbPanel.add(rbBW);
        rbPanel.add(rbGray);
        rbPanel.add(rbSepia);
        rbPanel.add(rbHybridBlue);
        rbPanel.add(rbHybridGreen);
        rbPanel.add(rbUserColors);
        // The group keeps the six modes mutually exclusive, so currentFilter always matches a
        // single selected button.
        bg.add(rbBW); bg.add(rbGray); bg.add(rbSepia);
        bg.add(rbHybridBlue); bg.add(rbHybridGreen); bg.add(rbUserColors);

        leftPanel.add(rbPanel);
        leftPanel.add(Box.createVerticalStrut(8));

        // Einstellungen
        filterSettingsCards = new JPanel(new CardLayout());
        filterSettingsCards.setBorder(BorderFactory.createTitledBorder("Filter settings"));

        JPanel bwPanel = new JPanel(new BorderLayout(4,4));
        JPanel bwTop = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        bwTop.add(new JLabel("Threshold (0..255):"));
        bwThresholdSlider = new JSlider(0,255,128);
        bwThresholdSlider.setPreferredSize(new Dimension(160,40));
        bwValueLabel = new JLabel("128");
        bwTop.add(bwThresholdSlider); bwTop.add(bwValueLabel);
        bwPanel.add(bwTop, BorderLayout.NORTH);
        // Each card is keyed by its FilterType name so the mode listener can show it with
        // currentFilter.name().
        filterSettingsCards.add(bwPanel, FilterType.BW.name());

        JPanel grayPanel = new JPanel(new BorderLayout());
        grayPanel.add(new JLabel("Grayscale: Palette column 2 + Black/White."), BorderLayout.NORTH);
        filterSettingsCards.add(grayPanel, FilterType.GRAYSCALE.name());

        JPanel sepiaPanel = new JPanel(new BorderLayout());
        sepiaPanel.add(new JLabel("Sepia: Palette column 8 + Black."), BorderLayout.NORTH);
        filterSettingsCards.add(sepiaPanel, FilterType.SEPIA.name());

        JPanel hbPanel = new JPanel(new BorderLayout());
        hbPanel.add(new JLabel("Hybrid Blue: Black + columns 7,14,15"), BorderLayout.NORTH);
        filterSettingsCards.add(hbPanel, FilterType.HYBRID_BLUE.name());

        JPanel hgPanel = new JPanel(new BorderLayout());
        hgPanel.add(new JLabel("Hybrid Green: Black + columns 6,11,13,16"), BorderLayout.NORTH);
        filterSettingsCards.add(hgPanel, FilterType.HYBRID_GREEN.name());

        // User Colors
        JPanel userPanel = new JPanel();
        userPanel.setLayout(new BorderLayout(4,4));
        JLabel userInfo = new JLabel("User Colors: 30 slots (5×6), checkbox + color.");
        userPanel.add(userInfo, BorderLayout.NORTH);

        JPanel userGrid = new JPanel(new GridLayout(5, 6, 4, 4));
        int palSz = Plus4Palette.size();
        for (int i=0;i<USER_COLOR_COUNT;i++) {
            final int idx = i;
            // Wraps the slot number into the palette; slot 29 starts at index 29 whenever the
            // palette has at least 30 entries.
            int initialIdx = idx % palSz;
            JPanel cell = new JPanel();
            cell.setLayout(new BoxLayout(cell, BoxLayout.Y_AXIS));
            cell.setBorder(new EmptyBorder(2,2,2,2));

            JCheckBox cb = new JCheckBox("", true);
            cb.setAlignmentX(Component.LEFT_ALIGNMENT);
            cb.setToolTipText("User slot " + (idx+1));
            userChecks[idx] = cb;

            // A swatch pick rebuilds in any mode; other modes ignore the swatches, so there it
            // only costs a repaint.
            Swatch sw = new Swatch(initialIdx, selected -> recomputeMapAndPreview());
            sw.setAlignmentX(Component.LEFT_ALIGNMENT);
            userSwatches[idx] = sw;

            // Checkbox toggles matter only in USER_COLORS mode, so other modes skip the rebuild.
            cb.addActionListener(e -> {
                if (currentFilter == FilterType.USER_COLORS) recomputeMapAndPreview();
            });

            cell.add(cb);
            cell.add(sw);
            userGrid.add(cell);
        }
        userPanel.add(new JScrollPane(userGrid,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED), BorderLayout.CENTER);

        filterSettingsCards.add(userPanel, FilterType.USER_COLORS.name());

        leftPanel.add(filterSettingsCards);

        // Events
        ActionListener filterChange = e -> {
            // Identifies the clicked button by reference and sets currentFilter before the card
            // switch and the rebuild, which both read it.
            if (e.getSource() == rbBW)          currentFilter = FilterType.BW;
            else if (e.getSource() == rbGray)   currentFilter = FilterType.GRAYSCALE;
            else if (e.getSource() == rbSepia)  currentFilter = FilterType.SEPIA;
            else if (e.getSource() == rbHybridBlue) currentFilter = FilterType.HYBRID_BLUE;
            else if (e.getSource() == rbHybridGreen) currentFilter = FilterType.HYBRID_GREEN;
            else if (e.getSource() == rbUserColors) currentFilter = FilterType.USER_COLORS;
            CardLayout cl = (CardLayout) filterSettingsCards.getLayout();
            cl.show(filterSettingsCards, currentFilter.name());
            recomputeMapAndPreview();
        };
        rbBW.addActionListener(filterChange);
        rbGray.addActionListener(filterChange);
        rbSepia.addActionListener(filterChange);
        rbHybridBlue.addActionListener(filterChange);
        rbHybridGreen.addActionListener(filterChange);
        rbUserColors.addActionListener(filterChange);

        // The label follows the slider in every mode, but only BW reads the threshold, so only BW
        // rebuilds.
        bwThresholdSlider.addChangeListener(e -> {
            int v = bwThresholdSlider.getValue();
            bwValueLabel.setText(String.valueOf(v));
            if (currentFilter == FilterType.BW) recomputeMapAndPreview();
        });

        // Rechte Seite: Preview
        previewPanel = new PreviewPanel();
        JPanel rightPanel = new JPanel(new BorderLayout(4,4));
        rightPanel.setBorder(BorderFactory.createTitledBorder("Preview (2:1, 200%)"));
        rightPanel.add(previewPanel, BorderLayout.CENTER);

        // Buttons
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JButton btnCancel = new JButton("Cancel");
        JButton btnApply  = new JButton("Apply");
        // Cancel just disposes; nothing writes the picture before Apply.
        btnCancel.addActionListener(e -> dispose());
        btnApply.addActionListener(e -> applyFilterAndClose());
        bottom.add(btnCancel); bottom.add(btnApply);

        // Layout zusammensetzen
        add(leftPanel, BorderLayout.WEST);
        add(rightPanel, BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);

        // Erstes Mapping + Preview
        recomputeMapAndPreview();

        // Fenstergröße
        pack();
        setLocationRelativeTo(owner);
        setMinimumSize(new Dimension(910, 520));
    }

    // ===== Mapping-Logik =====

    private void recomputeMapAndPreview() {
        // Called by every control; the whole table is replaced at once and the preview is
        // repainted from it.
        currentMap = buildIndexMapForCurrentFilter();
        previewPanel.repaint();
    }

    /**
     * Column arrays are zero-based, so {1} is palette column 2 and {7} column 8, matching the
     * settings labels; only Grayscale also admits white.
     */
    private int[] buildIndexMapForCurrentFilter() {
        int[] map = new int[paletteSize];
        switch (currentFilter) {
            case BW -> buildMapBW(map);
            case GRAYSCALE -> buildMapLimitedColumns(map, new int[]{1}, true, true); // grayscale col 2
            case SEPIA -> buildMapLimitedColumns(map, new int[]{7}, true, false);
            case HYBRID_BLUE -> buildMapLimitedColumns(map, new int[]{6,13,14}, true, false);
            case HYBRID_GREEN -> buildMapLimitedColumns(map, new int[]{5,10,12,15}, true, false);
            case USER_COLORS -> buildMapUserColors(map);
        }
        return map;
    }

    /**
     * Compares each entry's luminance with the slider: a colour of (100,100,100) gives 100, below
     * the default 128, so it becomes black; a value equal to the threshold goes to white.
     */
    private void buildMapBW(int[] map) {
        int thr = bwThresholdSlider.getValue();
        for (int i=0;i<paletteSize;i++) {
            double bright = brightness(paletteColors[i]);
            map[i] = (bright < thr) ? blackIndex : whiteIndex;
        }
    }

    /**
     * Gathers black and/or white first, then each row's entry in every requested column, and maps
     * each source colour to its nearest allowed entry. Rows are paletteSize/16 rows of 16; with
     * 128 entries, column 7 yields 7, 23, 39 up to 119. Because black is added first, it wins ties
     * against white and column entries.
     */
    private void buildMapLimitedColumns(int[] map, int[] columnsZeroBased, boolean includeBlack, boolean includeWhite) {
        int rows = paletteSize / 16;
        List<Integer> allowed = new ArrayList<>();
        if (includeBlack) allowed.add(blackIndex);
        if (includeWhite) allowed.add(whiteIndex);
        for (int col : columnsZeroBased) {
            for (int row=0; row<rows; row++) {
                int idx = row*16 + col;
                // Drops indices outside the palette; contains keeps black or white from being
                // added twice when they lie in a chosen column.
                if (idx>=0 && idx<paletteSize && !allowed.contains(idx)) allowed.add(idx);
            }
        }
        // Reached only when no column yields an index and both black and white are excluded; an
        // identity map leaves every colour as it is.
        if (allowed.isEmpty()) {
            for (int i=0;i<paletteSize;i++) map[i]=i;
            return;
        }
        int[] allowedArr = allowed.stream().mapToInt(Integer::intValue).toArray();
        for (int i=0;i<paletteSize;i++) map[i] = nearestIndex(i, allowedArr);
    }

    /**
     * Only checked slots contribute, and slots sharing an index count once; slot order sets the
     * tie-break in nearestIndex, lowest slot first.
     */
    private void buildMapUserColors(int[] map) {
        List<Integer> allowed = new ArrayList<>();
        for (int i=0;i<USER_COLOR_COUNT;i++) {
            if (userChecks[i]!=null && userChecks[i].isSelected() && userSwatches[i] != null) {
                int idx = userSwatches[i].getIndex();
                if (!allowed.contains(idx)) allowed.add(idx);
            }
        }
        // With every slot unchecked the identity map keeps the picture unchanged rather than
        // collapsing it to one colour.
        if (allowed.isEmpty()) {
            for (int i=0;i<paletteSize;i++) map[i]=i;
            return;
        }
        int[] allowedArr = allowed.stream().mapToInt(Integer::intValue).toArray();
        for (int i=0;i<paletteSize;i++) map[i] = nearestIndex(i, allowedArr);
    }

    // ===== Apply =====

    /**
     * Wirkt auf ALLE vier Farbwerte je Pixel:
     *  - FF15 (BG) und FF16 (MC1) je Zeile
     *  - AUX0/AUX1 je Pixel
     */
    private void applyFilterAndClose() {
        // With no table built there is nothing to apply, so the dialog closes without running
        // beforeApply.
        if (currentMap == null) { dispose(); return; }
        // Runs before any write, so the callback sees the unfiltered picture.
        if (beforeApply != null) beforeApply.run();

        int[] map = currentMap;

        // 1) BG + MC je Zeile (FF15/FF16) mappen
        for (int y=0;y<pic.getYs();y++) {
            // Masking turns the signed byte into 0..255 before lookup, so indices above 127 are
            // not read as negative.
            int ff15Value = pic.getFF15Line()[y] & 0xFF;
            int ff16Value = pic.getFF16Line()[y] & 0xFF;
            pic.getFF15Line()[y] = (byte)(applyMapToIndex(ff15Value, map) & 0xFF);
            pic.getFF16Line()[y] = (byte)(applyMapToIndex(ff16Value, map) & 0xFF);
        }

        // 2) AUX0/AUX1 je Pixel mappen – beide Seiten unabhängig (kein Tausch!)
        for (int y=0;y<200;y++) {
            for (int x=0;x<160;x++) {
                // Both values are copied into locals before either write, so AUX1 is mapped from
                // its original value and the two sides never swap.
                int[] aux = pic.getAuxColorsAt(x, y);
                int aux0 = aux[0] & 0xFF;
                int aux1 = aux[1] & 0xFF;
                pic.setAuxColorAt(x, y, 0, applyMapToIndex(aux0, map));
                pic.setAuxColorAt(x, y, 1, applyMapToIndex(aux1, map));
            }
        }

        dispose();
       
    }

    // ===== Helpers =====

    private int applyMapToIndex(int idx, int[] map) {
        // Indices outside the table pass through unchanged, as does every index when map is null.
        if (map == null || idx < 0 || idx >= map.length) return idx;
        // The mask keeps the result in 0..255 before it is stored as a byte.
        return map[idx] & 0xFF;
    }

    /**
     * Linear scan by squared RGB distance; strict less-than keeps the earliest candidate on a tie,
     * and an empty list returns the source index.
     */
    private int nearestIndex(int srcIdx, int[] allowed) {
        Color src = paletteColors[srcIdx];
        double best = Double.MAX_VALUE; int bestIdx = srcIdx;
        for (int candidate : allowed) {
            Color c = paletteColors[candidate];
            double d = colorDistSq(src,c);
            if (d < best) { best = d; bestIdx = candidate; }
        }
        return bestIdx;
    }

    /**
     * Squared Euclidean RGB distance; the root is skipped because only ordering matters. (0,0,0)
     * to (3,4,0) gives 25.
     */
    private double colorDistSq(Color a, Color b) {
        double dr=a.getRed()-b.getRed();
        double dg=a.getGreen()-b.getGreen();
        double db=a.getBlue()-b.getBlue();
        return dr*dr + dg*dg + db*db;
    }

    /**
     * Weighted sum on a 0..255 scale, so pure white gives 255 and matches the slider's range.
     */
    private double brightness(Color c) {
        // Luminanz
        return 0.299*c.getRed() + 0.587*c.getGreen() + 0.114*c.getBlue();
    }

    private int findDarkestIndex() {
        double best=Double.MAX_VALUE; int bestIdx=0;
        for (int i=0;i<paletteSize;i++) {
            double b = brightness(paletteColors[i]);
            if (b < best) { best=b; bestIdx=i; }
        }
        return bestIdx;
    }

    /**
     * Starting at -1 means even an all-black palette selects index 0.
     */
    private int findBrightestIndex() {
        double best=-1; int bestIdx=0;
        for (int i=0;i<paletteSize;i++) {
            double b = brightness(paletteColors[i]);
            if (b > best) { best=b; bestIdx=i; }
        }
        return bestIdx;
    }

    // ===== Preview (echtes PictureInfo) =====

    private class PreviewPanel extends JPanel {
        /**
         * Fixed 640x400 canvas: each of the 160x200 picture cells is drawn 4 pixels wide and 2
         * high.
         */
        PreviewPanel() {
            setPreferredSize(new Dimension(640, 400));
            setMinimumSize(new Dimension(640, 400));
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            // One reference to the current table is taken and used for the whole paint.
            int[] map = currentMap;

            // Hintergrund
            g.setColor(Color.BLACK);
            g.fillRect(0,0,getWidth(),getHeight());

            double scaleX = 640.0/160;
            double scaleY = 400.0/200;

            for (int y=0; y<200; y++) {
                // Zeilenwerte holen
                int actY = Math.min(Math.max(y,0), pic.getYs()-1);
                int idx0 = pic.getFF15Line()[actY] & 0xFF; // BG
                int idx1 = pic.getFF16Line()[actY] & 0xFF; // MC1

                for (int x=0; x<160; x++) {
                    // The two-bit value picks the source: 0 is BG per row, 1 AUX1 and 2 AUX0 per
                    // pixel, 3 MC1 per row.
                    int pixel = pic.getPixel2bpp(x, y) & 0x03;

                    // Quelle je 2-Bit-Wert wählen
                    int idx;
                    switch (pixel) {
                        case 0 -> idx = idx0;                         // BG
                        case 1 -> idx = pic.getAuxColorsAt(x,y)[1] & 0xFF; // AUX1
                        case 2 -> idx = pic.getAuxColorsAt(x,y)[0] & 0xFF; // AUX0
                        default -> idx = idx1;                        // MC1
                    }

                    // Mapping anwenden
                    idx = applyMapToIndex(idx, map);

                    Color c = Plus4Palette.getColor(idx);
                    // Floor for the start and ceil for the end leave no gaps: x=3 gives sx=12 and
                    // sw=ceil(16)-12=4.
                    int sx = (int)Math.floor(x*scaleX);
                    int sy = (int)Math.floor(y*scaleY);
                    int sw = Math.max(1, (int)Math.ceil((x+1)*scaleX) - sx);
                    int sh = Math.max(1, (int)Math.ceil((y+1)*scaleY) - sy);
                    g.setColor(c);
                    g.fillRect(sx, sy, sw, sh);
                }
            }
        }
    }

    // ===== Swatch + Modal-Palette (für User Colors) =====

    private static class Swatch extends JPanel {
        private int index;
        private final IntConsumer onChange;

        /**
         * The index is masked into 0..255; the tooltip shows it in decimal and hex.
         */
        Swatch(int idx, IntConsumer onChange) {
            this.index = idx & 0xFF;
            this.onChange = onChange;
            setPreferredSize(new Dimension(24,16));
            setMaximumSize(new Dimension(24,16));
            setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
            setBackground(Plus4Palette.getColor(index));
            setToolTipText(String.format("Index: %d ($%02X)", index, index));
            addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    Window owner = SwingUtilities.getWindowAncestor(Swatch.this);
                    // choosePalette blocks until the picker closes; a negative result means cancel
                    // and leaves the swatch unchanged.
                    int sel = choosePalette(owner, index);
                    if (sel >= 0) setIndex(sel);
                }
            });
        }
        /**
         * Updates colour and tooltip, then notifies onChange, which in the dialog rebuilds the
         * map.
         */
        void setIndex(int idx) {
            this.index = idx & 0xFF;
            setBackground(Plus4Palette.getColor(index));
            setToolTipText(String.format("Index: %d ($%02X)", index, index));
            repaint();
            if (onChange != null) onChange.accept(index);
        }
        int getIndex() { return index; }
    }

    /**
     * Shows a modal grid of every palette entry and returns the clicked index, or -1 on Cancel or
     * window close. The one-element array lets the listeners, which may only capture effectively
     * final variables, pass the choice out. setVisible blocks because the dialog is modal, so the
     * return runs only after dispose.
     */
    private static int choosePalette(Window parent, int initialIndex) {
        JDialog dlg = new JDialog(parent, "Choose Plus/4 color", Dialog.ModalityType.APPLICATION_MODAL);
        dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // Eight rows of 16; with more than 128 entries GridLayout keeps the row count and adds
        // columns.
        JPanel grid = new JPanel(new GridLayout(8, 16, 2, 2));
        grid.setBorder(new EmptyBorder(8,8,8,8));
        final int[] result = new int[] { -1 };

        int total = Plus4Palette.size();
        for (int i = 0; i < total; i++) {
            final int idx = i;
            JPanel cell = new JPanel();
            cell.setBackground(Plus4Palette.getColor(idx));
            cell.setPreferredSize(new Dimension(22, 18));
            cell.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
            cell.setToolTipText(String.format("#%d (0x%02X)", idx, idx));
            cell.addMouseListener(new MouseAdapter() {
                @Override public void mouseClicked(MouseEvent e) {
                    result[0] = idx;
                    dlg.dispose();
                }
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
        dlg.setVisible(true);
        return result[0];
    }
}
