/*
 * Base for result sets that are read page by page; subclasses implement load, and callers read the
 * movies held in items.
 */
package com.lanritor.movierentals;

import java.util.ArrayList;
import java.util.List;

public abstract class PaginatedResults {
	

	protected List<MovieItem> items = new ArrayList<MovieItem>();
	public abstract int load(int index);
	
	public int getLoadedCount(){
		return items.size();
	}

	public MovieItem get(int index){
		// index must be below getLoadedCount, otherwise List.get throws IndexOutOfBoundsException.
		return items.get(index);
	}
}
