/*
 * Runs playlist loading, expanding and saving as a background intent service, one request at a
 * time on its worker thread, and reports each outcome through local broadcasts. Every step records
 * a PlaylistStatus both in a field and in private shared preferences, so other components can
 * query it through the static readStatus, isLoading, isExpanding and isSaving helpers. A loaded or
 * expanded playlist is kept in a static field for the rest of the process and handed to
 * AudioService. A CANCEL request is handled in onStartCommand on the main thread, where it flags
 * the running file or expander through the volatile fields that the worker checks.
 */
package cmo.BirthofTheProphet123;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1603436088_26379727d8_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance; LOAD and EXPAND replace it, SAVE writes it
	 * out and EXPAND uses it as the base.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the main thread by a CANCEL request and read on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1603436088_26379727d8_PlaylistManager() {
		super("Audioplayer_1603436088_26379727d8_PlaylistManager");
	}

	/**
	 * The maximum age of 0 makes loadPlaylist accept a file of any age, unlike a LOAD intent
	 * without this extra, which defaults to one day.
	 */
	static Intent createLoadIntent(final Context ctx, final String fileName) {
		Intent intent = new Intent("cmo.BirthofTheProphet123.Audioplayer_1603436088_26379727d8.PlaylistManager.action.LOAD", null, ctx, Audioplayer_1603436088_26379727d8_PlaylistManager.class);
		intent.putExtra("cmo.BirthofTheProphet123.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("cmo.BirthofTheProphet123.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed; in the last
	 * two cases it sets no status, so the LOADING status set by the caller remains.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		PlaylistStatus newStatus;
		try {
			long now = System.currentTimeMillis();
			playlistFile.load(this, fileName);
			if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
				// With the default one-day maximum (86,400,000 ms) and a file modified two days
				// ago, age is 172,800,000, so the file counts as STALE; a lastModified later than
				// now gives a negative age, which is also stale.
				long age = now - playlistFile.lastModified;
				// A non-positive maximum age accepts a file of any age
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistFile.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is notified here, before onHandleIntent stores the playlist in
				// currentPlaylist and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
			return playlist;
		} catch (FileNotFoundException e) {
			// A missing file is reported through its status alone, without a stack trace.
			newStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(newStatus);
		return playlist;
	}

	/**
	 * Yields UNKNOWN when nothing has been stored yet; the stored string is an enum name written
	 * by putStatus.
	 */
	static PlaylistStatus readStatus(final ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("cmo.BirthofTheProphet123.Audioplayer_1603436088_26379727d8.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix() {
		return "cmo.BirthofTheProphet123.Audioplayer_1603436088_26379727d8.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String fileName) {
		// A null playlist or a null or empty file name skips the save and falls through to
		// ERROR_SAVING.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			try {
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached both for rejected input and for a save that threw an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Keeps the field and the stored preference in step; broadcastError reads the field, so the
	 * failure status must be set before it is called.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction("cmo.BirthofTheProphet123.Audioplayer_1603436088_26379727d8.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cmo.BirthofTheProphet123.PlaylistManager.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(intent);
	}

	private void putStatus(final String key, final PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("cmo.BirthofTheProphet123.Audioplayer_1603436088_26379727d8.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on this worker thread, so the status is stored
				// before the next step runs.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("cmo.BirthofTheProphet123.Audioplayer_1603436088_26379727d8.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status was set last, which tells receivers which operation failed and
		// why.
		intent.putExtra("cmo.BirthofTheProphet123.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("cmo.BirthofTheProphet123.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playlistId != null) {
			intent.putExtra("cmo.BirthofTheProphet123.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper wrapper) {
		return readStatus(wrapper).equals(PlaylistStatus.EXPANDING);
	}

	static boolean isLoading(final ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(final ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// EXPANDING is counted as saving as well as loading.
		return status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A file whose save is in progress is left to finish; only loads or saves under any other
		// status are marked cancelled.
		if (!status.equals(PlaylistStatus.SAVING) && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
			playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null && (expander.isStarted() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("cmo.BirthofTheProphet123.Audioplayer_1603436088_26379727d8.PlaylistManager.action.LOAD".equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("cmo.BirthofTheProphet123.PlaylistManager.extra.FILENAME");
				// Without the extra, a file older than one day is treated as stale.
				long maxAgeMillis = intent.getLongExtra("cmo.BirthofTheProphet123.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (fileName != null && !"".equals(fileName)) {
					playlist = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation is checked first, so a cancelled request reports
					// CANCELLED_LOADING even if a playlist was returned.
					if (cancelled || playlistFile != null && playlistFile.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction("cmo.BirthofTheProphet123.Audioplayer_1603436088_26379727d8.PlaylistManager.broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers that call getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra("cmo.BirthofTheProphet123.PlaylistManager.extra.FILENAME", fileName);
						loadedIntent.putExtra("cmo.BirthofTheProphet123.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(loadedIntent);
					} else {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction("cmo.BirthofTheProphet123.Audioplayer_1603436088_26379727d8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND, ERROR_LOADING, or LOADING when the
						// file reported failure without throwing.
						notLoadedIntent.putExtra("cmo.BirthofTheProphet123.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("cmo.BirthofTheProphet123.PlaylistManager.extra.FILENAME", fileName);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("cmo.BirthofTheProphet123.Audioplayer_1603436088_26379727d8.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expansion needs a loaded playlist; without one the request ends in
				// ERROR_EXPANDING with neither a file name nor an id.
				Playlist oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					final String oldPlaylistId = oldPlaylist.id;
					int filesResId = intent.getIntExtra("cmo.BirthofTheProphet123.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("cmo.BirthofTheProphet123.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("cmo.BirthofTheProphet123.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("cmo.BirthofTheProphet123.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String fileName = intent.getStringExtra("cmo.BirthofTheProphet123.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a null file name with the flag set still
					// reaches savePlaylist, which then reports ERROR_SAVING.
					boolean saveAfterExpansion = !"".equals(fileName) && intent.getBooleanExtra("cmo.BirthofTheProphet123.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before this point skips building entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
							String[] fileNames = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander starts from the old playlist's arrays before the
							// resource arrays are passed to addTracks.
							expander.fileNames = oldPlaylist.fileNames;
							expander.descriptions = oldPlaylist.descriptions;
							expander.titles = oldPlaylist.titles;
							expander.trackTypes = oldPlaylist.trackTypes;
							playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
						}
					}
					// A cancel that reached the expander while it was building overrides any
					// playlist it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the new playlist. currentPlaylist is switched to
						// it just after.
						AudioService.onPlaylistExpanded(playlist);
						Intent expandedIntent = new Intent();
						expandedIntent.setAction("cmo.BirthofTheProphet123.Audioplayer_1603436088_26379727d8.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						expandedIntent.putExtra("cmo.BirthofTheProphet123.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcaster.sendBroadcast(expandedIntent);
						// The save runs after the EXPANDED broadcast, moving the status on to
						// SAVED or ERROR_SAVING and sending its own broadcast.
						if (saveAfterExpansion) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("cmo.BirthofTheProphet123.Audioplayer_1603436088_26379727d8.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared currentPlaylist; if none has been loaded or set, this ends in
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra("cmo.BirthofTheProphet123.PlaylistManager.extra.FILENAME"));
			} else if ("cmo.BirthofTheProphet123.Audioplayer_1603436088_26379727d8.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread as each intent arrives, so a CANCEL reaches the work in progress
		// instead of waiting in the queue behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if ("cmo.BirthofTheProphet123.Audioplayer_1603436088_26379727d8.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping triggers onDestroy, which also cancels any file or expander still
				// running.
				stopSelf();
			}
		}
		// The superclass still queues every intent, CANCEL included, for onHandleIntent, which
		// does nothing with CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
