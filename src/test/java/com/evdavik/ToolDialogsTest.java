/*
 * Opens each tool dialog from its main-window button. The tests check that Cancel or No leave the
 * picture and the undo count alone, while Apply or Yes change only the chosen maps and add one
 * undo step. The dialogs are modal, so Ui.openFrom clicks the button later and waits for the
 * window, and swatches are set through the colour chooser with Ui.pick. allIndices scans every
 * FF15, FF16 and aux index so the colour filter results can be checked over the whole picture.
 */
package com.evdavik;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdavik.model.PictureInfo;
import com.evdavik.ui.EditorCanvas;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.function.IntPredicate;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 8-12: the Tools buttons and their dialogs. */
class ToolDialogsTest {
    private DFLIEditor ed;
    private PictureInfo pic;

    @BeforeEach
    void open() {
        ed = Ui.open();
        pic = Ui.pic(ed);
    }

    @AfterEach
    void close() {
        Ui.close(ed);
    }

    /**
     * Snapshot of the whole picture, taken on the event thread.
     */
    private byte[] state() {
        return Ui.get(() -> Ui.state(pic));
    }

    @Test
    void clearYesWipesAndRefillAppliesOnlyTickedMaps() {
        // One pixel and one value in every map are set, so both the wipe and the selective refill
        // have something to change.
        Ui.edt(() -> {
            pic.setPixel2bpp(5, 5, 3);
            pic.getFF15Line()[7] = 0x12;
            pic.getFF16Line()[7] = 0x34;
            pic.setAuxColorAt(8, 8, 0, 0x55);
            pic.setAuxColorAt(8, 8, 1, 0x66);
        });
        byte[] painted = state();
        for (String b : new String[] {"No", "Cancel"}) {
            Ui.click(Ui.openFrom(ed, "Clear GFX or ReFill Colors", "Clear/Fill GFX"), b);
            assertArrayEquals(painted, state(), b);
            assertEquals("Undo × 0", Ui.undoText(ed));
        }

        // Yes resets every map: pixels and aux colours to 0, FF15 to 0 and FF16 to $71, as one
        // undo step.
        Ui.click(Ui.openFrom(ed, "Clear GFX or ReFill Colors", "Clear/Fill GFX"), "Yes");
        for (int y = 0; y < 200; y++) {
            assertEquals(0, pic.getFF15Line()[y]);
            assertEquals(0x71, pic.getFF16Line()[y]);
            for (int x = 0; x < 160; x++) {
                assertEquals(0, pic.getPixel2bpp(x, y));
                assertArrayEquals(new int[] {0, 0}, pic.getAuxColorsAt(x, y));
            }
        }
        assertEquals("Undo × 1", Ui.undoText(ed));

        // The pixel is painted again to show that the refill does not touch pixels.
        Ui.edt(() -> pic.setPixel2bpp(5, 5, 3));
        JDialog d = Ui.openFrom(ed, "Clear GFX or ReFill Colors", "Clear/Fill GFX");
        // Clicking AUX 1, AUX 0 and $FF16 leaves FF15 as the only map Apply fills, here with $32
        // on every line. FF16 stays $71 and AUX0 stays 0.
        Ui.click(d, "AUX 1");
        Ui.click(d, "AUX 0");
        Ui.click(d, "$FF16");
        Ui.pick(Ui.named(d, "Swatch").get(0), 0x32);
        Ui.click(d, "Apply");
        for (int y = 0; y < 200; y++) {
            assertEquals(0x32, pic.getFF15Line()[y]);
            assertEquals(0x71, pic.getFF16Line()[y]);
        }
        assertEquals(3, pic.getPixel2bpp(5, 5));
        assertEquals(0, pic.getAuxColorsAt(8, 8)[0]);
        assertEquals("Undo × 2", Ui.undoText(ed));
    }

    @Test
    void remapWritesThePickedRowColourAndTickedAuxPairOnApplyOnly() {
        Ui.edt(() -> {
            // FF15 entry y holds y, so the one changed line stands out.
            for (int y = 0; y < 200; y++) pic.getFF15Line()[y] = (byte) y;
        });
        byte[] before = state();
        JDialog d = Ui.openFrom(ed, "Remap Color Bands", "Remap Color Bands");
        // Swatch 10 × 42 is the FF15 swatch of row 10; picking a colour and then cancelling must
        // change nothing.
        Ui.pick(Ui.named(d, "Swatch").get(10 * 42), 0x45);
        Ui.click(d, "Cancel");
        assertArrayEquals(before, state());
        assertEquals("Undo × 0", Ui.undoText(ed));

        // Each row holds 42 swatches and boxes: FF15, FF16, then the 40 aux columns.
        JDialog d2 = Ui.openFrom(ed, "Remap Color Bands", "Remap Color Bands");
        List<Component> swatches = Ui.named(d2, "Swatch");
        List<JCheckBox> boxes = Ui.all(d2, JCheckBox.class, c -> true);
        Ui.pick(swatches.get(10 * 42), 0x45);
        // Index 12 × 42 + 2 + 5 is row 12, aux column 5: its box is ticked and its swatch set to
        // $66.
        Ui.edt(() -> boxes.get(12 * 42 + 2 + 5).doClick());
        Ui.pick(swatches.get(12 * 42 + 2 + 5), 0x66);
        Ui.click(d2, "Apply");
        for (int y = 0; y < 200; y++) assertEquals(y == 10 ? 0x45 : (byte) y, pic.getFF15Line()[y]);
        assertEquals(0x66, pic.getAuxColorsAt(20, 12)[0]);
        assertEquals(0x66, pic.getAuxColorsAt(23, 13)[0]);
        assertEquals(0, pic.getAuxColorsAt(20, 12)[1]);
        assertEquals(0, pic.getAuxColorsAt(24, 12)[0]);
        assertEquals(0, pic.getAuxColorsAt(20, 14)[0]);
        assertEquals(0, pic.getAuxColorsAt(20, 11)[0]);
        assertEquals("Undo × 1", Ui.undoText(ed));
    }

