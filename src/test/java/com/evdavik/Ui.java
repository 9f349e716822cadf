package com.evdavik;

import com.evdavik.model.PictureInfo;
import com.evdavik.ui.EditorCanvas;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Drives the real editor windows on the event thread for the tests. */
final class Ui {
    private Ui() {}

    static <T> T get(Callable<T> c) {
        Object[] out = new Object[1];
        try {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    out[0] = c.call();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    static void edt(Runnable r) {
        get(() -> { r.run(); return null; });
    }

    /** Runs r later, for actions that block in a modal dialog. */
    static void later(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    static DFLIEditor open() {
        return get(() -> {
            DFLIEditor ed = new DFLIEditor();
            ed.setVisible(true);
            return ed;
        });
    }

    static void close(DFLIEditor ed) {
        edt(() -> {
            for (Window w : Window.getWindows()) if (w != ed && w.isShowing()) w.dispose();
            ed.dispose();
        });
    }

    static PictureInfo pic(DFLIEditor ed) { return field(ed, "pic"); }
    static EditorCanvas canvas(DFLIEditor ed) { return field(ed, "canvas"); }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            var f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Every component of the type under root, in tree order. */
    static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> p) {
        List<T> out = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && p.test(type.cast(c))) out.add(type.cast(c));
            if (c instanceof Container) out.addAll(all((Container) c, type, p));
        }
        return out;
    }

    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> p) {
        List<T> l = all(root, type, p);
        if (l.isEmpty()) throw new AssertionError("not found: " + type.getSimpleName());
        return l.get(0);
    }

    static AbstractButton button(Container root, String text) {
        return find(root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    /** Components of a private nested class, by its simple name. */
    static List<Component> named(Container root, String simpleName) {
        return all(root, Component.class, c -> c.getClass().getSimpleName().equals(simpleName));
    }

    /** Waits for a showing dialog with this title. */
    static JDialog dialog(String title) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            JDialog d = get(() -> {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog && w.isShowing() && title.equals(((Dialog) w).getTitle())) {
                        return (JDialog) w;
                    }
                }
                return null;
            });
            if (d != null) return d;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        throw new AssertionError("no dialog: " + title);
    }

    /** Clicks a button; when it closes a dialog, the code after that dialog finishes too. */
    static void click(Container root, String text) {
        edt(() -> button(root, text).doClick());
        edt(() -> {});
    }

    /** Answers the file chooser in the dialog with this title and lets the caller's action finish. */
    static void choose(String title, File f) {
        JFileChooser ch = find(dialog(title), JFileChooser.class, c -> true);
        edt(() -> {
            ch.setSelectedFile(f);
            ch.approveSelection();
        });
        edt(() -> {});
    }

    /** Reads and closes the option pane in the dialog with this title. */
    static String message(String title) {
        JDialog d = dialog(title);
        String msg = String.valueOf(find(d, JOptionPane.class, p -> true).getMessage());
        click(d, "OK");
        return msg;
    }

    /** Opens the modal dialog behind a main-window button. */
    static JDialog openFrom(DFLIEditor ed, String buttonText, String title) {
        AbstractButton b = get(() -> button(ed, buttonText));
        later(b::doClick);
        return dialog(title);
    }

    /** Imports a file through Import PRG… and the entry's file chooser. */
    static void importVia(DFLIEditor ed, String entry, String chooserTitle, File f) {
        JDialog d = openFrom(ed, "Import PRG…", "Import PRG");
        AbstractButton b = button(d, entry);
        later(b::doClick);
        choose(chooserTitle, f);
    }

    /** Clicks a swatch and picks a palette index in the chooser it opens. */
    static void pick(Component swatch, int index) {
        later(() -> mouse(swatch, MouseEvent.MOUSE_CLICKED, 2, 2, 0, MouseEvent.BUTTON1));
        JDialog d = dialog("Choose Plus/4 color");
        Component cell = find(d, javax.swing.JPanel.class,
                p -> p.getToolTipText() != null && p.getToolTipText().startsWith("#" + index + " "));
        edt(() -> mouse(cell, MouseEvent.MOUSE_CLICKED, 2, 2, 0, MouseEvent.BUTTON1));
    }

    static void mouse(Component c, int id, int x, int y, int modifiersEx, int button) {
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiersEx, x, y, 1, false, button));
    }

    /** Canvas point at the centre of logical pixel (x, y), laid out as the canvas draws it. */
    static Point at(EditorCanvas c, PictureInfo pic, int x, int y) {
        double base = pic.getZoomPercent() / 100.0;
        int offX = (c.getWidth() - (int) Math.floor(320 * base)) / 2;
        int offY = (c.getHeight() - (int) Math.floor(200 * base)) / 2;
        return new Point(offX + (int) ((x + 0.5) * 2 * base), offY + (int) ((y + 0.5) * base));
    }

    /** A left (or right) press and release at a logical pixel. */
    static void stroke(DFLIEditor ed, int x, int y, int modifiersEx, int button) {
        edt(() -> {
            EditorCanvas c = canvas(ed);
            Point p = at(c, pic(ed), x, y);
            int down = button == MouseEvent.BUTTON1 ? MouseEvent.BUTTON1_DOWN_MASK : MouseEvent.BUTTON3_DOWN_MASK;
            mouse(c, MouseEvent.MOUSE_PRESSED, p.x, p.y, modifiersEx | down, button);
            mouse(c, MouseEvent.MOUSE_RELEASED, p.x, p.y, modifiersEx, button);
        });
    }

    static void key(Component c, int id, int code, char ch, int modifiersEx) {
        edt(() -> c.dispatchEvent(new KeyEvent(c, id, System.currentTimeMillis(), modifiersEx,
                id == KeyEvent.KEY_TYPED ? KeyEvent.VK_UNDEFINED : code, ch)));
    }

    /** A whole key press: pressed, typed, released. */
    static void type(Component c, int code, char ch, int modifiersEx) {
        key(c, KeyEvent.KEY_PRESSED, code, ch, modifiersEx);
        if (ch != KeyEvent.CHAR_UNDEFINED) key(c, KeyEvent.KEY_TYPED, code, ch, modifiersEx);
        key(c, KeyEvent.KEY_RELEASED, code, ch, modifiersEx);
    }

    /** Pixels, FF15/FF16 lines and both aux colours of every pixel. */
    static byte[] state(PictureInfo p) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int y = 0; y < 200; y++) {
            out.write(p.getFF15Line()[y]);
            out.write(p.getFF16Line()[y]);
            for (int x = 0; x < 160; x++) {
                out.write(p.getPixel2bpp(x, y));
                out.write(p.getAuxColorsAt(x, y)[0]);
                out.write(p.getAuxColorsAt(x, y)[1]);
            }
        }
        return out.toByteArray();
    }

    static String undoText(DFLIEditor ed) {
        return get(() -> find(ed, JButton.class, b -> b.getText().startsWith("Undo")).getText());
    }
}
