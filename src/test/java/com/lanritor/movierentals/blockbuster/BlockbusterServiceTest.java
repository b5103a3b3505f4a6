/*
 * Runs BlockbusterService end to end against the RentalSites server, started once per class and
 * reset before every test. The assertions expect alice's starting data in each test: a three-title
 * queue, two shipped titles and seven results for "night". This matters because several tests
 * change the queue or ratings. service() gives an unlogged service and alice() a logged-in one;
 * titles() reduces results to titles for comparison. Tests that change the server check the result
 * through a second alice() session rather than through the lists the first instance returned.
 */
package com.lanritor.movierentals.blockbuster;

import static org.junit.Assert.*;

import com.lanritor.movierentals.Category;
import com.lanritor.movierentals.LoginException;
import com.lanritor.movierentals.MovieItem;
import com.lanritor.movierentals.PaginatedResults;
import com.lanritor.movierentals.VideoPreview;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.sites.RentalSites;

public class BlockbusterServiceTest {
  /**
   * Each test gets a new empty directory; only videoPreviews writes into it.
   */
  @Rule public TemporaryFolder dir = new TemporaryFolder();

  @BeforeClass
  public static void startSites() throws IOException {
    RentalSites.start();
  }

  @Before
  public void resetSites() throws IOException {
    RentalSites.reset();
  }

  /**
   * Configured with just template.dir, pointing at the templates under conf, and not logged in.
   */
  static BlockbusterService service() {
    BlockbusterService service = new BlockbusterService();
    Properties config = new Properties();
    config.setProperty("template.dir", "conf/templates");
    service.setConfig(config);
    return service;
  }

  /**
   * Each call logs in again as a separate session.
   */
  static BlockbusterService alice() throws Exception {
    BlockbusterService service = service();
    service.login("alice@example.com", "secret");
    return service;
  }

  static List<String> titles(List<MovieItem> items) {
    List<String> titles = new ArrayList<String>();
    for (MovieItem item : items) titles.add(item.getTitle());
    return titles;
  }

  /**
   * Covers only the getLoadedCount results already loaded, so a test must call load first.
   */
  static List<String> titles(PaginatedResults results) {
    List<MovieItem> items = new ArrayList<MovieItem>();
    for (int i = 0; i < results.getLoadedCount(); i++) items.add(results.get(i));
    return titles(items);
  }

  @Test
  public void loginAndWrongPassword() throws Exception {
    // A working login shows up as alice's three queued titles. A bad password must raise
    // LoginException whose message is the bundle's login.invalidUserPass text.
    assertEquals(3, alice().getMovieQueue().size());
    try {
      service().login("bob@example.com", "wrong");
      fail();
    } catch (LoginException e) {
      String message = ResourceBundle.getBundle("com.lanritor.movierentals.blockbuster.resources")
          .getString("login.invalidUserPass");
      assertEquals(message, e.getMessage());
    }
  }

  @Test
  public void queueAndShippedList() throws Exception {
    BlockbusterService service = alice();
    List<MovieItem> queue = service.getMovieQueue();
    assertEquals(Arrays.asList("Starfall", "The Night Garden", "Iron Harbor"), titles(queue));
    assertEquals("193555", queue.get(0).getMovieId());
    assertTrue(queue.get(0).isInQueue());
    List<MovieItem> shipped = service.getShippedList();
    assertEquals(Arrays.asList("Quiet River", "Paper Crowns"), titles(shipped));
    // %tF formats the shipped date as yyyy-MM-dd, so only the day is compared.
    assertEquals("2006-12-08", String.format("%tF", shipped.get(0).getShippedDate()));
  }

  @Test
  public void addToQueue() throws Exception {
    BlockbusterService service = alice();
    MovieItem item = service.getMovieItem("194188");
    service.addToMovieQueue(item);
    assertTrue(item.isInQueue());
    assertEquals("Blue Signal", item.getTitle());
    assertTrue(service.getMovieQueue().contains(item));
    // Index 3 means a fresh session sees the title added after the three starting ones.
    assertEquals("Blue Signal", titles(alice().getMovieQueue()).get(3));
  }

