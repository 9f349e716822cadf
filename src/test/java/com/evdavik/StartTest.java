/*
 * Opens the editor and checks on the event thread that the main window shows its buttons, two
 * sliders, labels, status text and menu, then checks that the palette maps two indices to the
 * expected colours.
 */
package com.evdavik;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdavik.model.Plus4Palette;

import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JSlider;

import org.junit.jupiter.api.Test;

/** Job 1: the editor starts with its main window. */
class StartTest {

    @Test
    void mainWindowHoldsItsPanelsAndRealPalette() {
        DFLIEditor ed = Ui.open();
        try {
            Ui.edt(() -> {
                assertTrue(ed.isShowing());
                // No undo steps exist at start.
                assertFalse(Ui.button(ed, "Undo × 0").isEnabled());
                for (String t : new String[] {"Clear GFX or ReFill Colors", "Remap Color Bands", "Brush size: normal",
                        "Color Filter", "Help / About", "Import PRG…", "Export PRG+ASM+PNG", "0 – FF15 (BG)",
                        "1 – FF14 (AUX1)", "2 – FF14 (AUX0)", "3 – FF16 (MC1)"}) {
                    assertTrue(Ui.button(ed, t).isShowing(), t);
                }
                // Exactly two sliders: rasterline and zoom.
                assertEquals(2, Ui.all(ed, JSlider.class, s -> true).size());
                Ui.find(ed, JLabel.class, l -> l.getText().equals("Rasterline Y: "));
                Ui.find(ed, JLabel.class, l -> l.getText().startsWith("Actual X: "));
                String status = Ui.find(ed, JLabel.class, l -> l.getText().startsWith("Curent")).getText();
                assertTrue(status.startsWith("Curent Rasterline Y=0  FF15=00  FF16=71"), status);
                assertEquals("Exit", ed.getJMenuBar().getMenu(0).getItem(0).getText());
            });
            // Palette lookups need no window and run outside the event thread.
            assertEquals(Color.WHITE, Plus4Palette.getColor(0x71));
            assertEquals(new Color(142, 53, 54), Plus4Palette.getColor(0x32));
        } finally {
            Ui.close(ed);
        }
    }
}
