/*
 * Drives a live editor window with simulated mouse, key and wheel events, then checks the picture
 * model, the undo button and the labels. Each test opens a fresh editor and reads its private
 * picture and canvas. Strokes, clicks and palette picks run on the event thread through the Ui
 * helpers, so each assertion sees the state after the event has been handled. The tests cover
 * painting per channel and brush, Alt-picking, Ctrl-recoloring of a 4×2 block, palette writes into
 * the selected channel, three-step undo, and the rasterline, zoom and hover readout.
 */
package com.evdavik;

import static java.awt.event.MouseEvent.BUTTON1;
import static java.awt.event.MouseEvent.BUTTON3;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdavik.model.PictureInfo;
import com.evdavik.ui.EditorCanvas;
import com.evdavik.ui.PalettePanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSlider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 2-7 and 16: the canvas, palette and PaintChannel panel as the editor joins them. */
class CanvasTest {
    /**
     * Channel button texts in channel order, so CHANNELS[c] is the button for paint channel c.
     */
    private static final String[] CHANNELS = {"0 – FF15 (BG)", "1 – FF14 (AUX1)", "2 – FF14 (AUX0)", "3 – FF16 (MC1)"};
    /**
     * Background of the selected channel button; the tests compare against it to tell which button
     * is active.
     */
    private static final Color ACTIVE = new Color(140, 200, 140);

    private DFLIEditor ed;
    private PictureInfo pic;
    private EditorCanvas canvas;
    /**
     * Key events are dispatched to the root pane, where the shortcuts are expected to be handled.
     */
    private Component keys;

    @BeforeEach
    void open() {
        // A fresh window per test, so undo counts start at zero. pic and canvas are the editor's
        // own private fields, read by reflection, so changes made to them are changes to the
        // editor's state.
        ed = Ui.open();
        pic = Ui.pic(ed);
        canvas = Ui.canvas(ed);
        keys = ed.getRootPane();
    }

    @AfterEach
    void close() {
        // Disposes any dialog still showing before the editor itself, so a failed test leaves no
        // modal window behind for the next one.
        Ui.close(ed);
    }

    private void channel(int c) {
        Ui.click(ed, CHANNELS[c]);
    }

    private JSlider slider(int max) {
        // The two sliders are told apart by their maximum: 199 for the rasterline, 800 for the
        // zoom.
        return Ui.find(ed, JSlider.class, s -> s.getMaximum() == max);
    }

    private String status() {
        // The status line is the label starting with that text, read on the event thread.
        return Ui.get(() -> Ui.find(ed, JLabel.class, l -> l.getText().startsWith("Curent")).getText());
    }

