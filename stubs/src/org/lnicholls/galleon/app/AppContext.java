package org.lnicholls.galleon.app;

/** Stand-in for Galleon's application context: holds an application's configuration. */
public class AppContext {

    private final AppConfiguration configuration;

    public AppContext(AppConfiguration configuration) {
        this.configuration = configuration;
    }

    public AppConfiguration getConfiguration() {
        return configuration;
    }
}
