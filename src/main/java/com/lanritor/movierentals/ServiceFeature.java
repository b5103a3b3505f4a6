package com.lanritor.movierentals;

/**
 * Optional features a service reports through supportsFeature.
 */
public enum ServiceFeature {
	movieRating
}
