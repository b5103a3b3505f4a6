/*
 * Stand-in sites: what both rental sites share, the catalogue and the members' sessions, kept in
 * a cookie. Not a real site.
 */
package standin.sites;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class Site {
    protected final Catalogue catalogue;
    private final String sessionCookie;
    private final Map<String, Catalogue.Account> sessions = new HashMap<String, Catalogue.Account>();

    protected Site(Catalogue catalogue, String sessionCookie) {
        this.catalogue = catalogue;
        this.sessionCookie = sessionCookie;
    }

    public abstract void handle(Exchange ex) throws IOException;

    /** Starts a session for the account and sets its cookie. */
    protected void startSession(Exchange ex, Catalogue.Account account) {
        String id = UUID.randomUUID().toString().replace("-", "");
        synchronized (sessions) {
            sessions.put(id, account);
        }
        ex.setCookie(sessionCookie, id);
    }

    /** The member whose session cookie the request carries, or null. */
    protected Catalogue.Account member(Exchange ex) {
        synchronized (sessions) {
            return sessions.get(ex.cookies.get(sessionCookie));
        }
    }
}
