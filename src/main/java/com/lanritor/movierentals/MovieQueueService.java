package com.lanritor.movierentals;

import java.io.IOException;
import java.util.List;

/**
 * Adds the member's rental queue and the titles shipped to the member.
 */
public interface MovieQueueService extends MovieRentalService {
	public List<MovieItem> getMovieQueue() throws IOException;
	public List<MovieItem> getShippedList() throws IOException;
	public void addToMovieQueue(MovieItem item) throws IOException;
	public void deleteFromMovieQueue(MovieItem item) throws IOException;
	public void updateQueueOrder(List<MovieItem> newMovieQueue) throws IOException;
}
