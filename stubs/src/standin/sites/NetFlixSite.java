/*
 * Stand-in for the NetFlix site (www.netflix.com) and its RSS feeds (rss.netflix.com): member
 * login, the queue and its updates, search, genres, title pages and the feeds, all made from the
 * catalogue and the member's state. Not a real site.
 */
package standin.sites;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.sites.Catalogue.Account;
import standin.sites.Catalogue.Title;

import static standin.sites.Exchange.esc;

public class NetFlixSite extends Site {
    static final int PAGE_SIZE = 3;
    static final int POPULAR = 2;
    private static final String WWW = "http://www.netflix.com";

    public NetFlixSite(Catalogue catalogue) {
        super(catalogue, "NetflixShopperId");
    }

    public void handle(Exchange ex) throws IOException {
        String p = ex.path;
        Account member = member(ex);
        if (ex.host.startsWith("rss.")) {
            feed(ex, p.equals("/NewReleasesRSS") ? "New Releases" : "Top 100",
                 p.equals("/NewReleasesRSS") ? catalogue.newReleases(10) : p.equals("/Top100RSS") ? catalogue.topRentals(100) : null);
        } else if (p.equals("/Login")) {
            login(ex);
        } else if (p.startsWith("/Movie/")) {
            Title t = catalogue.byNetflixId(p.substring(p.lastIndexOf('/') + 1));
            if (t == null)
                ex.status(404).print("No such title");
            else
                details(ex, t);
        } else if (member == null) {
            ex.redirect(WWW + "/Login?nextpage=" + Exchange.encode(WWW + p));
        } else if (p.equals("/Queue") && ex.method.equals("POST")) {
            updateQueue(ex, member);
        } else if (p.equals("/Queue")) {
            queue(ex, member);
        } else if (p.equals("/AddToQueue")) {
            add(ex, member);
        } else if (p.equals("/MemberHome")) {
            genres(ex);
        } else if (p.equals("/Genre")) {
            genre(ex);
        } else if (p.equals("/Search")) {
            search(ex);
        } else {
            ex.status(404).print("Not found");
        }
    }

    private void login(Exchange ex) {
        if (ex.method.equals("POST")) {
            Account account = catalogue.login(ex.param("email"), ex.param("password1"));
            if (account != null) {
                startSession(ex, account);
                page(ex, "Welcome").print("<p>Welcome back, " + esc(account.email) + ". <a href=\"" + WWW
                        + "/Logout\">Sign out</a></p>");
                return;
            }
            page(ex, "Sign In").print("<p class=\"error\">The email address and password you entered does not match"
                    + " an account in our records.</p>");
        } else {
            page(ex, "Sign In");
        }
        ex.print("<form method=\"post\" action=\"https://www.netflix.com/Login\"><input name=\"email\"/>"
                + "<input type=\"password\" name=\"password1\"/></form>");
    }

    private Exchange page(Exchange ex, String title) {
        return ex.print("<html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>\n");
    }

    static String link(Title t) {
        return WWW + "/Movie/" + t.title.replaceAll("[^A-Za-z0-9]+", "_") + "/" + t.netflixId;
    }

    private static String stars(int stars) {
        return "<img class=\"star\" src=\"" + WWW + "/images/ratings/stars_" + stars + ".gif\">";
    }

    private void queue(Exchange ex, Account a) {
        page(ex, "Your Queue").print("<form method=\"post\" action=\"/Queue\"><table id=\"queue\">\n");
        for (int i = 0; i < a.queue.size(); i++) {
            Title t = a.queue.get(i);
            ex.print("<tr><td><input name=\"OR" + t.netflixId + "\" value=\"" + (i + 1) + "\"><input type=hidden name=\"OP"
                    + t.netflixId + "\" value=\"" + (i + 1) + "\"></td><td class=\"title\"><a href=\"" + link(t) + "\">"
                    + esc(t.title) + "</a></td><td>" + stars(t.stars) + "</td><td><input type=checkbox name=\"R"
                    + t.netflixId + "\"></td></tr>\n");
        }
        ex.print("</table></form><h2>Shipped</h2><table id=\"shipped\">\n");
        for (Catalogue.Shipped s : a.shipped) {
            ex.print("<tr><td class=\"title\"><a href=\"" + link(s.title) + "\">" + esc(s.title.title)
                    + "</a></td><td class=\"shipped\">" + s.shownDate() + "</td></tr>\n");
        }
        ex.print("</table></body></html>");
    }

    /**
     * ORid gives a title its new place, ahead of the one that held it; Rid removes it. A place for a
     * title not in the queue is refused.
     */
    private void updateQueue(Exchange ex, Account a) {
        final Map<Title, Double> order = new HashMap<Title, Double>();
        List<Title> removed = new ArrayList<Title>();
        for (Map.Entry<String, List<String>> e : ex.params.entrySet()) {
            String name = e.getKey();
            if (!name.startsWith("OR") && !name.startsWith("R"))
                continue;
            Title t = catalogue.byNetflixId(name.substring(name.startsWith("OR") ? 2 : 1));
            if (t == null || !a.queue.contains(t)) {
                if (name.startsWith("OR")) {
                    ex.status(400).print("Not in your queue: " + esc(name));
                    return;
                }
            } else if (name.startsWith("OR")) {
                order.put(t, ex.intParam(name, a.queue.indexOf(t) + 1) - 0.5);
            } else {
                removed.add(t);
            }
        }
        for (Title t : a.queue)
            if (!order.containsKey(t))
                order.put(t, a.queue.indexOf(t) + 1.0);
        a.queue.removeAll(removed);
        a.queue.sort((x, y) -> Double.compare(order.get(x), order.get(y)));
        ex.redirect(WWW + "/Queue" + (removed.isEmpty() ? "" : "?itemsdeleted=" + removed.size()));
    }

