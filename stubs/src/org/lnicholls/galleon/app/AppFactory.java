package org.lnicholls.galleon.app;

import com.tivo.hme.interfaces.IApplication;
import com.tivo.hme.interfaces.IContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for Galleon's application factory: serves the application class that encloses the
 * concrete factory class, and holds the context Galleon gives it.
 */
public class AppFactory {

    private AppContext appContext;

    public void initialize() {
    }

    public IApplication createApplication(IContext context) throws IOException {
        try {
            IApplication app = (IApplication) getClass().getEnclosingClass().getConstructor().newInstance();
            app.setContext(context);
            return app;
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create the application of " + getClass().getName(), e);
        }
    }

    /** The factory itself serves no stream. */
    public InputStream getStream(String uri) throws IOException {
        return null;
    }

    public void updateAppContext(AppContext appContext) {
        this.appContext = appContext;
    }

    public AppContext getAppContext() {
        return appContext;
    }
}
