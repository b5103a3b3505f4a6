/*
 * Parses one page of movie results, which holds a page number, a total count and a sequence of
 * movieItem elements. Everything inside a movieItem is forwarded to one reused MovieHandler, which
 * is cleared at the start of each item. When the item closes, the resolved MovieItem, if any, is
 * appended to the list. Text outside items goes to a local buffer that supplies the pageNumber and
 * totalResults values.
 */
package com.lanritor.movierentals.xml;

import com.lanritor.movierentals.MovieItem;
import com.lanritor.movierentals.MovieRentalService;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MovieListHandler extends DefaultHandler {
    
    private static final Log log = LogFactory.getLog(MovieListHandler.class);

    /**
     * Both stay null if the element is absent or its text is not an integer.
     */
    private Integer pageNumber; 
    private Integer totalResults;
    
    private boolean inMovieItem;
    private List<MovieItem> movieItemList = new ArrayList<MovieItem>();

    private StringBuilder buffer = new StringBuilder();

    private MovieHandler movieHandler;
    

    public MovieListHandler(MovieRentalService service, int detailFlags) {
        movieHandler = new MovieHandler(service, detailFlags);
    }
    
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        
        // clear runs before forwarding, so the inner handler starts each item empty and still sees
        // the movieItem start tag itself.
        if (qName.equals("movieItem")) {
            movieHandler.clear();
            inMovieItem = true;
        }
        
        if (inMovieItem) movieHandler.startElement(uri, localName, qName, attributes);
        
        buffer.setLength(0);
    }

    public void characters(char ch[], int start, int length) throws SAXException {
        
        // Text inside an item goes only to the inner handler, so the local buffer holds only text
        // outside items.
        if (inMovieItem) {
            movieHandler.characters(ch, start, length);
        } else {
            buffer.append(ch, start, length);
        }
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        
        // pageNumber and totalResults are read only outside items, so elements with those names
        // inside a movieItem become item properties instead.
        if (!inMovieItem) {
            if (qName.equals("totalResults")) {
                try {
                    // The text is trimmed before parsing, so " 42 " gives 42, while "abc" logs a
                    // warning and keeps the previous value.
                    totalResults = Integer.parseInt(buffer.toString().trim());
                } catch (NumberFormatException e) {
                    if (log.isWarnEnabled()) log.warn("Cannot parse total results as int: " + buffer.toString().trim());
                }
                
            } else if (qName.equals("pageNumber")) {
                try {
                    pageNumber = Integer.parseInt(buffer.toString().trim());
                } catch (NumberFormatException e) {
                    if (log.isWarnEnabled()) log.warn("Cannot parse page number as int: " + buffer.toString().trim());
                }
            }
        }
        
        if (inMovieItem) {
            // The inner handler must see the end tag first, because that is where it resolves the
            // item read just below.
            movieHandler.endElement(uri, localName, qName);
        
            if (qName.equals("movieItem")) {
                
                inMovieItem = false;
    
                MovieItem movieItem = movieHandler.getMovieItem();
                // An item without an id, or whose lookup failed, comes back null and is dropped,
                // so the list can be shorter than the number of movieItem elements.
                if (movieItem != null) movieItemList.add(movieItem);
            }
        }
    }

    public List<MovieItem> getMovieItemList() {
        return movieItemList;
    }
    
    public Integer getTotalResults() {
        return totalResults;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }
}
