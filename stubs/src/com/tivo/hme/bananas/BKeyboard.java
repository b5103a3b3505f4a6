package com.tivo.hme.bananas;

import java.awt.Point;

/**
 * Stand-in for the Bananas toolkit's on-screen keyboard: a grid of keys over a text entry whose
 * value the characters typed as key presses extend. Nothing is drawn; only its size is computed.
 */
public class BKeyboard extends BView {

    private static final int KEY_SIZE = 28;

    /** The keys of a keyboard, one string per row. */
    public static class Keyboard {
        final String[] rows;

        Keyboard(String... rows) {
            this.rows = rows;
        }
    }

    private String value = "";

    public BKeyboard(BView parent, int x, int y, int width, int height, Keyboard keys, boolean tips,
                     int textEntryWidth, boolean visible) {
        super(parent, x, y, width, height);
        setFocusable(true);
    }

    /** The one standard layout, whatever the type asked for. */
    public static Keyboard getStandardKeyboard(int type) {
        return new Keyboard("abcdefg", "hijklmn", "opqrstu", "vwxyz -", "0123456", "789");
    }

    /** The size of the keys, the text entry row above them and the tips row below when shown. */
    public static Point getKeyboardSize(Keyboard keys, boolean tips, int textEntryWidth) {
        int columns = 0;
        for (String row : keys.rows) {
            columns = Math.max(columns, row.length());
        }
        int width = Math.max(columns * KEY_SIZE, textEntryWidth);
        return new Point(width, (keys.rows.length + (tips ? 2 : 1)) * KEY_SIZE);
    }

    public String getValue() {
        return value;
    }

    /** A null value empties the entry. */
    public void setValue(String value) {
        this.value = value == null ? "" : value;
    }

    /** An arrow leaves the keyboard (its keys have no cursor here): it sends the arrow's action. */
    @Override
    public boolean handleKeyPress(int code) {
        if (code >= KEY_UP && code <= KEY_RIGHT) {
            postEvent(new BEvent.Action(this, new String[] {"up", "down", "left", "right"}[code - KEY_UP]));
            return true;
        }
        if (code >= ' ') {
            value += (char) code;
            return true;
        }
        return super.handleKeyPress(code);
    }
}
