/*
 * Checks that pictures survive the PRG writer and the importers, both called directly and through
 * the editor's Import and Export dialogs. fill() gives every pixel, line colour and aux colour a
 * known value, and the round trips compare full Ui.state snapshots. Hand-built files drive the
 * multicolor importers, and a too-short or unmarked file must end in an error dialog. The export
 * test checks bytes at fixed addresses, the assembler listing and the PNG written beside the PRG.
 */
package com.evdavik;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evdavik.io.PrgExporter;
import com.evdavik.io.PrgImporter;
import com.evdavik.model.PictureInfo;
import com.evdavik.model.Plus4Palette;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 13-15 and 17: PRG import and export. */
class PrgIoTest {
    /**
     * Button texts in the Import PRG dialog and the file chooser titles; the two multicolor
     * entries use their button text as the chooser title too.
     */
    private static final String DFLI = "Import PRG – Istvanv DFLI (main)";
    private static final String DFLI_CHOOSER = "Import DFLI PRG (istvanv layout)";
    private static final String BOTTICELLI = "Import PRG – Multi Botticelli (MC → DFLI)";
    private static final String ISTVANV_MC = "Import PRG – Istvanv Multicolor (MC → DFLI)";

    @TempDir
    Path dir;

    /** Known pixels, lines and aux colours; aux indices stay below $80, as the format keeps them. */
    private static PictureInfo fill(PictureInfo p) {
        // Pixel values run through 0–3 along each line, and aux colours change with x / 4 and y /
        // 2, so each 4×2 block gets its own pair. For example, block (0, 0) holds $11 and $42, and
        // block (4, 0) holds $16 and $45.
        for (int y = 0; y < 200; y++) {
            p.getFF15Line()[y] = (byte) (y % 128);
            p.getFF16Line()[y] = (byte) (127 - y % 128);
            for (int x = 0; x < 160; x++) {
                p.setPixel2bpp(x, y, (x + y) % 4);
                p.setAuxColorAt(x, y, 0, (x / 4 * 5 + y / 2 + 0x11) % 128);
                p.setAuxColorAt(x, y, 1, (x / 4 * 3 + y / 2 + 0x42) % 128);
            }
        }
        return p;
    }

    private File file(String name, byte[] data) throws IOException {
        // Writes raw bytes into the temp folder and returns the file for an importer.
        return Files.write(dir.resolve(name), data).toFile();
    }

    @Test
    void directWriterRoundTripsThroughTheDfliImporter() throws IOException {
        // Writer and importer are called directly, with no window open.
        PictureInfo p = fill(new PictureInfo(320, 200));
        File f = dir.resolve("direct.prg").toFile();
        PrgExporter.exportPRG(p, f);
        byte[] b = Files.readAllBytes(f.toPath());
        // 20482 bytes are a two-byte load address followed by 20480 bytes of data; the bytes $01,
        // $10 read little-endian as $1001.
        assertEquals(20482, b.length);
        assertEquals(0x01, b[0]);
        assertEquals(0x10, b[1]);
        PictureInfo q = new PictureInfo(320, 200);
        PrgImporter.importPRG(q, f);
        assertArrayEquals(Ui.state(p), Ui.state(q));
    }

    @Test
    void dfliImportReplacesThePictureAndEmptiesUndo() throws IOException {
        DFLIEditor ed = Ui.open();
        try {
            PictureInfo pic = Ui.pic(ed);
            Ui.click(ed, "3 – FF16 (MC1)");
            // Two strokes fill the undo history, so the import can be seen emptying it.
            Ui.stroke(ed, 0, 0, 0, MouseEvent.BUTTON1);
            Ui.stroke(ed, 9, 9, 0, MouseEvent.BUTTON1);
            File f = dir.resolve("pic.prg").toFile();
            PrgExporter.exportPRG(fill(new PictureInfo(320, 200)), f);

            Ui.importVia(ed, DFLI, DFLI_CHOOSER, f);
            assertEquals("Import OK:\npic.prg", Ui.message("Message"));
            byte[] imported = Ui.get(() -> Ui.state(pic));
            assertArrayEquals(Ui.state(fill(new PictureInfo(320, 200))), imported);
            // After the import, undo is empty; a new stroke can be undone, but only back to the
            // imported picture.
            assertFalse(Ui.button(ed, "Undo × 0").isEnabled());
            Ui.stroke(ed, 0, 0, 0, MouseEvent.BUTTON1);
            assertEquals("Undo × 1", Ui.undoText(ed));
            Ui.click(ed, "Undo × 1");
            assertArrayEquals(imported, Ui.get(() -> Ui.state(pic)));
            assertFalse(Ui.button(ed, "Undo × 0").isEnabled());

            // A file with the right load address but only $0A00 bytes must end in an error dialog.
            byte[] tooShort = new byte[0x0A00];
            tooShort[0] = 0x01;
            tooShort[1] = 0x10;
            Ui.importVia(ed, DFLI, DFLI_CHOOSER, file("short.prg", tooShort));
            String msg = Ui.message("Error");
            assertTrue(msg.startsWith("Import error: "), msg);
        } finally {
            Ui.close(ed);
        }
    }