    @Test
    void brushSizeFromDialogAndPlusMinusKeys() {
        EditorCanvas canvas = Ui.canvas(ed);
        Component keys = ed.getRootPane();
        // The dialog sets 4, each form of + adds 2, and - takes 2 away: 4, 6, 8, 10, then 8.
        Ui.click(Ui.openFrom(ed, "Brush size: normal", "Brush size"), "Brush size: 4×4");
        assertEquals(4, canvas.getBrushSize());
        Ui.type(keys, KeyEvent.VK_ADD, '+', 0);
        assertEquals("Brush size: 6×6", Ui.button(ed, "Brush size: 6×6").getText());
        Ui.type(keys, KeyEvent.VK_EQUALS, '+', KeyEvent.SHIFT_DOWN_MASK);
        assertEquals("Brush size: 8×8", Ui.button(ed, "Brush size: 8×8").getText());
        Ui.type(keys, KeyEvent.VK_PLUS, '+', 0);
        assertEquals(10, canvas.getBrushSize());
        Ui.type(keys, KeyEvent.VK_MINUS, '-', 0);
        assertEquals(8, canvas.getBrushSize());

        // Size is held between 1 and 64: - at 1 and + at 64 leave it unchanged.
        Ui.edt(() -> canvas.setBrushSize(1));
        Ui.type(keys, KeyEvent.VK_SUBTRACT, '-', 0);
        assertEquals(1, canvas.getBrushSize());
        Ui.edt(() -> canvas.setBrushSize(64));
        Ui.type(keys, KeyEvent.VK_ADD, '+', 0);
        assertEquals(64, canvas.getBrushSize());
    }

    private boolean allIndices(IntPredicate p) {
        for (int y = 0; y < 200; y++) {
            // FF15 and FF16 entries are signed bytes, so they are masked to 0–255 before the test.
            if (!p.test(pic.getFF15Line()[y] & 0xFF) || !p.test(pic.getFF16Line()[y] & 0xFF)) return false;
            for (int x = 0; x < 160; x++) {
                if (!p.test(pic.getAuxColorsAt(x, y)[0]) || !p.test(pic.getAuxColorsAt(x, y)[1])) return false;
            }
        }
        return true;
    }

    private void filter(String mode) {
        JDialog d = Ui.openFrom(ed, "Color Filter", "Color Filter");
        Ui.click(d, mode);
        if (mode.equals("User Colors")) {
            // The ticked boxes are gathered first and then each clicked, so all of them end
            // unticked.
            Ui.edt(() -> Ui.all(d, JCheckBox.class, JCheckBox::isSelected).forEach(JCheckBox::doClick));
        }
        Ui.click(d, "Apply");
    }

    @Test
    void colourFilterRemapsEveryIndexOnApplyOnly() {
        // Indices are spread over 0–127 across lines and columns, so each filter has many colours
        // to map.
        Ui.edt(() -> {
            for (int y = 0; y < 200; y++) {
                pic.getFF15Line()[y] = (byte) (y % 128);
                pic.getFF16Line()[y] = (byte) (y * 7 % 128);
                for (int x = 0; x < 160; x++) {
                    pic.setAuxColorAt(x, y, 0, (x + y) % 128);
                    pic.setAuxColorAt(x, y, 1, (3 * x + y) % 128);
                }
            }
        });
        byte[] before = state();
        Ui.click(Ui.openFrom(ed, "Color Filter", "Color Filter"), "Cancel");
        assertArrayEquals(before, state());
        assertEquals("Undo × 0", Ui.undoText(ed));

        // With every box unticked the filter leaves the picture as it was, yet Apply still adds an
        // undo step.
        filter("User Colors");
        assertArrayEquals(before, state());
        assertEquals("Undo × 1", Ui.undoText(ed));

        filter("Grayscale");
        // Grayscale leaves only 0 or indices whose low nibble is 1, and more than just 0 and $71.
        assertTrue(allIndices(v -> v == 0 || v % 16 == 1));
        assertFalse(allIndices(v -> v == 0 || v == 0x71));
        assertEquals("Undo × 2", Ui.undoText(ed));

        // Black & White with Threshold leaves only 0 and $71.
        filter("Black & White with Threshold");
        assertTrue(allIndices(v -> v == 0 || v == 0x71));
    }

    @Test
    void helpAboutHasItsTabsAndCloses() {
        // The dialog has Help, Shortcuts and About tabs, and Close disposes it.
        JDialog d = Ui.openFrom(ed, "Help / About", "Help / About");
        JTabbedPane tabs = Ui.find(d, JTabbedPane.class, t -> true);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Help", tabs.getTitleAt(0));
        assertEquals("Shortcuts", tabs.getTitleAt(1));
        assertEquals("About", tabs.getTitleAt(2));
        Ui.click(d, "Close");
        assertFalse(d.isDisplayable());
    }
}
