/*
 * Stand-in for the Blockbuster site (www.blockbuster.com): sign-in, the member's queue and its
 * updates, ratings, title pages with their trailer listings, and the listings (search, genres,
 * recommendations, new releases, top rentals), all made from the catalogue and the member's state
 * as well-formed XHTML without a DOCTYPE. Not a real site.
 */
package standin.sites;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.sites.Catalogue.Account;
import standin.sites.Catalogue.Title;

import static standin.sites.Exchange.esc;

public class BlockbusterSite extends Site {
    /** Titles per page of the paged listings (search, genre, recommendations). */
    static final int PAGE_SIZE = 4;
    private static final String WWW = "http://www.blockbuster.com";
    private static final String SIGN_IN = "https://www.blockbuster.com/auth/signIn";

    public BlockbusterSite(Catalogue catalogue) {
        super(catalogue, "bbSessionId");
    }

    public void handle(Exchange ex) throws IOException {
        synchronized (this) {
            dispatch(ex, ex.path, member(ex));
        }
    }

    private void dispatch(Exchange ex, String p, Account member) {
        if (p.equals("/auth/processLogin") && ex.method.equals("POST")) {
            member = catalogue.login(ex.param("loginEmail"), ex.param("loginPassword"));
            if (member == null) {
                signIn(ex, "The email/password combination is invalid. Please try again.");
            } else {
                startSession(ex, member);
                queue(ex, member);
            }
        } else if (p.equals("/auth/signIn")) {
            signIn(ex, null);
        } else if (p.startsWith("/catalog/movieDetails/")) {
            Title t = catalogue.byBlockbusterId(p.substring(p.lastIndexOf('/') + 1));
            if (t == null)
                ex.status(404).print("No such title");
            else
                details(ex, t, member);
        } else if (p.equals("/trailers/listing")) {
            trailer(ex, catalogue.byBlockbusterId(String.valueOf(ex.param("titleId"))));
        } else if (p.equals("/browse/newReleases")) {
            listing(ex, "New Releases", catalogue.newReleases(10), 10);
        } else if (p.equals("/browse/topRentals")) {
            listing(ex, "Top Rentals", catalogue.topRentals(10), 10);
        } else if (p.equals("/browse/categories")) {
            genres(ex);
        } else if (p.equals("/browse/genre")) {
            String genre = genre(String.valueOf(ex.param("genre")));
            if (genre == null)
                ex.status(404).print("No such genre");
            else
                listing(ex, genre, catalogue.inGenre(genre), PAGE_SIZE);
        } else if (p.equals("/search/results")) {
            listing(ex, "Search Results", catalogue.search(ex.param("keyword")), PAGE_SIZE);
        } else if (p.equals("/rating/ratingSnippet")) {
            rate(ex, member);
        } else if (!p.equals("/queuemgmt/fullQueue") && !p.equals("/queuemgmt/addToQueue")
                && !p.equals("/queuemgmt/updateQueue") && !p.equals("/recommendations")) {
            ex.status(404).print("Page not found");
        } else if (member == null) {
            ex.redirect(SIGN_IN);
        } else if (p.equals("/queuemgmt/fullQueue")) {
            queue(ex, member);
        } else if (p.equals("/queuemgmt/addToQueue")) {
            Title t = catalogue.byBlockbusterId(String.valueOf(ex.param("titleId")));
            if (t == null) {
                ex.status(404).print("No such title");
                return;
            }
            if (!member.queue.contains(t))
                member.queue.add(t);
            ex.redirect(WWW + "/queuemgmt/fullQueue");
        } else if (p.equals("/queuemgmt/updateQueue") && ex.method.equals("POST")) {
            updateQueue(ex, member);
        } else if (p.equals("/recommendations")) {
            listing(ex, "Recommended For You", recommendations(member), PAGE_SIZE);
        } else {
            ex.status(405).print("Method not allowed");
        }
    }

    private static Exchange page(Exchange ex, String title) {
        return ex.print("<html><head><title>" + esc(title) + " - Blockbuster Online</title></head><body>\n<h1>"
                + esc(title) + "</h1>\n");
    }

    private static String link(Title t) {
        return "<a class=\"title\" href=\"" + WWW + "/catalog/movieDetails/" + t.blockbusterId + "\">" + esc(t.title)
                + "</a>";
    }

    private static String stars(Title t) {
        return "<span class=\"stars\">" + t.stars / 10 + "." + t.stars % 10 + "</span>";
    }

