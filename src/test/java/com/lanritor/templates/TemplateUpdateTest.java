/*
 * Tests the template update path of TemplateMovieRentalService against an HTTP repository that
 * each test starts on a free local port. greet runs the factory's greeting template on a tiny
 * document and returns its text. The text old or new shows which template set is in use. The tests
 * cover updating during application setup with template.autoUpdates, replacing a set stored as
 * netflix.zip, and a repository that has stopped answering.
 */
package com.lanritor.templates;

import static org.junit.Assert.*;

import com.lanritor.movierentals.TemplateMovieRentalService;
import com.lanritor.movierentals.netflix.NetFlixService;
import com.lanritor.movierentals.tivo.MovieRentalApplication;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A template repository on this machine serves netflix.md5 ("2") and netflix.zip, whose
 * greeting template answers "new" where the installed one answers "old".
 */
public class TemplateUpdateTest {
    private HttpServer repository;
    private String repositoryUrl;
    /**
     * A fresh temporary directory per test, used as template.dir.
     */
    private File baseDir;

    @Before
    public void startRepository() throws IOException {
        final byte[] zip = zip("2", "new");
        // Port 0 lets the system pick a free port, which is read back for repositoryUrl.
        repository = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        repository.createContext("/repo/", exchange -> {
            // One context answers both requests: paths ending in .md5 get the text 2 with a
            // trailing newline, and any other path gets the zip.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".md5")
                    ? "2\n".getBytes(StandardCharsets.UTF_8) : zip;
            // The exact body length is sent, so the response has a fixed length instead of a
            // chunked one.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        repository.start();
        repositoryUrl = "http://localhost:" + repository.getAddress().getPort() + "/repo";
        baseDir = Files.createTempDirectory("templates").toFile();
    }

    @After
    public void stopRepository() {
        repository.stop(0);
    }

    private static byte[] zip(String md5, String greeting) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // A directory entry and an empty file sit beside the templates, so the extracted set
        // contains more than stylesheets.
        zip.putNextEntry(new ZipEntry("docs/"));
        zip.putNextEntry(new ZipEntry("docs/readme.txt"));
        // The zip's own netflix.md5 holds the given value: 1 for the installed zip and 2 for the
        // one served.
        zip.putNextEntry(new ZipEntry("netflix.md5"));
        zip.write(md5.getBytes(StandardCharsets.UTF_8));
        zip.putNextEntry(new ZipEntry("greeting.xslt"));
        zip.write(xslt(greeting));
        zip.close();
        return bytes.toByteArray();
    }

    private static byte[] xslt(String greeting) {
        // An XSLT 1.0 stylesheet with text output whose root template prints only the greeting.
        return ("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
                + "<xsl:output method='text'/><xsl:template match='/'>" + greeting
                + "</xsl:template></xsl:stylesheet>").getBytes(StandardCharsets.UTF_8);
    }

    private static String greet(TemplateFactory factory) throws Exception {
        StringWriter out = new StringWriter();
        // The input <a/> is only there to be well formed; the template ignores it.
        factory.newTransformer("greeting").transform(new StreamSource(new StringReader("<a/>")), new StreamResult(out));
        return out.toString();
    }

    private TemplateMovieRentalService service() {
        NetFlixService service = new NetFlixService();
        Properties config = new Properties();
        // Only template.dir is set, with no login, which is all the template calls below need.
        config.setProperty("template.dir", baseDir.getPath());
        service.setConfig(config);
        return service;
    }

    @Test
    public void autoUpdatesExtractANewerSetIntoItsDirectory() throws Exception {
        // The installed set is a netflix folder under template.dir with the old greeting and no
        // md5 file.
        File dir = new File(baseDir, "netflix");
        dir.mkdir();
        Files.write(new File(dir, "greeting.xslt").toPath(), xslt("old"));
        Properties config = new Properties();
        config.setProperty("serviceClass", NetFlixService.class.getName());
        config.setProperty("template.dir", baseDir.getPath());
        config.setProperty("template.autoUpdates", "true");
        config.setProperty("template.updateUrl", repositoryUrl);
        MovieRentalApplication app = new MovieRentalApplication();
        app.setConfig(config);

        // By the time getService returns, the update has run. The greeting is new and netflix.md5
        // holds 2 with no newline.
        TemplateMovieRentalService service = (TemplateMovieRentalService) app.getService();
        assertEquals("new", greet(service.getTemplateFactory()));
        assertEquals("2", new String(Files.readAllBytes(new File(dir, "netflix.md5").toPath()), StandardCharsets.UTF_8));
        // Asking again while the repository offers the same md5 must report no update.
        assertFalse("the same md5 again", service.checkForUpdates(repositoryUrl));
    }

    @Test
    public void aSetKeptAsZipHasTheZipReplaced() throws Exception {
        // Kept apart from the temp file's filesystem where this machine has /dev/shm.
        if (new File("/dev/shm").isDirectory())
            baseDir = Files.createTempDirectory(new File("/dev/shm").toPath(), "templates").toFile();
        Files.write(new File(baseDir, "netflix.zip").toPath(), zip("1", "old"));
        TemplateMovieRentalService service = service();
        assertEquals("old", greet(service.getTemplateFactory()));
        // A URL with a trailing slash must still reach the repository. true means the set was
        // replaced, so the next factory gives the new greeting.
        assertTrue(service.checkForUpdates(repositoryUrl + "/"));
        assertEquals("new", greet(service.getTemplateFactory()));
        // The zip is replaced in place, and no .bak copy stays behind.
        assertFalse(new File(baseDir, "netflix.zip.bak").exists());
        assertFalse("the same md5 again", service.checkForUpdates(repositoryUrl));
    }

    @Test
    public void aRepositoryThatDoesNotAnswerIsLoggedAsNoUpdate() throws Exception {
        // Collects the rendered messages logged by TemplateMovieRentalService's logger.
        final StringBuilder logged = new StringBuilder();
        Logger logger = Logger.getLogger(TemplateMovieRentalService.class);
        AppenderSkeleton appender = new AppenderSkeleton() {
            protected void append(LoggingEvent event) {
                logged.append(event.getRenderedMessage());
            }
            public void close() {
            }
            public boolean requiresLayout() {
                return false;
            }
        };
        logger.addAppender(appender);
        // Stopping the server first makes the request fail. checkForUpdates must return false
        // rather than throw, and log only the one message checked below.
        repository.stop(0);
        try {
            assertFalse(service().checkForUpdates(repositoryUrl));
        } finally {
            // Removed in finally so the appender never stays on the shared logger, even when the
            // assertion fails.
            logger.removeAppender(appender);
        }
        assertEquals("Error updating templates", logged.toString());
    }
}