  @Test
  public void removeFromQueue() throws Exception {
    BlockbusterService service = alice();
    // Removes the middle title, The Night Garden; the other two must keep their order.
    MovieItem item = service.getMovieQueue().get(1);
    service.deleteFromMovieQueue(item);
    assertFalse(item.isInQueue());
    assertEquals(Arrays.asList("Starfall", "Iron Harbor"), titles(alice().getMovieQueue()));
  }

  @Test
  public void reorderQueue() throws Exception {
    BlockbusterService service = alice();
    List<MovieItem> queue = new ArrayList<MovieItem>(service.getMovieQueue());
    // Reverses a copy, leaving the list getMovieQueue returned unchanged.
    Collections.reverse(queue);
    service.updateQueueOrder(queue);
    assertEquals(Arrays.asList("Iron Harbor", "The Night Garden", "Starfall"), titles(alice().getMovieQueue()));
  }

  @Test
  public void queueUpdateRefusals() throws Exception {
    BlockbusterService service = alice();
    List<MovieItem> queue = service.getMovieQueue();
    BlockbusterService other = alice();
    // A second session deletes The Night Garden, so the queue held by service is now out of date.
    other.deleteFromMovieQueue(other.getMovieQueue().get(1));
    // Deleting the same title again from the stale list must throw IOException.
    check(() -> service.deleteFromMovieQueue(queue.get(1)));
    // Reordering to the stale three-title list must be refused once the server holds two.
    check(() -> service.updateQueueOrder(new ArrayList<MovieItem>(queue)));
    // A service that never logged in must not be able to delete.
    check(() -> service().deleteFromMovieQueue(queue.get(0)));
    // None of the refused calls changed the server; only the second session's deletion shows.
    assertEquals(Arrays.asList("Starfall", "Iron Harbor"), titles(alice().getMovieQueue()));
  }

  interface Call { void run() throws IOException; }

  /**
   * Passes only if the call throws IOException; a normal return fails the test, and any unchecked
   * exception propagates.
   */
  static void check(Call call) {
    try {
      call.run();
      fail("not refused");
    } catch (IOException expected) {
    }
  }

  @Test
  public void searchPastFirstPage() throws Exception {
    PaginatedResults results = alice().search("night");
    // load can report more than requested: asking for five gives all seven matches for "night".
    assertEquals(7, results.load(5));
    assertTrue(titles(results).containsAll(Arrays.asList("The Night Garden", "Night Owls", "Midnight Express Lane")));
  }

  @Test
  public void pagingEndsAtTheLastPage() throws Exception {
    BlockbusterService service = alice();
    PaginatedResults results = service.search("night");
    // Asking beyond the end stops at seven, and a later larger request still gives seven; a search
    // with no matches loads none.
    assertEquals(7, results.load(100));
    assertEquals(7, results.load(200));
    assertEquals(0, service.search("no such words").load(10));
  }

  @Test
  public void categoriesAndBrowse() throws Exception {
    BlockbusterService service = alice();
    List<Category> categories = service.getMovieCategories();
    // Category.toString is id:title, so this pins ids, titles and their order at once.
    assertEquals("[action:Action, comedy:Comedy, drama:Drama, family:Family, science-fiction:Science Fiction]",
        categories.toString());
    // Index 2 is Drama; asking for ten loads only its five titles.
    PaginatedResults drama = service.browse(categories.get(2));
    assertEquals(5, drama.load(10));
    assertEquals(Arrays.asList("The Night Garden", "Night Shift at Harbor General", "The Long Night Home",
        "Paper Crowns", "Quiet River"), titles(drama));
  }

  @Test
  public void newReleasesAndTopRentals() throws Exception {
    BlockbusterService service = alice();
    assertEquals(10, service.getNewReleases().size());
    assertEquals("Night Watch City", service.getNewReleases().get(0).getTitle());
    assertEquals(Arrays.asList("Starfall", "The Night Garden", "Iron Harbor"),
        titles(service.getTopRentals()).subList(0, 3));
  }