    private static String queueId(Title t) {
        return "q" + t.blockbusterId;
    }

    private void signIn(Exchange ex, String error) {
        page(ex, "Sign In").print(error == null ? "" : "<p class=\"error\">" + esc(error) + "</p>\n")
                .print("<form method=\"post\" action=\"https://www.blockbuster.com/auth/processLogin\">"
                        + "<input name=\"loginEmail\"/><input type=\"password\" name=\"loginPassword\"/>"
                        + "<input type=\"submit\" value=\"Sign In\"/></form>\n</body></html>");
    }

    private void queue(Exchange ex, Account a) {
        page(ex, "My Queue").print("<p class=\"account\">" + esc(a.email) + ": <span class=\"qitemcount\">"
                + a.queue.size() + "</span> Movies in Queue</p>\n<form method=\"post\" action=\"" + WWW
                + "/queuemgmt/updateQueue\"><input type=\"hidden\" name=\"actionName\" value=\"update\"/>"
                + "<table id=\"queue\">\n");
        for (int i = 0; i < a.queue.size(); i++) {
            Title t = a.queue.get(i);
            ex.print("<tr><td><input name=\"order(" + queueId(t) + ")\" value=\"" + (i + 1) + "\"/></td><td>" + link(t)
                    + "</td><td class=\"mpaa\">" + t.mpaa + "</td><td>" + stars(t) + "</td><td><input type=\"checkbox\""
                    + " name=\"deleteItemId\" value=\"" + queueId(t) + "\"/></td></tr>\n");
        }
        ex.print("</table></form>\n<h2>Shipped</h2>\n<table id=\"shipped\">\n");
        for (Catalogue.Shipped s : a.shipped) {
            ex.print("<tr><td>" + link(s.title) + "</td><td class=\"shipped\">" + s.shownDate() + "</td></tr>\n");
        }
        ex.print("</table>\n</body></html>");
    }

    /** deleteItemId=qid removes, order(qid)=n moves a title to place n; a qid not queued is refused. */
    private void updateQueue(Exchange ex, Account a) {
        final Map<Title, Integer> order = new HashMap<Title, Integer>();
        List<Title> removed = new ArrayList<Title>();
        for (Map.Entry<String, List<String>> e : ex.params.entrySet()) {
            String name = e.getKey();
            boolean reorder = name.startsWith("order(") && name.endsWith(")");
            if (!reorder && !name.equals("deleteItemId"))
                continue;
            for (String value : e.getValue()) {
                Title t = queued(a, reorder ? name.substring(6, name.length() - 1) : value);
                int place = reorder ? ex.intParam(name, 0) : 1;
                if (t == null || place < 1) {
                    ex.status(400).print("The queue was not updated: " + esc(name + "=" + value) + " is not valid.");
                    return;
                }
                if (reorder)
                    order.put(t, place);
                else
                    removed.add(t);
            }
        }
        final List<Title> before = new ArrayList<Title>(a.queue);
        for (Title t : before)
            if (!order.containsKey(t))
                order.put(t, before.indexOf(t) + 1);
        a.queue.sort((x, y) -> order.get(x) - order.get(y));
        a.queue.removeAll(removed);
        ex.redirect(WWW + "/queuemgmt/fullQueue");
    }

    private static Title queued(Account a, String queueId) {
        for (Title t : a.queue)
            if (queueId(t).equals(queueId))
                return t;
        return null;
    }

    private void rate(Exchange ex, Account a) {
        Title t = catalogue.byBlockbusterId(String.valueOf(ex.param("titleId")));
        int rating = ex.intParam("rating", 0);
        ex.type("text/javascript; charset=UTF-8");
        if (a == null || t == null || rating < 1 || rating > 5) {
            ex.print("{\"isError\":true,\"message\":\"" + (a == null ? "Please sign in." : "Invalid rating.") + "\"}");
        } else {
            a.ratings.put(t, rating);
            ex.print("{\"isError\":false,\"titleId\":\"" + t.blockbusterId + "\",\"rating\":" + rating + "}");
        }
    }

