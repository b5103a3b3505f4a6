/*
 * Extends the base rental service with listing movie categories and browsing one category as paged
 * results.
 */
package com.lanritor.movierentals;

import java.io.IOException;
import java.util.List;

public interface BrowseCategoryService extends MovieRentalService {
	public List<Category> getMovieCategories() throws IOException;
	public PaginatedResults browse(Category category) throws IOException;
}
