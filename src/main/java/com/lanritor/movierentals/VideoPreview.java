package com.lanritor.movierentals;

import java.util.Properties;

/**
 * A title's trailer: the service it came from, the movie and the stream url. Saved as properties
 * with the keys serviceId, movieId, title and url.
 */
public abstract class VideoPreview {
	private String serviceId;
	private String movieId;
	private String title;
	private String url;

	protected VideoPreview(String serviceId, MovieItem item, String url) {
		this.serviceId = serviceId;
		this.movieId = item.getMovieId();
		this.title = item.getTitle();
		this.url = url;
	}

	protected VideoPreview(Properties props) {
		this.serviceId = props.getProperty("serviceId");
		this.movieId = props.getProperty("movieId");
		this.title = props.getProperty("title");
		this.url = props.getProperty("url");
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getMovieId() {
		return movieId;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
