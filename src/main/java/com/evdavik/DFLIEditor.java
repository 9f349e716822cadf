/*
 * Builds the main Swing window of a Plus/4 DFLI picture editor around one PictureInfo model, which
 * the canvas, palette panel, paint-channel panel, sliders and dialogs all read and write by
 * reference. Each user action changes the model or the canvas and then calls
 * refreshStatusAndRepaint. That method rebuilds the status line, repaints the palette and canvas,
 * refreshes the channel buttons and moves the raster-line slider to the model's current Y. Undo
 * snapshots live in the canvas: the frame pushes one before a clear or refill, hands the
 * band-remap and color-filter dialogs a callback that pushes one, and shows the remaining count on
 * the Undo button. Import and export are handed to io classes, and nested helpers supply color
 * swatches, a palette index chooser and labeled slider rows.
 */
package com.evdavik;

import com.evdavik.io.PrgExporter;
import com.evdavik.io.PrgImporter;
import com.evdavik.model.PictureInfo;
import com.evdavik.model.Plus4Palette;
import com.evdavik.ui.ColorFilterDialog;
import com.evdavik.ui.EditorCanvas;
import com.evdavik.ui.PaintChannelPanel;
import com.evdavik.ui.PalettePanel;
import com.evdavik.ui.RemapColorBandsDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Main editor frame. The constructor builds every component first and calls
 * refreshStatusAndRepaint only at its end, through clearGfxAll. That order matters because the
 * refresh touches the status label, palette, paint panel, line slider and canvas, and each of
 * these must already exist.
 */
public class DFLIEditor extends JFrame {
    // === Core ===
    private final PictureInfo pic;
    /**
     * Owns painting, zoom, brush size, grid and heatmap toggles, and the undo snapshot stack this
     * frame only queries and mirrors.
     */
    private final EditorCanvas canvas;
    private final PalettePanel palette;
    private final PaintChannelPanel paintPanel;
    /**
     * Range 0..getYs()-1, kept equal to pic.getCurY() by refreshStatusAndRepaint.
     */
    private final JSlider lineSlider;
    private final JSlider zoomSlider;
    /**
     * Single status line at the bottom, rewritten in full on every refresh.
     */
    private final JLabel status;

    /**
     * Its text and enabled state are set from two places: the Undo button's own handler and the
     * canvas undo listener. Both use the same "Undo × n" format, so the label stays the same
     * whichever path runs last.
     */
    private JButton btnUndo;
    /**
     * These pointer-panel labels and the color swatch are assigned in buildPointerPanel, not at
     * declaration, which is why setPointerDisplayInvalid checks them for null.
     */
    private JLabel lblCursX;
    private JLabel lblCursY;
    private JLabel lblDFLIRow;
    private JLabel lblDFLICol;
    private JLabel lblActualHex;
    private JLabel lblColorIndicator;
    private JPanel pnlActualColor;

