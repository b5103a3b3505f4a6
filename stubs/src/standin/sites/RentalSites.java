/*
 * Stand-in for the two rental sites (www.blockbuster.com; www.netflix.com and rss.netflix.com),
 * which cannot be reached from here: listens on 127.0.0.1 ports 80 (http) and 443 (https, with
 * the key in stubs/sites/keystore.p12) and answers each host with its site class. The clients
 * reach it through -Djdk.net.hosts.file=stubs/hosts and trust its key through
 * -Djavax.net.ssl.trustStore=stubs/sites/keystore.p12. Not a real site.
 */
package standin.sites;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class RentalSites {
    /** Where the data and the key lie; the programs and tests run from the repo root. */
    public static final File DIR = new File("stubs/sites");

    private static RentalSites running;

    private final Map<String, Site> sites = new HashMap<String, Site>();

    private RentalSites() throws IOException {
        load();
        InetAddress local = InetAddress.getByName("127.0.0.1");
        HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 50);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http.createContext("/", handler(false));
        https.createContext("/", handler(true));
        for (HttpServer server : new HttpServer[] { http, https }) {
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
    }

    private synchronized void load() throws IOException {
        Catalogue catalogue = new Catalogue(DIR);
        NetFlixSite netflix = new NetFlixSite(catalogue);
        sites.put("www.blockbuster.com", new BlockbusterSite(catalogue));
        sites.put("www.netflix.com", netflix);
        sites.put("rss.netflix.com", netflix);
    }

    private static SSLContext sslContext() throws IOException {
        try {
            char[] password = "changeit".toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(new File(DIR, "keystore.p12"));
            try {
                keys.load(in, password);
            } finally {
                in.close();
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot load the stand-in's key", e);
        }
    }

    private HttpHandler handler(final boolean secure) {
        return new HttpHandler() {
            public void handle(HttpExchange http) throws IOException {
                try {
                    Exchange ex = new Exchange(http, secure);
                    Site site;
                    synchronized (RentalSites.this) {
                        site = sites.get(ex.host);
                    }
                    if (site == null)
                        ex.status(404).print("No such site: " + ex.host);
                    else
                        site.handle(ex);
                    ex.send();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    http.sendResponseHeaders(500, -1);
                } finally {
                    http.close();
                }
            }
        };
    }

    /** Starts the sites once in this JVM; later calls find them running. */
    public static synchronized RentalSites start() throws IOException {
        if (running == null)
            running = new RentalSites();
        return running;
    }

    /** Forgets every change and session: the members are as the data files have them. */
    public static synchronized void reset() throws IOException {
        start().load();
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Stand-in rental sites listening on 127.0.0.1:80 and :443 (Ctrl-C stops)");
    }
}
