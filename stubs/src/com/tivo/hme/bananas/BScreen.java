package com.tivo.hme.bananas;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the Bananas toolkit's screen: the root of a view tree, pushed on the application. */
public class BScreen extends BView {

    private final BApplication app;
    private final BView normal;
    private BView focusDefault;
    BView focus;

    public BScreen(BApplication app) {
        super(null, 0, 0, app.getWidth(), app.getHeight());
        this.app = app;
        normal = new BView(this, 0, 0, app.getWidth(), app.getHeight());
    }

    @Override
    public BApplication getBApp() {
        return app;
    }

    @Override
    BScreen getScreen() {
        return this;
    }

    /** The layer the screen's views are put on. */
    public BView getNormal() {
        return normal;
    }

    /** The view that gets the focus when the screen is pushed. */
    public void setFocusDefault(BView view) {
        focusDefault = view;
    }

    void pushed() {
        focus = focusDefault;
    }

    /** Called when the screen shows: pushed, or back on top (isReturn) after a pop. */
    public boolean handleEnter(Object arg, boolean isReturn) {
        return false;
    }

    /** The action "pop" pops the screen; "up" and "down" move the focus to the view before or after. */
    @Override
    public boolean handleAction(BView view, Object action) {
        if ("pop".equals(action)) {
            app.pop();
            return true;
        }
        if ("up".equals(action) || "down".equals(action)) {
            List<BView> views = new ArrayList<BView>();
            addFocusable(views);
            int next = views.indexOf(focus) + ("down".equals(action) ? 1 : -1);
            if (next >= 0 && next < views.size()) {
                focus = views.get(next);
            }
            return true;
        }
        return super.handleAction(view, action);
    }
}
