package com.tivo.hme.bananas;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Bananas toolkit's view: a node of a screen's view tree, with no drawing. A text
 * resource is its text. Key presses and actions go to the focused view, then to its parents.
 */
public class BView {

    /** Key codes of the remote; any other code is a typed character. */
    public static final int KEY_UP = 1, KEY_DOWN = 2, KEY_LEFT = 3, KEY_RIGHT = 4, KEY_SELECT = 5;

    final BView parent;
    private final int width;
    private final List<BView> children = new ArrayList<BView>();
    private Object resource;
    private boolean focusable;

    public BView(BView parent, int x, int y, int width, int height) {
        this.parent = parent;
        this.width = width;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public int getWidth() {
        return width;
    }

    public int getChildCount() {
        return children.size();
    }

    public BView getChild(int index) {
        return children.get(index);
    }

    public Object createText(String font, Color color, String text) {
        return text;
    }

    public Object getResource() {
        return resource;
    }

    public void setResource(Object resource) {
        this.resource = resource;
    }

    public BApplication getBApp() {
        return getScreen().getBApp();
    }

    BScreen getScreen() {
        return parent.getScreen();
    }

    public void postEvent(BEvent event) {
        getBApp().postEvent(event);
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    /** Only a focusable view takes the focus of its screen. */
    public void setFocus() {
        if (focusable) {
            getScreen().focus = this;
        }
    }

    /** Adds this view and those below it that take the focus, in tree order. */
    void addFocusable(List<BView> views) {
        if (focusable) {
            views.add(this);
        }
        for (BView child : children) {
            child.addFocusable(views);
        }
    }

    public boolean handleAction(BView view, Object action) {
        return false;
    }

    public boolean handleKeyPress(int code) {
        return false;
    }
}