    @Test
    void paintsChannelBrushOverrideCycleAndLineLock() {
        // Channel 3 with the default brush sets one pixel to value 3, and each stroke adds one
        // undo step.
        channel(3);
        Ui.stroke(ed, 10, 20, 0, BUTTON1);
        assertEquals(3, pic.getPixel2bpp(10, 20));
        assertEquals("Undo × 1", Ui.undoText(ed));

        // Brush 4 covers x-2..x+1, y-2..y+1, clipped at the left edge.
        Ui.edt(() -> canvas.setBrushSize(4));
        Ui.stroke(ed, 0, 50, 0, BUTTON1);
        for (int y = 48; y <= 51; y++) {
            assertEquals(3, pic.getPixel2bpp(0, y));
            assertEquals(3, pic.getPixel2bpp(1, y));
            assertEquals(0, pic.getPixel2bpp(2, y));
        }
        assertEquals(0, pic.getPixel2bpp(0, 47));
        assertEquals(0, pic.getPixel2bpp(0, 52));
        assertEquals("Undo × 2", Ui.undoText(ed));

        Ui.edt(() -> {
            canvas.setBrushSize(1);
            // Brush back to one pixel and $45 set as channel 2's colour, while the selected
            // channel is still 3.
            pic.setColmapPaintIndex2(0x45);
        });
        // Holding 2 paints with channel 2 for this stroke only. The pixel gets value 2 and $45
        // lands in AUX0 of its whole 4×2 block, so (43, 61) carries it while AUX1 stays 0.
        Ui.key(keys, KeyEvent.KEY_PRESSED, KeyEvent.VK_2, '2', 0);
        Ui.stroke(ed, 40, 60, 0, BUTTON1);
        Ui.key(keys, KeyEvent.KEY_RELEASED, KeyEvent.VK_2, '2', 0);
        assertEquals(2, pic.getPixel2bpp(40, 60));
        assertEquals(0x45, pic.getAuxColorsAt(43, 61)[0]);
        assertEquals(0, pic.getAuxColorsAt(43, 61)[1]);
        assertEquals("Undo × 3", Ui.undoText(ed));

        // A right-click cycles the pixel value instead of painting the channel: from 0, the four
        // clicks read 1, 2, 3 and back to 0.
        int[] seen = new int[4];
        for (int i = 0; i < 4; i++) {
            Ui.stroke(ed, 100, 100, 0, BUTTON3);
            seen[i] = pic.getPixel2bpp(100, 100);
        }
        assertArrayEquals(new int[] {1, 2, 3, 0}, seen);

        // P held: the drag stays on the first column.
        Ui.key(keys, KeyEvent.KEY_PRESSED, KeyEvent.VK_P, 'p', 0);
        // Press, drag and release run in one event-thread task; the release carries no button
        // mask, as a real one would.
        Ui.edt(() -> {
            Point a = Ui.at(canvas, pic, 20, 30);
            Point b = Ui.at(canvas, pic, 25, 40);
            Ui.mouse(canvas, MouseEvent.MOUSE_PRESSED, a.x, a.y, MouseEvent.BUTTON1_DOWN_MASK, BUTTON1);
            Ui.mouse(canvas, MouseEvent.MOUSE_DRAGGED, b.x, b.y, MouseEvent.BUTTON1_DOWN_MASK, MouseEvent.NOBUTTON);
            Ui.mouse(canvas, MouseEvent.MOUSE_RELEASED, b.x, b.y, 0, BUTTON1);
        });
        Ui.key(keys, KeyEvent.KEY_RELEASED, KeyEvent.VK_P, 'p', 0);
        assertEquals(3, pic.getPixel2bpp(20, 40));
        assertEquals(0, pic.getPixel2bpp(25, 40));
    }

    @Test
    void altClickPicksChannelColourAndLineWithoutPaintOrUndo() {
        // Paints (50, 37) with channel 2 and colour $5A, then resets the colour and selects
        // channel 0, so the Alt-click below must restore all three from the pixel.
        channel(2);
        Ui.edt(() -> pic.setColmapPaintIndex2(0x5A));
        Ui.stroke(ed, 50, 37, 0, BUTTON1);
        Ui.edt(() -> pic.setColmapPaintIndex2(0));
        channel(0);
        byte[] before = Ui.get(() -> Ui.state(pic));

        Ui.stroke(ed, 50, 37, MouseEvent.ALT_DOWN_MASK, BUTTON1);
        assertEquals(2, pic.getCurrentPaint());
        assertEquals(0x5A, pic.getColmapPaintIndex2());
        assertEquals(37, pic.getCurY());
        assertEquals(37, Ui.get(() -> slider(199).getValue()));
        assertEquals(ACTIVE, Ui.button(ed, CHANNELS[2]).getBackground());
        assertFalse(ACTIVE.equals(Ui.button(ed, CHANNELS[0]).getBackground()));
        assertEquals("Undo × 1", Ui.undoText(ed));
        assertArrayEquals(before, Ui.get(() -> Ui.state(pic)));

        // An Alt-press outside the picture is ignored: line, channel and picture keep their
        // values.
        Ui.edt(() -> Ui.mouse(canvas, MouseEvent.MOUSE_PRESSED, -5, -5,
                MouseEvent.ALT_DOWN_MASK | MouseEvent.BUTTON1_DOWN_MASK, BUTTON1));
        assertEquals(37, pic.getCurY());
        assertEquals(2, pic.getCurrentPaint());
        assertArrayEquals(before, Ui.get(() -> Ui.state(pic)));
    }

