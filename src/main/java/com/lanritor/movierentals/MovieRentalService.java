/*
 * Common contract for a movie rental backend: identity, configuration, template update checks,
 * setup, feature probing, login, fetching a movie by id or loading more of its detail by DETAIL_
 * bit flags, and saving a rating.
 */
package com.lanritor.movierentals;

import java.io.IOException;
import java.util.Properties;

public interface MovieRentalService {

	public String getId();
	public String getName();
	public void setConfig(Properties config);
	public boolean checkForUpdates(String url);

	public void init() throws IOException;
	public boolean supportsFeature(ServiceFeature feature);
	public void login(String username, String password) throws LoginException, IOException;

	public MovieItem getMovieItem(String movieId) throws IOException;
	public void loadMovieDetail(MovieItem movie, int detailFlags) throws IOException;
	public void updateMovieRating(MovieItem movie) throws IOException;
}
