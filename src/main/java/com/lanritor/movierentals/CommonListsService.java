package com.lanritor.movierentals;

import java.io.IOException;
import java.util.List;

/**
 * Adds the lists every member sees: new releases and top rentals.
 */
public interface CommonListsService extends MovieRentalService {
	public List<MovieItem> getNewReleases() throws IOException;
	public List<MovieItem> getTopRentals() throws IOException;
}