    /** Ctrl+clicks pixel (13, 7), ticks AUX0, picks $45 and closes the dialog with the button. */
    private JDialog recolorAux0(String closeWith) {
        // Ctrl+click opens a modal dialog, so it is queued with later instead of being waited on,
        // and dialog() then polls for the window.
        Ui.later(() -> {
            Point p = Ui.at(canvas, pic, 13, 7);
            Ui.mouse(canvas, MouseEvent.MOUSE_PRESSED, p.x, p.y,
                    MouseEvent.CTRL_DOWN_MASK | MouseEvent.BUTTON1_DOWN_MASK, BUTTON1);
        });
        JDialog d = Ui.dialog("Recolor actual 4×2 colorblock");
        // The first checkbox in the dialog is the AUX0 one, and the first swatch sets its colour.
        Ui.edt(() -> Ui.all(d, JCheckBox.class, c -> true).get(0).doClick());
        Ui.pick(Ui.named(d, "Swatch").get(0), 0x45);
        Ui.click(d, closeWith);
        return d;
    }

    @Test
    void ctrlClickRecolorsTheAlignedBlockOnApplyOnly() {
        byte[] before = Ui.get(() -> Ui.state(pic));
        JDialog d = recolorAux0("Cancel");
        Ui.find(d, JLabel.class, l -> l.getText().equals("Recolor 4×2 block at X=12–15  Y=6–7"));
        assertArrayEquals(before, Ui.get(() -> Ui.state(pic)));
        assertEquals("Undo × 0", Ui.undoText(ed));

        recolorAux0("Apply");
        for (int y = 6; y <= 7; y++) {
            for (int x = 12; x <= 15; x++) assertEquals(0x45, pic.getAuxColorsAt(x, y)[0]);
        }
        assertEquals(0, pic.getAuxColorsAt(16, 6)[0]);
        assertEquals(0, pic.getAuxColorsAt(11, 7)[0]);
        assertEquals(0, pic.getAuxColorsAt(12, 8)[0]);
        assertEquals(0, pic.getAuxColorsAt(12, 6)[1]);
        assertEquals("Undo × 1", Ui.undoText(ed));
    }

    private void clickCell(PalettePanel pal, int index, int button) {
        // Palette cells run 16 to a row on a 42 by 39 step, and half a step is added to land
        // inside a cell. For example, index $25 (column 5, row 2) is clicked at (231, 97).
        Ui.edt(() -> Ui.mouse(pal, MouseEvent.MOUSE_CLICKED, (index % 16) * 42 + 21, (index / 16) * 39 + 19, 0, button));
    }

    @Test
    void paletteClickSetsTheChannelColourAndRightClickSetsFF16() {
        PalettePanel pal = Ui.find(ed, PalettePanel.class, p -> true);
        Ui.edt(() -> slider(199).setValue(5));
        for (int c = 0; c < 4; c++) {
            channel(c);
            clickCell(pal, 0x20 + c, BUTTON1);
        }
        assertEquals(0x20, pic.getFF15Line()[5]);
        assertEquals(0x21, pic.getColmapPaintIndex3());
        assertEquals(0x22, pic.getColmapPaintIndex2());
        assertEquals(0x23, pic.getFF16Line()[5]);
        assertEquals(0, pic.getFF15Line()[4]);

        channel(1);
        // A right click sets the FF16 entry of the current line even with channel 1 selected, and
        // leaves channel 1's colour alone.
        clickCell(pal, 0x47, BUTTON3);
        assertEquals(0x47, pic.getFF16Line()[5]);
        assertEquals(0x21, pic.getColmapPaintIndex3());

        // (215, 83) falls in column 5, row 2, so the tooltip names index 2 × 16 + 5 = $25.
        Ui.edt(() -> Ui.mouse(pal, MouseEvent.MOUSE_MOVED, 5 * 42 + 5, 2 * 39 + 5, 0, MouseEvent.NOBUTTON));
        assertEquals("$25", pal.getToolTipText());
    }

    @Test
    void channelButtonSelectsAndHighlightsOnlyItself() {
        // The out-of-order selection shows that only the clicked button is highlighted, whichever
        // was active before.
        for (int c : new int[] {2, 0, 3, 1}) {
            channel(c);
            assertEquals(c, pic.getCurrentPaint());
            for (int i = 0; i < 4; i++) {
                assertEquals(i == c, ACTIVE.equals(Ui.button(ed, CHANNELS[i]).getBackground()), CHANNELS[i]);
            }
        }
    }

