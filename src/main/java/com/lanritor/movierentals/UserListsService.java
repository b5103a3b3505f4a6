/*
 * Adds user recommendations, returned as paged results, to the base rental service.
 */
package com.lanritor.movierentals;

import java.io.IOException;

public interface UserListsService extends MovieRentalService {
	public PaginatedResults getUserRecommendations() throws IOException;
}
