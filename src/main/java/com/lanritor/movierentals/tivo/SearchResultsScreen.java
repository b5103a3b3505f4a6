package com.lanritor.movierentals.tivo;

import com.lanritor.movierentals.PaginatedResults;
import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BView;

/**
 * Lists the titles of a search's results, one row each, as many as fit on the screen. Left goes
 * back to the search screen.
 */
public class SearchResultsScreen extends BaseScreen {

    private final BView[] rows;
    private PaginatedResults results;

    public SearchResultsScreen(MovieRentalApplication app) {
        super(app, RESOURCES.getString("searchResults.title"));
        int rowHeight = isHighDef() ? 40 : 25;
        rows = new BView[(getContentBottom() - getContentY()) / rowHeight];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new BView(getNormal(), getContentX(), getContentY() + i * rowHeight,
                                getWidth() - 2 * getSafeTitleHorizontal(), rowHeight);
        }
    }

    public void setSearchResults(PaginatedResults results) {
        this.results = results;
    }

    /**
     * Loads the first screenful of results and shows their titles; the rows below stay empty.
     */
    @Override
    public boolean handleEnter(Object arg, boolean isReturn) {
        int count = Math.min(results.load(rows.length), rows.length);
        String font = isHighDef() ? "default-28.font" : "default-18.font";
        for (int i = 0; i < rows.length; i++) {
            rows[i].setResource(i < count ? createText(font, tivoWhite, results.get(i).getTitle()) : null);
        }
        return super.handleEnter(arg, isReturn);
    }

    @Override
    public boolean handleKeyPress(int code) {
        if (code == KEY_LEFT) {
            postEvent(new BEvent.Action(this, "pop"));
            return true;
        }
        return super.handleKeyPress(code);
    }
}
