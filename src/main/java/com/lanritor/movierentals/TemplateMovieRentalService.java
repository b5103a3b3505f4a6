/*
 * Base for rental services that scrape web pages: each page is downloaded with the subclass's
 * HttpClient, passed through a named template transform from the TemplateFactory, and fed to a SAX
 * handler that builds categories or movies. setConfig must run before any parse or update check,
 * because it creates the TemplateFactory from the template.dir property, defaulting to
 * conf/templates, and from the service id. Each parse helper makes a fresh handler, runs parseXML
 * with it, then reads that handler's results.
 */
package com.lanritor.movierentals;

import com.lanritor.movierentals.xml.CategoryListHandler;
import com.lanritor.movierentals.xml.MovieHandler;
import com.lanritor.movierentals.xml.MovieListHandler;
import com.lanritor.movierentals.xml.MultiMovieListHandler;
import com.lanritor.templates.HtmlUtils;
import com.lanritor.templates.TemplateFactory;
import com.lanritor.util.ByRef;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.TransformerException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.helpers.DefaultHandler;

public abstract class TemplateMovieRentalService implements MovieRentalService {
	private static final Log log = LogFactory.getLog(TemplateMovieRentalService.class);

	private TemplateFactory templateFactory;

	public void setConfig(Properties config) {
		String templateDir = config.getProperty("template.dir", "conf/templates");
		// The factory is built from getId, so the subclass must already be able to return its id
		// when setConfig is called.
		templateFactory = new TemplateFactory(templateDir, this.getId());
	}
	
	public boolean checkForUpdates(String repoUrl){
		// Update failures are logged at info level and reported as false rather than thrown to the
		// caller.
		try{
			return templateFactory.checkForUpdates(repoUrl);
		}
		catch(IOException ioe){
			log.info("Error updating templates", ioe);
			return false;
		}
	}

	public TemplateFactory getTemplateFactory() {
		return templateFactory;
	}

	public void setTemplateFactory(TemplateFactory templateFactory) {
		this.templateFactory = templateFactory;
	}

	protected String getServiceUrl(String templateName){
		// Returns null when no factory has been set, for example before setConfig.
		if(templateFactory != null){
			return templateFactory.getServiceUrl(templateName);
		}
		return null;
	}

	protected abstract HttpClient getHttpClient();

	protected void parseXML(String url, String transformName, DefaultHandler handler) throws IOException, TransformerException {
		parseXML(url, transformName, null, handler);
	}

	/**
	 * Fetches url with a GET through the subclass's client, then hands the response body, template
	 * name, factory, params and handler to HtmlUtils.transformHtml.
	 */
	protected void parseXML(String url, String transformName, Map<String,Object> params, DefaultHandler handler) throws IOException, TransformerException{
		if(log.isInfoEnabled()){
			log.info("Downloading url " + url);
		}

		InputStream in = null;
		GetMethod get = new GetMethod(url);
		int code = getHttpClient().executeMethod(get);

		try{
			// Any status of 300 or above, redirects included, counts as a failure; a 404, for
			// example, throws an IOException that names the url.
			if(code >= 300){
				throw new IOException("Unable to parse page: " + url);
			}
			in = get.getResponseBodyAsStream();
	
			HtmlUtils.transformHtml(url, in, transformName, this.templateFactory, params, handler);
		}
		finally{
			if(in != null)
				in.close();
			get.releaseConnection();
		}
	}

	protected List<Category> parseCategoryList(String url, String transformName) throws IOException, TransformerException {
		CategoryListHandler handler = new CategoryListHandler();
		parseXML(url, transformName, handler);
		return handler.getCategoryList();
	}
	
	protected Map<String,List<MovieItem>> parseMultiMovieList(String url, String transformName, int detailFlags) throws IOException, TransformerException {
		// The handler receives this service and the requested detail flags; the results come back
		// as movie lists keyed by string.
		MultiMovieListHandler handler = new MultiMovieListHandler(this, detailFlags);
		parseXML(url, transformName, handler);
		return handler.getMovieListMap();
	}

	protected List<MovieItem> parseMovieList(String url, String transformName, int detailFlags, ByRef<Integer> totalResultsOut) throws IOException, TransformerException {			
        // No page number is wanted here, so null is passed for it.
        return parseMovieList(url, transformName, detailFlags, totalResultsOut, null);
	}

    protected List<MovieItem> parseMovieList(String url, String transformName, int detailFlags, ByRef<Integer> totalResultsOut, ByRef<Integer> pageNumberOut) throws IOException, TransformerException {         
        MovieListHandler handler = new MovieListHandler(this, detailFlags);
        parseXML(url, transformName, handler);
        List<MovieItem> movieList =  handler.getMovieItemList();
        // An out-parameter is written only when the caller supplied one and the handler produced a
        // value; otherwise it keeps its previous contents.
        if(totalResultsOut != null && handler.getTotalResults() != null){
            totalResultsOut.setValue(handler.getTotalResults());
        }
        if(pageNumberOut != null && handler.getPageNumber() != null) {
            pageNumberOut.setValue(handler.getPageNumber());
        }
        return movieList;
    }

	protected MovieItem parseMovie(String url, String transformName, int detailFlags) throws IOException, TransformerException {			
		return parseMovie(url, transformName, null, detailFlags);
	}

	/**
	 * params are passed through to the template transform; the overload without params sends null.
	 */
	protected MovieItem parseMovie(String url, String transformName, Map<String,Object> params, int detailFlags) throws IOException, TransformerException {			
		MovieHandler handler = new MovieHandler(this, detailFlags);
		parseXML(url, transformName, params, handler);
		return handler.getMovieItem();
	}

}
