package com.lanritor.movierentals.tivo;

import com.lanritor.movierentals.MovieRentalService;
import com.tivo.hme.bananas.BScreen;
import com.tivo.hme.bananas.BView;

import java.awt.Color;
import java.util.ResourceBundle;

/**
 * A screen of the application with its title at the top. The display is 640x480, or 1280x720 in
 * high definition; the title and content stay inside the safe-title margins.
 */
public class BaseScreen extends BScreen {

    protected static final ResourceBundle RESOURCES = MovieRentalApplication.I18n.RESOURCES;

    protected static final Color tivoWhite = Color.white;

    public BaseScreen(MovieRentalApplication app, String title) {
        super(app);
        BView titleView = new BView(getNormal(), getSafeTitleHorizontal(), getSafeTitleVertical(),
                                    getWidth() - 2 * getSafeTitleHorizontal(), getTitleHeight());
        titleView.setResource(createText(isHighDef() ? "default-48.font" : "default-30.font",
                                         tivoWhite, title));
    }

    public boolean isHighDef() {
        return getWidth() >= 1280;
    }

    public int getSafeTitleHorizontal() {
        return isHighDef() ? 64 : 32;
    }

    private int getSafeTitleVertical() {
        return isHighDef() ? 36 : 24;
    }

    private int getTitleHeight() {
        return isHighDef() ? 60 : 40;
    }

    public int getContentX() {
        return getSafeTitleHorizontal();
    }

    /** Just below the title. */
    public int getContentY() {
        return getSafeTitleVertical() + getTitleHeight();
    }

    public int getContentBottom() {
        return getBApp().getHeight() - getSafeTitleVertical();
    }

    public MovieRentalService getService() {
        return ((MovieRentalApplication) getBApp()).getService();
    }
}
