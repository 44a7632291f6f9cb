/*
 * Carries a loader's outcome: the prepared player, or null when loading failed.
 */
package cmo.BirthofTheProphet123;

import android.media.MediaPlayer;

/** What loading a track gave: a prepared player, or none. */
final class LoadResult {
	final MediaPlayer player;

	LoadResult(final MediaPlayer player) {
		this.player = player;
	}
}
