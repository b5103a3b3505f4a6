package com.tivo.hme.bananas;

/** Stand-in for the Bananas toolkit's highlight, such as a button's arrow; nothing is drawn. */
public class BHighlight {

    private int visible;

    public void setVisible(int visible) {
        this.visible = visible;
    }
}