  @Test
  public void userRecommendations() throws Exception {
    PaginatedResults recs = alice().getUserRecommendations();
    // Twelve recommendations are loaded for a request of twelve; the first five are checked in
    // order.
    assertEquals(12, recs.load(12));
    assertEquals(Arrays.asList("The Long Night Home", "Orchard Road", "Night Owls", "Second Orbit", "Night Shift at Harbor General"),
        titles(recs).subList(0, 5));
  }

  @Test
  public void movieDetails() throws Exception {
    BlockbusterService service = alice();
    MovieItem item = service.getMovieItem("194142");
    service.loadMovieDetail(item, MovieItem.DETAIL_MEDIUM);
    assertEquals("The Night Garden", item.getTitle());
    assertTrue(item.getSummary().startsWith("A gardener tends a walled garden"));
    assertEquals("Tom Avery, June Castell, Rafe Morgan", item.getActors());
    assertEquals("Maria Lenz", item.getDirectors());
    // One joined string covers year, MPAA code, run time, genre and rating in a single assertion.
    assertEquals("2006 PG-13 112 min Drama 4",
        item.getReleaseYear() + " " + item.getMpaa() + " " + item.getRunTime() + " " + item.getGenres() + " " + item.getRating());
    assertTrue(item.containsDetail(MovieItem.DETAIL_MEDIUM));
  }

  @Test
  public void rateTitle() throws Exception {
    BlockbusterService service = alice();
    MovieItem item = service.getMovieItem("193555");
    // A rating of 5 must reach the server, so a new session sees it after loading details.
    item.setMyRating(5);
    service.updateMovieRating(item);
    BlockbusterService again = alice();
    MovieItem shown = again.getMovieItem("193555");
    again.loadMovieDetail(shown, MovieItem.DETAIL_MEDIUM);
    assertEquals(5, shown.getMyRating());
    // 6 must be refused, and so must a valid 3 sent through a service that never logged in.
    item.setMyRating(6);
    check(() -> service.updateMovieRating(item));
    item.setMyRating(3);
    check(() -> service().updateMovieRating(item));
  }

  @Test
  public void videoPreviews() throws Exception {
    BlockbusterService service = alice();
    MovieItem item = service.getMovieItem("194142");
    service.loadMovieDetail(item, MovieItem.DETAIL_MEDIUM);
    VideoPreview preview = service.getVideoPreview(item);
    // The trailer url is built from the movie id, 194142.
    assertEquals("mms://www.blockbuster.com/trailers/194142.wmv", preview.getUrl());
    MovieItem noTrailer = service.getMovieItem("193877");
    service.loadMovieDetail(noTrailer, MovieItem.DETAIL_MEDIUM);
    // A title with no trailer yields null, not an exception.
    assertNull(service.getVideoPreview(noTrailer));

    File base = dir.getRoot();
    Files.write(new File(base, "a.properties").toPath(), Arrays.asList("serviceId=blockbuster", "movieId=194142",
        "title=The Night Garden", "url=" + preview.getUrl()));
    // b.properties names netflix, and c.txt is not a .properties file; exactly one preview must
    // come back.
    Files.write(new File(base, "b.properties").toPath(), Arrays.asList("serviceId=netflix", "movieId=70010001"));
    Files.write(new File(base, "c.txt").toPath(), Arrays.asList("serviceId=blockbuster"));
    List<VideoPreview> restored = service.restoreVideoPreviews(base);
    assertEquals(1, restored.size());
    VideoPreview p = restored.get(0);
    // The restored preview must keep all four saved fields unchanged.
    assertEquals("blockbuster 194142 The Night Garden " + preview.getUrl(),
        p.getServiceId() + " " + p.getMovieId() + " " + p.getTitle() + " " + p.getUrl());
  }
}
