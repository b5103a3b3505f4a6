package com.lanritor.tivo.bananas.hd;

import com.tivo.hme.bananas.BKeyboard;
import com.tivo.hme.bananas.BView;

import java.awt.Point;

/**
 * The standard keyboard at high-definition size: twice the standard-definition width and height.
 */
public class HDKeyboard extends BKeyboard {

    public HDKeyboard(BView parent, int x, int y, int width, int height, Keyboard keys,
                      boolean tips, int textEntryWidth, boolean visible) {
        super(parent, x, y, width, height, keys, tips, textEntryWidth, visible);
    }

    /**
     * The standard-definition size doubled; textEntryWidth is an HD width (-1 for the default).
     */
    public static Point getKeyboardSize(Keyboard keys, boolean tips, int textEntryWidth) {
        Point p = BKeyboard.getKeyboardSize(keys, tips, textEntryWidth / 2);
        return new Point(p.x * 2, p.y * 2);
    }
}