    private void details(Exchange ex, Title t, Account a) {
        page(ex, t.title).print("<a class=\"addToQueue\" href=\"" + WWW + "/queuemgmt/addToQueue?titleId="
                + t.blockbusterId + "\">Add to Queue</a>\n<p class=\"summary\">" + esc(t.summary) + "</p>\n"
                + "<table class=\"info\">\n<tr><th>Starring</th><td class=\"cast\">" + esc(Catalogue.join(t.cast))
                + "</td></tr>\n<tr><th>Directed by</th><td class=\"directors\">" + esc(Catalogue.join(t.directors))
                + "</td></tr>\n<tr><th>Year</th><td class=\"year\">" + t.year + "</td></tr>\n<tr><th>Rated</th>"
                + "<td class=\"mpaa\">" + t.mpaa + "</td></tr>\n<tr><th>Running time</th><td class=\"runtime\">"
                + t.minutes + " min</td></tr>\n<tr><th>Genres</th><td class=\"genres\">" + esc(Catalogue.join(t.genres))
                + "</td></tr>\n<tr><th>Member rating</th><td>" + stars(t) + "</td></tr>\n");
        Integer mine = a == null ? null : a.ratings.get(t);
        if (mine != null)
            ex.print("<tr><th>Your rating</th><td class=\"myRating\">" + mine + "</td></tr>\n");
        ex.print("</table>\n");
        if (t.trailer)
            ex.print("<p><a class=\"trailer\" href=\"" + WWW + "/trailers/listing?titleId=" + t.blockbusterId
                    + "\">Watch the trailer</a></p>\n");
        ex.print("</body></html>");
    }

    /** An ASX listing: the site's bumper first, then the title's stream. */
    private void trailer(Exchange ex, Title t) {
        if (t == null || !t.trailer) {
            ex.status(404).print("No trailer");
            return;
        }
        ex.type("video/x-ms-asf").print("<ASX version=\"3.0\">\n<TITLE>" + esc(t.title) + "</TITLE>\n"
                + "<ENTRY><REF HREF=\"" + WWW + "/trailers/bumper.wmv\"/></ENTRY>\n"
                + "<ENTRY><REF HREF=\"mms://www.blockbuster.com/trailers/" + t.blockbusterId + ".wmv\"/></ENTRY>\n</ASX>\n");
    }

    private static String slug(String genre) {
        return genre.toLowerCase().replaceAll("[^a-z0-9]+", "-");
    }

    private String genre(String slug) {
        for (String g : catalogue.genres())
            if (slug(g).equals(slug))
                return g;
        return null;
    }

    private void genres(Exchange ex) {
        page(ex, "Browse by Genre").print("<ul class=\"genres\">\n");
        for (String g : catalogue.genres())
            ex.print("<li><a href=\"" + WWW + "/browse/genre?genre=" + slug(g) + "\">" + esc(g) + "</a></li>\n");
        ex.print("</ul>\n</body></html>");
    }

    /** A page of titles; a page past the last answers the last one. */
    private void listing(Exchange ex, String heading, List<Title> titles, int pageSize) {
        int pages = Catalogue.pages(titles, pageSize);
        int page = Math.min(Math.max(1, ex.intParam("page", 1)), pages);
        page(ex, heading).print("<p class=\"paging\"><span class=\"total\">" + titles.size() + "</span> titles, page "
                + "<span class=\"page\">" + page + "</span> of " + pages + "</p>\n<ul class=\"titles\">\n");
        for (Title t : Catalogue.page(titles, page, pageSize))
            ex.print("<li>" + link(t) + " <span class=\"year\">" + t.year + "</span> <span class=\"mpaa\">" + t.mpaa
                    + "</span> <span class=\"genres\">" + esc(Catalogue.join(t.genres)) + "</span> " + stars(t)
                    + "</li>\n");
        ex.print("</ul>\n</body></html>");
    }

    /** Titles the member has not queued, had shipped or rated: those in a genre rated 4 or 5 first, then by rentals. */
    private List<Title> recommendations(Account a) {
        final Set<String> liked = new HashSet<String>();
        for (Map.Entry<Title, Integer> r : a.ratings.entrySet())
            if (r.getValue() >= 4)
                liked.addAll(r.getKey().genres);
        List<Title> found = new ArrayList<Title>();
        for (Title t : catalogue.topRentals(catalogue.titles.size()))
            if (!a.queue.contains(t) && !a.ratings.containsKey(t) && !shipped(a, t))
                found.add(t);
        found.sort((x, y) -> (Collections.disjoint(x.genres, liked) ? 1 : 0) - (Collections.disjoint(y.genres, liked) ? 1 : 0));
        return found;
    }

    private static boolean shipped(Account a, Title t) {
        for (Catalogue.Shipped s : a.shipped)
            if (s.title == t)
                return true;
        return false;
    }
}
