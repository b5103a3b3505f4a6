package com.lanritor.movierentals;

import java.io.File;
import java.util.List;

/**
 * Adds trailers: a preview per title, and the previews saved earlier in a directory.
 */
public interface VideoPreviewService extends MovieRentalService {
	public VideoPreview getVideoPreview(MovieItem item);
	public List<VideoPreview> restoreVideoPreviews(File baseDir);
}
