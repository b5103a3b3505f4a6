/*
 * Adapts a movie-rental website to the rental-service interfaces by logging in over HTTP and then
 * scraping its HTML pages, RSS feeds and a JSON endpoint into MovieItem objects. Two HTTP paths
 * work side by side: the commons HttpClient handles login, queue edits and JSON, while the
 * htmlparser Parser scrapes pages. Login copies the client's cookies into the Parser's static
 * connection manager, so login must succeed before the scraping calls that depend on a session.
 * Movies are interned by id in allMovies, so every list shares one object per movie. Search and
 * browse return paginated result objects that fetch further pages on demand.
 */
package com.lanritor.movierentals.netflix;

import com.lanritor.htmlparser.CookieFixConnectionManager;
import com.lanritor.htmlparser.CssClassFilter;
import com.lanritor.htmlparser.HasAncestorFilter;
import com.lanritor.htmlparser.JSONParser;
import com.lanritor.htmlparser.NodeCollector;
import com.lanritor.movierentals.BrowseCategoryService;
import com.lanritor.movierentals.Category;
import com.lanritor.movierentals.CommonListsService;
import com.lanritor.movierentals.KeywordSearchService;
import com.lanritor.movierentals.LoginException;
import com.lanritor.movierentals.MovieItem;
import com.lanritor.movierentals.MovieQueueService;
import com.lanritor.movierentals.PaginatedResults;
import com.lanritor.movierentals.ServiceFeature;
import com.lanritor.movierentals.TemplateMovieRentalService;
import com.lanritor.movierentals.VideoPreview;
import com.lanritor.movierentals.VideoPreviewService;
import com.lanritor.util.ByRef;
import com.lanritor.util.NodeUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.Text;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.HasChildFilter;
import org.htmlparser.filters.HasParentFilter;
import org.htmlparser.filters.HasSiblingFilter;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.filters.RegexFilter;
import org.htmlparser.filters.StringFilter;
import org.htmlparser.http.ConnectionManager;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.ParagraphTag;
import org.htmlparser.tags.ScriptTag;
import org.htmlparser.tags.TableRow;
import org.htmlparser.tags.TableTag;
import org.htmlparser.util.NodeIterator;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.htmlparser.util.SimpleNodeIterator;

/**
 * Implements the queue, search, browse, list and preview interfaces on one object, so every
 * feature shares the same login session, parser and movie cache.
 */