    private void add(Exchange ex, Account a) {
        Title t = catalogue.byNetflixId(String.valueOf(ex.param("movieid")));
        if (t == null) {
            ex.status(404).print("No such title");
            return;
        }
        if (!a.queue.contains(t))
            a.queue.add(t);
        page(ex, "Added").print("<p><b>" + esc(t.title) + "</b> has been added to your Queue at position "
                + (a.queue.indexOf(t) + 1) + ".</p></body></html>");
    }

    private void genres(Exchange ex) {
        page(ex, "Browse").print("<div id=\"genres\"><ul>\n");
        List<String> genres = catalogue.genres();
        for (int i = 0; i < genres.size(); i++)
            ex.print("<li><a href=\"" + WWW + "/Genre?id=" + (i + 1) + "\">" + esc(genres.get(i)) + "</a></li>\n");
        ex.print("</ul></div></body></html>");
    }

    private void genre(Exchange ex) {
        List<String> genres = catalogue.genres();
        int id = ex.intParam("id", 0);
        if (id < 1 || id > genres.size()) {
            ex.status(404).print("No such genre");
            return;
        }
        page(ex, genres.get(id - 1)).print("<table class=\"list\">\n");
        for (Title t : Catalogue.page(catalogue.inGenre(genres.get(id - 1)), ex.intParam("pageNum", 1), PAGE_SIZE))
            ex.print("<tr><td><span class=\"list-title\"><a href=\"" + link(t) + "?trkid=2\">" + esc(t.title)
                    + "</a></span></td><td class=\"list-titleyear\">(" + t.year + ")</td><td class=\"list-mpaa\">"
                    + t.mpaa + "</td><td>" + stars(t.stars) + "</td></tr>\n");
        ex.print("</table></body></html>");
    }

    /** Popular matches first (the most rented), then the title matches from row on. */
    private void search(Exchange ex) {
        List<Title> found = catalogue.search(ex.param("v1"));
        List<Title> popular = new ArrayList<Title>(found);
        popular.sort((x, y) -> y.rentals - x.rentals);
        int row = Math.max(0, ex.intParam("row", 0));
        page(ex, "Search").print("<div id=\"popular\"><table>\n");
        rows(ex, popular.subList(0, Math.min(POPULAR, popular.size())));
        ex.print("</table></div><div id=\"results\"><p><span id=\"total\">" + found.size() + "</span> titles</p><table>\n");
        rows(ex, found.subList(Math.min(row, found.size()), Math.min(row + PAGE_SIZE, found.size())));
        ex.print("</table></div></body></html>");
    }

    private void rows(Exchange ex, List<Title> titles) {
        for (Title t : titles)
            ex.print("<tr><td class=\"title\"><a href=\"" + link(t) + "\">" + esc(t.title) + "</a></td><td class=\"year\">("
                    + t.year + ")</td><td class=\"mpaa\">" + t.mpaa + "</td><td>" + stars(t.stars) + "</td></tr>\n");
    }

    /** The title page; its sections are written without spaces between tags, as the site does. */
    private void details(Exchange ex, Title t) {
        ex.print("<html><head><title>" + esc(t.title) + "</title>");
        if (t.trailer)
            ex.print("<script type=\"text/javascript\">\nvar fo = new FlashObject(\"" + WWW + "/player.swf\", \"player\");\n"
                    + "fo.addVariable(\"movie\", {\n  bl: \"" + WWW + "/Preview/" + t.netflixId + ".flv\", w: 320,\n  h: 240 });\n"
                    + "</script>");
        ex.print("</head><body><h1>" + esc(t.title) + "</h1><span class=\"year\">(" + t.year + ")</span>"
                + "<div class=\"mpaa\"><span><img alt=\"Rated " + t.mpaa + "\" src=\"" + WWW + "/images/mpaa/" + t.mpaa
                + ".gif\"></span></div>" + stars(t.stars) + "<p class=\"synopsis\">" + esc(t.summary) + "</p>"
                + "<div class=\"section\"><h3>Genres:</h3>");
        for (String g : t.genres)
            ex.print("<p>" + esc(g) + "</p>");
        ex.print("</div><div class=\"section\"><h3 id=\"director\">Director:</h3>");
        for (String d : t.directors)
            ex.print("<p>" + esc(d) + "</p>");
        ex.print("</div><div class=\"section\"><h3 id=\"cast\">Cast:</h3><table>");
        for (String c : t.cast)
            ex.print("<tr><td><a href=\"" + WWW + "/RoleDisplay/" + Exchange.encode(c) + "\">" + esc(c) + "</a></td></tr>");
        ex.print("</table></div><div class=\"section\"><h3 id=\"movielength\">Length:</h3>" + t.minutes
                + " minutes</div></body></html>");
    }

    private void feed(Exchange ex, String name, List<Title> titles) {
        if (titles == null) {
            ex.status(404).print("No such feed");
            return;
        }
        ex.type("text/xml; charset=UTF-8").print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>"
                + name + "</title><link>" + WWW + "</link>\n");
        for (Title t : titles)
            ex.print("<item><title>" + esc(t.title) + "</title><link>" + link(t) + "</link><description>" + esc(t.summary)
                    + "</description></item>\n");
        ex.print("</channel></rss>");
    }
}
