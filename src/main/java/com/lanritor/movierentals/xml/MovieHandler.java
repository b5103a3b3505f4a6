/*
 * Collects the child elements of one movieItem element as name-to-text pairs. On the closing tag
 * it looks the item up by its id through MovieRentalService and copies the remaining pairs onto it
 * as bean properties. The result is read with getMovieItem, and clear resets state between items
 * when the handler is reused, as a wrapping list handler does.
 */
package com.lanritor.movierentals.xml;

import com.lanritor.movierentals.MovieItem;
import com.lanritor.movierentals.MovieRentalService;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.ConvertUtils;
import org.apache.commons.beanutils.locale.converters.DateLocaleConverter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Generic SAX XML handler for a movie item.
 */
public class MovieHandler extends DefaultHandler {

    private static final Log log = LogFactory.getLog(MovieHandler.class);


    static {
        // Convert metadata date strings to native Dates.
        String pattern = "MM/dd/yy";
        // ConvertUtils registration is process-wide, so every later BeanUtils conversion to Date
        // uses this lenient MM/dd/yy pattern in the default locale, not only this handler's
        // conversions.
        Locale locale = Locale.getDefault();
        DateLocaleConverter converter = new DateLocaleConverter(locale,pattern);
        converter.setLenient(true);
        ConvertUtils.register(converter, Date.class);
    }

    /**
     * Added to every item this handler saves.
     */
    private int detailFlags;
    private MovieRentalService service;
    
    /**
     * True between a movieItem start tag and its end tag; child elements are recorded only then.
     */
    private boolean inMovieItem;
    /**
     * Keyed by element name, so a repeated child element keeps only its last value.
     */
    private Map<String,String> attributeMap = new HashMap<String,String>();

    private StringBuilder buffer = new StringBuilder();

    private MovieItem movieItem;
    
    public MovieHandler(MovieRentalService service, int detailFlags) {
        this.service = service;
        this.detailFlags = detailFlags;
    }
    
    public void clear() {
 
        movieItem = null;

        buffer.setLength(0);
        attributeMap.clear(); 

        inMovieItem = false;
    }
    
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        
        if (qName.equals("movieItem")) {
            attributeMap.clear(); 
            inMovieItem = true;
        }

        // Reset on every start tag, so a leaf element's value is just its own trimmed text; for
        // example, <title> Heat </title> gives "Heat".
        buffer.setLength(0);
    }

    public void characters(char ch[], int start, int length) throws SAXException {
        
        buffer.append(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        
        if (qName.equals("movieItem")) {
            
            inMovieItem = false;

            saveMovieItem();
            
        } else if (inMovieItem) {
            attributeMap.put(qName, buffer.toString().trim());
        }
    }

    /**
     * The id is removed first so it is used for the lookup and is never set as a property. Without
     * an id nothing is looked up and movieItem is left unchanged, which after clear means null.
     */
    private void saveMovieItem() {
        
        String id = attributeMap.remove("id");
        if (id != null) {
            
            try {
                MovieItem item = service.getMovieItem(id);
                
                // Copy attributes from the map to the movie item.
                for(Map.Entry<String,String> entry : attributeMap.entrySet()) {

                    if (log.isDebugEnabled()) log.debug("Setting property: " + entry.getKey() + "=" + entry.getValue());

                    try {
                        // Each property is set separately, and a failure such as an unknown name
                        // or a bad conversion is logged and skipped, so one bad field does not
                        // lose the item.
                        BeanUtils.setProperty(item, entry.getKey(), entry.getValue());
                    } catch (Exception e) {
                        log.info("Cannot set property on movie item id=" + id + " " + entry, e);
                    }
                }
                
                // Add the detail flags.
                item.addDetailFlag(detailFlags);
                
                // The item is published only after all properties and flags are applied. If the
                // lookup throws IOException, movieItem keeps its earlier value.
                movieItem = item;
                
            } catch (IOException e) {
                log.info("Cannot get movie item by id: " + id, e);
            }
        }
    }

    public MovieItem getMovieItem() {
        return movieItem;
    }
}
