/*
 * Immutable holder: the three strings are set once in the constructor and never change.
 */
package cmo.BirthofTheProphet123;

/** Tags read off a track's file. */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	TrackInfo(final String artist, final String album, final String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}
