/*
 * Loads XSLT templates by name from a template set kept either as a directory or as a zip archive
 * under a base directory, compiles and caches them, and can fetch a newer set over HTTP. The
 * constructor picks the storage backend and reads templates.properties, whose per-name keys set
 * the template file, the cleaning flag and a service URL. newTransformer compiles a template on
 * first use through getTemplate and keeps the result in templateMap. checkForUpdates compares a
 * remote checksum line with the one stored in the set. When they differ, it downloads the archive,
 * hands it to the backend's install and clears the cache so templates are recompiled from the new
 * files.
 */
package com.lanritor.templates;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TemplateFactory {
    private static final Log log = LogFactory.getLog(TemplateFactory.class);
    /**
     * A single TransformerFactory, shared by all instances, compiles every template.
     */
    private static final TransformerFactory factory = TransformerFactory.newInstance();

    /**
     * Parent of both the set directory and the set archive, and the directory that installUpdate
     * creates when it is absent.
     */
    private File baseDir;
    private String templateSet;
    private Properties config = new Properties();
    /**
     * Compiled templates keyed by template name rather than file name; emptied after an update is
     * installed.
     */
    private Map<String, Templates> templateMap = new HashMap<String, Templates>();
    /**
     * Set by the constructor in every case, through the directory fallback if nothing else works.
     */
    private TemplateResources resources;

    public TemplateFactory(String baseDir, String templateSet) {
        this(new File(baseDir), templateSet);
    }

    /**
     * For example, with set "demo" the directory baseDir/demo is preferred, then baseDir/demo.zip.
     * If the zip cannot be opened, the error is logged and the code falls through to the directory
     * backend.
     */
    public TemplateFactory(File baseDir, String templateSet) {
        this.baseDir = baseDir;
        this.templateSet = templateSet;

        File dir = new File(baseDir, templateSet);
        File zipFile = new File(baseDir, templateSet + ".zip");

        if (dir.isDirectory()) {
            log.info("Using directory resources for templates: " + dir);
            resources = new DirectoryResources(dir);
        } else if (zipFile.isFile()) {
            try {
                log.info("Using zip resources for templates: " + zipFile);
                resources = new ZipResources(zipFile);
            } catch (IOException e) {
                log.error("Cannot read template file: " + zipFile, e);
            }
        }

        // Reached when neither the directory nor the archive exists, or the archive failed to
        // open. The directory backend then finds nothing until files appear, since it checks for
        // each file on every lookup.
        if (resources == null) {
            log.info("Using directory resources for templates: " + dir);
            resources = new DirectoryResources(dir);
        }

        InputStream in = null;
        try {
            in = resources.getResource("templates.properties");
            if (in != null)
                config.load(in);
        } catch (IOException e) {
            if (log.isInfoEnabled())
                log.info("Unable to load templates.properties file.", e);
        } finally {
            if (in != null) {
                try { in.close(); } catch (IOException e) { if (log.isWarnEnabled()) log.warn("Cannot close stream.", e); }
            }
        }
    }

    /**
     * Releases the backend's open archive handle when the object is garbage collected.
     */
    protected void finalize() throws Throwable {
        super.finalize();
        resources.close();
    }

    public boolean checkForUpdates(String remoteRepoUrl) throws IOException {
        if (log.isInfoEnabled())
            log.info("Checking for updates..." + remoteRepoUrl + " templateSet=" + templateSet);

        // URL building: a remote base "R" without a trailing slash becomes "R/demo". The checksum
        // is fetched from "R/demo.md5" and the archive from "R/demo.zip".
        StringBuilder sb = new StringBuilder(remoteRepoUrl);
        if (!remoteRepoUrl.endsWith("/"))
            sb.append('/');
        sb.append(templateSet);
        String baseName = sb.toString();
        URL md5Url = new URL(baseName + ".md5");

        HttpURLConnection conn = (HttpURLConnection) md5Url.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoInput(true);
        InputStream in = conn.getInputStream();
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        String hash = null;
        try {
            // Only the first line of the remote checksum is used. An empty body gives null, and no
            // update happens.
            hash = reader.readLine();
        } finally {
            reader.close();
            conn.disconnect();
        }

        boolean updated = false;
        if (hash != null) {
            String oldHash = null;
            in = resources.getResource(templateSet + ".md5");
            if (in != null) {
                try {
                    reader = new BufferedReader(new InputStreamReader(in));
                    oldHash = reader.readLine();
                } finally {
                    reader.close();
                }
            }

            // The comparison is exact string equality, so any difference in whitespace or letter
            // case counts as a change.
            if (oldHash == null || !oldHash.equals(hash)) {
                installUpdate(baseName + ".zip", baseDir);
                // Cached templates were compiled from the old files, so clearing them forces
                // getTemplate to reload from the new resources.
                templateMap.clear();
                updated = true;
            }
        }

        if (!updated && log.isInfoEnabled())
            log.info("No updates at this time.");

        return updated;
    }

    private void installUpdate(String templateUrl, File baseDir) throws IOException {
        if (log.isInfoEnabled())
            log.info("Installing update: " + templateUrl);
        URL url = new URL(templateUrl);

        if (!baseDir.exists() && !baseDir.mkdirs()) {
            throw new IOException("Cannot create directory: " + baseDir.getAbsolutePath());
        }

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setDoInput(true);

        // The body is downloaded into a temporary file, and the backend installs from that file.
        File tempFile = File.createTempFile("templates", ".zip");

        InputStream in = null;
        OutputStream out = null;
        try {
            conn.connect();
            in = conn.getInputStream();
            out = new FileOutputStream(tempFile);
            if (log.isInfoEnabled())
                log.info("Saving update to temp file..." + tempFile);
            byte[] buffer = new byte[4096];
            for (int len = in.read(buffer); len != -1; len = in.read(buffer)) {
                out.write(buffer, 0, len);
            }
            resources.install(tempFile);
        } finally {
            if (out != null) {
                out.flush();
                out.close();
            }
            if (in != null) {
                in.close();
            }
            conn.disconnect();
        }

        log.info("Deleting temp file..." + tempFile);
        // ZipResources.install moves the temp file away, so it no longer exists here.
        // DirectoryResources leaves it in place, so it is deleted now, or at JVM exit if deletion
        // fails.
        if (tempFile.isFile() && !tempFile.delete())
            tempFile.deleteOnExit();
    }

    public Transformer newTransformer(String name) throws TransformerConfigurationException, IOException {
        Templates template = getTemplate(name);
        // A missing template is reported as an IOException instead of returning null.
        if (template == null) {
            if (log.isWarnEnabled())
                log.warn("Cannot find template: " + name);
            throw new IOException("Cannot find template: " + name);
        }
        return template.newTransformer();
    }

    public String getTemplateFile(String name) {
        // For example, with no "add.file" property the name "add" maps to "add.xslt".
        String file = config.getProperty(name + ".file");
        if (file == null)
            file = name + ".xslt";
        return file;
    }

    public String getServiceUrl(String name) {
        return config.getProperty(name + ".serviceUrl");
    }

    public boolean isCleanRequired(String name) {
        String clean = config.getProperty(name + ".clean");
        // Only the value "true", in any letter case, enables cleaning; an absent or different
        // value means no cleaning.
        return "true".equalsIgnoreCase(clean);
    }

    protected Templates getTemplate(String name) throws TransformerConfigurationException, IOException {
        Templates template = templateMap.get(name);
        // On a cache miss the file is looked up by getTemplateFile. If it is missing, null is
        // returned and nothing is cached, so later calls look again. A compile error propagates
        // and is not cached.
        if (template == null) {
            InputStream in = resources.getResource(getTemplateFile(name));
            if (in != null) {
                try {
                    template = factory.newTemplates(new StreamSource(in));
                    templateMap.put(name, template);
                } finally {
                    in.close();
                }
            }
        }
        return template;
    }

    /**
     * Abstraction over where template files live. getResource returns null for a missing entry and
     * the caller closes the stream; install replaces the contents from a downloaded zip file.
     */
    protected static interface TemplateResources {
        public InputStream getResource(String name) throws IOException;
        public void install(File installFile) throws IOException;
        public void close() throws IOException;
    }

    /**
     * Reads templates straight out of one archive file. The ZipFile handle is opened on
     * construction, or later on first lookup.
     */
    protected static class ZipResources implements TemplateResources {
        private ZipFile zipFile;
        private File file;

        public ZipResources(File file) throws IOException {
            this.file = file;
            if (file.isFile())
                zipFile = new ZipFile(file);
        }

        public void close() throws IOException {
            if (zipFile != null)
                zipFile.close();
        }

        public InputStream getResource(String name) throws IOException {
            // Reopens lazily when install has left the handle closed, or when the archive did not
            // exist at construction.
            if (zipFile == null && file.isFile()) {
                zipFile = new ZipFile(file);
            }

            if (zipFile != null) {
                ZipEntry entry = zipFile.getEntry(name);
                if (entry != null)
                    return zipFile.getInputStream(entry);
            }

            return null;
        }

        /**
         * Closes the handle so the archive can be replaced, renames the current archive to ".bak"
         * and moves the downloaded file into its place.
         */
        public void install(File installFile) throws IOException {
            if (zipFile != null) {
                zipFile.close();
                zipFile = null;
            }

            if (log.isInfoEnabled())
                log.info("Moving archive... " + file);
            File backup = new File(file.getPath() + ".bak");
            file.renameTo(backup);

            try {
                Files.move(installFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                // Success is judged by whether the target file now exists, whether or not the move
                // threw. On success the backup is dropped and the archive reopened; otherwise the
                // backup is renamed back. Any exception still propagates afterwards.
                if (file.isFile()) {
                    backup.delete();
                    zipFile = new ZipFile(file);
                } else {
                    log.error("Installation failed! Could not copy install file.");
                    backup.renameTo(file);
                }
            }
        }
    }

    /**
     * Reads templates as plain files under one directory.
     */
    protected static class DirectoryResources implements TemplateResources {
        private File baseDir;

        public DirectoryResources(File baseDir) {
            this.baseDir = baseDir;
        }

        /**
         * Holds nothing open: each getResource opens its own stream, which the caller closes.
         */
        public void close() throws IOException {
        }

        public InputStream getResource(String name) throws IOException {
            File file = new File(baseDir, name);
            if (file.isFile()) {
                return new FileInputStream(file);
            }

            return null;
        }

        /**
         * Extracts every archive entry into the directory, overwriting files of the same name.
         * Files not present in the archive are left in place.
         */
        public void install(File installFile) throws IOException {
            ZipFile zipFile = null;
            InputStream zipIn = null;
            OutputStream zipOut = null;

            try {
                if (log.isInfoEnabled())
                    log.info("Extracting files to directory: " + baseDir);
                zipFile = new ZipFile(installFile);
                // The trailing separator makes the prefix check below match only paths inside
                // baseDir, not a sibling such as "<base>Other".
                String basePath = baseDir.getCanonicalPath() + File.separator;

                byte[] buffer = new byte[4096];
                for(Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements();) {
                    ZipEntry entry = e.nextElement();
                    log.info("Extracting file: " + entry.getName());

                    File outFile = new File(baseDir, entry.getName());
                    // For example, an entry "../x.xslt" resolves outside basePath and aborts the
                    // install; files already extracted stay.
                    if (!outFile.getCanonicalPath().startsWith(basePath)) {
                        throw new IOException("Archive entry is outside of the target directory: " + entry.getName());
                    }
                    if (entry.isDirectory()) {
                        outFile.mkdirs();
                        continue;
                    }

                    zipIn = zipFile.getInputStream(entry);
                    File outDir = outFile.getParentFile();
                    // Parent directories are created here because an archive need not list
                    // directory entries before the files inside them.
                    if (!outDir.exists())
                        outDir.mkdirs();

                    zipOut = new FileOutputStream(outFile);
                    for (int len = zipIn.read(buffer); len != -1; len = zipIn.read(buffer)) {
                        zipOut.write(buffer, 0, len);
                    }
                    zipOut.flush();
                    zipOut.close();
                    zipIn.close();
                }

            } finally {
                // Closes the streams left open if extraction threw partway through an entry; on
                // normal completion the loop has already closed them.
                if (zipIn != null)
                    zipIn.close();
                if (zipOut != null) {
                    zipOut.flush();
                    zipOut.close();
                }
                if (zipFile != null)
                    zipFile.close();
            }
        }
    }

    /**
     * Manual run: loads a set from a relative directory, transforms a sample file with one
     * parameter and prints the result to standard output.
     */
    public static void main(String[] args) throws Exception {
        TemplateFactory factory = new TemplateFactory("conf/templates", "blockbuster");
        StreamSource source = new StreamSource("docs/samples/blockbuster.queue.xhtml");
        Transformer transformer = factory.newTransformer("add_movie");
        transformer.setParameter("movieId", "194142");
        transformer.transform(source, new StreamResult(System.out));
    }
}