public class NetFlixService extends TemplateMovieRentalService implements MovieQueueService,
    KeywordSearchService, BrowseCategoryService, CommonListsService, VideoPreviewService {

  /**
   * The bundle name is derived from this package, so the properties file must sit beside this
   * class; it is read only for the invalid-login message.
   */
  private static final ResourceBundle RESOURCES = ResourceBundle.getBundle(NetFlixService.class.getPackage().getName() + ".resources");
  private static final Logger log = Logger.getLogger(NetFlixService.class);

  private static final String LOGIN_INIT_URL = "http://www.netflix.com/Login";
  private static final String LOGIN_URL = "https://www.netflix.com/Login";
  private static final String BROWSE_CATEGORIES_URL = "http://www.netflix.com/MemberHome?lnkctr=mhbwse";
  private static final String BROWSE_CATEGORY_URL = "http://www.netflix.com/Genre?";
  /**
   * MessageFormat pattern: {0} is the URL-encoded query and {1} the first result row, which
   * searchMovieResults passes as a string.
   */
  private static final String SEARCH_URL = "http://www.netflix.com/Search?v1={0}&type=title&row={1}&dtl=1";
  private static final String SEARCH_POPULAR_URL = "http://www.netflix.com/Search?v1={0}&row={1}";
  /**
   * The movie id is appended directly to this URL.
   */
  private static final String ROLLOVER_DETAILS_URL = "http://www.netflix.com/JSON/BobData?pos=0&ds=b&linkCtr=BTX&movieid=";
  private static final String MOVIE_DETAILS_URL = "http://www.netflix.com/Movie/{0}";
  private static final String ADD_MOVIE_URL = "http://www.netflix.com/AddToQueue?movieid=";
  private static final String MODIFY_QUEUE_URL = "http://www.netflix.com/Queue";

  private static final String QUEUE_URL = "http://www.netflix.com/Queue?lnkctr=mhbque";
  private static final String RSS_NEW_RELEASES = "http://rss.netflix.com/NewReleasesRSS";
  private static final String RSS_TOP_RENTALS = "http://rss.netflix.com/Top100RSS";

  /**
   * Captures the digits before ".gif" in a star image path, e.g. "ratings/stars_35.gif" gives
   * group 1 = "35".
   */
  private static final String RATING_EXPR = ".*_(\\d+)\\.gif";
  /**
   * The lazy ".*?" takes the first path segment after "/Movie/", and group 1 is the digit run that
   * follows, e.g. "/Movie/Some_Title/12345?x=1" gives "12345".
   */
  private static final String MOVIE_ID_EXPR = ".*/Movie/.*?/(\\d*).*";

  static {
    // The connection manager is static, so it is shared by every Parser in the JVM; login later
    // stores the session cookies in it.
    Parser.setConnectionManager(new CookieFixConnectionManager());
  }

  /**
   * One parser is reused by parseMovieDetails, getMovieCategories and browseResults; each call
   * first points it at a new page with setURL.
   */
  private Parser parser = new Parser();
  /**
   * Movie cache keyed by movie id; createMovieItem only ever adds entries, so an id always maps to
   * the same object.
   */
  private Map<String, MovieItem> allMovies = new HashMap<String, MovieItem>();
  /**
   * One hour; syncQueue multiplies this by 1000 to compare against milliseconds.
   */
  private long cacheSeconds = 60 * 60;
  /**
   * Starts at 0, so the first syncQueue call is always past the window and fetches the queue.
   */
  private long lastSyncQueue;
  /**
   * Replaced wholesale by syncQueue with the "shipped" list parsed from the queue page.
   */
  private List<MovieItem> shippedList = new ArrayList<MovieItem>();

  /**
   * Replaced by syncQueue and updateQueueOrder, and edited in place by addToMovieQueue and
   * deleteFromMovieQueue.
   */
  private List<MovieItem> movieQueue = new ArrayList<MovieItem>();
  /**
   * These three stay null until their first successful download, and null is the signal to fetch
   * again.
   */
  private List<MovieItem> newReleases;
  private List<MovieItem> topRentals;
  private List<Category> categories;
  private String email;
  private String password;
  /**
   * Non-null only after a login that produced the shopper cookie; checkLogin treats it as the
   * logged-in marker.
   */
  private String shopperId;
  /**
   * The client keeps its own cookie state, so the session from login carries over to every later
   * GET and POST made with it.
   */
  private HttpClient httpClient = new HttpClient();

  @Override
  protected HttpClient getHttpClient() {
    return httpClient;
  }

  public String getId() {
    return "netflix";
  }

  public String getName() {
    return "NetFlix";
  }

  public void init() {

  }

  /**
   * Succeeds only if the final status is below 300 and the page contains the confirmation text;
   * only then is the item appended to the local queue, with its movie id reused as the queue id,
   * without re-syncing.
   */
  public void addToMovieQueue(MovieItem item) throws IOException {
    if (log.isInfoEnabled()) {
      log.info("addToMovieQueue " + item);
    }
    GetMethod get = new GetMethod(ADD_MOVIE_URL + item.getMovieId());
    // Redirects are followed, so the status tested below is that of the final page.
    get.setFollowRedirects(true);
    int code = httpClient.executeMethod(get);
    if (code >= 300) {
      if (log.isEnabledFor(Level.ERROR)) {
        log.error("addToMovieQueue error code=" + code);
      }
      throw new IOException("Error adding movie");
    } else {
      String content = get.getResponseBodyAsString();
      if (content.indexOf("has been added") == -1) {
        throw new IOException("Error adding movie");
      } else {
        item.setQueueId(item.getMovieId());
        movieQueue.add(item);
      }
    }
  }

  /**
   * Posts the whole queue form with every current item keeping its position, and marks just one
   * item for removal. For a queue [A, B] where B is deleted, it sends ORA=1, OPA=1, ORB=2, OPB=2,
   * RB=on. getMovieQueue may first re-sync the queue, and it throws if the user is not logged in.
   */
  public void deleteFromMovieQueue(MovieItem item) throws IOException {
    if (log.isInfoEnabled()) {
      log.info("deleteFromMovieQueue " + item);
    }
    PostMethod delete = new PostMethod(MODIFY_QUEUE_URL);
    List<MovieItem> queue = getMovieQueue();
    for (int i = 0; i < queue.size(); i++) {
      MovieItem queueItem = queue.get(i);
      delete.setParameter("OR" + queueItem.getMovieId(), Integer.toString(i + 1));
      delete.setParameter("OP" + queueItem.getMovieId(), Integer.toString(i + 1));
    }
    delete.setParameter("R" + item.getMovieId(), "on");
    delete.setParameter("updateQueueBtn", "Update Your Queue");
    int code = httpClient.executeMethod(delete);
    // Each status class has its own success test: 4xx/5xx always fail, a redirect must carry
    // "itemsdeleted=1", and a 2xx page must no longer mention the movie id.
    if (code >= 400) {
      delete.releaseConnection();
      if (log.isEnabledFor(Level.ERROR)) {
        log.error("deleteFromMovieQueue error code=" + code);
      }
      throw new IOException("Error removing movie");
    } else if (code >= 300) {
      String redirect = delete.getResponseHeader("Location").getValue();
      delete.releaseConnection();
      if (redirect.indexOf("itemsdeleted=1") == -1) {
        if (log.isEnabledFor(Level.ERROR)) {
          log.error("deleteFromMovieQueue redirect=" + redirect);
        }
        throw new IOException("Error removing movie");
      }
    } else {
      String content = delete.getResponseBodyAsString();
      delete.releaseConnection();
      if (content.indexOf("movieid=" + item.getMovieId()) != -1) {
        throw new IOException("Error removing movie");
      }
    }
    // Local state changes only after the server reply passed the checks above; removal relies on
    // MovieItem equality.
    item.setQueueId(null);
    movieQueue.remove(item);
  }

  public void loadMovieDetail(MovieItem item, int detailFlags) throws IOException {
    if (log.isInfoEnabled()) {
      log.info("getMoreMovieDetails " + item);
    }
    // This returns at once when the item already holds every requested flag. The detail page is
    // fetched only when needsDetail reports DETAIL_MEDIUM as wanted, and parseMovieDetails sets
    // that flag on success.
    if (item.containsDetail(detailFlags)) {
      return;
    }
    if (item.needsDetail(MovieItem.DETAIL_MEDIUM, detailFlags)) {
      parseMovieDetails(item);
    }
  }

  /**
   * Loads the movie's detail page into the shared parser and gathers nodes through one
   * NodeCollector. The values are then read back by position with the counter i, in the same order
   * as the filters, so adding or reordering a filter requires the matching read to move too. Parse
   * errors are logged, not thrown, and DETAIL_MEDIUM then stays unset, so a later call retries.
   */
  private void parseMovieDetails(MovieItem item) throws IOException {
    if (log.isInfoEnabled()) {
      log.info("parseMovieDetails " + item);
    }
    try {
      String url = MessageFormat.format(MOVIE_DETAILS_URL, item.getMovieId());
      if (log.isDebugEnabled()) {
        log.info("parseMovieDetails url=" + url);
      }
      parser.setURL(url);
      NodeFilter actorFilter = new NodeClassFilter(LinkTag.class);
      // Filter positions: 0 synopsis, 1 rating image two levels under "mpaa", 2 year, 3 star
      // image, 4 genre paragraph, 5 director paragraph, 6 cast table, 7 run-time text, 8 script
      // text containing "FlashObject".
      NodeCollector infoCollector = new NodeCollector(new NodeFilter[]{
          new CssClassFilter("synopsis"),    //
          new AndFilter(new NodeClassFilter(ImageTag.class), new HasParentFilter(new HasParentFilter(new CssClassFilter("mpaa")))),   //
          new CssClassFilter("year"),         //
          new AndFilter(new NodeClassFilter(ImageTag.class), new CssClassFilter("star")),   //
          new AndFilter(new NodeFilter[]{
              new NodeClassFilter(ParagraphTag.class),    //
              new HasParentFilter(new CssClassFilter("section")),   //
              new HasSiblingFilter(
                  new HasChildFilter(new StringFilter("Genres:")))  //
          }),
          new AndFilter(new NodeFilter[]{
              new NodeClassFilter(ParagraphTag.class),    //
              new HasParentFilter(new CssClassFilter("section")),   //
              new HasSiblingFilter(
                  new HasAttributeFilter("id", "director"))  //
          }),
          new AndFilter(new NodeFilter[]{
              new NodeClassFilter(TableTag.class),    //
              new HasParentFilter(new CssClassFilter("section")),   //
              new HasSiblingFilter(
                  new HasAttributeFilter("id", "cast"))  //
          }),
          new AndFilter(new NodeFilter[]{
              new NodeClassFilter(Text.class),    //
              new HasParentFilter(new CssClassFilter("section")),   //
              new HasSiblingFilter(
                  new HasAttributeFilter("id", "movielength"))  //
          }),
          new AndFilter(new NodeFilter[]{
              new HasParentFilter(new NodeClassFilter(ScriptTag.class)),    //
              new RegexFilter(".*FlashObject.*")    //
          }),  //
      });
      parser.extractAllNodesThatMatch(infoCollector);

      int i = 0;
      String summary = NodeUtils.getTextData(infoCollector.getNode(i++));
      item.setSummary(summary);
      ImageTag mpaaNode = (ImageTag) infoCollector.getNode(i++);
      if (mpaaNode != null) {
        String mpaa = mpaaNode.getAttribute("alt");
        // Removes the five-letter "Rated" prefix, e.g. alt "Rated PG-13" becomes "PG-13" after
        // trimming.
        if (mpaa.startsWith("Rated")) {
          mpaa = mpaa.substring(5).trim();
        }
        item.setMpaa(mpaa);
      }
      String year = NodeUtils.getTextData(infoCollector.getNode(i++));
      // Strips surrounding parentheses, e.g. "(1999)" becomes "1999"; the length test needs at
      // least one character between them.
      if (year != null && year.length() > 2 && year.charAt(0) == '(' && year.charAt(year.length() - 1) == ')') {
        year = year.substring(1, year.length() - 1);
      }
      item.setReleaseYear(year);
      ImageTag ratingNode = (ImageTag) infoCollector.getNode(i++);
      if (ratingNode != null) {
        String src = ratingNode.getImageURL();    // ratings/stars_35.gif
        // If the image name has no "_digits.gif" part, replaceAll returns the path unchanged; the
        // digit-only check then rejects it and leaves the rating as it was.
        String rating = src.replaceAll(".*?_(\\d*).gif", "$1");
        if (rating != null && rating.matches("\\d+")) {
          item.setRating(Integer.parseInt(rating));
        }
      }
      // Filter 4 can match several paragraphs; their texts are joined with ", ".
      NodeList genres = infoCollector.getNodeList(i++);
      if (genres != null) {
        StringBuilder sb = new StringBuilder();
        NodeIterator iter = genres.elements();
        while (iter.hasMoreNodes()) {
          Node node = iter.nextNode();
          if (sb.length() > 0) {
            sb.append(", ");
          }
          sb.append(NodeUtils.getTextData(node));
        }
        item.setGenres(sb.toString());
      }
      String parentId = null;  // TODO: how to get the parent catalog id?
      item.setDiscSet(parentId != null);
      // parentId is null here, so the box shot is built from the movie id and discSet is false;
      // this page gets a 110x150 size.
      item.setIconUrl("http://cdn.nflximg.com/us/boxshots/large/" + ((parentId != null) ? parentId : item.getMovieId()) + ".jpg");
      item.setIconWidth(110);
      item.setIconHeight(150);
      NodeList directors = infoCollector.getNodeList(i++);
      if (directors != null) {
        StringBuilder sb = new StringBuilder();
        NodeIterator iter = directors.elements();
        while (iter.hasMoreNodes()) {
          Node node = iter.nextNode();
          if (sb.length() > 0) {
            sb.append(", ");
          }
          sb.append(NodeUtils.getTextData(node));
        }
        item.setDirectors(sb.toString());
      }
      // The cast is taken from the text of every link inside the cast table, joined with ", ".
      Node actorTable = infoCollector.getNode(i++);
      if (actorTable != null) {
        NodeList actors = new NodeList();
        actorTable.collectInto(actors, actorFilter);
        StringBuilder sb = new StringBuilder();
        NodeIterator iter = actors.elements();
        while (iter.hasMoreNodes()) {
          Node node = iter.nextNode();
          if (sb.length() > 0) {
            sb.append(", ");
          }
          sb.append(NodeUtils.getTextData(node));
        }
        item.setActors(sb.toString());
      }
      String movieLength = NodeUtils.getTextData(infoCollector.getNode(i++));
      item.setRunTime(movieLength);
      // Scans the Flash setup script for the first trimmed line starting with "bl:" and keeps the
      // quoted value, e.g. bl: "clip.flv", gives clip.flv.
      String previewScript = NodeUtils.getTextData(infoCollector.getNode(i++));
      if (previewScript != null) {
        BufferedReader reader = new BufferedReader(new StringReader(previewScript));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
          line = line.trim();
          if (line.startsWith("bl:")) {
            String videoUrl = line.replaceAll("bl\\:\\s*\\\"(.*)\\\",.*", "$1");
            item.setVideoPreviewUrl(videoUrl);
            break;
          }
        }
      }

      // The flag is set only after every field above has been read, so a parse failure leaves the
      // item marked as still needing detail.
      item.addDetailFlag(MovieItem.DETAIL_MEDIUM);
    } catch (ParserException e) {
      log.warn("Cannot parse browseResults", e);
    }
  }

  /**
   * Reads the JSON summary for one movie; a status of 300 or more throws. The typed casts assume
   * title, mpaa, year, synopsis, genre and parentID are strings, and that starring and directors
   * are lists of maps with a "name" key. On success it sets DETAIL_SUMMARY.
   */
  private void parseRolloverDetails(MovieItem item) throws IOException {
    if (log.isInfoEnabled()) {
      log.info("parseRolloverDetails " + item);
    }

    GetMethod get = new GetMethod(ROLLOVER_DETAILS_URL + item.getMovieId());
    int code = httpClient.executeMethod(get);
    if (code >= 300) {
      if (log.isEnabledFor(Level.ERROR)) {
        log.error("getMoreMovieDetails error code=" + code);
      }
      throw new IOException("Error retrieving movie details");
    } else {
      String content = get.getResponseBodyAsString();
      Map<String, Object> args = new JSONParser().parse(content);
      item.setTitle((String) args.get("title"));
      item.setMpaa((String) args.get("mpaa"));
      item.setReleaseYear((String) args.get("year"));
      item.setSummary((String) args.get("synopsis"));
      item.setGenres((String) args.get("genre"));

      String parentId = (String) args.get("parentID");
      item.setDiscSet(parentId != null);
      item.setIconUrl("http://cdn.nflximg.com/us/boxshots/large/" + ((parentId != null) ? parentId : item.getMovieId()) + ".jpg");
      // This source gets a 100x150 icon size, while the detail page gets 110x150.
      item.setIconWidth(100);
      item.setIconHeight(150);

      StringBuilder sb = new StringBuilder();
      List<Map<String, Object>> starring = (List<Map<String, Object>>) args.get("starring");
      if (starring != null) {
        // The builder is shared by both lists, so it is cleared before each is joined.
        sb.setLength(0);
        for (Map<String, Object> map : starring) {
          if (sb.length() > 0) {
            sb.append(", ");
          }
          sb.append(map.get("name"));
        }
        item.setActors(sb.toString());
      }

      List<Map<String, Object>> directors = (List<Map<String, Object>>) args.get("directors");
      if (directors != null) {
        sb.setLength(0);
        for (Map<String, Object> map : directors) {
          if (sb.length() > 0) {
            sb.append(", ");
          }
          sb.append(map.get("name"));
        }
        item.setDirectors(sb.toString());
      }

      item.addDetailFlag(MovieItem.DETAIL_SUMMARY);
    }
  }

  /**
   * Scrapes the member home page once for the links under the element with id "genres". The result
   * is cached only when at least one link was found, so an empty page returns null and the next
   * call tries again. Parser failures become an IOException with the cause attached.
   */
  public List<Category> getMovieCategories() throws IOException {
    if (log.isInfoEnabled()) {
      log.info("getMovieCategories");
    }
    if (categories == null) {
      try {
        parser.setURL(BROWSE_CATEGORIES_URL);
        NodeFilter categoryFilter = new AndFilter(   //
            new HasAncestorFilter(new HasAttributeFilter("id", "genres")), //
            new NodeClassFilter(LinkTag.class));
        NodeList categoryNodes = parser.extractAllNodesThatMatch(categoryFilter);
        if (categoryNodes.size() > 0) {
          List<Category> categories = new ArrayList<Category>();
          NodeIterator iter = categoryNodes.elements();
          while (iter.hasMoreNodes()) {
            Node node = iter.nextNode();
            parseCategory((LinkTag) node, categories);
          }
          this.categories = categories;
        }
      } catch (ParserException e) {
        IOException io = new IOException("Cannot retrieve movie categories");
        io.initCause(e);
        throw io;
      }
    }
    return this.categories;
  }

  private void parseCategory(LinkTag link, List<Category> categories) throws ParserException {
    Category category = new Category();
    category.setTitle(NodeUtils.getTextData(link));
    // The greedy ".*" keeps everything after the last '?', e.g. "/Genre?agid=296" gives
    // "agid=296", which browseResults appends to its URL ending in '?'.
    category.setId(link.getLink().replaceAll(".*\\?(.*)", "$1"));
    // Links repeated on the page are skipped; this depends on Category equality.
    if (!categories.contains(category)) {
      categories.add(category);
    }
  }

  /**
   * Returns the live field, not a copy, so changes made by the caller alter the cached queue.
   */
  public List<MovieItem> getMovieQueue() throws IOException {
    if (log.isInfoEnabled()) {
      log.info("getMovieQueue");
    }
    syncQueue();
    return movieQueue;
  }

  /**
   * Re-fetches the queue page when the cache window has passed, e.g. a sync at time t is reused
   * until t + 3,600,000 ms. The parsed map supplies both the "queue" and the "shipped" lists from
   * a single page.
   */
  private void syncQueue() throws IOException {

    if (lastSyncQueue + (cacheSeconds * 1000L) > System.currentTimeMillis()) {
      return;
    }
    // The timestamp is set after checkLogin and before the fetch. A fetch that fails from a
    // transform error still suppresses further attempts until the window passes.
    checkLogin();
    lastSyncQueue = System.currentTimeMillis();

    log.info("syncing movie queue...");
    try {
      Map<String, List<MovieItem>> listMap = parseMultiMovieList(QUEUE_URL, "movie_queue", MovieItem.DETAIL_QUEUE);
      movieQueue = listMap.get("queue");
      shippedList = listMap.get("shipped");
    } catch (TransformerException e) {
      log.error("Cannot transform source content.", e);
    }
  }

  /**
   * Never returns null: an unknown id gets a new, empty item that is cached.
   */
  public MovieItem getMovieItem(String movieId) throws IOException {
    return createMovieItem(movieId);
  }

  /**
   * Interning keeps one object per id, so details loaded through any list stay attached for every
   * other list that shows the same movie.
   */
  MovieItem createMovieItem(String movieId) {
    MovieItem item = allMovies.get(movieId);
    if (item == null) {
      item = new MovieItem();
      item.setMovieId(movieId);
      allMovies.put(movieId, item);
    }
    return item;
  }

  /**
   * Fetches the feed on first use and needs no login. A transform error is logged, the field stays
   * null, null is returned and the next call retries.
   */
  public List<MovieItem> getNewReleases() throws IOException {
    if (newReleases == null) {
      log.info("Downloading new releases.");
      try {
        if (log.isInfoEnabled()) {
          log.info("getNewReleases");
        }
        newReleases = parseMovieList(RSS_NEW_RELEASES, "new_releases", MovieItem.DETAIL_SEARCH, null);
      } catch (TransformerException e) {
        log.error("Cannot transform source content.", e);
      }
    }
    return newReleases;
  }

  /**
   * Shares the queue's sync and cache window; the shipped list is refreshed only together with the
   * queue.
   */
  public List<MovieItem> getShippedList() throws IOException {
    if (log.isInfoEnabled()) {
      log.info("getShippedList");
    }
    syncQueue();
    return shippedList;
  }

  /**
   * Same caching and failure behaviour as getNewReleases, using the top-rentals feed.
   */
  public List<MovieItem> getTopRentals() throws IOException {
    if (topRentals == null) {
      log.info("Downloading top rentals.");
      try {
        if (log.isInfoEnabled()) {
          log.info("getTopRentals");
        }
        topRentals = parseMovieList(RSS_TOP_RENTALS, "top_rentals", MovieItem.DETAIL_SEARCH, null);
      } catch (TransformerException e) {
        log.error("Cannot transform source content.", e);
      }
    }
    return topRentals;
  }

  public void setLoginInfo(String email, String password) {
    this.email = email;
    this.password = password;
  }

  /**
   * Does nothing once shopperId is set. It GETs the login page first so the client holds the
   * site's starting cookies, then POSTs the form. The I/O failures caught below are rethrown as
   * LoginException with the cause attached. The final syncQueue sits outside that try, so its
   * errors surface as plain IOException.
   */
  public void login() throws LoginException, IOException {
    if (shopperId == null) {
      try {
        if (log.isInfoEnabled()) {
          log.info("logging in user " + email + "...");
        }
        GetMethod init = new GetMethod(LOGIN_INIT_URL);
        int code = httpClient.executeMethod(init);
        init.releaseConnection();
        PostMethod login = new PostMethod(LOGIN_URL);
        login.setParameter("nextpage", "http://www.netflix.com/Default");
        login.setParameter("email", email);
        login.setParameter("password1", password);
        login.setParameter("RememberMe", "True");
        login.setParameter("SubmitButton", "Click Here to Continue");
        login.setParameter("movieid", "");
        login.setParameter("trkid", "");
        code = httpClient.executeMethod(login);

        // copy the session cookies into the parser's connection manager
        HttpState state = httpClient.getState();
        // The static manager installed at class load, so the copied cookies reach every Parser
        // instance.
        ConnectionManager cm = Parser.getConnectionManager();
        String newShopperId = null;
        for (Cookie cookie : state.getCookies()) {
          // shopperId is the only sign of a login that checkLogin tests, and it is kept only once
          // the login is accepted. If no cookie has this name, login returns without error, but
          // syncQueue below throws "User not logged in", and the next login() call tries again.
          if (cookie.getName().equals("NetflixShopperId")) {
            newShopperId = cookie.getValue();
          }
          org.htmlparser.http.Cookie pCookie =
                new org.htmlparser.http.Cookie(cookie.getName(), cookie.getValue());
          pCookie.setDomain(cookie.getDomain());
          pCookie.setPath(cookie.getPath());
          cm.setCookie(pCookie, null);
        }
        String result = login.getResponseBodyAsString();
        login.releaseConnection();

        // The error text is checked first; after that, a 4xx/5xx status counts as failure only
        // when the page has no logout link, so an error status with a logout link is still
        // accepted.
        if (result.indexOf("does not match an account in our records") != -1) {
          throw new LoginException(RESOURCES.getString("login.invalidUserPass"));
        }
        if (code >= 400 && result.indexOf("http://www.netflix.com/Logout") == -1) {
          throw new LoginException(RESOURCES.getString("login.invalidUserPass"));
        }
        // Set only after both checks pass, so a rejected login leaves the service logged out.
        shopperId = newShopperId;
      } catch (IOException e) {
        LoginException le = new LoginException("Unable to login");
        le.initCause(e);
        throw le;
      }

      // sync the user's movie queue
      syncQueue();
    }
  }

  private void checkLogin() throws IOException {
    if (shopperId == null) {
      throw new IOException("User not logged in");
    }
  }

  /**
   * Stores the credentials so that a later login() can reuse them.
   */
  public void login(String email, String password) throws LoginException, IOException {
    setLoginInfo(email, password);
    login();
  }

  /**
   * No request is made here; pages are fetched only when the results' load is called.
   */
  public PaginatedResults search(String keywords) throws IOException {
    if (log.isInfoEnabled()) {
      log.info("search " + keywords);
    }
    return new SearchResultsImpl(keywords);
  }

  /**
   * Posts each item's new 1-based position as OR and its old position as OP. For old [A, B] and
   * new [B, A], it sends ORB=1, OPB=2, ORA=2, OPA=1. An item missing from the old queue gets
   * indexOf -1, sent as "0". On any status below 400, the caller's list becomes the cached queue.
   */
  public void updateQueueOrder(List<MovieItem> newMovieQueue) throws IOException {
    if (log.isInfoEnabled()) {
      log.info("updateQueueOrder");
    }
    PostMethod post = new PostMethod(MODIFY_QUEUE_URL);
    List<MovieItem> oldQueue = getMovieQueue();
    for (int i = 0; i < newMovieQueue.size(); i++) {
      MovieItem queueItem = newMovieQueue.get(i);
      post.setParameter("OR" + queueItem.getMovieId(), Integer.toString(i + 1));
      int oldIndex = oldQueue.indexOf(queueItem);
      post.setParameter("OP" + queueItem.getMovieId(), Integer.toString(oldIndex + 1));
    }
    post.setParameter("updateQueueBtn", "Update Your Queue");
    int code = httpClient.executeMethod(post);
    if (code >= 400) {
      if (log.isEnabledFor(Level.ERROR)) {
        log.error("updateQueueOrder error code=" + code);
      }
      throw new IOException("Error saving queue");
    } else {
      movieQueue = newMovieQueue;
    }
  }

  /**
   * Reports every feature as unsupported.
   */
  public boolean supportsFeature(ServiceFeature feature) {
    return false;
  }

  /**
   * Uses the preview URL that parseMovieDetails reads from the page script, so the detail level
   * must be loaded first for a URL to be present.
   */
  public VideoPreview getVideoPreview(MovieItem item) {
    if (log.isInfoEnabled()) {
      log.info("getPreview " + item);
    }
    return new NetFlixVideoPreview(item, item.getVideoPreviewUrl());
  }

  /**
   * listFiles returns null when baseDir is not a readable directory, which gives an empty list. A
   * file that fails to load leaves its Properties empty, so serviceId is null and the file is
   * skipped; only files whose serviceId equals getId() are restored.
   */
  public List<VideoPreview> restoreVideoPreviews(File baseDir) {
    List<VideoPreview> list = new ArrayList<VideoPreview>();
    File[] files = baseDir.listFiles();
    if (files != null) {
      for (File file : files) {
        if (file.isFile() && file.getName().endsWith(".properties")) {
          Properties props = new Properties();
          FileInputStream in = null;
          try {
            in = new FileInputStream(file);
            props.load(in);
          } catch (Exception e) {
            log.error("Cannot restore file: " + file);
          } finally {
            if (in != null) {
              try {
                in.close();
              } catch (IOException e) {
                log.warn("Cannot close stream.", e);
              }
            }
          }

          String service = props.getProperty("serviceId");
          if (service != null && service.equals("netflix")) {
            list.add(new NetFlixVideoPreview(props));
          }
        }
      }
    }
    return list;
  }

  public void updateMovieRating(MovieItem item) throws IOException {
    throw new IOException("Rating movies on NetFlix is not implemented yet.");
  }

  /**
   * Lazy like search: pages are fetched by the returned object's load.
   */
  public PaginatedResults browse(Category category) throws IOException {
    if (log.isInfoEnabled()) {
      log.info("browse " + category);
    }
    return new BrowseResultsImpl(category);
  }

  /**
   * Needs a login. Each table row whose grandchild has class "list-title" is one movie, and its
   * title link, year, rating and star image are collected in filter order. Rows whose link has no
   * movie-id path are skipped. A parse error is logged, and the items gathered so far are
   * returned, possibly an empty list, which ends BrowseResultsImpl's paging.
   */
  protected List<MovieItem> browseResults(Category category, int page) throws IOException {
    checkLogin();
    List<MovieItem> items = new ArrayList<MovieItem>();
    try {
      if (log.isInfoEnabled()) {
        log.info("Browsing... page=" + page + ",category=" + category);
      }
      parser.setURL(BROWSE_CATEGORY_URL + category.getId() + "&pageNum=" + page);
      NodeFilter discFilter = new AndFilter(
          new NodeClassFilter(TableRow.class),
          new HasChildFilter(new HasChildFilter(new CssClassFilter("list-title"))));

      NodeCollector infoCollector = new NodeCollector(new NodeFilter[]{
          new AndFilter(
              new NodeClassFilter(LinkTag.class),
              new HasParentFilter(new CssClassFilter("list-title"))),
          new CssClassFilter("list-titleyear"),
          new CssClassFilter("list-mpaa"),
          new AndFilter(
              new NodeClassFilter(ImageTag.class),
              new CssClassFilter("star"))
      });

      NodeList discs = parser.extractAllNodesThatMatch(discFilter);
      Pattern ratingPattern = Pattern.compile(RATING_EXPR);
      Pattern movieIdPattern = Pattern.compile(MOVIE_ID_EXPR);
      NodeList info = new NodeList();
      for (SimpleNodeIterator iter = discs.elements(); iter.hasMoreNodes();) {
        // The list and the collector are reset for each row, so the positions below refer only to
        // the current row.
        info.removeAll();
        infoCollector.clear();
        Node disc = iter.nextNode();
        disc.collectInto(info, infoCollector);

        int i = 0;
        LinkTag titleLink = (LinkTag) infoCollector.getNode(i++);
        String movieId = null;
        Matcher matcher = movieIdPattern.matcher(titleLink.getLink());
        if (matcher.matches()) {
          movieId = matcher.group(1);
          String title = titleLink.getLinkText();
          String year = NodeUtils.getTextData(infoCollector.getNode(i++));
          // Removes the parentheses, e.g. "(2004)" becomes "2004".
          year = year.replaceAll("\\((\\d*)\\)", "$1");
          String mpaa = NodeUtils.getTextData(infoCollector.getNode(i++));
          // -1 marks a movie with no star image, or one whose image name does not match
          // RATING_EXPR.
          int rating = -1;
          ImageTag ratingNode = (ImageTag) infoCollector.getNode(i++);
          if (ratingNode != null) {
            String ratingStr = ratingNode.getImageURL();  // ratings/stars_35.gif
            matcher = ratingPattern.matcher(ratingStr);
            if (matcher.matches()) {
              rating = Integer.parseInt(matcher.group(1));
            }
          }

          MovieItem movie = createMovieItem(movieId);
          movie.setTitle(title);
          movie.setReleaseYear(year);
          movie.setMpaa(mpaa);
          // Browse pages carry no genre per movie, so the category title stands in as the genre.
          movie.setGenres(category.getTitle());
          movie.setRating(rating);
          movie.addDetailFlag(MovieItem.DETAIL_SEARCH);
          items.add(movie);
        }
      }
    } catch (ParserException e) {
      log.warn("Cannot parse browseResults", e);
    }
    return items;
  }

  /**
   * Fills the inherited items list page by page, starting at page 1.
   */
  private class BrowseResultsImpl extends PaginatedResults {
    private Category category;
    private int pagesLoaded;   // pages loaded at this time

    public BrowseResultsImpl(Category category) {
      this.category = category;
    }

    /**
     * Loads pages until at least total items are held, a page is empty or a fetch throws, and
     * returns the count held. With 20 rows per page, for example, total=50 loads pages 1 to 3 and
     * returns 60.
     */
    @Override
    public synchronized int load(int total) {
      if (total <= items.size()) {
        return items.size();
      }

      while (total > items.size()) {
        try {
          List<MovieItem> moreResults = browseResults(category, pagesLoaded + 1);
          if (moreResults != null && !moreResults.isEmpty()) {
            items.addAll(moreResults);
            pagesLoaded++; // one page at a time - but only if matches are found
          } else {
            break;
          }
        } catch (IOException e) {
          if (log.isEnabledFor(Level.ERROR)) {
            log.error("Error loading browse results.  total=" + total);
          }
          break;
        }
      }

      return items.size();
    }
  }

  /**
   * Needs a login. start is the row offset for the title search, and when totalResultsOut is
   * given, parseMovieList fills in the reported total. A transform error is logged and null is
   * returned, which SearchResultsImpl treats as the end of the results.
   */
  protected List<MovieItem> searchMovieResults(String query, int start, ByRef<Integer> totalResultsOut) throws IOException {
    checkLogin();
    List<MovieItem> items = null;
    try {
      if (log.isInfoEnabled()) {
        log.info("searchMovieResults start=" + start + ",query=" + query);
      }
      // The start is passed as a string, since MessageFormat would group a number ("1,000").
      String url = MessageFormat.format(SEARCH_URL, URLEncoder.encode(query, "UTF-8"), Integer.toString(start));

      items = parseMovieList(url, "search_movies", MovieItem.DETAIL_SEARCH, totalResultsOut);
    } catch (TransformerException e) {
      log.error("Cannot transform source content.", e);
    }

    return items;
  }

  /**
   * start is passed as a number here; the only shown call uses 0, so MessageFormat's digit
   * grouping does not come into play.
   */
  protected List<MovieItem> searchPopularResults(String query, int start) throws IOException {
    checkLogin();
    List<MovieItem> items = null;
    try {
      if (log.isInfoEnabled()) {
        log.info("searchPopularResults start=" + start + ",query=" + query);
      }

      String url = MessageFormat.format(SEARCH_POPULAR_URL, URLEncoder.encode(query, "UTF-8"), start);
      items = parseMovieList(url, "search_popular", MovieItem.DETAIL_SEARCH, null);
    } catch (TransformerException e) {
      log.error("Cannot transform source content.", e);
    }

    return items;
  }

  /**
   * Merges one batch of popular matches ahead of the paged title-search results.
   */
  private class SearchResultsImpl extends PaginatedResults {
    private String query;
    /**
     * Counts only title-search items and is used as their row offset; the popular matches are
     * excluded.
     */
    private int totalLoaded;
    /**
     * Set before the popular fetch, so a failed popular search is not retried.
     */
    private boolean hasPopularMatches;
    private int totalResults = -1;     // total number found
    private int popularTotal;

    public SearchResultsImpl(String query) {
      this.query = query;
    }

    /**
     * Stops once the requested count is held, or once the held count reaches totalResults plus
     * popularTotal. For example, with 5 popular matches and 30 reported titles, a request for 100
     * stops at 35. An empty or null page, or an IOException, also ends the loop.
     */
    @Override
    public synchronized int load(int total) {
      if (total <= items.size()) {
        return items.size();
      }

      // first load the popular
      if (!hasPopularMatches) {
        hasPopularMatches = true;
        try {
          List<MovieItem> moreResults = searchPopularResults(query, 0);
          if (moreResults != null && !moreResults.isEmpty()) {
            items.addAll(moreResults);
            popularTotal = moreResults.size();
          }
        } catch (IOException e) {
          if (log.isEnabledFor(Level.ERROR)) {
            log.error("Error loading popular search results.  total=" + total);
          }
        }
      }

      while (
          total > items.size() &&
              (totalResults == -1 || (totalResults + popularTotal) > items.size())) {
        try {
          // Only the first title search asks for the total; after that totalResults is no longer
          // -1 and null is passed.
          ByRef<Integer> totalResultsOut = null;
          if (totalResults == -1) {
            totalResultsOut = new ByRef<Integer>(-1);
          }
          List<MovieItem> moreResults = searchMovieResults(query, totalLoaded, totalResultsOut);
          if (totalResultsOut != null) {
            totalResults = totalResultsOut.getValue();
          }
          if (moreResults != null && !moreResults.isEmpty()) {
            items.addAll(moreResults);
            totalLoaded += moreResults.size();
          } else {
            break;
          }
        } catch (IOException e) {
          if (log.isEnabledFor(Level.ERROR)) {
            log.error("Error loading search results.  total=" + total);
          }
          break;
        }
      }

      return items.size();
    }
  }

  /**
   * Applies the sample stylesheet to the sample XML and writes the result to standard output.
   */
  private void testCleaner() throws Exception {
    TransformerFactory tFactory = TransformerFactory.newInstance();

    Transformer transformer =
        tFactory.newTransformer(new StreamSource("docs/samples/netflix.xslt"));

    transformer.transform(new StreamSource("docs/samples/netflix.cleaner.xml"),
        new StreamResult(System.out));
  }

  /**
   * Takes the email and password as the first two arguments and uses the system properties as
   * configuration. It logs in, which also syncs the queue, then prints the new-releases list.
   */
  public static void main(String[] args) throws Exception {
    String email = args[0];
    String password = args[1];
    NetFlixService service = new NetFlixService();
    service.setConfig(System.getProperties());
    service.login(email, password);
    System.out.println(service.getNewReleases());
  }
}
