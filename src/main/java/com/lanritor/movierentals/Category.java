package com.lanritor.movierentals;

import java.util.ArrayList;
import java.util.List;

/**
 * A browsable category of a rental service; categories can nest. Two categories are equal when
 * their ids are.
 */
public class Category {
	private String id;
	private String title;
	private List<Category> children = new ArrayList<Category>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public List<Category> getChildren() {
		return children;
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof Category))
			return false;
		String otherId = ((Category) obj).id;
		return id == null ? otherId == null : id.equals(otherId);
	}

	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	public String toString() {
		return id + ":" + title;
	}
}
