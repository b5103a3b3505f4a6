/*
 * Connects the movie rental front end to a remote rental website over HTTP, using one shared
 * HttpClient whose session state carries from login to every later request. login posts the
 * credentials, reads the reply page for error texts, sets loggedIn and then syncQueue loads the
 * queue and shipped lists. Single pages are turned into MovieItems by the inherited parse methods.
 * Fixed lists (new releases, top rentals, categories) are fetched once and kept in fields. Paged
 * lists (search, browse, recommendations) are ListingDetailsResults objects that fetch page after
 * page only when load asks for more items. Video previews come from an mms: entry in a listing
 * page, and saved previews are rebuilt from properties files.
 */
package com.lanritor.movierentals.blockbuster;

import com.lanritor.htmlparser.JSONParser;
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
import com.lanritor.movierentals.UserListsService;
import com.lanritor.movierentals.VideoPreview;
import com.lanritor.movierentals.VideoPreviewService;
import com.lanritor.util.ByRef;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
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

import javax.xml.transform.TransformerException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class BlockbusterService 
extends TemplateMovieRentalService
implements MovieQueueService, KeywordSearchService, BrowseCategoryService,
        CommonListsService, UserListsService, VideoPreviewService  {
    
    /**
     * Bundle named after this package plus ".resources"; the login error messages come from it,
     * and the siteUnavailable and internalError patterns take the service name as {0}.
     */
    private static final ResourceBundle RESOURCES = ResourceBundle.getBundle(
            BlockbusterService.class.getPackage().getName() 
                    + ".resources");
    
    private static final Logger log = Logger.getLogger(BlockbusterService.class);
    
    private static final String LOGIN_URL
    = "https://www.blockbuster.com/auth/processLogin";
    private static final String QUEUE_UPDATE_URL 
    = "http://www.blockbuster.com/queuemgmt/updateQueue";
    /**
     * MessageFormat pattern filled by updateMovieRating: {0} is the movie id and {1} the user's
     * rating.
     */
    private static final String RATING_URL 
    = "http://www.blockbuster.com/rating/ratingSnippet?titleId={0}&rating={1}&_=&ajax=true";
    /**
     * Applied with matches() to each whole line of a trailer listing; group 1 is the text between
     * the quotes after REF HREF=, so a line holding REF HREF="mms:abc" yields mms:abc. The match
     * is case-sensitive.
     */
    private static final String TRAILER_ENTRY_EXPR
    = ".*?REF HREF=\\\"(.*?)\\\".*?";
    
    /**
     * Loaded on the first getMovieCategories call; null means not yet loaded or the last parse
     * failed, so the next call tries again.
     */
    private List<Category> categories;
    /**
     * Set together with movieQueue by syncQueue; if either is null, the next sync fetches both
     * again.
     */
    private List<MovieItem> shippedList;
    private List<MovieItem> movieQueue;
    private List<MovieItem> topRentals;
    private List<MovieItem> newReleases;
    /**
     * Created once so that pages already loaded stay loaded across calls.
     */
    private UserRecommendationResults userRecommendations;
    /**
     * Cache of MovieItems by movie id, filled by createMovieItem; the shown code only adds
     * entries, so one id always maps to one instance.
     */
    private Map<String, MovieItem> allMovies = new HashMap<String, MovieItem>();
    /**
     * Set only by a successful login; checkLogin and therefore the queue and listing fetches
     * depend on it.
     */
    private boolean loggedIn;
    private String email;
    private String password;
    
    /**
     * Every request goes through this one client, so the session that login sets up is reused by
     * later calls.
     */
    private HttpClient httpClient = new HttpClient();

    protected HttpClient getHttpClient() {
        return httpClient;
    }

    public void setLoginInfo (String email, String password) {
        this.email = email;
        this.password = password;
    }
    
    public String getId () {
        return "blockbuster";
    }
    
    public String getName () {
        return "Blockbuster Online";
    }
    
    public void init () {
        
    }
    
    /**
     * Does nothing when already logged in; otherwise posts the login form and decides success by
     * searching the reply page for known texts.
     */
    public void login () throws LoginException, IOException {
        if (! loggedIn) {
            try {
                if (log.isInfoEnabled())
                    log.info("logging in user " + email + "...");
                
                PostMethod login = new PostMethod(LOGIN_URL);

                login.setParameter("loginEmail", email);
                login.setParameter("loginPassword", password);
                login.setParameter("rememberMe", "on");
                
                int code = httpClient.executeMethod(login);
                String result = login.getResponseBodyAsString();

                // The body is already held in result, so the connection can be released before it
                // is examined.
                login.releaseConnection();
                
                // Checked in this order: outage page, two bad-credential texts, then "Sign In",
                // which means the login page came back and is also treated as bad credentials. A
                // status of 400 or more fails only when the page lacks "Movies in Queue".
                if (result.indexOf("Site Unavailable") != -1) {
                    String pattern = RESOURCES.getString("login.siteUnavailable");
                    
                    throw new LoginException (MessageFormat.format(pattern, getName()));
                } else if (result.indexOf("password combination is invalid") != -1) {
                    throw new LoginException (RESOURCES.getString("login.invalidUserPass"));
                } else if (result.indexOf("We could not find your login information") != -1) {
                    throw new LoginException (RESOURCES.getString("login.invalidUserPass"));
                } else if (result.indexOf("Sign In") != -1) {
                    throw new LoginException (RESOURCES.getString("login.invalidUserPass"));
                } else if (code >= 400 
                        && result.indexOf("Movies in Queue") == -1) {
                    
                    String pattern = RESOURCES.getString("login.internalError");
                    
                    throw new LoginException (MessageFormat.format(pattern, getName()));
                }
                
                // Must be set before syncQueue, whose checkLogin would otherwise throw.
                loggedIn = true;
            } catch (IOException e) {
                // A network failure during the login post is turned into a LoginException that
                // keeps the original IOException as its cause.
                LoginException le = new LoginException("A server error occurred when logging in user." );
                le.initCause(e);
                
                throw le;
            }
            
            // Outside the try, so a failure while loading the queue surfaces as a plain
            // IOException although the login itself succeeded.
            syncQueue();
        }
    }

    public void login (String email, String password) throws LoginException,
        IOException {
        
        setLoginInfo(email, password);
        login();
    }

    /**
     * syncQueue fetches only while either list is null, so this normally returns the cached list;
     * it stays null if the queue page could not be transformed.
     */
    public List<MovieItem> getShippedList() throws IOException {
        if (log.isInfoEnabled())
            log.info("getShippedList");
        
        syncQueue();
        
        return shippedList;
    }

    /**
     * Same caching as getShippedList; the returned list is the field itself, so later adds and
     * removes show up in it.
     */
    public List<MovieItem> getMovieQueue() throws IOException {
        if (log.isInfoEnabled())
            log.info("getMovieQueue");
        
        syncQueue();
        
        return movieQueue;
    }

    private void checkLogin() throws IOException {
        if (! loggedIn) 
            throw new IOException ("User not logged in");
    }

    /**
     * Expects the queue to be loaded already; items already flagged as queued or already in the
     * local list are skipped with a warning.
     */
    public void addToMovieQueue(MovieItem item) throws IOException {
        if (log.isInfoEnabled())
            log.info("addToMovieQueue " + item);

        if (! item.isInQueue()
            && ! movieQueue.contains(item)) {

            checkLogin();

            try {
                if (log.isInfoEnabled()) {
                    log.info("Adding movie to queue: " + item.getTitle());
                }

                // The "add_movie" service URL is a pattern whose {0} is the movie id; the id is
                // also sent as a request parameter.
                String url = getServiceUrl("add_movie");
                url = MessageFormat.format(url, item.getMovieId());

                Map<String,Object> params = new HashMap<String,Object>();
                params.put("movieId", item.getMovieId());
                
                MovieItem check = parseMovie (url, "add_movie", params, MovieItem.DETAIL_QUEUE);
                
                // Identity check: the local queue grows only when parseMovie returns this very
                // instance, otherwise it is left unchanged and no error is raised.
                if (check == item) {
                    movieQueue.add(item);
                }
            } catch (TransformerException e) {
                log.error ("Cannot transform source content.", e);
                IOException io = new IOException("Cannot add movie to queue");
                io.initCause(e);
                throw io;
            }
        } else {
            if (log.isEnabledFor(Level.WARN)) {
                log.warn("Movie was added to queue when it is already in there: " + item.getTitle());
            }
        }
    }

    /**
     * Posts the queue form with deleteItemId set to the item's queue id, then checks the resulting
     * queue page to make sure the movie is gone.
     */
    public void deleteFromMovieQueue(MovieItem item) throws IOException {
        if (log.isInfoEnabled())
            log.info("deleteFromMovieQueue " + item);
        
        PostMethod post = new PostMethod(QUEUE_UPDATE_URL);
        
        post.setParameter("actionName", "update");
        post.setParameter("requestedQueueRequest", "true");
        post.setParameter("deleteItemId", item.getQueueId());
        
        int code = httpClient.executeMethod(post);
        String result = null;

        if (code >= 400) {
            post.releaseConnection();
            throw new IOException ("Error saving queue.");
        } else if (code >= 300) {
            Header redirect = post.getResponseHeader("Location");
            
            if (redirect == null
                || redirect.getValue().indexOf("queuemgmt/fullQueue") == -1)
            {
                post.releaseConnection();
                throw new IOException ("Error saving queue.");
            }
            
            GetMethod get = new GetMethod(redirect.getValue());
            
            code = httpClient.executeMethod(get);
            
            result = get.getResponseBodyAsString();
            
            get.releaseConnection();
        } else {
            result = post.getResponseBodyAsString();
        }
        
        post.releaseConnection();
        
        // Success needs a final status below 300, a page containing "qitemcount" and no remaining
        // "movieDetails/<id>" link; for movie 42, a page still linking movieDetails/42 means the
        // delete failed.
        if (code >= 300 
                || result.indexOf("qitemcount") == -1
                || result.indexOf("movieDetails/" + item.getMovieId()) != -1) {
            
            throw new IOException ("Cannot remove movie from queue: " 
                    + item.getMovieId());
        }
        
        // Removes the item locally and clears its queue id only after the remote delete was
        // confirmed.
        movieQueue.remove(item);
        item.setQueueId(null);        
    }

    /**
     * Fetches only while a list is missing; both lists come from one page, which
     * parseMultiMovieList splits into sections keyed "queue" and "shipped".
     */
    private void syncQueue() throws IOException {
        if (movieQueue == null
            || shippedList == null) {

            log.info("syncing movie queue...");

            checkLogin();
            try {
                String url = getServiceUrl("movie_queue");
                
                Map<String,List<MovieItem>> listMap = 
                    parseMultiMovieList (url, "movie_queue", MovieItem.DETAIL_QUEUE);
                
                movieQueue = listMap.get("queue");
                shippedList = listMap.get("shipped");
            } catch (TransformerException e) {
                log.error ("Cannot transform source content.", e);
            }
        }
    }

    public void loadMovieDetail(MovieItem item, int detailFlags) throws IOException {
        if (log.isInfoEnabled())
            log.info("loadMovieDetail " + item + ", flags=" + detailFlags);
        
        // Skips the fetch once the item holds DETAIL_MEDIUM, the detail getCompleteMovieDetails
        // passes to parseMovie; detailFlags is only logged, so any request loads the full detail
        // set.
        if (item.containsDetail(MovieItem.DETAIL_MEDIUM)) {
            return;
        }
        
        getCompleteMovieDetails (item);
    }

    /**
     * Loads the "movie_details" page for the item's id ({0} in the pattern) and parses it at
     * DETAIL_MEDIUM; transform errors are only logged, so callers see no failure.
     */
    public void getCompleteMovieDetails(MovieItem item) throws IOException {
        try {
            if (log.isInfoEnabled()) {
                log.info("getCompleteMovieDetails " + item);
            }               
            
            String url = getServiceUrl("movie_details");
            url = MessageFormat.format(url, item.getMovieId());
            
            if (log.isDebugEnabled()) {
                log.debug("Loading movie details at " + url);
            }
            
            parseMovie(url, "movie_details", MovieItem.DETAIL_MEDIUM);
            
        } catch (TransformerException e) {
            log.error ("Cannot transform source content.", e);
        }
    }

    public MovieItem getMovieItem (String movieId) throws IOException {
        return createMovieItem(movieId);
    }

    /**
     * Returns the cached instance for the id or creates and registers one; two calls with "123"
     * return the same object. A null id is rejected before it reaches the map.
     */
    MovieItem createMovieItem (String movieId) {
        if (movieId == null) {
            throw new IllegalArgumentException("The movieId cannot be null.");
        }

        MovieItem item = allMovies.get(movieId);

        if (item == null) {
            item = new MovieItem();
            item.setMovieId(movieId);

            allMovies.put(movieId, item);
        }
        
        return item;
    }

    /**
     * Fetched once without a login check; after a transform error the field stays null, null is
     * returned and the next call retries.
     */
    public List<MovieItem> getNewReleases() throws IOException {
        if (this.newReleases == null) {
            log.info("Downloading new releases.");

            try {
                if (log.isInfoEnabled()) {
                    log.info("getNewReleases");
                }

                String url = getServiceUrl("new_releases");
                
                this.newReleases =
                    parseMovieList (url, "new_releases", MovieItem.DETAIL_SEARCH, null);
            } catch (TransformerException e) {
                log.error ("Cannot transform source content.", e);
            }
        }

        return this.newReleases;
    }

    /**
     * Same fetch-once behaviour as getNewReleases, using the "top_rentals" page.
     */
    public List<MovieItem> getTopRentals() throws IOException {
        if (this.topRentals == null) {
            log.info("Downloading top rentals.");

            try {
                if (log.isInfoEnabled()) {
                    log.info("getTopRentals");
                }

                String url = getServiceUrl("top_rentals");
                
                this.topRentals = 
                    parseMovieList (url, "top_rentals", MovieItem.DETAIL_SEARCH, null);
            } catch (TransformerException e) {
                log.error ("Cannot transform source content.", e);
            }
        }

        return this.topRentals;
    }
    
    public PaginatedResults getUserRecommendations() {
        if (log.isInfoEnabled())
            log.info("getUserRecommendations");
        
        if (userRecommendations == null) {
            userRecommendations = new UserRecommendationResults();
        }
        return userRecommendations;
    }

    /**
     * Returns a new lazy result set each call; nothing is fetched until load is called on it.
     */
    public PaginatedResults search(String keywords) throws IOException {
        if (log.isInfoEnabled())
            log.info("search " + keywords);
        
        return new SearchResults(keywords);
    }

    public List<Category> getMovieCategories() throws IOException {
        if (log.isInfoEnabled())
            log.info("getMovieCategories");
        
        if (categories == null) {
            try {
                if (log.isInfoEnabled()) {
                    log.info("getMovieCategories");
                }               

                String url = getServiceUrl("movie_categories");
                this.categories = 
                    parseCategoryList(url, "movie_categories"); 
            } catch (TransformerException e) {
                log.error ("Cannot transform source content.", e);
            }
        }
        
        return categories;
    }

    /**
     * Like search, a fresh lazy result set per call for the given category.
     */
    public PaginatedResults browse(Category category) throws IOException {
        if (log.isInfoEnabled())
            log.info("browse " + category);
        
        return new BrowseResults(category);
    }

    /**
     * Parses the MovieItem information on a list of movies on a given
     * page.
     */
    private List<MovieItem> parseListingDetails(String url, 
            String templateName, int page) throws IOException {

        // Throws IOException when not logged in, which makes ListingDetailsResults.load stop for
        // that call.
        checkLogin();
        
        if (log.isInfoEnabled())
            log.info("parseListingDetails page=" + page);
        
        List<MovieItem> items = null;

        try {
            if (log.isDebugEnabled())
                log.debug("parseListingDetails url=" + url);
            
            // Receives the page number the fetched page reports. If it differs from the requested
            // one (asking for page 5 but getting page 4 back), null is returned so load stops
            // rather than adding page 4 again.
            ByRef<Integer> pageNumberOut = new ByRef<Integer>();
            items = parseMovieList(url, templateName, 
                        MovieItem.DETAIL_SEARCH, null, pageNumberOut);

            if (pageNumberOut.getValue() != null
                && page != pageNumberOut.getValue().intValue()) 
            {
                items = null;
            }
            
        } catch (TransformerException e) {
            // Unlike the fixed-list fetchers, transform errors here become an IOException with the
            // cause attached.
            IOException io = new IOException("Cannot retrieve listing details");
            io.initCause(e);
            
            throw io;
        }
        
        return items; 
    }

    /**
     * Sends one order(<queueId>) parameter per item with its 1-based position, so [A(queue id 7),
     * B(queue id 3)] sends order(7)=1 and order(3)=2.
     */
    public void updateQueueOrder(List<MovieItem> newMovieQueue) throws IOException {
        if (log.isInfoEnabled())
            log.info("updateQueueOrder " + newMovieQueue);
        
        PostMethod post = new PostMethod(QUEUE_UPDATE_URL);

        post.setParameter("actionName", "update");

        for (int i = 0, size = newMovieQueue.size(); i < size; i++) {
            MovieItem item = newMovieQueue.get(i);

            post.addParameter("order(" + item.getQueueId() + ")", Integer.toString(i + 1));
        }

        int code = httpClient.executeMethod(post);
        
        // Only the status code and headers are used after this, and the method object keeps them
        // after release.
        post.releaseConnection();

        if (code >= 400) {
            throw new IOException ("Error saving queue.");
        } else if (code >= 300) {
            // A redirect is rejected only when it has a Location header that does not lead to the
            // full queue page; a redirect with no Location header passes.
            Header redirect = post.getResponseHeader("Location");

            if (redirect != null
                && redirect.getValue().indexOf("queuemgmt/fullQueue") == -1)
            {
                throw new IOException ("Error saving queue.");
            }
        }
        
        // The caller's list object becomes the local queue.
        movieQueue = newMovieQueue;
    }

    public boolean supportsFeature(ServiceFeature feature) {
        return feature == ServiceFeature.movieRating;
    }

    /**
     * Sends the rating as a GET and parses the JSON reply. Success needs a status below 300 and an
     * isError value equal to the String "false"; a missing key or any other value counts as
     * failure.
     */
    public void updateMovieRating(MovieItem item) throws IOException {
        if (log.isInfoEnabled())
            log.info("updateMovieRating " + item);
        
        String url = MessageFormat.format (RATING_URL, 
                item.getMovieId(), item.getMyRating());

        if (log.isDebugEnabled())
            log.debug("Rating movie url " + url);
        
        GetMethod ratingMethod = new GetMethod (url);
        
        try {
            int code = httpClient.executeMethod(ratingMethod);
            String response = ratingMethod.getResponseBodyAsString();

            Map<String,Object> props = new JSONParser().parse(response);

            if (code >= 300 
                || ! "false".equals(props.get("isError"))) {

                throw new IOException ("Error saving rating.");
            }
        } finally {
            ratingMethod.releaseConnection();
        }
    }
    
    /**
     * Returns null when the item has no preview URL or the listing yields no mms: stream.
     */
    public VideoPreview getVideoPreview (MovieItem item) {
        if (log.isInfoEnabled())
            log.info("getPreview " + item);


        if (item.getVideoPreviewUrl() != null)
        {
            String streamUrl = lookupStreamUrl(item.getVideoPreviewUrl());
            
            if (streamUrl != null) {
                return new BlockbusterVideoPreview(item, streamUrl);
            }
        }

        return null;
    }

    /**
     * Returns the first mms: entry of the listing, or null. A non-200 status is only logged and
     * the body is still scanned; every exception is logged and also gives null.
     */
    private String lookupStreamUrl(String url) {
        GetMethod trailerMethod = null;
        try {
            
            if (log.isDebugEnabled())
                log.debug("loading trailer listing url " + url);
            
            trailerMethod = new GetMethod(url);
            int code = httpClient.executeMethod(trailerMethod);
            
            if (code != 200)
                log.warn("Returned error code when looking up video preview stream listing: " + code);
            
            InputStream in = trailerMethod.getResponseBodyAsStream();
            
            // The body is decoded with the platform default charset.
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(in));
            
            Pattern entryPattern = Pattern.compile(TRAILER_ENTRY_EXPR);
            
            List<String> entryList = new ArrayList<String>();
            
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                Matcher matcher = entryPattern.matcher(line);
                
                if (matcher.matches()) {
                    String entry = matcher.group(1);
                    
                    entryList.add(entry);
                }
            }
            
            // the first mms entry in the listing is the stream
            if (entryList.size() > 0) {
                for (String entry : entryList) {
                    if (entry.startsWith("mms:")) {
                        return entry;
                    }
                }
            }
        } catch (Exception e) {
            log.error("Cannot get trailer aspx listing.", e);
        } finally {
            // Closes the response stream under the reader and releases the connection.
            if (trailerMethod != null)
                trailerMethod.releaseConnection();
        }
        
        return null;
    }

    
    /**
     * Rebuilds previews from the .properties files directly inside baseDir, keeping those whose
     * serviceId equals this service's getId value. listFiles gives null for a non-directory, which
     * leaves the list empty.
     */
    public List<VideoPreview> restoreVideoPreviews (File baseDir) {
        List<VideoPreview> list = new ArrayList<VideoPreview>();
        File[] files = baseDir.listFiles();
        
        if (files != null) {
            for (File file : files) {
                if (file.isFile() 
                    && file.getName().endsWith(".properties")) {
                    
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
                    
                    if (service != null
                        && service.equals("blockbuster")) {
                        
                        BlockbusterVideoPreview preview =
                            new BlockbusterVideoPreview(props);
                        
                        list.add(preview);
                    }
                }
            }
        }
        
        return list;
    }

    /**
     * Lazy paged list: items (inherited) grows one site page at a time, and subclasses supply only
     * the URL for a page number starting at 1.
     */
    private abstract class ListingDetailsResults extends PaginatedResults {
        private String templateName;
        private int pagesLoaded;
        private boolean done;
        
        public ListingDetailsResults(String templateName) {
            this.templateName = templateName;
        }
            
        /**
         * Fetches pages until items holds at least total, a page comes back empty or null, or an
         * error occurs. With 20 items per page, load(45) fetches pages 1 to 3 and returns 60.
         * Synchronized so that concurrent calls do not fetch the same page twice.
         */
        public synchronized int load(int total) {
            if (total <= items.size())
                return items.size();
            
            while (! done && total > items.size()) {
                try {
                    String url = getUrl(pagesLoaded + 1);

                    List<MovieItem> moreResults = parseListingDetails(url, templateName, pagesLoaded + 1);

                    if (moreResults == null
                        || moreResults.isEmpty()) {
                        // An empty page or a page-number mismatch ends the list for good; later
                        // calls only return the current size.
                        done = true;
                        break;
                    }

                    items.addAll(moreResults);

                    pagesLoaded++;
                } catch (IOException e) {
                    if (log.isEnabledFor(Level.ERROR)) {
                        log.error("Error loading listing results."
                                + "  total=" + total);
                    }
                    break;
                }
            }
            
            return items.size();
        }

        public abstract String getUrl (int page);
    }

    private class UserRecommendationResults extends ListingDetailsResults {
        
        public UserRecommendationResults(){
            super("user_recommendations");
        }
        
        /**
         * {0} is the page number; MessageFormat formats it with locale grouping, so page 1000
         * becomes "1,000" in a US locale.
         */
        public String getUrl(int page) {
            String url = getServiceUrl("user_recommendations");
            
            return MessageFormat.format(url, page);
        }
    }
    
    private class BrowseResults extends ListingDetailsResults  {
        private Category category;
        
        public BrowseResults(Category category) {
            super("browse_listings");
            this.category = category;
        }
        
        /**
         * {0} is the page number and {1} the category id.
         */
        public String getUrl(int page) {
            String url = getServiceUrl("browse_listings");
            
            return MessageFormat.format(url, page, category.getId()); 
        }
    }

    private class SearchResults extends ListingDetailsResults {
        private String query;
        
        public SearchResults(String query) {
            super("search_listings");
            this.query = query;
        }
        
        /**
         * The query is URL-encoded as UTF-8 before being placed at {1}, so "star wars" becomes
         * "star+wars".
         */
        public String getUrl(int page) {
            try {
                String url = getServiceUrl("search_listings");
                
                return MessageFormat.format(url, page, URLEncoder.encode(query, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this branch is not
                // expected to run.
                throw new RuntimeException ("Unable to format url.", e);
            }
        }
    }

    /**
     * Takes the email and password as the first two arguments, passes the JVM system properties to
     * setConfig and logs in, which also loads the queue.
     */
    public static void main(String[] args) throws Exception {
        String email = args[0];
        String password = args[1];

        BlockbusterService service = new BlockbusterService();
        service.setConfig(System.getProperties());

        service.login(email, password);
    }

}
