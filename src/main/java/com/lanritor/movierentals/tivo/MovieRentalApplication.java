package com.lanritor.movierentals.tivo;

import com.lanritor.movierentals.LoginException;
import com.lanritor.movierentals.MovieRentalService;
import com.lanritor.movierentals.video.VideoServer;
import com.tivo.hme.bananas.BApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The TiVo application: creates the configured rental service, logs in and shows the search screen.
 */
public class MovieRentalApplication extends BApplication {

    private static final Logger log = Logger.getLogger(MovieRentalApplication.class);

    public static final String TITLE = "Movie Rentals";
    public static final String URI = "movierentals";

    private static final VideoServer videoServer = new VideoServer();

    private Properties config;
    private MovieRentalService service;

    public static VideoServer getVideoServer() {
        return videoServer;
    }

    public MovieRentalService getService() {
        return service;
    }

    /**
     * Creates the service named by serviceClass and configures it. With template.autoUpdates
     * "true", the service's templates are then updated from template.updateUrl.
     */
    public void setConfig(Properties config) throws IOException {
        this.config = config;
        String serviceClass = config.getProperty("serviceClass");
        try {
            service = (MovieRentalService) Class.forName(serviceClass).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot create the service " + serviceClass, e);
        }
        service.setConfig(config);
        service.init();
        if ("true".equals(config.getProperty("template.autoUpdates"))) {
            service.checkForUpdates(config.getProperty("template.updateUrl"));
        }
    }

    /**
     * Logs in with the configured email and password, then shows the search screen, even when the
     * login failed.
     */
    public void start() {
        try {
            service.login(config.getProperty("email"), config.getProperty("password"));
        } catch (LoginException e) {
            if (log.isEnabledFor(Level.ERROR)) log.error("Cannot log in: " + e.getMessage(), e);
        } catch (IOException e) {
            if (log.isEnabledFor(Level.ERROR)) log.error("Cannot log in", e);
        }
        push(new SearchScreen(this), 1);
    }

    /**
     * Reads the configuration from movierentals.properties in the conf directory (system property
     * conf, else ../conf) and serves streams from the video server's directory.
     */
    public static class FactoryHandler {

        public void init() {
            String dir = load(getConfigFile()).getProperty("videoServer.dir");
            if (dir != null) {
                getVideoServer().setBaseDir(new File(dir));
            }
        }

        public Properties createConfiguration() {
            return createConfiguration(getConfigFile());
        }

        /**
         * The file's properties; none when there is no such file.
         */
        public Properties createConfiguration(String configFile) {
            return load(configFile);
        }

        /**
         * The file at uri under the video server's directory, or null when there is none.
         */
        public InputStream getStream(String uri) throws IOException {
            File baseDir = getVideoServer().getBaseDir();
            if (baseDir == null) return null;
            File file = new File(baseDir, uri);
            return file.isFile() ? new FileInputStream(file) : null;
        }

        private static String getConfigFile() {
            return System.getProperty("conf", "../conf") + "/movierentals.properties";
        }

        private static Properties load(String configFile) {
            Properties props = new Properties();
            File file = new File(configFile);
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    props.load(in);
                } catch (IOException e) {
                    if (log.isEnabledFor(Level.ERROR)) log.error("Cannot read " + configFile, e);
                }
            }
            return props;
        }
    }

    /**
     * The TiVo user interface's texts, and the service class of each service name
     * ("<name>.class").
     */
    public static class I18n {
        public static final ResourceBundle RESOURCES =
                ResourceBundle.getBundle("com.lanritor.movierentals.tivo.resources");
    }
}
