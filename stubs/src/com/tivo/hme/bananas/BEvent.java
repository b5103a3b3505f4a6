package com.tivo.hme.bananas;

/** Stand-in for the Bananas toolkit's events: only the action event. */
public class BEvent {

    public static class Action extends BEvent {
        final BView view;
        final Object action;

        public Action(BView view, Object action) {
            this.view = view;
            this.action = action;
        }
    }
}