    public DFLIEditor() {
        super("MeDFLIstvan Editor v1.02 - Pixelwright");
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLayout(new BorderLayout());
        pic = new PictureInfo(320, 200);
        status = new JLabel();
        canvas = new EditorCanvas(pic);
        // The canvas reports heatmap toggles here, so the status line's Heatmap field updates
        // right away.
        canvas.setHeatmapListener(this::refreshStatusAndRepaint);
        // Mouse motion for pointer panel (actual image coords)
        canvas.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // Handled for drags as well as moves, so the pointer panel keeps tracking the
                // cursor while a stroke is being painted.
                updatePointerFromMouse(e);
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                updatePointerFromMouse(e);
            }
        });
        JScrollPane scroller = new JScrollPane(canvas);
        add(scroller, BorderLayout.CENTER);
        // The palette gets the refresh callback, so a color pick immediately shows in the status
        // line and on the canvas.
        palette = new PalettePanel(pic, this::refreshStatusAndRepaint);
        // Pointer panel
        JPanel pointerPanel = buildPointerPanel();
        // Tools
        btnUndo = bigButton("Undo × 0");
        // Starts disabled because no snapshot exists yet; the count shown comes from
        // canvas.getUndoCount().
        btnUndo.setEnabled(false);
        btnUndo.addActionListener(e -> {
            // performUndo reports whether anything was restored. The button is updated only then,
            // and the count is read after the undo so it shows what is left, e.g. 3 becomes 2.
            if (canvas.performUndo()) {
                int left = canvas.getUndoCount();
                btnUndo.setText("Undo × " + left);
                btnUndo.setEnabled(left > 0);
                refreshStatusAndRepaint();
            }
        });
        // Fires when the canvas itself changes the stack, for example when a paint stroke pushes a
        // snapshot, so the button label follows changes this frame did not start.
        canvas.setUndoListener(count -> {
            btnUndo.setText("Undo × " + count);
            btnUndo.setEnabled(count > 0);
        });
        JButton btnClearFill = bigButton("Clear GFX or ReFill Colors");
        btnClearFill.addActionListener(e -> showClearFillDialog());
        // === Remap Color Bands ===
        JButton btnRemap = bigButton("Remap Color Bands");
        btnRemap.addActionListener(e -> {
            // The callback given to the dialog pushes a snapshot and updates the button. The
            // refresh below runs once setVisible returns and redraws whatever the dialog wrote
            // into pic.
            new RemapColorBandsDialog(this, pic, () -> {
                canvas.pushUndoSnapshot();
                int left = canvas.getUndoCount();
                btnUndo.setText("Undo × " + left);
                btnUndo.setEnabled(left > 0);
            }).setVisible(true);
            refreshStatusAndRepaint();
        });
        // Brush size button (opens a size picker dialog)
        JPanel brushPanel = new JPanel(new BorderLayout(4, 0));
        JButton brushButton = bigButton("Brush size: normal");
        brushButton.setFocusPainted(false);

        brushButton.addActionListener(e -> {
            // A new modal picker is built on every click, and setVisible at the end blocks until a
            // size is chosen or the dialog is closed.
            JDialog dlg = new JDialog(this, "Brush size", true);
            JPanel grid = new JPanel(new GridLayout(0, 2, 8, 8));
            grid.setBorder(new EmptyBorder(8, 8, 8, 8));

            // helper to add a button
            java.util.function.BiConsumer<String, Integer> addSizeButton = (label, sizePx) -> {
                JButton b = new JButton(label);
                b.setFocusPainted(false);
                b.addActionListener(ev -> {
                    canvas.setBrushSize(sizePx);
                    // main button text follows chosen size
                    brushButton.setText(label);
                    dlg.dispose();
                });
                grid.add(b);
            };

            // Ten presets in the same order as BRUSH_STEPS, which the + and - keys walk through.
            addSizeButton.accept("Brush size: normal", 1);
            addSizeButton.accept("Brush size: 2×2", 2);
            addSizeButton.accept("Brush size: 4×4", 4);
            addSizeButton.accept("Brush size: 6×6", 6);
            addSizeButton.accept("Brush size: 8×8", 8);
            addSizeButton.accept("Brush size: 10×10", 10);
            addSizeButton.accept("Brush size: 12×12", 12);
            addSizeButton.accept("Brush size: 16×16", 16);
            addSizeButton.accept("Brush size: 32×32", 32);
            addSizeButton.accept("Brush size: 64×64", 64);

            dlg.getContentPane().add(grid);
            dlg.pack();
            dlg.setLocationRelativeTo(brushButton);
            dlg.setVisible(true);
        });

        brushPanel.add(brushButton, BorderLayout.CENTER);

        // Sync text with keyboard / external brush size changes
        canvas.setBrushSizeListener(size -> {
            String label;
            // Any size of 1 or less reads "normal", and any other size is written as n×n. For
            // example 16 gives "Brush size: 16×16", and a size outside the presets, such as 3,
            // still gets a label.
            if (size <= 1) {
                label = "Brush size: normal";
            } else {
                label = "Brush size: " + size + "×" + size;
            }
            brushButton.setText(label);
        });

        // Color Filter button -> opens ColorFilterDialog
        JButton btnColorFilter = bigButton("Color Filter");
        btnColorFilter.addActionListener(e -> showColorFilterDialog());

        // Help / About button (tabbed dialog)
        JButton btnHelpAbout = bigButton("Help / About");
        btnHelpAbout.addActionListener(e -> showHelpAboutDialog());
        // Tools grid (2 columns x 3 rows)
        JPanel toolsGrid = new JPanel(new GridLayout(3, 2, 8, 8));
        toolsGrid.add(btnUndo);
        toolsGrid.add(btnClearFill);
        toolsGrid.add(btnRemap);
        toolsGrid.add(brushPanel);
        toolsGrid.add(btnColorFilter);
        toolsGrid.add(btnHelpAbout);

        JPanel toolsSection = new JPanel();
        toolsSection.setLayout(new BoxLayout(toolsSection, BoxLayout.Y_AXIS));
        toolsSection.add(makeSectionHeader("Tools"));
        toolsSection.add(Box.createVerticalStrut(4));
        toolsSection.add(toolsGrid);
        // I/O
        JPanel ioButtons = new JPanel(new GridLayout(1, 2, 8, 8));
        JButton btnImport = bigButton("Import PRG…");
        JButton btnExport = bigButton("Export PRG+ASM+PNG");

        // Import menu with DFLI / Botticelli / Istvanv MC importers
        btnImport.addActionListener(e -> {
            // Modal chooser listing the three import paths; each path opens its own file chooser.
            JDialog dlg = new JDialog(this, "Import PRG", true);
            JPanel grid = new JPanel(new GridLayout(0, 1, 8, 8));
            grid.setBorder(new EmptyBorder(8, 8, 8, 8));

            // helper for buttons
            java.util.function.BiConsumer<String, Runnable> addImportButton = (label, action) -> {
                JButton b = new JButton(label);
                b.setFocusPainted(false);
                b.addActionListener(ev -> {
                    // The picker is closed before the chosen action runs, so the file chooser and
                    // result messages do not appear with the picker still open behind them.
                    dlg.dispose();
                    action.run();
                });
                grid.add(b);
            };

            addImportButton.accept("Import PRG – Istvanv DFLI (main)", this::doImport);
            addImportButton.accept("Import PRG – Multi Botticelli (MC → DFLI)", this::doImportMultiBotticelli);
            addImportButton.accept("Import PRG – Istvanv Multicolor (MC → DFLI)", this::doImportIstvanvMulticolor);

            dlg.getContentPane().add(grid);
            dlg.pack();
            dlg.setLocationRelativeTo(btnImport);
            dlg.setVisible(true);
        });

        btnExport.addActionListener(e -> doExport());
        ioButtons.add(btnImport);
        ioButtons.add(btnExport);
        JPanel ioSection = new JPanel();
        ioSection.setLayout(new BoxLayout(ioSection, BoxLayout.Y_AXIS));
        ioSection.add(makeSectionHeader("I/O"));
        ioSection.add(Box.createVerticalStrut(4));
        ioSection.add(ioButtons);
        // PaintChannel panel
        paintPanel = new PaintChannelPanel(pic, idx -> {
            pic.setCurrentPaint(idx);
            refreshStatusAndRepaint();
        });
        JPanel paintWrapper = new JPanel();
        paintWrapper.setLayout(new BoxLayout(paintWrapper, BoxLayout.Y_AXIS));
        paintWrapper.add(makeSectionHeader("PaintChannel"));
        paintWrapper.add(Box.createVerticalStrut(4));
        paintWrapper.add(paintPanel);
        // Right-side column
        JPanel eastTop = new JPanel();
        eastTop.setLayout(new BoxLayout(eastTop, BoxLayout.Y_AXIS));
        eastTop.add(palette);
        eastTop.add(Box.createVerticalStrut(8));
        eastTop.add(pointerPanel);
        eastTop.add(Box.createVerticalStrut(8));
        eastTop.add(toolsSection);
        eastTop.add(Box.createVerticalStrut(8));
        eastTop.add(ioSection);
        eastTop.add(Box.createVerticalStrut(8));
        eastTop.add(paintWrapper);
        JPanel eastColumn = new JPanel(new BorderLayout(0, 8));
        eastColumn.add(eastTop, BorderLayout.CENTER);
        add(eastColumn, BorderLayout.EAST);
        // Bottom sliders
        lineSlider = new JSlider(0, pic.getYs() - 1, 0);
        lineSlider.addChangeListener(e -> {
            // Acts only when the thumb is released (value no longer adjusting). Calls to setValue
            // from code also count as not adjusting, so they reach this listener too.
            if (!lineSlider.getValueIsAdjusting()) {
                pic.setCurY(lineSlider.getValue());
                refreshStatusAndRepaint();
            }
        });
        // Zoom runs from 100% to 800% and starts at the model's current zoom; ticks are every 100
        // with minor steps of 25.
        zoomSlider = new JSlider(100, 800, pic.getZoomPercent());

        zoomSlider.setPaintTicks(true);
        zoomSlider.setMajorTickSpacing(100);
        zoomSlider.setMinorTickSpacing(25);

        // Unlike the line slider, zoom updates continuously while the thumb is dragged.
        zoomSlider.addChangeListener(e -> {
            int val = zoomSlider.getValue();
            canvas.setZoomPercent(val);
            refreshStatusAndRepaint();
        });
        // Each wheel event moves zoom by one 25% step, whatever its rotation size, because only
        // the sign is used. Example: at 400%, rotating toward the user (rotation 1) gives 375%,
        // and rotating away gives 425%. At 800%, zooming in clamps to 800, so next equals current
        // and setValue is skipped.
        canvas.addMouseWheelListener(e -> {
            int rotation = e.getWheelRotation();
            int step = 25;                 // percent per wheel notch
            int current = zoomSlider.getValue();
            int delta = -Integer.signum(rotation) * step; // up = zoom in
            int next = Math.max(100, Math.min(800, current + delta));
            if (next != current) {
                zoomSlider.setValue(next); // triggers existing ChangeListener
            }
        });

        JPanel south = new JPanel(new BorderLayout(8, 0));
        JPanel southTop = new JPanel(new GridLayout(1, 2, 12, 0));
        southTop.add(new Labeled("Rasterline Y", lineSlider));
        southTop.add(new Labeled("Zoom %", zoomSlider));
        south.add(southTop, BorderLayout.CENTER);
        south.add(status, BorderLayout.SOUTH);

        add(south, BorderLayout.SOUTH);
        setJMenuBar(buildMenu());
        setSize(1220, 800);
        // === Keyboard shortcuts (DFLI Grid toggle + CurY navigation) ===
        JRootPane root = getRootPane();
        InputMap rim = root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap ram = root.getActionMap();
        // Toggle DFLI grid with "D"
        rim.put(KeyStroke.getKeyStroke(KeyEvent.VK_D, 0), "toggleDfliGrid");
        ram.put("toggleDfliGrid", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                canvas.toggleDfliGrid();
            }
        });
        // Arrow keys adjust CurY globally
        rim.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "curY_up");
        rim.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "curY_down");
        rim.put(KeyStroke.getKeyStroke(KeyEvent.VK_LEFT, 0), "curY_up10");   // -10
        rim.put(KeyStroke.getKeyStroke(KeyEvent.VK_RIGHT, 0), "curY_down10"); // +10

        // Each ActionMap name matches an InputMap entry above; the arrow actions differ only in
        // the delta passed to adjustCurY.
        ram.put("curY_up", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                adjustCurY(-1);
            }
        });
        ram.put("curY_down", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                adjustCurY(1);
            }
        });
        ram.put("curY_up10", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                adjustCurY(-10);
            }
        });
        ram.put("curY_down10", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                adjustCurY(10);
            }
        });
        // Numpad and top-row +/- keys step brush size; top-row + is its own key or shifted '='
        rim.put(KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), "brush_plus");
        rim.put(KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), "brush_minus");
        rim.put(KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, 0), "brush_plus");
        rim.put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, KeyEvent.SHIFT_DOWN_MASK), "brush_plus");
        rim.put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0), "brush_minus");

        // Both plus and minus actions go through adjustBrushSize, which moves one preset at a
        // time.
        ram.put("brush_plus", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                adjustBrushSize(+1);
            }
        });
        ram.put("brush_minus", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                adjustBrushSize(-1);
            }
        });

        // Starts from an empty picture and performs the first refresh. It has to run last, after
        // every component the refresh touches has been built.
        clearGfxAll();
        // Passing null centers the frame on the screen.
        setLocationRelativeTo(null);
        refreshStatusAndRepaint();
    }

    // === Pointer panel ===================================================
    private JPanel buildPointerPanel() {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        p.setBorder(new EmptyBorder(4, 0, 4, 0));

        p.add(makeSectionHeader("Pointer"));
        p.add(Box.createVerticalStrut(4));

        JPanel row1 = new JPanel(new GridLayout(1, 4, 8, 3));
        lblCursX = new JLabel("Actual X: ---");
        lblCursX.setFont(lblCursX.getFont().deriveFont(Font.BOLD, 14f));

        lblCursY = new JLabel("Actual Y: ---");
        lblCursY.setFont(lblCursY.getFont().deriveFont(Font.BOLD, 14f));

        lblDFLIRow = new JLabel("DFLI Row: --");
        // The DFLI labels derive their bold 14pt font from lblCursY's font, which gives the same
        // result as using their own default label font.
        lblDFLIRow.setFont(lblCursY.getFont().deriveFont(Font.BOLD, 14f));

        lblDFLICol = new JLabel("DFLI Column: --");
        lblDFLICol.setFont(lblCursY.getFont().deriveFont(Font.BOLD, 14f));

        row1.add(lblCursX);
        row1.add(lblCursY);
        row1.add(lblDFLIRow);
        row1.add(lblDFLICol);
        p.add(row1);

        JPanel row2 = new JPanel(new GridLayout(1, 4, 8, 3));
        // One bold font shared by every label in the second row.
        Font f = row2.getFont().deriveFont(Font.BOLD, 14f);
        JPanel cell1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        JLabel lblActualTitle = new JLabel("Actual color: ");
        lblActualTitle.setFont(f);
        // Preferred, minimum and maximum are all 24×16, so the color swatch keeps the same size
        // whichever layout holds it.
        pnlActualColor = new JPanel();
        pnlActualColor.setPreferredSize(new Dimension(24, 16));
        pnlActualColor.setMinimumSize(new Dimension(24, 16));
        pnlActualColor.setMaximumSize(new Dimension(24, 16));
        pnlActualColor.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
        cell1.add(lblActualTitle);
        cell1.add(pnlActualColor);

        JPanel cell2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        // Placeholder texts match the ones setPointerDisplayInvalid restores, except the channel
        // indicator, which starts empty instead of "--".
        lblActualHex = new JLabel("Hex: $00");
        lblActualHex.setFont(f);
        cell2.add(lblActualHex);

        JPanel cell3 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        JLabel lblIndicatorTitle = new JLabel("Actual PaintChannel:");
        lblIndicatorTitle.setFont(f);
        cell3.add(lblIndicatorTitle);

        JPanel cell4 = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        lblColorIndicator = new JLabel("");
        lblColorIndicator.setFont(f);
        cell4.add(lblColorIndicator);

        row2.add(cell1);
        row2.add(cell2);
        row2.add(cell3);
        row2.add(cell4);
        p.add(row2);

        return p;
    }

    /**
     * Turns a mouse position into logical picture coordinates on a 160×200 grid. It assumes the
     * picture is drawn centered in the canvas, with each logical pixel 2×zoom wide and 1×zoom
     * tall, so this math has to match how the canvas paints. Example at 200%: scale is 4×2, so the
     * image is 640×400; in an 800×500 canvas the offsets are 80 and 50. A mouse at (500, 151) then
     * maps to x=105 and y=50.
     */
    private void updatePointerFromMouse(MouseEvent e) {
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        // Before the first layout the canvas has no size, and the centering math would be
        // meaningless.
        if (w <= 0 || h <= 0) {
            return;
        }
        // Zoom is read from the model, not from the slider, so it matches what the canvas last
        // applied through setZoomPercent.
        double base = pic.getZoomPercent() / 100.0;
        // Pixels are drawn twice as wide as high
        double scaleX = 2.0 * base;
        double scaleY = 1.0 * base;
        int imgW = (int) Math.floor(160.0 * scaleX);
        int imgH = (int) Math.floor(200.0 * scaleY);
        int offX = (w - imgW) / 2;
        int offY = (h - imgH) / 2;
        int px = e.getX();
        int py = e.getY();
        // Points in the margin around the centered image clear the read-out instead of showing
        // clamped coordinates.
        if (px < offX || py < offY || px >= offX + imgW || py >= offY + imgH) {
            setPointerDisplayInvalid();
            return;
        }
        int x = (int) Math.floor((px - offX) / scaleX);
        int y = (int) Math.floor((py - offY) / scaleY);
        // Checks the mapped indices again, so the array reads below stay in range even if flooring
        // imgW/imgH and the division disagree at the edge.
        if (x < 0 || x >= 160 || y < 0 || y >= 200) {
            setPointerDisplayInvalid();
            return;
        }
        // A DFLI cell is 4 logical pixels wide and 2 lines tall. The row is shown as the even
        // first line of its pair, e.g. y=51 gives row 50 and x=105 gives column 26.
        int dfliCol = x / 4;
        int dfliRow = (y / 2) * 2;
        lblCursX.setText(String.format("Actual X: %03d", x));
        lblCursY.setText(String.format("Actual Y: %03d", y));
        lblDFLIRow.setText(String.format("DFLI Row: %02d", dfliRow));
        lblDFLICol.setText(String.format("DFLI Column: %02d", dfliCol));
        // The 2-bit pixel value picks where its color comes from: 0 is the line's FF15, 3 is the
        // line's FF16, and 1 and 2 read the aux pair at this position. Value 1 reads slot 1 (AUX1)
        // and value 2 reads slot 0 (AUX0).
        int v = pic.getPixel2bpp(x, y) & 3;
        int idx;
        String indicator;
        switch (v) {
            case 0 -> {
                idx = pic.getFF15Line()[y] & 0xFF;
                indicator = "0 – FF15 (BG)";
            }
            case 1 -> {
                idx = pic.getAuxColorsAt(x, y)[1] & 0xFF;
                indicator = "1 – FF14 AUX1";
            }
            case 2 -> {
                idx = pic.getAuxColorsAt(x, y)[0] & 0xFF;
                indicator = "2 – FF14 AUX0";
            }
            default -> {
                idx = pic.getFF16Line()[y] & 0xFF;
                indicator = "3 – FF16 (MC1)";
            }
        }
        // The swatch and hex show the resolved palette index, not the 2-bit value, e.g. value 3 on
        // a line whose FF16 is 113 shows as $71.
        pnlActualColor.setBackground(Plus4Palette.getColor(idx));
        lblActualHex.setText(String.format("Hex: $%02X", idx & 0xFF));
        lblColorIndicator.setText(indicator);
        pnlActualColor.repaint();
    }

    /**
     * Restores the placeholder texts and a black swatch. Each null check lets this run safely even
     * before buildPointerPanel has created the widgets.
     */
    private void setPointerDisplayInvalid() {
        if (lblCursX != null) {
            lblCursX.setText("Actual X: ---");
        }
        if (lblCursY != null) {
            lblCursY.setText("Actual Y: ---");
        }
        if (lblDFLIRow != null) {
            lblDFLIRow.setText("DFLI Row: --");
        }
        if (lblDFLICol != null) {
            lblDFLICol.setText("DFLI Column: --");
        }
        if (lblActualHex != null) {
            lblActualHex.setText("Hex: $00");
        }
        if (lblColorIndicator != null) {
            lblColorIndicator.setText("--");
        }
        if (pnlActualColor != null) {
            pnlActualColor.setBackground(Color.BLACK);
            pnlActualColor.repaint();
        }
    }

    // === Color Filter dialog open (external dialog class) ===============
    private void showColorFilterDialog() {
        new ColorFilterDialog(this, pic, () -> {
            canvas.pushUndoSnapshot();
            updateUndoButtonFromCanvas();
        }).setVisible(true);
        refreshStatusAndRepaint();
    }

    // === Help / About (tabbed dialog) ====================================
    private void showHelpAboutDialog() {
        // A modal dialog with three read-only text tabs (Help, Shortcuts, About), built fresh on
        // each open and closed with the Close button.
        JDialog dlg = new JDialog(this, "Help / About", true);
        dlg.setLayout(new BorderLayout());

        JTabbedPane tabs = new JTabbedPane();

        // --- Help tab ---
        JTextArea helpText = new JTextArea();
        helpText.setEditable(false);
        helpText.setFont(new Font("SansSerif", Font.PLAIN, 14));
        helpText.setBorder(new EmptyBorder(10, 10, 10, 10));
        helpText.setText(
                "MeDFLIstvan Editor – Help\n"
                + "Multi-editor-of-DFLI-Istvanv's mode\n"
                + "===========================\n\n"
                + "New in this version (v1.02)\n\n"
                + "  - Multi-MC-Import: direct import of Multi Botticelli and Istvanv Multicolor\n"
                + "    Plus/4 multicolor images using the \"MULT\" memory layout at $7800–$9F3F.\n"
                + "  - Extended Import PRG… menu: choose between istvanv DFLI PRG, Multi\n"
                + "    Botticelli MC PRG and Istvanv Multicolor MC PRG as sources.\n"
                + "  - LineLock painting: P (vertical) and L (horizontal) straight-line painting\n"
                + "    while the key is held, for precise raster-aligned lines.\n"
                + "  - Extra shortcuts: + / - for brush sizes, mouse wheel zoom, and CurY\n"
                + "    navigation via arrow keys.  -  Hello Moonfern\n\n"
                + "Since version V1.00:\n\n"
                + "Overview\n---------------------\n"
                + "This editor is designed for Plus/4 DFLI graphics using the istvanv layout.\n"
                + "You work on a 160×200 logical bitmap with 4 paint channels per pixel:\n"
                + "  0 → FF15 background (per raster line)\n"
                + "  1 → AUX1 (FF14 band colors, slot1)\n"
                + "  2 → AUX0 (FF14 band colors, slot0)\n"
                + "  3 → FF16 (per raster line, MC1/foreground)\n\n"
                + "The right side shows:\n"
                + "  - Pointer panel (cursor X/Y, DFLI row/column, color under cursor).\n"
                + "  - Tools section (Undo, Clear/Fill GFX, Remap Color Bands, Brush size,\n"
                + "    Color Filter, Help/About).\n"
                + "  - I/O section (Import PRG…, Export PRG…).\n"
                + "  - PaintChannel panel (select active paint channel 0..3).\n\n"
                + "Clear / Fill GFX\n---------------------\n"
                + "Tools → \"Clear GFX or ReFill Colors\" opens a dialog which can:\n"
                + "  - Clear the entire bitmap and all color maps (FF15, FF16, AUX0, AUX1).\n"
                + "  - Optionally refill each map ($FF15, AUX1, AUX0, $FF16) with user-selected\n"
                + "    colors from the Plus/4 palette.\n"
                + "Important:\n"
                + "  - Both \"Yes\" (clear) and \"Apply\" (refill) automatically push an Undo\n"
                + "    snapshot, so you can revert the operation via Undo ×3.\n\n"
                + "Remap Color Bands\n---------------------\n"
                + "Tools → \"Remap Color Bands\" opens a detailed FF14 remap dialog.\n"
                + "You can:\n"
                + "  - Inspect AUX0/AUX1 band colors per DFLI column.\n"
                + "  - Change band colors using swatches and the Plus/4 palette.\n"
                + "  - Apply the remap with a single operation.\n"
                + "When Apply is pressed, the editor:\n"
                + "  - First pushes an Undo snapshot.\n"
                + "  - Then rewrites AUX0/AUX1 according to your remap choices.\n\n"
                + "Color Filter\n---------------------\n"
                + "Tools → \"Color Filter\" opens a separate ColorFilter dialog.\n"
                + "Available filters:\n"
                + "  - Black & White with Threshold\n"
                + "       Uses a brightness threshold (0..255). Below = Black, above = White.\n"
                + "  - Grayscale\n"
                + "       Maps colors into a greyscale subset (palette column 2 + black/white).\n"
                + "  - Sepia\n"
                + "       Uses palette column 8 + black for a warm brownish look.\n"
                + "  - Hybrid Blue\n"
                + "       Restricts mapping to a blue-ish subset (limited columns) plus black.\n"
                + "  - Hybrid Green\n"
                + "       Restricts mapping to green-ish subset columns plus black.\n"
                + "  - User Colors\n"
                + "       You define up to 30 custom palette indices (5×6 grid). Each slot has\n"
                + "       a checkbox and a swatch. The active, checked slots form the target\n"
                + "       palette; all original colors are mapped to the nearest of these.\n\n"
                + "Color Filter Preview & Apply\n---------------------\n"
                + "  - The right-hand preview is a 2:1 aspect, 200% zoom view (640×400) that\n"
                + "    shows how the current filter would affect the picture.\n"
                + "  - Changing filter type, BW threshold, or User Colors immediately updates\n"
                + "    the preview.\n"
                + "  - Pressing Apply:\n"
                + "       • Pushes an Undo snapshot via the provided callback.\n"
                + "       • Remaps FF15, FF16 and AUX0/AUX1 color indices using the chosen\n"
                + "         filter mapping table.\n\n"
                + "Recolor 4×2 Block\n---------------------\n"
                + "Canvas → Ctrl + Left Click opens the \"Recolor 4×2 block\" dialog at the\n"
                + "color block under the cursor.\n"
                + "  - The dialog shows the X/Y block coordinates.\n"
                + "  - You can optionally change:\n"
                + "       • AUX0 color (for that 4×2 block)\n"
                + "       • AUX1 color (for that 4×2 block)\n"
                + "       • FF15 row1 and row2 (background for the two raster lines)\n"
                + "       • FF16 row1 and row2 (MC1 for the two raster lines)\n"
                + "  - Each row has: checkbox, label, color swatch, hex index ($00..$FF).\n"
                + "  - Apply pushes an Undo snapshot first, then rewrites the corresponding\n"
                + "    colors for the targeted 4×2 block.\n\n"
                + "Brush Size & Painting\n---------------------\n"
                + "Tools → \"Brush size\" opens a small popup with discrete sizes:\n"
                + "  - normal (1×1), 2×2, 4×4, 6×6, 8×8, 10×10, 12×12, 16×16, 32×32, 64×64.\n"
                + "The brush works with both left-click painting and right-click channel cycling.\n"
                + "  - A white outline rectangle on the canvas shows the current brush footprint.\n\n"
                + "Import / Export PRG\n---------------------\n"
                + "I/O → \"Import PRG…\"\n"
                + "  - Loads a DFLI PRG that follows the istvanv layout only.\n"
                + "  - Recommended to create it with the \"p4fliconv\" tool (istvanv):\n"
                + "       • MultiColor FLI mode\n"
                + "       • Vertical resolution: 200\n"
                + "       • x shift field 0: 0\n"
                + "  - Before import, the editor automatically clears the bitmap and color maps\n"
                + "    to ensure a clean state.\n\n"
                + "I/O → \"Export PRG…\"\n"
                + "  - Uses the built-in dfli.prg template (istvanv layout) to generate\n"
                + "    a runnable Plus/4 PRG + PNG Bitmap.\n"
                + "  - Also generates a companion ASM file with:\n"
                + "       • FF15 and FF16 tables (200 bytes each)\n"
                + "       • Bitmap data ($20C0-$3FFF) in the exact packing order\n"
                + "       • FF14 LUMA/CHROMA tables for all 4 bands\n"
                + "  - BYTE tables are formatted for CBM PRG Studio, 8 bytes per line.\n\n"
                + "Status Bar & Sliders\n---------------------\n"
                + "Bottom of the window:\n"
                + "  - Current Rasterline Y slider selects the current raster line (0..199). A white rectangle\n"
                + "    highlights it on the canvas.\n"
                + "  - Zoom slider controls canvas zoom from 100% to 800%.\n"
                + "  - Status line shows: CurY, FF15, FF16, Paint channel, aux paints,\n"
                + "    Zoom %, and Heatmap state.\n"
        );
        JScrollPane helpScroll = new JScrollPane(helpText);
        // setText leaves the caret at the end of the text, which would scroll the view to the
        // bottom. Moving it to 0 later, once the dialog is showing and events are being processed,
        // puts the view back at the top.
        SwingUtilities.invokeLater(() -> helpText.setCaretPosition(0));
        tabs.addTab("Help", helpScroll);
        // --- Shortcuts tab ---
        JTextArea shortcutsText = new JTextArea();
        shortcutsText.setEditable(false);
        shortcutsText.setFont(new Font("SansSerif", Font.PLAIN, 14));
        shortcutsText.setBorder(new EmptyBorder(10, 10, 10, 10));
        shortcutsText.setText(
                "MeDFLIstvan Editor – Keyboard & Mouse Shortcuts\n"
                + "=======================================\n\n"
                + "------------Shortcuts changelog since v1.0 (this sheet: v1.02)------------\n\n"
                + " New LineLock keys:\n"
                + "       P (hold)  – vertical straight-line painting\n"
                + "       L (hold)  – horizontal straight-line painting\n"
                + " Brush size stepping via keyboard:\n"
                + "       '+' / '-' (top row or numpad) – next / previous brush size preset.\n"
                + " Mouse wheel zoom:\n"
                + "       Mouse Wheel – zoom canvas (same as Zoom slider).\n"
                + " CurY navigation via arrows:\n"
                + "       Arrow Up/Down    – move CurY by -1 / +1 line\n"
                + "       Arrow Left/Right – move CurY by -10 / +10 lines\n\n"
                + "---------------------------------------Version V1.00:----------------------------------\n"
                + "Canvas – Mouse\n"
                + "---------------------\n"
                + "Left Click              : Paint using current brush size and paint channel\n"
                + "Right Click             : Cycle pixel channel in brush area (0→1→2→3→0)\n"
                + "Alt + Left Click        : Eyedropper – pick channel + color under cursor\n"
                + "                               (no paint, no Undo push)\n"
                + "Ctrl + Left Click       : Open \"Recolor 4×2 block\" dialog at cursor block\n"
                + "Mouse Move              : Shows brush outline and updates Pointer panel\n"
                + "Mouse Drag (Left)       : Continuous painting with current brush\n"
                + "Mouse Drag (Right)      : Continuous channel cycling with current brush\n\n"
                + "Canvas – Grids & Heatmap\n"
                + "---------------------\n"
                + "CapsLock          : Toggle 40×25 char grid overlay (white)\n"
                + "D                       : Toggle 40×100 DFLI grid overlay (yellow)\n"
                + "H                       : Toggle Heatmap overlay for current paint channel\n"
                + "                          (only pixels belonging to that channel are tinted)\n\n"
                + "Paint Channel Override\n"
                + "---------------------\n"
                + "Hold 0                  : Force paint channel 0 (FF15 background)\n"
                + "Hold 1                  : Force paint channel 1 (AUX1 / slot1)\n"
                + "Hold 2                  : Force paint channel 2 (AUX0 / slot0)\n"
                + "Hold 3                  : Force paint channel 3 (FF16 / MC1)\n"
                + "Note:\n"
                + "  - Override affects BOTH the canvas painting and the Palette panel clicks.\n"
                + "  - Without override, palette clicks target the currently selected\n"
                + "    PaintChannel (0..3) on the right-hand panel.\n\n"
                + "Palette Panel – Mouse\n"
                + "---------------------\n"
                + "Left Click           : Set color for the active paint channel:\n"
                + "                          • 0 → FF15 at Current RasterLine Y\n"
                + "                          • 1 → AUX1 paint index (colmapPaintIndex3)\n"
                + "                          • 2 → AUX0 paint index (colmapPaintIndex2)\n"
                + "                          • 3 → FF16 at Current RasterLine Y\n"
                + "Right Click         : Always sets FF16 at CurY (legacy workflow)\n"
                + "Palette hover     : Tooltip shows palette index as hex ($00..$FF)\n\n"
                + "Pointer Panel\n"
                + "---------------------\n"
                + "Shows in real time:\n"
                + "  - Actual X / Y (0..159 / 0..199)\n"
                + "  - DFLI Row (0,2,4,...,198) and DFLI Column (0..39)\n"
                + "  - Actual color swatch + Hex value ($00..$FF)\n"
                + "  - Actual PaintChannel indicator:\n"
                + "       0 – FF15 (BG)\n"
                + "       1 – FF14 AUX1\n"
                + "       2 – FF14 AUX0\n"
                + "       3 – FF16 (MC1)\n\n"
                + "Undo System\n"
                + "---------------------\n"
                + "Undo Button (Tools)     : Revert last operation (max depth = 3)\n"
                + "Automatic snapshots     : Pushed when you:\n"
                + "  - Start a paint stroke on canvas\n"
                + "  - Press Yes/Apply in Clear/Fill GFX\n"
                + "  - Press Apply in Remap Color Bands\n"
                + "  - Press Apply in Color Filter\n"
                + "  - Press Apply in Recolor 4×2 block\n\n"
                + "Sliders & Status\n"
                + "---------------------\n"
                + "Current Rasterline Y slider (bottom)    : Move current raster line (also updates FF15/FF16\n"
                + "                                          when painting or using palette for channel 0/3).\n"
                + "Zoom slider (bottom)    : 100–800% canvas zoom.\n"
        );
        JScrollPane shortcutsScroll = new JScrollPane(shortcutsText);
        // Same deferred caret reset for the shortcuts sheet, so it also opens at the top.
        SwingUtilities.invokeLater(() -> shortcutsText.setCaretPosition(0));
        tabs.addTab("Shortcuts", shortcutsScroll);
        // --- About tab ---
        JTextArea aboutText = new JTextArea();
        aboutText.setEditable(false);
        aboutText.setFont(new Font("SansSerif", Font.PLAIN, 14));
        aboutText.setBorder(new EmptyBorder(10, 10, 10, 10));
        aboutText.setText(
                "MeDFLIstvan Editor Version: v1.02\n"
                + "===========================\n\n"
                + "Ref.: 12.2025\n"
                + "Author: Pixelwright\n"
                + "Team: Glasswing\n\n"
                + "Key Features:\n"
                + "- DFLI painting / editing system on 160×200 bitmap\n"
                + "- Multi-channel Plus/4 color handling:\n"
                + "    • FF15 background per raster line\n"
                + "    • FF14 AUX0/AUX1 (4 bands, luma/chroma)\n"
                + "    • FF16 per raster line MC1\n"
                + "- Pointer inspector panel (X/Y, DFLI row/col, color, channel)\n"
                + "- Heatmap visualization per paint channel\n"
                + "- 3-level Undo system (paint + major operations)\n"
                + "- Brush sizes from 1×1 up to 64×64\n"
                + "- Clear/Fill GFX with selective refill\n"
                + "- Remap Color Bands dialog for FF14 bands\n"
                + "- Color Filter dialog with multiple palette-limited modes + User Colors\n"
                + "- Recolor 4×2 block dialog for local color adjustments\n"
                + "- PRG + ASM + PNG export using dfli template\n"
                + "- Compatible with istvanv/p4fliconv-generated DFLI PRGs\n\n"
                + "Nürnberg Falcons, kämpfen und siegen!\n\n"
                + "With lots of love to all Plus/4 graphic artists :)\n"
        );
        JScrollPane aboutScroll = new JScrollPane(aboutText);
        tabs.addTab("About", aboutScroll);
        // The tabs fill the dialog, and the Close button sits in a right-aligned strip below.
        dlg.add(tabs, BorderLayout.CENTER);
        // Close button
        JButton close = new JButton("Close");
        close.addActionListener(e -> dlg.dispose());
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottom.add(close);
        dlg.add(bottom, BorderLayout.SOUTH);
        // A fixed size instead of pack(), because the long texts scroll inside their panes.
        dlg.setSize(660, 640);
        dlg.setLocationRelativeTo(this);
        dlg.setVisible(true);
    }

    // === Clear / Refill dialog ==========================================
    private void showClearFillDialog() {
        // The starting colors come from FF15/FF16 at CurY, so CurY must be a valid line index,
        // plus the current aux paint indices (index 3 is AUX1, index 2 is AUX0).
        int ff15Idx = (pic.getFF15Line()[pic.getCurY()] & 0xFF);
        int aux1Idx = (pic.getColmapPaintIndex3() & 0xFF);
        int aux0Idx = (pic.getColmapPaintIndex2() & 0xFF);
        int ff16Idx = (pic.getFF16Line()[pic.getCurY()] & 0xFF);

        // A mutable holder the swatch lambdas can write into. Its order, FF15, AUX1, AUX0, FF16,
        // matches the checkbox and swatch columns and the refill arguments.
        int[] chosen = {ff15Idx, aux1Idx, aux0Idx, ff16Idx};

        JPanel root = new JPanel();
        root.setLayout(new BoxLayout(root, BoxLayout.Y_AXIS));
        root.setBorder(new EmptyBorder(8, 8, 8, 8));

        // Title 1
        JPanel pClear = new JPanel(new BorderLayout(8, 8));
        JLabel lblClear = new JLabel("This will clear the bitmap GFX and all color Maps! Are you sure?");
        pClear.add(lblClear, BorderLayout.CENTER);

        JPanel pClearBtns = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JButton yes = new JButton("Yes");
        JButton no = new JButton("No");
        pClearBtns.add(no);
        pClearBtns.add(yes);
        pClear.add(pClearBtns, BorderLayout.SOUTH);

        root.add(pClear);

        root.add(Box.createVerticalStrut(6));
        root.add(new JSeparator(JSeparator.HORIZONTAL));
        root.add(Box.createVerticalStrut(6));

        // Title 2
        JPanel pRefillTitle = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        pRefillTitle.add(new JLabel("Refill color maps with selected colors"));
        root.add(pRefillTitle);

        root.add(Box.createVerticalStrut(6));

        // Row 1: checkboxes
        JCheckBox cbFF15 = new JCheckBox("$FF15", true);
        JCheckBox cbAUX1 = new JCheckBox("AUX 1", true);
        JCheckBox cbAUX0 = new JCheckBox("AUX 0", true);
        JCheckBox cbFF16 = new JCheckBox("$FF16", true);

        JPanel rowChecks = new JPanel(new GridLayout(1, 4, 12, 6));
        rowChecks.add(cbFF15);
        rowChecks.add(cbAUX1);
        rowChecks.add(cbAUX0);
        rowChecks.add(cbFF16);
        root.add(rowChecks);

        root.add(Box.createVerticalStrut(4));

        // Row 2: color swatches
        JPanel rowSwatches = new JPanel(new GridLayout(1, 4, 12, 6));
        Swatch ff15Sw = new Swatch(chosen[0]);
        Swatch aux1Sw = new Swatch(chosen[1]);
        Swatch aux0Sw = new Swatch(chosen[2]);
        Swatch ff16Sw = new Swatch(chosen[3]);
        rowSwatches.add(ff15Sw);
        rowSwatches.add(aux1Sw);
        rowSwatches.add(aux0Sw);
        rowSwatches.add(ff16Sw);
        root.add(rowSwatches);

        root.add(Box.createVerticalStrut(8));

        // Bottom buttons: Cancel / Apply
        JPanel pApply = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        JButton cancel = new JButton("Cancel");
        JButton apply = new JButton("Apply");
        pApply.add(cancel);
        pApply.add(apply);
        root.add(pApply);

        JDialog dlg = new JDialog(this, "Clear/Fill GFX", true);
        dlg.setContentPane(root);
        dlg.pack();
        dlg.setLocationRelativeTo(this);

        // Swatch click -> PaletteIndexChooser
        ff15Sw.setOnClick(() -> {
            int sel = PaletteIndexChooser.choose(this, chosen[0]);
            if (sel >= 0) {
                chosen[0] = sel;
                ff15Sw.setIndex(sel);
            }
        });
        aux1Sw.setOnClick(() -> {
            int sel = PaletteIndexChooser.choose(this, chosen[1]);
            if (sel >= 0) {
                chosen[1] = sel;
                aux1Sw.setIndex(sel);
            }
        });
        aux0Sw.setOnClick(() -> {
            int sel = PaletteIndexChooser.choose(this, chosen[2]);
            if (sel >= 0) {
                chosen[2] = sel;
                aux0Sw.setIndex(sel);
            }
        });
        ff16Sw.setOnClick(() -> {
            int sel = PaletteIndexChooser.choose(this, chosen[3]);
            if (sel >= 0) {
                chosen[3] = sel;
                ff16Sw.setIndex(sel);
            }
        });

        // Actions
        no.addActionListener(e -> dlg.dispose());
        // The snapshot is taken before clearGfxAll, so one Undo brings back the whole picture as
        // it was before the clear.
        yes.addActionListener(e -> {
            // Take undo snapshot before wiping everything
            canvas.pushUndoSnapshot();
            updateUndoButtonFromCanvas();

            // Hard clear: GFX + all color maps
            clearGfxAll();
            dlg.dispose();
        });

        cancel.addActionListener(e -> dlg.dispose());
        // The snapshot comes first here too. Only the checked maps are rewritten; unchecked ones
        // keep their current contents.
        apply.addActionListener(e -> {
            // Take snapshot BEFORE modifying color maps
            canvas.pushUndoSnapshot();
            updateUndoButtonFromCanvas();

            boolean doFF15 = cbFF15.isSelected();
            boolean doAUX1 = cbAUX1.isSelected();
            boolean doAUX0 = cbAUX0.isSelected();
            boolean doFF16 = cbFF16.isSelected();

            refillGfxColorMapsSelective(
                    doFF15, doAUX1, doAUX0, doFF16,
                    chosen[0], chosen[1], chosen[2], chosen[3]
            );
            dlg.dispose();
        });

        dlg.setVisible(true);
    }

    /**
     * Loads an istvanv-layout DFLI PRG into the model. The model is cleared first, so any part the
     * importer does not write starts from zero.
     */
    private void doImport() {
        JFileChooser ch = new JFileChooser();
        ch.setDialogTitle("Import DFLI PRG (istvanv layout)");
        if (ch.showOpenDialog(DFLIEditor.this) == JFileChooser.APPROVE_OPTION) {
            try {
                File f = ch.getSelectedFile();
                clearGfxAll();
                // If this throws, the model keeps whatever the clear and any partial import left,
                // the undo history is not cleared, and the exception message is shown.
                PrgImporter.importPRG(pic, f);
                refreshStatusAndRepaint();
                // The canvas drops its snapshots too, so Undo cannot walk back past the import;
                // its undo listener resets the button.
                canvas.clearUndo();
                JOptionPane.showMessageDialog(DFLIEditor.this, "Import OK:\n" + f.getName());
            } catch (Exception ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(DFLIEditor.this, "Import error: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    // ---------- Multi MC import helpers ----------

    private void doImportMultiBotticelli() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Import PRG – Multi Botticelli (MC → DFLI)");
        int res = fc.showOpenDialog(this);
        if (res != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File f = fc.getSelectedFile();
        // Guards against a chooser that was approved but returned no file, in which case nothing
        // is done.
        if (f == null) {
            return;
        }

        try {
            com.evdavik.io.Plus4MultiImporter.importMultiBotticelli(pic, f);
            refreshStatusAndRepaintSafe();
        } catch (java.io.IOException ex) {
            JOptionPane.showMessageDialog(
                    this,
                    "Failed to import Multi Botticelli PRG:\n" + ex.getMessage(),
                    "Import error",
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }

    /**
     * Same flow as the Multi Botticelli import, calling the Istvanv Multicolor reader instead.
     */
    private void doImportIstvanvMulticolor() {
        JFileChooser fc = new JFileChooser();
        fc.setDialogTitle("Import PRG – Istvanv Multicolor (MC → DFLI)");
        int res = fc.showOpenDialog(this);
        if (res != JFileChooser.APPROVE_OPTION) {
            return;
        }

        File f = fc.getSelectedFile();
        if (f == null) {
            return;
        }

        try {
            com.evdavik.io.Plus4MultiImporter.importIstvanvMulticolor(pic, f);
            refreshStatusAndRepaintSafe();
        } catch (java.io.IOException ex) {
            JOptionPane.showMessageDialog(
                    this,
                    "Failed to import Istvanv Multicolor PRG:\n" + ex.getMessage(),
                    "Import error",
                    JOptionPane.ERROR_MESSAGE
            );
        }
    }

    /**
     * Calls refreshStatusAndRepaint() via reflection; on failure only the
     * canvas is repainted.
     */
    private void refreshStatusAndRepaintSafe() {
        try {
            // Found by name on the runtime class. Any exception thrown inside the refresh comes
            // back wrapped by invoke and is swallowed, so only the canvas repaint in the fallback
            // happens.
            this.getClass().getDeclaredMethod("refreshStatusAndRepaint").invoke(this);
        } catch (Throwable ignore) {
            // Fallback: at least repaint the canvas if available (no crash otherwise).
            try {
                if (canvas != null) {
                    canvas.repaint();
                }
            } catch (Throwable ignored2) {
            }
        }
    }

    // ---------- end helpers ----------
    private void doExport() {
        JFileChooser chOut = new JFileChooser();
        chOut.setDialogTitle("Save as PRG (.ASM and .PNG will be created alongside)");
        chOut.setSelectedFile(new File("export.prg"));
        if (chOut.showSaveDialog(DFLIEditor.this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File outPrg = chOut.getSelectedFile();
        String baseName = outPrg.getName();
        // Only the last extension is replaced: "export.prg" becomes "export.asm", "pic" becomes
        // "pic.asm", and ".hidden" (dot at position 0) becomes ".hidden.asm".
        int dot = baseName.lastIndexOf('.');
        String asmName = (dot > 0 ? baseName.substring(0, dot) : baseName) + ".asm";
        File outAsm = new File(outPrg.getParentFile(), asmName);
        try {
            PrgExporter.exportUsingIoTemplate(pic, outPrg, outAsm);
            JOptionPane.showMessageDialog(DFLIEditor.this,
                    "Export OK:\n" + outPrg.getName() + "\n" + outAsm.getName() + "\n+ 320x200 PNG Bitmap");
        } catch (Exception ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(DFLIEditor.this, "Export error: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Used after code in this frame pushes a snapshot. The null check lets it run even before the
     * button has been built.
     */
    private void updateUndoButtonFromCanvas() {
        if (btnUndo != null) {
            int left = canvas.getUndoCount();
            btnUndo.setText("Undo × " + left);
            btnUndo.setEnabled(left > 0);
        }
    }

    /**
     * Resets the picture: every logical pixel of the 160×200 grid becomes 0, every line gets FF15
     * = 0 and FF16 = 113, and both aux slots are zeroed at every position. It then refreshes,
     * which after a clear shows FF16=71 in the status line.
     */
    private void clearGfxAll() {
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 160; x++) {
                pic.setPixel2bpp(x, y, 0);
            }
        }
        // The line maps loop over getYs(), while the pixel and aux loops use a fixed 200 lines.
        for (int y = 0; y < pic.getYs(); y++) {
            pic.getFF15Line()[y] = 0;
            pic.getFF16Line()[y] = 113;
        }
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 160; x++) {
                pic.setAuxColorAt(x, y, 0, 0);
                pic.setAuxColorAt(x, y, 1, 0);
            }
        }
        refreshStatusAndRepaint();
    }

    /**
     * Writes the chosen index into each selected map across the whole picture and skips the rest.
     * Pixel values are not touched, so the drawing keeps its shapes and only the colors change.
     */
    private void refillGfxColorMapsSelective(
            boolean doFF15, boolean doAUX1, boolean doAUX0, boolean doFF16,
            int ff15Idx, int aux1Idx, int aux0Idx, int ff16Idx
    ) {
        // FF15 + FF16 row maps (only the selected ones)
        if (doFF15 || doFF16) {
            for (int y = 0; y < pic.getYs(); y++) {
                if (doFF15) {
                    // The index is stored as a signed byte and read back with & 0xFF elsewhere,
                    // e.g. 200 is stored as -56 and shown again as C8.
                    pic.getFF15Line()[y] = (byte) (ff15Idx & 0xFF);
                }
                if (doFF16) {
                    pic.getFF16Line()[y] = (byte) (ff16Idx & 0xFF);
                }
            }
        }
        // AUX colors (only the selected ones)
        if (doAUX0 || doAUX1) {
            // Visits every logical position, checking both aux flags for each one inside the same
            // loop.
            for (int y = 0; y < 200; y++) {
                for (int x = 0; x < 160; x++) {
                    if (doAUX0) {
                        pic.setAuxColorAt(x, y, 0, (aux0Idx & 0xFF));
                    }
                    if (doAUX1) {
                        pic.setAuxColorAt(x, y, 1, (aux1Idx & 0xFF));
                    }
                }
            }
        }
        refreshStatusAndRepaint();
    }

    // Swatch helper classes (color index shown as $NN) ==============================
    static class Swatch extends JPanel {

        private int index;
        private Runnable onClick;

        Swatch(int idx) {
            setPreferredSize(new Dimension(40, 24));
            setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
            // setIndex keeps only the low 8 bits (e.g. 0x1FF becomes 0xFF), then sets the
            // background from the palette and repaints.
            setIndex(idx);
            addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A click does nothing until setOnClick has been called.
                    if (onClick != null) {
                        onClick.run();
                    }
                }
            });
            setToolTipText("Click to choose color…");
        }

        void setOnClick(Runnable r) {
            this.onClick = r;
        }

        void setIndex(int idx) {
            this.index = idx & 0xFF;
            setBackground(Plus4Palette.getColor(index));
            repaint();
        }

        int getIndex() {
            return index;
        }
    }

    /**
     * A swatch with a "$NN" hex label next to it. The label is reset from the swatch's index after
     * every click and every setIndex.
     */
    static class SwatchHex {

        final JPanel panel = new JPanel(new BorderLayout(6, 0));
        final Swatch sw;
        final JLabel hex = new JLabel();

        SwatchHex(int idx) {
            sw = new Swatch(idx);
            hex.setText(String.format("$%02X", idx & 0xFF));
            panel.add(sw, BorderLayout.WEST);
            panel.add(hex, BorderLayout.CENTER);
        }

        void setOnClick(Runnable r) {
            // The hex text is read back from the swatch after the callback runs, so the label
            // changes only if the callback itself calls setIndex.
            sw.setOnClick(() -> {
                r.run();
                hex.setText(String.format("$%02X", sw.getIndex() & 0xFF));
            });
        }

        void setIndex(int idx) {
            sw.setIndex(idx);
            hex.setText(String.format("$%02X", sw.getIndex() & 0xFF));
        }

        int getIndex() {
            return sw.getIndex();
        }
    }

    // C O L U M N   C E L L   (AUX0/AUX1 only) ======================================
    static class ColCell {

        final JPanel panel = new JPanel();
        final JCheckBox ckA0 = new JCheckBox("A0", true);
        final JCheckBox ckA1 = new JCheckBox("A1", true);
        final SwatchHex swAux0;
        final SwatchHex swAux1;

        ColCell(int col, int a0, int a1) {
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.setBorder(new EmptyBorder(4, 4, 4, 4));
            JLabel lab = new JLabel(String.valueOf(col));
            lab.setAlignmentX(0f);
            panel.add(lab);
            panel.add(Box.createVerticalStrut(4));

            swAux0 = new SwatchHex(a0);
            swAux1 = new SwatchHex(a1);
            // Tooltips also as hex
            swAux0.sw.setToolTipText("AUX0 $" + String.format("%02X", a0 & 0xFF));
            swAux1.sw.setToolTipText("AUX1 $" + String.format("%02X", a1 & 0xFF));

            JPanel r0 = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            r0.add(ckA0);
            r0.add(swAux0.panel);

            JPanel r1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
            r1.add(ckA1);
            r1.add(swAux1.panel);

            r0.setAlignmentX(0f);
            r1.setAlignmentX(0f);

            panel.add(r0);
            panel.add(r1);
        }
    }

    // ==== UI helper builders ================================================
    private JButton bigButton(String text) {
        JButton b = new JButton(text);
        b.setFocusPainted(false);
        b.setFont(b.getFont().deriveFont(Font.BOLD, 14f));
        b.setPreferredSize(new Dimension(240, 40));
        return b;
    }

    /**
     * A bold title between two thin gray rules. Each rule has preferred width 0 but no width
     * limit, so the horizontal BoxLayout hands the spare width to both rules equally and keeps the
     * title centered.
     */
    private JComponent makeSectionHeader(String title) {
        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.setBorder(new EmptyBorder(6, 0, 4, 0));
        JComponent leftLine = new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.setColor(new Color(110, 110, 110));
                int y = getHeight() / 2;
                g.drawLine(0, y, getWidth(), y);
            }
        };
        leftLine.setPreferredSize(new Dimension(0, 1));
        JComponent rightLine = new JComponent() {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                g.setColor(new Color(110, 110, 110));
                int y = getHeight() / 2;
                g.drawLine(0, y, getWidth(), y);
            }
        };
        rightLine.setPreferredSize(new Dimension(0, 1));
        JLabel lbl = new JLabel(title);
        lbl.setFont(lbl.getFont().deriveFont(Font.BOLD, 15f));
        lbl.setBorder(new EmptyBorder(0, 8, 0, 8));
        p.add(leftLine);
        p.add(lbl);
        p.add(rightLine);
        return p;
    }

    private JMenuBar buildMenu() {
        JMenuBar mb = new JMenuBar();
        JMenu file = new JMenu("File");
        // Exit ends the JVM at once, the same as closing the frame with EXIT_ON_CLOSE.
        file.add(new AbstractAction("Exit") {
            @Override
            public void actionPerformed(ActionEvent e) {
                System.exit(0);
            }
        });
        mb.add(file);
        return mb;
    }

    /**
     * Reads FF15/FF16 at CurY, so CurY must be inside 0..getYs()-1 whenever this runs. It also
     * touches palette, paintPanel and lineSlider, which must already exist.
     */
    private void refreshStatusAndRepaint() {
        // When the heatmap is on, the status line shows the channel number it tints, e.g.
        // "Heatmap=2".
        String heatmapStr = "off";
        if (canvas.isHeatmapEnabled()) {
            heatmapStr = String.valueOf(pic.getCurrentPaint() & 0xFF);
        }
        status.setText(String.format(
                "Curent Rasterline Y=%d  FF15=%02X  FF16=%02X  Paint=%d  aux0Paint=%02X  aux1Paint=%02X  Zoom=%d%%  Heatmap=%s",
                pic.getCurY(),
                pic.getFF15Line()[pic.getCurY()] & 0xFF,
                pic.getFF16Line()[pic.getCurY()] & 0xFF,
                pic.getCurrentPaint(),
                pic.getColmapPaintIndex2() & 0xFF,
                pic.getColmapPaintIndex3() & 0xFF,
                pic.getZoomPercent(),
                heatmapStr
        ));
        palette.repaint();
        // Channel and CurY may have been set elsewhere, e.g. by the eyedropper.
        paintPanel.refreshButtons();
        // If CurY was changed elsewhere, this fires the slider listener, which writes the same
        // value back and refreshes once more. That second setValue gets an equal value and fires
        // nothing, so the chain stops after one extra pass.
        lineSlider.setValue(pic.getCurY());
        canvas.repaint();
    }

    private void adjustCurY(int delta) {
        int cur = pic.getCurY();
        int max = pic.getYs() - 1;
        int next = cur + delta;
        if (next < 0) {
            next = 0;
        }
        if (next > max) {
            next = max;
        }
        if (next != cur) {
            pic.setCurY(next);
            refreshStatusAndRepaint();
        }
    }

    // Allowed brush sizes (must match the dialog)
    private static final int[] BRUSH_STEPS = {1, 2, 4, 6, 8, 10, 12, 16, 32, 64};

    // Change brush size by one step (dir = +1 or -1)
    private void adjustBrushSize(int dir) {
        int curr = canvas.getBrushSize();
        int idx = 0;
        for (int i = 0; i < BRUSH_STEPS.length; i++) {
            idx = i;
            if (BRUSH_STEPS[i] >= curr) {
                break;
            }
        }
        idx += (dir > 0 ? 1 : -1);
        if (idx < 0) {
            idx = 0;
        }
        if (idx >= BRUSH_STEPS.length) {
            idx = BRUSH_STEPS.length - 1;
        }
        int newSize = BRUSH_STEPS[idx];
        canvas.setBrushSize(newSize);
    }

    /**
     * Puts a "title: " label to the left of a component that fills the remaining width.
     */
    private static class Labeled extends JPanel {

        Labeled(String title, JComponent inner) {
            super(new BorderLayout(6, 0));
            add(new JLabel(title + ": "), BorderLayout.WEST);
            add(inner, BorderLayout.CENTER);
        }
    }

    public static void main(String[] args) {
        // The frame is built and shown on the Swing event thread, which all the listeners and the
        // refresh code run on.
        SwingUtilities.invokeLater(() -> new DFLIEditor().setVisible(true));
    }

    // === PaletteIndexChooser (8 x 16 grid of palette colors) =========================================
    static class PaletteIndexChooser {

        /**
         * Shows a modal palette grid and blocks until it closes. It returns the clicked index, or
         * -1 after Cancel or closing the window, since the holder starts at -1. initialIndex is
         * not used to mark any cell.
         */
        static int choose(Window parent, int initialIndex) {
            JDialog dlg = new JDialog(parent, "Choose Plus/4 color", Dialog.ModalityType.APPLICATION_MODAL);
            dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            // With a nonzero row count, GridLayout works out the columns from the cell count, e.g.
            // 128 colors give 8 rows of 16.
            JPanel grid = new JPanel(new GridLayout(8, 16, 2, 2));
            grid.setBorder(new EmptyBorder(8, 8, 8, 8));
            int[] result = new int[]{-1};
            int total = Plus4Palette.size();
            for (int i = 0; i < total; i++) {
                JPanel cell = new JPanel();
                cell.setBackground(Plus4Palette.getColor(i));
                cell.setPreferredSize(new Dimension(22, 18));
                cell.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY));
                int idx = i;
                // The tooltip shows the index in both forms, e.g. "#42 (0x2A)".
                cell.setToolTipText(String.format("#%d (0x%02X)", idx, idx));
                cell.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // Storing the index before dispose ensures choose returns it once
                        // setVisible unblocks.
                        result[0] = idx;
                        dlg.dispose();
                    }
                });
                grid.add(cell);
            }
            JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 8));
            JButton cancel = new JButton("Cancel");
            cancel.addActionListener(e -> {
                result[0] = -1;
                dlg.dispose();
            });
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
}
