/*
 * Drives SearchScreen inside MovieRentalApplication with key presses on the toolkit's view tree.
 * The display size given to app decides which keyboard the screen builds.
 * searchListsTheMatchingTitles types a query, moves down to Search and selects it, then reads
 * every text on the screen that follows. find and texts both walk the tree depth first from the
 * screen.
 */
package com.lanritor.movierentals.tivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanritor.movierentals.netflix.NetFlixService;
import com.lanritor.tivo.bananas.hd.HDKeyboard;
import com.tivo.hme.bananas.BKeyboard;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BView;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import standin.sites.RentalSites;

public class SearchScreenTest {

    private static MovieRentalApplication app(int width, int height) {
        MovieRentalApplication app = new MovieRentalApplication();
        // The context only answers the display size, which is all BApplication reads from it,
        // through getWidth and getHeight.
        app.setContext(() -> new Dimension(width, height));
        return app;
    }

    /**
     * Checks the view before its children and returns the first match of the type, or null.
     */
    private static <T extends BView> T find(BView view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; i < view.getChildCount(); i++) {
            T found = find(view.getChild(i), type);
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void keyboardMatchesTheDisplay() {
        // getClass is compared rather than instanceof because HDKeyboard also counts as a
        // BKeyboard: 1280x720 must give the HD one and 640x480 the plain one.
        assertEquals(HDKeyboard.class, find(new SearchScreen(app(1280, 720)), BKeyboard.class).getClass());
        assertEquals(BKeyboard.class, find(new SearchScreen(app(640, 480)), BKeyboard.class).getClass());
    }

    private static void texts(BView view, List<String> texts) {
        // Only String resources count, which is what createText returns for a text.
        if (view.getResource() instanceof String) texts.add((String) view.getResource());
        for (int i = 0; i < view.getChildCount(); i++) texts(view.getChild(i), texts);
    }

    /** Types the keys into the keyboard, goes down to Search and presses it. */
    private static void search(MovieRentalApplication app, String keys) {
        for (char c : keys.toCharArray()) app.keyPress(c);
        // Down leaves the keyboard and moves the focus to the next focusable view, the Search
        // button, and Select presses it.
        app.keyPress(BView.KEY_DOWN);
        app.keyPress(BView.KEY_SELECT);
    }

    @Test
    public void searchListsTheMatchingTitles() throws Exception {
        RentalSites.start();
        RentalSites.reset();
        Properties config = new Properties();
        config.setProperty("serviceClass", NetFlixService.class.getName());
        config.setProperty("email", "alice@example.com");
        config.setProperty("password", "secret");
        config.setProperty("template.dir", "conf/templates");
        MovieRentalApplication app = app(640, 480);
        app.setConfig(config);
        app.start();
        BScreen searchScreen = app.getCurrentScreen();

        // A query of only spaces must leave the search screen on top.
        search(app, "   ");
        assertSame(searchScreen, app.getCurrentScreen());
        // Up returns the focus to the keyboard, and setValue(null) empties the spaces before the
        // real query is typed.
        app.keyPress(BView.KEY_UP);
        find(searchScreen, BKeyboard.class).setValue(null);

        search(app, "night");
        List<String> texts = new ArrayList<String>();
        texts(app.getCurrentScreen(), texts);
        // The first text is the results screen's heading; every other text must contain night,
        // ignoring case.
        assertEquals("Search Results", texts.remove(0));
        assertTrue(texts.contains("The Night Garden"));
        for (String title : texts) assertTrue(title, title.toLowerCase().contains("night"));

        // Left goes back to the search screen, still the same instance.
        app.keyPress(BView.KEY_LEFT);
        assertSame(searchScreen, app.getCurrentScreen());
    }
}
