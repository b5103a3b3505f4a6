/*
 * Builds the keyword search screen, with an on-screen keyboard and a Search button laid out
 * differently for high-definition and standard displays. A fresh entry clears the keyboard and
 * focuses it. A "push" action with non-blank text runs the search through the screen's
 * KeywordSearchService and pushes a reused SearchResultsScreen that holds the results. Right and
 * left actions are re-posted as "push" and "pop", so they take the same path as the button and the
 * base screen's handling.
 */
package com.lanritor.movierentals.tivo;

import com.lanritor.movierentals.KeywordSearchService;
import com.lanritor.movierentals.PaginatedResults;
import com.lanritor.tivo.bananas.hd.HDKeyboard;
import com.tivo.hme.bananas.BButton;
import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BHighlight;
import com.tivo.hme.bananas.BKeyboard;
import com.tivo.hme.bananas.BView;

import java.awt.Point;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SearchScreen extends BaseScreen {
   
    private static final Logger log = Logger.getLogger(SearchScreen.class);

    /**
     * Created on the first search and reused for every later one, so a repeated search only
     * replaces its results.
     */
    private SearchResultsScreen searchResultsScreen;
    private BKeyboard keyboard;
    private BButton searchButton;
    
    public SearchScreen(MovieRentalApplication app) {
        super(app, RESOURCES.getString("search.title"));
        initUI();
    }
    
    private void initUI() {
        
        // Configure the keyboard.
        if (isHighDef()) {
            // Both branches size the keyboard from its own layout with getKeyboardSize and place
            // it at the content origin; only the keyboard class and the numeric layout argument
            // differ.
            BKeyboard.Keyboard keys = HDKeyboard.getStandardKeyboard(1);
            Point p = HDKeyboard.getKeyboardSize(keys, true, -1);
            keyboard = new HDKeyboard(getNormal(), getContentX(), getContentY(), p.x, p.y,
                                         keys, true, 880, true);
        } else {
            BKeyboard.Keyboard keys = BKeyboard.getStandardKeyboard(1);
            Point p = BKeyboard.getKeyboardSize(keys, true, -1);
            keyboard = new BKeyboard(getNormal(), getContentX(), getContentY(), p.x, p.y,
                                     keys, true, 440, true);
        }
        // The keyboard gets focus by default, so typing can start without navigating.
        setFocusDefault(keyboard);

        // Configure the "Search" button.
        int safeTitleH = getSafeTitleHorizontal();
        String font;
        if (isHighDef()){
            // The button is right-aligned inside the safe-title margin: its left edge is the width
            // minus the margin minus the button width, so a 1280-wide screen with a 64 margin puts
            // the 400-wide HD button at x = 816.
            searchButton = new BButton(getNormal(), getWidth() - safeTitleH - 400, getContentBottom() - 40,
                                          400, 60);
            font = "default-32.font";
        } else {
            searchButton = new BButton(getNormal(), getWidth() - safeTitleH - 300, getContentBottom() - 15,
                                          300, 30);
            font = "default-24.font";
        }

        searchButton.setResource(createText(font,
                                            tivoWhite,
                                            RESOURCES.getString("search.searchButton")));
        
        // The action names given here include "push", which handleAction treats as a search
        // request, and "pop".
        searchButton.setBarAndArrows(0, Integer.MAX_VALUE, "pop", "push", "up", null, true);
        
        searchButton.setFocusable(true);

        // Each highlight lookup can return null when the button has no highlight of that name, so
        // it is checked before use.
        BHighlight left = searchButton.getHighlights().get("left");
        if (left != null) {
        	left.setVisible(2);
        }
        
        BHighlight up = searchButton.getHighlights().get("up");
        if (up != null) {
        	up.setVisible(2);
        }
    }

    /**
     * Blank input such as "   " trims to length 0, so it is not consumed here and falls through to
     * the base screen. Arrow actions are re-posted as new events instead of being handled inline,
     * so they come back through this method as "push" or "pop".
     */
    @Override
    public boolean handleAction(BView view, Object action) {

        // Submit the search request when the user presses Enter or the "Search" button.
        if (action.equals("push")) {
            String value = keyboard.getValue();
            if (value.trim().length() > 0) {
                this.search(value);
                return true;
            }
        } else if (action.equals("right")) {
            // Re-posting as "push" means a right press goes through the same non-blank check
            // before searching.
            postEvent(new BEvent.Action(this, "push"));
            return true;
        } else if (action.equals("left")) {
            postEvent(new BEvent.Action(this, "pop"));
            return true;
        } 
        
        // Handle all other actions as they're normally handled.
        return super.handleAction(view, action);
    }

    /**
     * When isReturn is true, as when coming back from the results screen, the typed keywords are
     * kept so they can be refined; only a fresh entry clears the field.
     */
    @Override
    public boolean handleEnter(Object arg, boolean isReturn) {
        
        // Reset the search field.
        if (!isReturn) keyboard.setValue(null);
        
        // Focus the keyboard.
        keyboard.setFocus();
        
        return super.handleEnter(arg, isReturn);
    }
    
    // Submits the search request.
    public void search(String keywords) {

        // Create the search results screen only if necessary.

        if (searchResultsScreen == null){
            searchResultsScreen = new SearchResultsScreen((MovieRentalApplication)getBApp());
        }

        try {
            // The screen's service must implement KeywordSearchService; otherwise this cast throws
            // ClassCastException, which the catch below does not handle.
            KeywordSearchService service = (KeywordSearchService)getService();
            
            PaginatedResults results = service.search(keywords);
            searchResultsScreen.setSearchResults(results);
            // Results are set before the push, so the results screen is populated when it appears.
            getBApp().push(searchResultsScreen, 1);

        } catch (IOException e) {
            // On an I/O failure the error is logged and nothing is pushed, so the user stays on
            // the search screen with the same keywords.
            if (log.isEnabledFor(Level.ERROR)) log.error("Cannot search for keywords: " + keywords, e);
        }
    }
}
