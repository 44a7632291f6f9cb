/*
 * An immutable pair: a track's display title and the location the player reads or streams it from.
 */
package cmo.BirthofTheProphet123;

/** A track of the playlist as the player screen shows it. */
final class AudioItem {
	final String title;
	final String location;

	AudioItem(final String title, final String location) {
		this.title = title;
		this.location = location;
	}
}