    @Test
    void multicolorImportSwapsBackgroundsAndCrossesAuxNibbles() throws IOException {
        // Buffer for addresses $7800–$9F3F behind the load address $7800 (low byte 0, high byte
        // $78). o maps an address to its index, so prg[o + 0x7BFA] is address $7BFA.
        byte[] prg = new byte[2 + 0x9F40 - 0x7800];
        prg[1] = 0x78;
        int o = 2 - 0x7800;
        // "MULT" at $7BFA marks the file for the importers.
        System.arraycopy("MULT".getBytes(), 0, prg, o + 0x7BFA, 4);
        // $71 and $23 come back nibble-swapped: $17 in every FF16 entry and $32 in every FF15
        // entry.
        prg[o + 0x7BFE] = 0x71;
        prg[o + 0x7BFF] = 0x23;
        prg[o + 0x7800] = 0x53;
        prg[o + 0x7C00] = 0x2A;
        prg[o + 0x8000] = 0x1B;
        File f = file("mc.prg", prg);
        // Changed after f is written, so only bad.prg lacks the marker.
        prg[o + 0x7BFA] = 'X';
        File bad = file("bad.prg", prg);

        DFLIEditor ed = Ui.open();
        try {
            PictureInfo pic = Ui.pic(ed);
            Ui.importVia(ed, BOTTICELLI, BOTTICELLI, f);
            for (int y = 0; y < 200; y++) {
                assertEquals(0x32, pic.getFF15Line()[y]);
                assertEquals(0x17, pic.getFF16Line()[y]);
            }
            for (int x = 0; x < 4; x++) {
                assertEquals(x, pic.getPixel2bpp(x, 0));
                for (int y = 0; y < 8; y++) assertArrayEquals(new int[] {0x5A, 0x32}, pic.getAuxColorsAt(x, y));
            }
            assertArrayEquals(new int[] {0, 0}, pic.getAuxColorsAt(4, 0));
            byte[] first = Ui.get(() -> Ui.state(pic));

            // Spoils two values, then imports the same file with the other multicolor entry, which
            // must rebuild the identical picture.
            Ui.edt(() -> {
                pic.getFF15Line()[0] = 0;
                pic.setPixel2bpp(0, 0, 3);
            });
            Ui.importVia(ed, ISTVANV_MC, ISTVANV_MC, f);
            assertArrayEquals(first, Ui.get(() -> Ui.state(pic)));

            // A file without the marker is refused with an error and leaves the picture as it was.
            Ui.importVia(ed, BOTTICELLI, BOTTICELLI, bad);
            String msg = Ui.message("Import error");
            assertTrue(msg.startsWith("Failed to import Multi Botticelli PRG"), msg);
            assertArrayEquals(first, Ui.get(() -> Ui.state(pic)));
        } finally {
            Ui.close(ed);
        }
    }

    @Test
    void exportWritesPrgAsmAndPngThatImportBack() throws IOException {
        DFLIEditor ed = Ui.open();
        try {
            PictureInfo pic = Ui.pic(ed);
            // fill() runs on the editor's own picture on the event thread; the snapshot is what
            // the exported PRG must bring back.
            byte[] painted = Ui.get(() -> Ui.state(fill(pic)));
            File prg = dir.resolve("NAME.prg").toFile();
            String title = "Save as PRG (.ASM and .PNG will be created alongside)";
            Ui.openFrom(ed, "Export PRG+ASM+PNG", title);
            Ui.choose(title, prg);
            assertEquals("Export OK:\nNAME.prg\nNAME.asm\n+ 320x200 PNG Bitmap", Ui.message("Message"));

            byte[] b = Files.readAllBytes(prg.toPath());
            assertEquals(20482, b.length);
            assertEquals(0x01, b[0]);
            assertEquals(0x10, b[1]);
            int o = 2 - 0x1001;
            assertEquals(7, b[o + 0x1A07]);
            assertEquals(120, b[o + 0x1B07]);
            assertEquals(0x1B, b[o + 0x20C0]);
            assertEquals(0x14, b[o + 0x4018]);
            assertEquals(0x21, b[o + 0x4418]);

            String asm = Files.readString(dir.resolve("NAME.asm"));
            // The listing has a label line for each table, and the FF15 data begin with the first
            // eight line values.
            for (String label : new String[] {"FF15", "FF16", "Bitmap", "FF14_1_LUMA", "FF14_1_CHROMA", "FF14_2_LUMA",
                    "FF14_2_CHROMA", "FF14_3_LUMA", "FF14_3_CHROMA", "FF14_4_LUMA", "FF14_4_CHROMA"}) {
                assertTrue(asm.contains("\n" + label + "_datas\n"), label);
            }
            assertTrue(asm.contains("FF15_datas\nBYTE $00,$01,$02,$03,$04,$05,$06,$07\n"));
            // Every BYTE line carries at most eight values.
            asm.lines().filter(l -> l.startsWith("BYTE ")).forEach(l -> assertTrue(l.split(",").length <= 8, l));

            // The PNG is 320×200, and each logical pixel covers two PNG pixels across, so logical
            // x 1 starts at PNG x 2.
            BufferedImage png = ImageIO.read(dir.resolve("NAME.png").toFile());
            assertEquals(320, png.getWidth());
            assertEquals(200, png.getHeight());
            // Pixel (1, 0) holds 1, which shows AUX1 of its block.
            assertEquals(Plus4Palette.getColor(pic.getAuxColorsAt(1, 0)[1]).getRGB(), png.getRGB(2, 0));

            // Spoils a pixel, then re-imports the exported PRG, which must restore the painted
            // picture exactly.
            Ui.edt(() -> pic.setPixel2bpp(0, 0, 3));
            Ui.importVia(ed, DFLI, DFLI_CHOOSER, prg);
            Ui.message("Message");
            assertArrayEquals(painted, Ui.get(() -> Ui.state(pic)));
        } finally {
            Ui.close(ed);
        }
    }
}
