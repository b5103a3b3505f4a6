/*
 * Adds free-text search to the base rental service, returning the matches as paged results.
 */
package com.lanritor.movierentals;

import java.io.IOException;

public interface KeywordSearchService extends MovieRentalService {
	public PaginatedResults search(String text) throws IOException;
}
