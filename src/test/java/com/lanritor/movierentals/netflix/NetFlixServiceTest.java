/*
 * Exercises NetFlixService against the sites that RentalSites starts once for the class and resets
 * before each test. It covers logging in, reading and changing the queue, searching and browsing
 * through PaginatedResults, reading details and previews, and restoring saved previews from disk.
 * Most tests get a logged-in service from login; a few build the service by hand to control its
 * cookies or the order of calls. The titles helpers turn items, or the first count loaded results,
 * into title lists so an order can be checked with one assertEquals.
 */
package com.lanritor.movierentals.netflix;

import static org.junit.Assert.*;

import com.lanritor.movierentals.Category;
import com.lanritor.movierentals.LoginException;
import com.lanritor.movierentals.MovieItem;
import com.lanritor.movierentals.PaginatedResults;
import com.lanritor.movierentals.VideoPreview;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.httpclient.Cookie;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.sites.RentalSites;

public class NetFlixServiceTest {

  @BeforeClass
  public static void startSites() throws IOException {
    RentalSites.start();
  }

  @Before
  public void resetSites() throws IOException {
    // This runs before every test because some tests change account state. For example,
    // addRemoveAndReorderTheQueue rewrites the queue that queueAndShippedList expects to hold
    // three titles.
    RentalSites.reset();
  }

  /**
   * Each call makes a new service with template.dir set before logging in. Tests that change the
   * queue log in again to see what the site kept, rather than what the first service object holds.
   */
  static NetFlixService login(String email, String password) throws Exception {
    NetFlixService service = new NetFlixService();
    Properties config = new Properties();
    config.setProperty("template.dir", "conf/templates");
    service.setConfig(config);
    service.login(email, password);
    return service;
  }

  static List<String> titles(List<MovieItem> items) {
    List<String> titles = new ArrayList<String>();
    for (MovieItem item : items) {
      titles.add(item.getTitle());
    }
    return titles;
  }

  /**
   * Reads by index up to count only, so the caller must already have loaded at least count
   * results, as the search test does with load(50) before reading 3.
   */
  static List<String> titles(PaginatedResults results, int count) {
    List<String> titles = new ArrayList<String>();
    for (int i = 0; i < count; i++) {
      titles.add(results.get(i).getTitle());
    }
    return titles;
  }

  @Test
  public void wrongPasswordIsRefusedWithTheResourceMessage() throws Exception {
    try {
      login("alice@example.com", "wrong");
      fail();
    } catch (LoginException e) {
      // The message is compared word for word, so the text the refused login reports must match
      // exactly.
      assertEquals("The email address or password is not correct.", e.getMessage());
    }
  }

  @Test
  public void aRefusedLoginKeepsNoShopperIdTheSiteHadSet() throws Exception {
    NetFlixService service = new NetFlixService();
    service.setConfig(new Properties());
    // A shopper id cookie is planted before the refused login. The later getMovieQueue must still
    // fail, and a correct login afterwards must still reach the three queued titles.
    service.getHttpClient().getState().addCookie(new Cookie("www.netflix.com", "NetflixShopperId", "visitor", "/", null, false));
    try {
      service.login("alice@example.com", "wrong");
      fail();
    } catch (LoginException expected) {
    }
    try {
      service.getMovieQueue();
      fail();
    } catch (IOException expected) {
    }
    service.login("alice@example.com", "secret");
    assertEquals(3, service.getMovieQueue().size());
  }

  @Test
  public void aQueueAskedForBeforeLoginIsLoadedByTheLogin() throws Exception {
    NetFlixService service = new NetFlixService();
    service.setConfig(new Properties());
    try {
      // Asking for the shipped list before login must throw IOException, and that failure must not
      // keep the later login from loading the queue.
      service.getShippedList();
      fail();
    } catch (IOException expected) {
    }
    service.login("alice@example.com", "secret");
    assertEquals(Arrays.asList("Starfall", "The Night Garden", "Iron Harbor"), titles(service.getMovieQueue()));
  }

  @Test
  public void queueAndShippedList() throws Exception {
    NetFlixService service = login("alice@example.com", "secret");
    assertEquals(Arrays.asList("Starfall", "The Night Garden", "Iron Harbor"), titles(service.getMovieQueue()));
    // Besides the titles, the first item's queue id is pinned.
    assertEquals("70010011", service.getMovieQueue().get(0).getQueueId());
    List<MovieItem> shipped = service.getShippedList();
    assertEquals(Arrays.asList("Quiet River", "Paper Crowns"), titles(shipped));
    // %<t reuses the one date argument, so month, day and four-digit year of the shipped date are
    // checked while any time part is ignored.
    assertEquals("12/08/2006", String.format("%tm/%<td/%<tY", shipped.get(0).getShippedDate()));
  }

  @Test
  public void addRemoveAndReorderTheQueue() throws Exception {
    NetFlixService service = login("alice@example.com", "secret");
    List<MovieItem> queue = service.getMovieQueue();
    service.addToMovieQueue(service.getMovieItem("70010008"));
    // queue is the list read before the add, so index 1 is still The Night Garden.
    service.deleteFromMovieQueue(queue.get(1));
    // This copy is reordered, so the list the service returned is left as it was.
    List<MovieItem> reordered = new ArrayList<MovieItem>(service.getMovieQueue());
    // After the add and delete the queue is Starfall, Iron Harbor, Summer at Loon Lake. Moving
    // index 2 to the front gives the expected order.
    reordered.add(0, reordered.remove(2));
    // The result is read through a fresh login, so it shows the order the site stored.
    service.updateQueueOrder(reordered);
    assertEquals(Arrays.asList("Summer at Loon Lake", "Starfall", "Iron Harbor"),
        titles(login("alice@example.com", "secret").getMovieQueue()));
  }

