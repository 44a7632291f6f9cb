/*
 * A single-method callback, so a lambda can implement it.
 */
package cmo.BirthofTheProphet123;

/** Told of a track's tags; the info is null when the track has none. */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo trackInfo);
}
