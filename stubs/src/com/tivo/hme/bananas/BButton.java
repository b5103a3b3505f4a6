package com.tivo.hme.bananas;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Bananas toolkit's button: its arrow keys send the actions given to
 * setBarAndArrows, each shown by a highlight of that name; Select presses it, as its right arrow.
 */
public class BButton extends BView {

    private static final String[] ARROWS = {"up", "down", "left", "right"};

    private final Object[] actions = new Object[4];
    private final Map<String, BHighlight> highlights = new HashMap<String, BHighlight>();

    public BButton(BView parent, int x, int y, int width, int height) {
        super(parent, x, y, width, height);
    }

    public void setBarAndArrows(int barLeft, int barRight, Object left, Object right, Object up,
                                Object down, boolean inside) {
        Object[] given = {up, down, left, right};
        highlights.clear();
        for (int i = 0; i < 4; i++) {
            actions[i] = given[i];
            if (given[i] != null) {
                highlights.put(ARROWS[i], new BHighlight());
            }
        }
    }

    public Map<String, BHighlight> getHighlights() {
        return highlights;
    }

    @Override
    public boolean handleKeyPress(int code) {
        int arrow = code == KEY_SELECT ? KEY_RIGHT - 1 : code - 1;
        if (arrow >= 0 && arrow < 4 && actions[arrow] != null) {
            postEvent(new BEvent.Action(this, actions[arrow]));
            return true;
        }
        return super.handleKeyPress(code);
    }
}