  @Test
  public void queueUpdatesOfTitlesNotQueuedAreRefused() throws Exception {
    // The second account queues only Orchard Road, so the item fetched here is not in its queue.
    NetFlixService service = login("bob@example.com", "hunter2");
    MovieItem notQueued = service.getMovieItem("70010011");
    try {
      service.deleteFromMovieQueue(notQueued);
      fail();
    } catch (IOException expected) {
    }
    try {
      service.updateQueueOrder(Arrays.asList(notQueued));
      fail();
    } catch (IOException expected) {
    }
    try {
      // Adding the item fetched for an unknown id must throw IOException as well.
      service.addToMovieQueue(service.getMovieItem("999"));
      fail();
    } catch (IOException expected) {
    }
    // None of the three refused calls may change the queue, checked through a fresh login.
    assertEquals(Arrays.asList("Orchard Road"), titles(login("bob@example.com", "hunter2").getMovieQueue()));
  }

  @Test
  public void searchLoadsPopularMatchesThenEveryPageUntilTheTotal() throws Exception {
    PaginatedResults results = login("alice@example.com", "secret").search("night");
    // load returns how many results are now loaded: the 2 popular matches, then whole pages.
    // Asking for 4 gives 5, and asking for 50 stops at the total of 9.
    assertEquals(2 + 3, results.load(4));
    assertEquals(2 + 7, results.load(50));
    // The Night Garden is both a popular match and a paged result, so the two parts are not
    // deduplicated against each other.
    assertEquals(Arrays.asList("The Night Garden", "Night Shift at Harbor General", "The Night Garden"),
        titles(results, 3));
    // A search with no matches loads nothing even when 10 are asked for.
    assertEquals(0, login("alice@example.com", "secret").search("zebra").load(10));
  }

  @Test
  public void browseACategoryPastItsFirstPage() throws Exception {
    NetFlixService service = login("alice@example.com", "secret");
    List<Category> categories = service.getMovieCategories();
    // The id= prefixes are stripped, so this pins each category's id and name in order.
    assertEquals("[1:Action, 2:Comedy, 3:Drama, 4:Family, 5:Science Fiction]",
        categories.toString().replace("id=", ""));
    PaginatedResults drama = service.browse(categories.get(2));
    // Asking for 1 still loads the whole first page of 3, and asking for 50 stops at the
    // category's 5 titles.
    assertEquals(3, drama.load(1));
    assertEquals(5, drama.load(50));
    assertEquals("Drama", drama.get(4).getGenres());
    assertEquals(38, drama.get(0).getRating());
  }

  @Test
  public void categoriesNeedTheLoginCookies() throws Exception {
    // With no login and no config, the categories come back as null rather than as an exception.
    assertNull(new NetFlixService().getMovieCategories());
  }

  @Test
  public void newReleasesAndTopRentals() throws Exception {
    // No login here: new releases and top rentals are read without account cookies.
    NetFlixService service = new NetFlixService();
    service.setConfig(new Properties());
    assertEquals(Arrays.asList("Night Watch City", "Night Owls", "Blue Signal"),
        titles(service.getNewReleases()).subList(0, 3));
    assertEquals("Starfall", service.getTopRentals().get(0).getTitle());
    assertEquals(18, service.getTopRentals().size());
  }

  @Test
  public void movieDetailsAndVideoPreview() throws Exception {
    NetFlixService service = login("alice@example.com", "secret");
    MovieItem item = service.getMovieItem("70010011");
    // Details are filled into the existing item; the assertions below are the fields the medium
    // level must set.
    service.loadMovieDetail(item, MovieItem.DETAIL_MEDIUM);
    assertTrue(item.getSummary().startsWith("When a comet breaks apart"));
    assertEquals("June Castell, Rafe Morgan", item.getActors());
    assertEquals("Ivo Marek", item.getDirectors());
    assertEquals("2005", item.getReleaseYear());
    assertEquals("PG-13", item.getMpaa());
    assertEquals(39, item.getRating());
    assertEquals("Science Fiction", item.getGenres());
    assertEquals("131 minutes", item.getRunTime());
    VideoPreview preview = service.getVideoPreview(item);
    assertEquals("http://www.netflix.com/Preview/70010011.flv", preview.getUrl());
    assertEquals("netflix", preview.getServiceId());
  }

  @Test
  public void restoreVideoPreviewsKeepsOnlyNetFlixFiles() throws Exception {
    // Of three files, only one is restored. b.properties is skipped for its serviceId, and c.txt
    // for its extension.
    File dir = Files.createTempDirectory("previews").toFile();
    save(new File(dir, "a.properties"), "netflix");
    save(new File(dir, "b.properties"), "blockbuster");
    save(new File(dir, "c.txt"), "netflix");
    List<VideoPreview> previews = new NetFlixService().restoreVideoPreviews(dir);
    assertEquals(1, previews.size());
    assertEquals("http://example.invalid/netflix.flv", previews.get(0).getUrl());
  }

  /**
   * Writes the serviceId and url keys of a saved preview. The url is built from serviceId so the
   * test can tell which file was restored.
   */
  private static void save(File file, String serviceId) throws IOException {
    Properties props = new Properties();
    props.setProperty("serviceId", serviceId);
    props.setProperty("url", "http://example.invalid/" + serviceId + ".flv");
    FileOutputStream out = new FileOutputStream(file);
    props.store(out, null);
    out.close();
  }
}
