/*
 * Offers the four paint channels as grouped radio buttons; picking one stores it in the picture
 * and notifies the optional listener. The initial selection is read from pic once, at
 * construction.
 */
package com.evdavik.ui;

import com.evdavik.model.PictureInfo;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/** Auswahl Paint-Kanal (0..3) */
public class PaintColorPanel extends JPanel {

    public interface Listener {
        void onPaintColorChanged(int index);
    }

    private final JRadioButton[] radios = new JRadioButton[4];

    public PaintColorPanel(PictureInfo pic, Listener listener) {
        // Zero rows with four columns puts the four buttons in one row.
        setLayout(new GridLayout(0, 4, 6, 6));
        setBorder(BorderFactory.createTitledBorder("Paint channel (0..3)"));

        ButtonGroup group = new ButtonGroup();
        String[] labels = {"0 (FF15/bg)", "1 (FF14 aux1)", "2 (FF14 aux0)", "3 (FF16/mc1)"};
        for (int i = 0; i < 4; i++) {
            final int idx = i;
            radios[i] = new JRadioButton(labels[i]);
            // If pic's channel lies outside 0..3, no radio starts selected.
            if (i == pic.getCurrentPaint()) radios[i].setSelected(true);
            radios[i].addActionListener(e -> {
                pic.setCurrentPaint(idx);
                if (listener != null) listener.onPaintColorChanged(idx);
            });
            group.add(radios[i]);
            add(radios[i]);
        }
    }

    /**
     * Only moves the visible selection: setSelected fires no action event, so pic and the listener
     * stay untouched. Out-of-range values are ignored.
     */
    public void setSelected(int idx) {
        if (idx >= 0 && idx < radios.length) radios[idx].setSelected(true);
    }
}
