/*
 * Turns an AudioItem's location into a prepared MediaPlayer, asynchronously. load() checks the
 * network for http and https locations, then starts preparing, and the player's prepared or error
 * callback finishes the job. A failure first sends onStatus with a message and a code, then
 * onLoaded with a null player. A success sends onLoaded with the player.
 */
package cmo.BirthofTheProphet123;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

/** Prepares a media player for a track and hands it to the callback on the main thread. */
final class Loader implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

	interface LoadCallback {
		void onLoaded(LoadResult loadResult);

		void onStatus(String message, int code);
	}

	private final Context context;
	private final AudioItem item;
	private final LoadCallback callback;
	/**
	 * Read by onError to tell a failed preparation from a later playback error.
	 */
	private boolean prepared;

	Loader(final Context context, final AudioItem item, final LoadCallback callback) {
		this.context = context;
		this.item = item;
		this.callback = callback;
	}

	/** Starts preparing; the player's callbacks come on the main thread. */
	void load() {
		// Local files and other schemes skip the network check.
		final String location = item.location;
		if ((location.startsWith("http://") || location.startsWith("https://")) &&
				!NetworkUtils.isAvailable()) {
			// Code -3 marks a missing network; other failures use -1.
			fail(context.getString(R.string.no_network), -3);
			return;
		}
		final MediaPlayer player = new MediaPlayer();
		try {
			player.setOnPreparedListener(this);
			player.setOnErrorListener(this);
			player.setDataSource(location);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// setDataSource or prepareAsync threw, so no callback will come; the player is
			// released here before the null result.
			player.release();
			fail(context.getString(R.string.unable_to_play, item.title), -1);
		}
	}

	@Override
	public void onPrepared(final MediaPlayer player) {
		prepared = true;
		callback.onLoaded(new LoadResult(player));
	}

	@Override
	public boolean onError(final MediaPlayer player, final int what, final int extra) {
		// Errors in playback are left to the player; only a failed preparation is reported
		if (prepared)
			return false;
		player.release();
		fail(context.getString(R.string.unable_to_play, item.title), -1);
		// Returning true tells MediaPlayer the error is handled.
		return true;
	}

	private void fail(final String message, final int code) {
		callback.onStatus(message, code);
		callback.onLoaded(new LoadResult(null));
	}
}
