/*
 * Checks how the MovieRentals factory merges its Galleon configuration with
 * movierentals.properties in the conf directory, and how the video server follows the configured
 * directory. Each test gets a fresh temporary conf folder, named through the conf system property
 * and cleared afterwards so it does not carry into other tests. The factory and configuration are
 * fields, so updateAppContext, initialize and the handler all work on the same objects within a
 * test.
 */
package com.lanritor.movierentals.tivo.galleon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanritor.movierentals.blockbuster.BlockbusterService;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lnicholls.galleon.app.AppContext;

public class MovieRentalsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File conf;
    private MovieRentals.MovieRentalsFactory factory = new MovieRentals.MovieRentalsFactory();
    private MovieRentalsConfiguration config = new MovieRentalsConfiguration();

    @Before
    public void setUp() throws Exception {
        conf = tmp.newFolder("conf");
        // The conf system property is how the factory finds this temporary folder.
        System.setProperty("conf", conf.getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("conf");
    }

    private void writeConf(String text) throws Exception {
        Files.write(new File(conf, "movierentals.properties").toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void galleonConfigurationOverridesTheFile() throws Exception {
        writeConf("email=file@example.com\ntemplate.autoUpdates=true\ntemplate.dir=fileTemplates\n");
        config.setService("blockbuster");
        // The Galleon config holds the password Base64 encoded, and the merged properties must
        // hold it decoded.
        config.setPassword(Base64.getEncoder().encodeToString("s3cret".getBytes("UTF-8")));
        factory.updateAppContext(new AppContext(config));
        MovieRentals.GalleonFactoryHandler handler = new MovieRentals.GalleonFactoryHandler(factory);

        Properties props = handler.createConfiguration();
        // The file's email stays because the Galleon config sets none, and the service name
        // blockbuster becomes the BlockbusterService class. template.autoUpdates ends up false
        // although the file says true.
        assertEquals("file@example.com", props.getProperty("email"));
        assertEquals("s3cret", props.getProperty("password"));
        assertEquals("com.lanritor.movierentals.blockbuster.BlockbusterService", props.getProperty("serviceClass"));
        assertEquals("false", props.getProperty("template.autoUpdates"));
        assertEquals("fileTemplates", props.getProperty("template.dir"));

        // For a file that does not exist, template.dir falls back to templates under the conf
        // directory.
        assertEquals(conf.getPath() + "/templates",
                     handler.createConfiguration(new File(conf, "none.properties").getPath()).getProperty("template.dir"));

        // A template dir set in the Galleon config wins over the file's value.
        config.setTemplateDir("galleonTemplates");
        assertEquals("galleonTemplates", handler.createConfiguration().getProperty("template.dir"));

        factory.initialize();
        // The context given only supplies a display size; the app must carry the service class
        // chosen above.
        MovieRentals app = (MovieRentals) factory.createApplication(() -> new Dimension(640, 480));
        assertTrue(app.getService() instanceof BlockbusterService);
    }

    @Test
    public void videoDirectoryServesStreams() throws Exception {
        File initial = tmp.newFolder("initial");
        File moved = tmp.newFolder("moved");
        Files.write(new File(moved, "a.txt").toPath(), "hello".getBytes("UTF-8"));
        writeConf("videoServer.dir=" + initial.getPath() + "\n");
        factory.initialize();
        // initialize takes the video directory from the file.
        assertEquals(initial, MovieRentals.getVideoServer().getBaseDir());

        config.setVideoDir(moved.getPath());
        factory.updateAppContext(new AppContext(config));
        // A Galleon videoDir passed through updateAppContext moves the video server, which is
        // reached statically, to the new directory.
        assertEquals(moved, MovieRentals.getVideoServer().getBaseDir());
        try (BufferedReader in = new BufferedReader(new InputStreamReader(factory.getStream("a.txt"), "UTF-8"))) {
            assertEquals("hello", in.readLine());
        }
        // A file missing from the directory gives null, not an exception.
        assertNull(factory.getStream("missing.txt"));
    }
}
