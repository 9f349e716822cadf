/*
 * Shows four buttons for paint channels 0 to 3. A click stores the channel in the picture via
 * setCurrentPaint, re-highlights, then passes the channel to onChange. The highlight is always
 * read back from pic rather than from the click, so refreshButtons also brings the panel back in
 * line after other code changes the channel.
 */
package com.evdavik.ui;

import com.evdavik.model.PictureInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.function.IntConsumer;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Panel mit vier großen, gut sichtbaren Buttons, die den aktuellen Paint-Kanal
 * visuell anzeigen und setzen.
 */
public class PaintChannelPanel extends JPanel {

    private final PictureInfo pic;
    private final JButton[] btns = new JButton[4];
    private final IntConsumer onChange;

    /**
     * Array position is the channel number.
     */
    private static final String[] LABELS = {
            "0 \u2013 FF15 (BG)",
            "1 \u2013 FF14 (AUX1)",
            "2 \u2013 FF14 (AUX0)",
            "3 \u2013 FF16 (MC1)"
    };

    public PaintChannelPanel(PictureInfo pic, IntConsumer onChange) {
        super(new GridLayout(2, 2, 8, 8));
        this.pic = pic;
        this.onChange = onChange;

        for (int i = 0; i < 4; i++) {
            // Copies the loop counter so each button's listener keeps its own channel.
            final int channel = i; // WICHTIG: nur finale Variablen im Lambda
            JButton b = new JButton(LABELS[i]);
            b.setFocusPainted(false);
            b.setFont(b.getFont().deriveFont(Font.BOLD, 14f));
            b.setPreferredSize(new Dimension(240, 40));

            b.addActionListener(e -> {
                pic.setCurrentPaint(channel);
                refreshButtons();
                if (onChange != null) onChange.accept(channel);
            });
            btns[i] = b;
            add(b);
        }
        // The initial highlight reflects whatever channel pic already holds.
        refreshButtons();
    }

    /**
     * Highlights pic's current channel; the editor also calls it on every refresh.
     */
    public void refreshButtons() {
        // Every call resets all four buttons, so only the one matching the current channel is
        // green; an out-of-range channel leaves all grey.
        int cur = pic.getCurrentPaint();
        for (int i = 0; i < 4; i++) {
            boolean active = (i == cur);
            btns[i].setBackground(active ? new Color(140, 200, 140) : new Color(200, 200, 200));
            btns[i].setForeground(Color.BLACK);
            btns[i].setEnabled(true);
            btns[i].setText(LABELS[i]);
        }
    }
}