    @Test
    void undoRevertsUpToThreeStrokes() {
        // Four strokes on different pixels, but the count reads Undo × 3, so only three steps are
        // kept and the first stroke cannot be undone.
        channel(3);
        Ui.stroke(ed, 1, 1, 0, BUTTON1);
        byte[] afterFirst = Ui.get(() -> Ui.state(pic));
        for (int i = 2; i <= 4; i++) Ui.stroke(ed, i, i, 0, BUTTON1);
        // Each click undoes one stroke and lowers the count in the button text, so the text to
        // click is rebuilt each round.
        for (int left = 3; left > 0; left--) {
            assertEquals("Undo × " + left, Ui.undoText(ed));
            Ui.click(ed, "Undo × " + left);
        }
        assertFalse(Ui.button(ed, "Undo × 0").isEnabled());
        assertArrayEquals(afterFirst, Ui.get(() -> Ui.state(pic)));
    }

    private int[] render() {
        return Ui.get(() -> {
            // Paints the canvas into an off-screen image on the event thread and returns its
            // pixels, so a view toggle shows up as a difference between two renders.
            BufferedImage img = new BufferedImage(canvas.getWidth(), canvas.getHeight(), BufferedImage.TYPE_INT_RGB);
            canvas.paint(img.getGraphics());
            return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
        });
    }

    private void wheelUp() {
        // One wheel notch with rotation -1 at canvas point (10, 10), which the zoom handling
        // treats as zooming in.
        Ui.edt(() -> canvas.dispatchEvent(new MouseWheelEvent(canvas, MouseEvent.MOUSE_WHEEL,
                System.currentTimeMillis(), 0, 10, 10, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1)));
    }

    @Test
    void viewControlsMoveCurYZoomToggleAndFillPointer() {
        Ui.type(keys, KeyEvent.VK_UP, KeyEvent.CHAR_UNDEFINED, 0);
        assertEquals(0, pic.getCurY());
        Ui.type(keys, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED, 0);
        assertEquals(10, pic.getCurY());
        for (int i = 0; i < 20; i++) Ui.type(keys, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED, 0);
        assertEquals(199, pic.getCurY());
        Ui.edt(() -> slider(199).setValue(42));
        assertEquals(42, pic.getCurY());

        // H toggles the heatmap: the first press shows Heatmap=0, the second turns it off.
        Ui.type(keys, KeyEvent.VK_H, 'h', 0);
        assertTrue(status().endsWith("Heatmap=0"), status());
        Ui.type(keys, KeyEvent.VK_H, 'h', 0);
        assertTrue(status().endsWith("Heatmap=off"), status());
        // Caps Lock and D each change what the canvas draws, seen as a different render.
        for (int code : new int[] {KeyEvent.VK_CAPS_LOCK, KeyEvent.VK_D}) {
            int[] before = render();
            Ui.type(keys, code, KeyEvent.CHAR_UNDEFINED, 0);
            assertFalse(Arrays.equals(before, render()), "grid toggle " + code);
        }

        Ui.edt(() -> {
            pic.setPixel2bpp(13, 7, 2);
            pic.setAuxColorAt(13, 7, 0, 0x5A);
            Point p = Ui.at(canvas, pic, 13, 7);
            Ui.mouse(canvas, MouseEvent.MOUSE_MOVED, p.x, p.y, 0, MouseEvent.NOBUTTON);
        });
        for (String t : new String[] {"Actual X: 013", "Actual Y: 007", "DFLI Row: 06", "DFLI Column: 03", "Hex: $5A",
                "2 – FF14 AUX0"}) {
            Ui.find(ed, JLabel.class, l -> l.getText().equals(t));
        }
        Ui.edt(() -> Ui.mouse(canvas, MouseEvent.MOUSE_MOVED, -1, -1, 0, MouseEvent.NOBUTTON));
        Ui.find(ed, JLabel.class, l -> l.getText().equals("Actual X: ---"));

        wheelUp();
        // One notch raises the zoom to 225%, and the zoom slider follows.
        assertTrue(status().contains("Zoom=225%"), status());
        assertEquals(225, Ui.get(() -> slider(800).getValue()));
        // From 775, two notches would pass 800; zoom and slider both stop at 800.
        Ui.edt(() -> slider(800).setValue(775));
        wheelUp();
        wheelUp();
        assertEquals(800, pic.getZoomPercent());
        assertEquals(800, Ui.get(() -> slider(800).getValue()));
    }
}
