package com.callebex.security;

/**
 * Stands in a {@link HttpPoster}'s parameters for a file that was not given; posted empty.
 */
public class MissingFile {
	public final HttpPoster poster;

	public MissingFile(HttpPoster poster) {
		this.poster = poster;
	}
}
