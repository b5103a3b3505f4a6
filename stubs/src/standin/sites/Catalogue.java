/*
 * Stand-in for the rental sites' data: the titles of stubs/sites/catalogue.txt and the members of
 * stubs/sites/accounts.txt, with each member's queue, shipped titles and ratings. Not a real site.
 */
package standin.sites;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

public class Catalogue {

    public static class Title {
        public String slug, blockbusterId, netflixId, title, year, mpaa, released, summary;
        public int stars, minutes, rentals;
        public boolean trailer;
        public List<String> genres, directors, cast;

        /** Case-insensitive match of every word of the query on the title, cast or directors. */
        public boolean matches(String query) {
            String text = (title + " " + cast + " " + directors).toLowerCase(Locale.ENGLISH);
            for (String word : query.toLowerCase(Locale.ENGLISH).trim().split("\\s+"))
                if (text.indexOf(word) == -1)
                    return false;
            return true;
        }
    }

    public static class Shipped {
        public final Title title;
        public final String date;

        Shipped(Title title, String date) {
            this.title = title;
            this.date = date;
        }

        /** The date as the sites show it: MM/dd/yy. */
        public String shownDate() {
            String[] d = date.split("-");
            return d[1] + "/" + d[2] + "/" + d[0].substring(2);
        }
    }

    public static class Account {
        public String email, password;
        public final List<Title> queue = new ArrayList<Title>();
        public final List<Shipped> shipped = new ArrayList<Shipped>();
        public final Map<Title, Integer> ratings = new LinkedHashMap<Title, Integer>();
    }

    public final List<Title> titles = new ArrayList<Title>();
    private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();

    public Catalogue(File dir) throws IOException {
        for (String[] f : read(new File(dir, "catalogue.txt"))) {
            Title t = new Title();
            t.slug = f[0];
            t.blockbusterId = f[1];
            t.netflixId = f[2];
            t.title = f[3];
            t.year = f[4];
            t.mpaa = f[5];
            t.stars = Integer.parseInt(f[6]);
            t.genres = list(f[7]);
            t.directors = list(f[8]);
            t.cast = list(f[9]);
            t.minutes = Integer.parseInt(f[10]);
            t.released = f[11];
            t.rentals = Integer.parseInt(f[12]);
            t.trailer = f[13].equals("yes");
            t.summary = f[14];
            titles.add(t);
        }
        for (String[] f : read(new File(dir, "accounts.txt"))) {
            Account a = new Account();
            a.email = f[0];
            a.password = f[1];
            for (String slug : list(f[2]))
                a.queue.add(bySlug(slug));
            for (String entry : list(f[3])) {
                String[] s = entry.split("@");
                a.shipped.add(new Shipped(bySlug(s[0]), s[1]));
            }
            for (String entry : list(f[4])) {
                String[] s = entry.split("=");
                a.ratings.put(bySlug(s[0]), Integer.valueOf(s[1]));
            }
            accounts.put(a.email.toLowerCase(Locale.ENGLISH), a);
        }
    }

    private static List<String[]> read(File file) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
            if (line.trim().length() > 0 && !line.startsWith("#"))
                rows.add(line.split("\\|", -1));
        return rows;
    }

    private static List<String> list(String field) {
        List<String> list = new ArrayList<String>();
        for (String s : field.split(","))
            if (s.trim().length() > 0)
                list.add(s.trim());
        return list;
    }

    /** The account whose email and password these are, or null. */
    public Account login(String email, String password) {
        Account a = email == null ? null : accounts.get(email.toLowerCase(Locale.ENGLISH));
        return a != null && a.password.equals(password) ? a : null;
    }

    public Title bySlug(String slug) {
        for (Title t : titles)
            if (t.slug.equals(slug))
                return t;
        throw new IllegalArgumentException("No title " + slug);
    }

    public Title byBlockbusterId(String id) {
        for (Title t : titles)
            if (t.blockbusterId.equals(id))
                return t;
        return null;
    }

    public Title byNetflixId(String id) {
        for (Title t : titles)
            if (t.netflixId.equals(id))
                return t;
        return null;
    }

    public List<Title> search(String query) {
        List<Title> found = new ArrayList<Title>();
        for (Title t : titles)
            if (query != null && query.trim().length() > 0 && t.matches(query))
                found.add(t);
        return found;
    }

    public List<String> genres() {
        TreeSet<String> genres = new TreeSet<String>();
        for (Title t : titles)
            genres.addAll(t.genres);
        return new ArrayList<String>(genres);
    }

    public List<Title> inGenre(String genre) {
        List<Title> found = new ArrayList<Title>();
        for (Title t : titles)
            if (t.genres.contains(genre))
                found.add(t);
        return found;
    }

    /** The n titles released last, newest first. */
    public List<Title> newReleases(int n) {
        return first(n, new Comparator<Title>() {
            public int compare(Title a, Title b) {
                return b.released.compareTo(a.released);
            }
        });
    }

    /** The n titles rented most, most rented first. */
    public List<Title> topRentals(int n) {
        return first(n, new Comparator<Title>() {
            public int compare(Title a, Title b) {
                return b.rentals - a.rentals;
            }
        });
    }

    private List<Title> first(int n, Comparator<Title> order) {
        List<Title> sorted = new ArrayList<Title>(titles);
        Collections.sort(sorted, order);
        return sorted.subList(0, Math.min(n, sorted.size()));
    }

    /** Items of the 1-based page of size pageSize; empty past the end. */
    public static <T> List<T> page(List<T> items, int page, int pageSize) {
        int from = Math.max(0, (page - 1) * pageSize);
        if (from >= items.size())
            return Collections.emptyList();
        return items.subList(from, Math.min(items.size(), from + pageSize));
    }

    /** The number of pages of size pageSize that items fill, at least 1. */
    public static int pages(List<?> items, int pageSize) {
        return Math.max(1, (items.size() + pageSize - 1) / pageSize);
    }

    static String join(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String s : list)
            sb.append(sb.length() > 0 ? ", " : "").append(s);
        return sb.toString();
    }
}
