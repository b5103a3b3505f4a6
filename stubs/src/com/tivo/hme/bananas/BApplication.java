package com.tivo.hme.bananas;

import com.tivo.hme.interfaces.IApplication;
import com.tivo.hme.interfaces.IContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Bananas toolkit's application: a stack of screens on the host's display. Key
 * presses and posted actions go to the focused view of the top screen, then to its parents; actions
 * posted while one is handled wait for it.
 */
public abstract class BApplication implements IApplication {

    private IContext context;
    private final List<BScreen> screens = new ArrayList<BScreen>();
    private final List<BEvent.Action> actions = new ArrayList<BEvent.Action>();

    public void setContext(IContext context) {
        this.context = context;
    }

    public int getWidth() {
        return context.getDisplaySize().width;
    }

    public int getHeight() {
        return context.getDisplaySize().height;
    }

    public BScreen getCurrentScreen() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }

    public void push(BScreen screen, int transition) {
        screens.add(screen);
        screen.pushed();
        screen.handleEnter(null, false);
    }

    public void pop() {
        screens.remove(screens.size() - 1);
        if (!screens.isEmpty()) {
            getCurrentScreen().handleEnter(null, true);
        }
    }

    /** A key pressed on the remote: a KEY_ code of BView, or a typed character. */
    public void keyPress(int code) {
        for (BView view = focused(); view != null; view = view.parent) {
            if (view.handleKeyPress(code)) {
                return;
            }
        }
    }

    void postEvent(BEvent event) {
        actions.add((BEvent.Action) event);
        if (actions.size() > 1) {
            return;
        }
        while (!actions.isEmpty()) {
            BEvent.Action action = actions.get(0);
            for (BView view = focused(); view != null; view = view.parent) {
                if (view.handleAction(action.view, action.action)) {
                    break;
                }
            }
            actions.remove(0);
        }
    }

    private BView focused() {
        BScreen screen = getCurrentScreen();
        return screen == null || screen.focus == null ? screen : screen.focus;
    }
}
