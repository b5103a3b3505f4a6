/*
 * Parses a document that holds several named movie lists. The first element is taken as the root.
 * Each element directly below the root opens a new list named by its tag, and every event up to
 * the matching end tag is forwarded to a fresh MovieListHandler. When that tag closes, the handler
 * is stored under the name, and the getters look lists up by name, returning null for unknown
 * names.
 */
package com.lanritor.movierentals.xml;

import com.lanritor.movierentals.MovieItem;
import com.lanritor.movierentals.MovieRentalService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MultiMovieListHandler extends DefaultHandler {
    
    private static final Log log = LogFactory.getLog(MultiMovieListHandler.class);
    
    private MovieRentalService service;
    private String root;
    
    private String currentListName;
    private MovieListHandler currentList;
    private int detailFlags;
    
    private Map<String,MovieListHandler> listMap = new HashMap<String, MovieListHandler>();

    public MultiMovieListHandler(MovieRentalService service, int detailFlags) {
        this.service = service;
        this.detailFlags = detailFlags;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes)
        throws SAXException {
        
        // For example, in <results><featured>…</featured><newest>…</newest></results>, results
        // becomes the root, and featured and newest become list names.
        if (root == null) {
            root = qName;
        } else if (currentListName == null) {
            currentListName = qName;
            log.info("Starting new list: "+currentListName);
            // A new handler per list keeps the counts and items of different lists separate.
            currentList = new MovieListHandler(service,detailFlags);
            currentList.startDocument();
        }
        
        if (currentList != null) {
            // The list's own start tag is forwarded too, so the list handler sees its wrapper
            // element.
            currentList.startElement(uri, localName, qName, attributes);
        }
    }

    public void characters(char ch[], int start, int length) throws SAXException {
        
        if (currentList != null) currentList.characters(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        
        if (currentList != null) {
            // Forwarding happens before the close check, so the list handler also sees its
            // wrapper's end tag.
            currentList.endElement(uri, localName, qName);
        }
        
        if (currentListName != null && currentListName.equals(qName)) {
            log.info("Ending list: "+currentListName);
            currentList.endDocument();
            // A repeated list name replaces the earlier list in the map.
            listMap.put(qName, currentList);
            // Clearing both fields lets the next child of the root start a new list; the root's
            // own end tag then matches nothing.
            currentListName = null;
            currentList = null;
        }
    }
    
    public List<MovieItem> getMovieItemList(String name) {
        
        List<MovieItem> movieItemList = null;

        MovieListHandler handler = listMap.get(name);
        if (handler != null) movieItemList = handler.getMovieItemList();
        return movieItemList;
    }
    
    public Integer getTotalResults(String name) {
        
        Integer totalResults = null;

        MovieListHandler handler = listMap.get(name);
        if (handler != null) totalResults = handler.getTotalResults();

        return totalResults;
    }

    public Map<String,List<MovieItem>> getMovieListMap() {
        
        // A new map is built on each call, but its values are the handlers' own lists, not copies.
        Map<String,List<MovieItem>> map = new HashMap<String,List<MovieItem>>(listMap.size());
        for(Map.Entry<String,MovieListHandler> entry : listMap.entrySet())
            map.put(entry.getKey(), entry.getValue().getMovieItemList());
        
        return map;
    }
}
