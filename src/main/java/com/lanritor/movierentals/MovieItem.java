/*
 * Holds one title's catalog data as loose strings and flags, along with a bit set recording which
 * groups of detail have been loaded so callers can decide what still needs fetching. Detail groups
 * are power-of-two flags combined with OR and tested by containsDetail and needsDetail. Related
 * editions share one live set of variations that addVariation creates and merges. A series can
 * hold a list of episodes that is created on first use.
 */
package com.lanritor.movierentals;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MovieItem {

    /**
     * Each group is its own bit so groups can be combined with OR: DETAIL_MEDIUM is 1|2|4|16 = 23,
     * while DETAIL_QUEUE and DETAIL_SEARCH are both 1|4 = 5.
     */
    public static final int DETAIL_TITLE = 1;
    public static final int DETAIL_SUMMARY = 2;
    public static final int DETAIL_RATINGS = 4;
    public static final int DETAIL_VARIATIONS = 8;
    public static final int DETAIL_PURCHASE = 16;
    public static final int DETAIL_QUEUE = DETAIL_TITLE | DETAIL_RATINGS;
    public static final int DETAIL_MEDIUM = DETAIL_TITLE | DETAIL_SUMMARY | DETAIL_RATINGS | DETAIL_PURCHASE;
    public static final int DETAIL_SEARCH = DETAIL_TITLE | DETAIL_RATINGS;

    private String movieId;
    private String queueId;
    private String discSetId; // Used for identifying disc sets - not nessessarily the same as a movie that is part of a series.
    private String title;
    private String seriesTitle; // Title of the series if this item belongs to a series
    private String mpaa;
    private String releaseYear;
    private String availability;

    private String actors;
    private String directors;
    private String executiveProducers;
    private String guestCast;
    private String genres;
    private String tagline;
    private String plotOutline;
    private String salesRanking;
    private String releaseDate;
    private String productionCompany;
    private String boxOffice;
    private String filmingLocations;
    private String studio;
    private String runTime;
    private String airDate;
    /**
     * Boxed so an unset season or episode number stays null rather than reading as 0.
     */
    private Integer season;
    private Integer episodeNum;

    /**
     * Both ratings are plain ints and read 0 until set.
     */
    private int rating;
    private int myRating;
    private Date shippedDate;
    private Date arrivalDate;

    private String summary;
    private String iconUrl;
    private int iconWidth;
    private int iconHeight;
    /**
     * Bits of the DETAIL_ constants already loaded into this item; starts at 0, meaning no group
     * is recorded.
     */
    private int detailFlags;

    private boolean discSet;
    private boolean series;
    private boolean tvShow; //TV Episode
    private boolean inTheaters;

    private String price;
    private PurchaseType purchaseType;
    private String videoPreviewUrl;
    /**
     * One set shared by every linked variation, this item included; LinkedHashSet keeps insertion
     * order, and because MovieItem does not override equals or hashCode, members are matched by
     * identity.
     */
    private Set<MovieItem> variations;
    /**
     * Null until addEpisode or setEpisodes supplies a list.
     */
    private List<MovieItem> episodes;
    private OrderForm orderForm;
    private String downloadUrl;

    public String getAvailability() {
        return availability;
    }

    public void setAvailability(String availability) {
        this.availability = availability;
    }

    public String getMpaa() {
        return mpaa;
    }

    public void setMpaa(String mpaa) {
        this.mpaa = mpaa;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMovieId() {
        return movieId;
    }

    public void setMovieId(String movieId) {
        this.movieId = movieId;
    }

    public String getQueueId() {
        return queueId;
    }

    public void setQueueId(String queueId) {
        this.queueId = queueId;
    }

    /**
     * Queue membership is inferred solely from a non-null queue id.
     */
    public boolean isInQueue() {
        return queueId != null;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public Date getArrivalDate() {
        return arrivalDate;
    }

    public void setArrivalDate(Date arrivalDate) {
        this.arrivalDate = arrivalDate;
    }

    public Date getShippedDate() {
        return shippedDate;
    }

    public void setShippedDate(Date shippedDate) {
        this.shippedDate = shippedDate;
    }

    /**
     * Shipped status is inferred solely from a non-null shipped date.
     */
    public boolean isShipped() {
        return shippedDate != null;
    }

    public String toString() {
        // A missing id or title prints as null, so an item with no id and title T prints null:T.
        return getMovieId() + ":" + getTitle();
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }
    
    public int getDetailFlags () {
        return detailFlags;
    }
    
    /**
     * Replaces the whole bit set; use addDetailFlag to record one more group without losing those
     * loaded earlier.
     */
    public void setDetailFlags (int detailFlags) {
        this.detailFlags = detailFlags;
    }
    
    public void addDetailFlag (int detailFlag) {
        // OR keeps groups recorded earlier, and adding a flag that is already present changes
        // nothing.
        this.detailFlags |= detailFlag;
    }
    
    public boolean containsDetail(int detailFlag) {
        // True only when every bit of the argument is set: with flags 5,
        // containsDetail(DETAIL_QUEUE) is true but containsDetail(DETAIL_MEDIUM) is false because
        // 5 & 23 = 5, not 23.
        return (detailFlags & detailFlag) == detailFlag;
    }
    
    public boolean needsDetail (int flag, int requested) {
        // True when flag is among the requested bits and the item lacks at least one requested
        // bit. With flags 5 and requested 23, DETAIL_SUMMARY gives true, DETAIL_VARIATIONS gives
        // false since 23 & 8 = 0, and DETAIL_TITLE also gives true although it is loaded, because
        // bits 2 and 16 are still missing.
        return (requested & flag) != 0 && (requested & detailFlags) != requested;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getGenres() {
        return genres;
    }

    public void setGenres(String genres) {
        this.genres = genres;
    }

    public String getDirectors() {
        return directors;
    }

    public void setDirectors(String directors) {
        this.directors = directors;
    }

    public String getActors() {
        return actors;
    }

    public void setActors(String actors) {
        this.actors = actors;
    }

    /**
     * Joins the names with ", ", so {"A","B"} becomes "A, B", an empty array becomes an empty
     * string and a null array sets actors to null. The separator is skipped while nothing has been
     * written, so {"", "B"} yields "B", and a null element is written as the text null.
     */
    public void setActors(String[] actors) {
        if (actors != null) {
            StringBuilder sb = new StringBuilder();
            for (String actor : actors) {
                if (sb.length() != 0)
                    sb.append(", ");
                sb.append(actor);
            }
            this.actors = sb.toString();
        } else
            this.actors = null;
    }

    public String getReleaseYear() {
        return releaseYear;
    }

    public void setReleaseYear(String year) {
        this.releaseYear = year;
    }

    public boolean isDiscSet() {
        return discSet;
    }

    public void setDiscSet(boolean discSet) {
        this.discSet = discSet;
    }

    public int getIconHeight() {
        return iconHeight;
    }

    public void setIconHeight(int iconHeight) {
        this.iconHeight = iconHeight;
    }

    public int getIconWidth() {
        return iconWidth;
    }

    public void setIconWidth(int iconWidth) {
        this.iconWidth = iconWidth;
    }

    public int getMyRating() {
        return myRating;
    }

    public void setMyRating(int myRating) {
        this.myRating = myRating;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getVideoPreviewUrl() {
        return videoPreviewUrl;
    }

    public void setVideoPreviewUrl(String videoPreviewUrl) {
        this.videoPreviewUrl = videoPreviewUrl;
    }

    public boolean isSeries() {
        return series;
    }

    public void setSeries(boolean series) {
        this.series = series;
    }

    public List<MovieItem> getEpisodes() {
        // Returns the live list rather than a copy, or null if no episode was ever added or set.
        return episodes;
    }

    public void setEpisodes(List<MovieItem> episodes) {
        this.episodes = episodes;
    }

    public void addEpisode(MovieItem episode) {
        // The list is created on the first add, so items without episodes keep a null list.
        if (episodes == null)
            episodes = new ArrayList<MovieItem>();
        episodes.add(episode);
    }

    public void removeEpisode(MovieItem episode) {
        // Removing from an item with no list does nothing; removal matches by identity.
        if (episodes != null)
            episodes.remove(episode);
    }

    public String getAirDate() {
        return airDate;
    }

    public void setAirDate(String airDate) {
        this.airDate = airDate;
    }

    public Integer getEpisodeNum() {
        return episodeNum;
    }

    public void setEpisodeNum(Integer episodeNum) {
        this.episodeNum = episodeNum;
    }

    public Integer getSeason() {
        return season;
    }

    public void setSeason(Integer season) {
        this.season = season;
    }

    public Set<MovieItem> getAllVariations() {
        // Returns the shared set itself rather than a copy, so a change made through it is seen by
        // every linked variation; null until addVariation links this item.
        return variations;
    }

    /**
     * Links this item and item into one shared set and returns whether that set gained a member.
     * item must be non-null because its field is read at once.
     */
    public boolean addVariation(MovieItem item) {
        // If neither has a variation list, create one, seed it with items, and add it to each other.
        if (variations == null && item.variations == null) {
            // The capacity of 5 is only an initial size; the set grows as needed.
            variations = new LinkedHashSet<MovieItem>(5);
            // Both items point at the same set object, so later additions made through either are
            // visible from the other.
            item.variations = variations;
            variations.add(this);
            variations.add(item);
            return true;
        }

        // If we don't have a variation list but our variation already does
        // we can just add ourselves to the existing list
        if (variations == null) {
            variations = item.variations;
            // Returns the result of the add, which is false only if this item is already a member.
            return variations.add(this);
        }

        // And the opposite.
        if (item.variations == null) {
            item.variations = variations;
            return variations.add(item);
        }

        // If we have a variation list and the other variation has a different
        // list, we can just add its movies to ours, and make each of them use ours
        // instead of their own list.
        // Note: Since we check above to see if neither had a variation list,
        // if the other item already has a variation list it will have already
        // added itself to its own list when it was added to the other item.
        if (variations != item.variations) {
            // For example, if A and B share S1 and C and D share S2, A.addVariation(C) copies C
            // and D into S1, points C and D at S1, and returns true.
            Set<MovieItem> other = item.variations;
            boolean result = variations.addAll(other);
            for (MovieItem variation : other)
                variation.variations = variations;
            return result;
        }
        else // Item is already in our variation list.
            return false;
    }

    public PurchaseType getPurchaseType() {
        return purchaseType;
    }

    public void setPurchaseType(PurchaseType purchaseType) {
        this.purchaseType = purchaseType;
    }

    /**
     * Checks this item's own type, then each shared variation, comparing by reference; passing
     * null matches any item whose purchase type was never set.
     */
    public boolean hasPurchaseVariation(PurchaseType type) {
        if (purchaseType == type)
            return true;
        if (variations != null)
            for (MovieItem item : variations) {
                if (item.purchaseType == type)
                    return true;
            }
        return false;
    }

    public OrderForm getOrderForm() {
        return orderForm;
    }

    public void setOrderForm(OrderForm orderForm) {
        this.orderForm = orderForm;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getBoxOffice() {
        return boxOffice;
    }

    public void setBoxOffice(String boxOffice) {
        this.boxOffice = boxOffice;
    }

    public String getFilmingLocations() {
        return filmingLocations;
    }

    public void setFilmingLocations(String filmingLocations) {
        this.filmingLocations = filmingLocations;
    }

    public String getPlotOutline() {
        return plotOutline;
    }

    public void setPlotOutline(String plotOutline) {
        this.plotOutline = plotOutline;
    }

    public String getProductionCompany() {
        return productionCompany;
    }

    public void setProductionCompany(String productionCompany) {
        this.productionCompany = productionCompany;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public void setReleaseDate(String releaseDate) {
        this.releaseDate = releaseDate;
    }

    public String getRunTime() {
        return runTime;
    }

    public void setRunTime(String runTime) {
        this.runTime = runTime;
    }

    public String getSalesRanking() {
        return salesRanking;
    }

    public void setSalesRanking(String salesRanking) {
        this.salesRanking = salesRanking;
    }

    public String getStudio() {
        return studio;
    }

    public void setStudio(String studio) {
        this.studio = studio;
    }

    public String getTagline() {
        return tagline;
    }

    public void setTagline(String tagline) {
        this.tagline = tagline;
    }

    public String getSeriesTitle() {
        return seriesTitle;
    }

    public void setSeriesTitle(String seriesTitle) {
        this.seriesTitle = seriesTitle;
    }

    public String getExecutiveProducers() {
        return executiveProducers;
    }

    public void setExecutiveProducers(String executiveProducers) {
        this.executiveProducers = executiveProducers;
    }

    public String getGuestCast() {
        return guestCast;
    }

    public void setGuestCast(String guestCast) {
        this.guestCast = guestCast;
    }

    public boolean isTvShow() {
        return tvShow;
    }

    public void setTvShow(boolean tvShow) {
        this.tvShow = tvShow;
    }

    public String getDiscSetId() {
        return discSetId;
    }

    public void setDiscSetId(String discSetId) {
        this.discSetId = discSetId;
    }

    public boolean isInTheaters() {
        return inTheaters;
    }

    public void setInTheaters(boolean inTheaters) {
        this.inTheaters = inTheaters;
    }
}
