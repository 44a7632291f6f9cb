/*
 * Builds its layout in code, registers for the playlist manager's local broadcasts and asks that
 * service to load the saved playlist file. A PLAYLIST_NOT_LOADED reply makes it build a new
 * Playlist from string resources and ask the manager to expand and save it. Any other registered
 * reply shows the manager's current playlist. Playback goes through Loader, whose callback swaps
 * in the new MediaPlayer. Track details pass through progress dialog 3, then either a background
 * tag read or the stream shortcut, and end in dialog 2, which is built from the activity's track
 * fields.
 */
package cmo.BirthofTheProphet123;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: a status line above the playlist's tracks. A tap plays a track,
 * a long press shows its details.
 */
public class Audioplayer_1603436131_0fdb96cc0d extends Activity
	implements DialogInterface.OnClickListener {

	// File the playlist is saved to and loaded from
	static final String PLAYLIST_FILE = "Audioplayer_1603436131_0fdb96cc0d.playlist";

	/**
	 * This is the text shown when a load yields no player. Only TrackLoadCallback.onStatus sets it
	 * to a message, and clearStatus empties it.
	 */
	String statusMessage = "";
	/**
	 * These are the fields buildTrackDetails reads. Every details path sets all of them before
	 * building, so no value carries over from an earlier track.
	 */
	String trackTitle = "";
	String trackArtist = "";
	String trackAlbum = "";
	String trackYear = "";
	String trackComment = "";
	String trackLocation = "";
	String trackDetails = "";
	/**
	 * True from the time dialog 2 is shown until its OK button is pressed.
	 */
	boolean showingTrackInfo;

	TextView statusView;
	RecyclerView recyclerView;
	/**
	 * The playing MediaPlayer belongs to the activity; it is released when replaced and in
	 * onDestroy.
	 */
	MediaPlayer player;
	private final List<AudioItem> items = new ArrayList<>();
	private final TrackAdapter adapter = new TrackAdapter();
	/**
	 * The Handler is created on the main thread, so the tasks posted to it run there. Background
	 * tag reads use it to get back to the UI.
	 */
	private final Handler handler = new Handler();

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the NOT_LOADED reply is handled separately; LOADED, EXPANDED and any other
			// action reaching this receiver show the current playlist.
			String prefix = Audioplayer_1603436131_0fdb96cc0d_PlaylistManager.getActionPrefix();
			if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
				expandPlaylist();
			else
				showPlaylist(Audioplayer_1603436131_0fdb96cc0d_PlaylistManager.getCurrentPlaylist());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusView = new TextView(this);
		statusView.setPadding(16, 16, 16, 16);
		recyclerView = new RecyclerView(this);
		// A single column, so the tracks form one list.
		recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 1));
		recyclerView.setAdapter(adapter);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(statusView);
		layout.addView(recyclerView, new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);

		String prefix = Audioplayer_1603436131_0fdb96cc0d_PlaylistManager.getActionPrefix();
		IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is registered before the load is started, so the reply is not missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1603436131_0fdb96cc0d_PlaylistManager.createLoadIntent(this,
			PLAYLIST_FILE));
	}

	@Override
	protected void onDestroy() {
		// This matches the registration in onCreate, so no broadcast reaches a destroyed activity.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		if (player != null) {
			player.release();
			player = null;
		}
		super.onDestroy();
	}

	/** Builds the playlist from the app's track arrays, and saves it. */
	private void expandPlaylist() {
		Playlist playlist = new Playlist(getString(R.string.playlist_id),
			getString(R.string.playlist_title));
		playlist.basePath = getString(R.string.playlist_base_path);
		// The empty playlist is installed first, because the EXPAND request carries only resource
		// ids and the file name, not the playlist itself.
		Audioplayer_1603436131_0fdb96cc0d_PlaylistManager.setCurrentPlaylist(playlist);
		Intent intent = new Intent(
			Audioplayer_1603436131_0fdb96cc0d_PlaylistManager.getActionPrefix() + "action.EXPAND",
			null, this, Audioplayer_1603436131_0fdb96cc0d_PlaylistManager.class);
		intent.putExtra("cmo.BirthofTheProphet123.PlaylistManager.extra.FILES_RES_ID",
			R.array.track_files);
		intent.putExtra("cmo.BirthofTheProphet123.PlaylistManager.extra.TITLES_RES_ID",
			R.array.track_titles);
		intent.putExtra("cmo.BirthofTheProphet123.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.track_descriptions);
		intent.putExtra("cmo.BirthofTheProphet123.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.track_types);
		intent.putExtra("cmo.BirthofTheProphet123.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		// Asks for the expanded playlist to be written to PLAYLIST_FILE, which is the same file
		// onCreate asks to load.
		intent.putExtra("cmo.BirthofTheProphet123.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(intent);
	}

	private void showPlaylist(Playlist playlist) {
		items.clear();
		if (playlist != null) {
			// titles must be at least as long as fileNames. The location joins basePath and the
			// file name with no separator, so "/music/" and "a.mp3" give "/music/a.mp3".
			for (int i = 0; i < playlist.fileNames.length; i++)
				items.add(new AudioItem(playlist.titles[i],
					playlist.basePath + playlist.fileNames[i]));
		}
		// A null playlist leaves the list empty.
		adapter.notifyDataSetChanged();
	}

	void play(AudioItem item) {
		// Each tap builds a new Loader and callback bound to the tapped item, so the result is
		// started for that item.
		new Loader(this, item, new TrackLoadCallback(item)).load();
	}

	void showTrackInfo(final AudioItem item) {
		// Progress dialog 3 is shown first, and every path below removes it.
		showDialog(3);
		String location = item.location;
		// The check is case-sensitive and only looks at the start of the location.
		if (location.startsWith("http://") || location.startsWith("https://")) {
			// Streams are not read for tags
			handler.post(new StreamDetailsTask(item));
			return;
		}
		// The tag read can block on the file, so it runs on a new thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				readTrackInfo(item);
			}
		}).start();
	}

	/** Reads the track's tags off the main thread and hands them on on the main thread. */
	private void readTrackInfo(final AudioItem item) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(item.location);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			// info is null when none of the three tags is present. Otherwise missing tags become
			// empty strings, so a track with only an artist gives (artist, "", "").
			final TrackInfo info = artist == null && album == null && year == null ? null :
				new TrackInfo(artist == null ? "" : artist, album == null ? "" : album,
					year == null ? "" : year);
			handler.post(new Runnable() {
				@Override
				public void run() {
					new TrackDetailsListener(item).onTrackInfo(info);
				}
			});
		} catch (RuntimeException e) {
			handler.post(new TrackInfoErrorTask());
		} finally {
			try {
				// release() is always attempted. Any exception it throws is ignored so it cannot
				// override the result already posted.
				retriever.release();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 takes its title and text from the fields at the time it is built.
		if (id == 2) {
			return new AlertDialog.Builder(this)
				.setTitle(trackTitle)
				.setMessage(trackDetails)
				.setPositiveButton(android.R.string.ok, this)
				.create();
		}
		if (id == 3) {
			// Dialog 3 has no buttons; it closes only when a details or error task removes it.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/** The OK button of the details dialog. */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		showingTrackInfo = false;
	}

	/** Starts the loaded player in place of the previous one, or shows why there is none. */
	void startLoadedPlayer(AudioItem item, LoadResult result) {
		// The old player is stopped and released only when a new one has arrived, so a failed load
		// leaves the current track playing.
		if (result.player != null) {
			if (player != null) {
				player.stop();
				player.release();
			}
			player = result.player;
			player.start();
			statusView.setText(item.title);
		} else {
			// Shows the last message onStatus stored, which may be empty.
			statusView.setText(statusMessage);
		}
	}

	/** Builds the details text of the track. */
	void buildTrackDetails() {
		// The arguments must follow the order of the placeholders in R.string.track_details:
		// title, artist, album, year, comment, location.
		trackDetails = getString(R.string.track_details, trackTitle, trackArtist, trackAlbum,
			trackYear, trackComment, trackLocation);
	}

	/** Clears the status line. */
	void clearStatus() {
		statusMessage = "";
		statusView.setText("");
	}

	/** Drops the details dialog, so that it is built anew for the next track. */
	void removeDetailsDialog() {
		// The activity keeps a created dialog by its id. Removing it makes onCreateDialog build
		// dialog 2 again with the current text.
		removeDialog(2);
	}

	/** Plays the track once it is loaded, or keeps the message of why it can't be played. */
	private final class TrackLoadCallback implements Loader.LoadCallback {
		final AudioItem item;

		TrackLoadCallback(final AudioItem item) {
			this.item = item;
		}

		@Override
		public final void onLoaded(final LoadResult loadResult) {
			// Passes the loaded result on together with the item it was requested for.
			startLoadedPlayer(item, loadResult);
		}

		@Override
		public final void onStatus(final String message, final int code) {
			// Only codes -3 and -1 replace the status message. Every other code is ignored.
			if (code == -3 || code == -1) {
				statusMessage = message;
			}
		}
	}

	/** Shows the details dialog with the track's tags. */
	private final class TrackDetailsListener implements TrackInfoListener {
		final AudioItem item;

		TrackDetailsListener(final AudioItem item) {
			this.item = item;
		}

		@Override
		public final void onTrackInfo(final TrackInfo trackInfo) {
			// Dialog 3 is removed before dialog 2 is shown for the track details.
			removeDialog(3);
			clearStatus();
			trackTitle = item.title;
			// When there is no TrackInfo, the details show only the item's title and location, with
			// the other fields blank.
			if (trackInfo != null) {
				trackArtist = trackInfo.artist;
				trackAlbum = trackInfo.album;
				trackYear = trackInfo.year;
			} else {
				trackArtist = "";
				trackAlbum = "";
				trackYear = "";
			}
			// The comment is always cleared, so an earlier track's comment never carries over.
			trackComment = "";
			trackLocation = item.location;
			buildTrackDetails();
			showingTrackInfo = true;
			// Removal happens after the fields are set and before showDialog, so the rebuilt
			// dialog reads the new text.
			removeDetailsDialog();
			showDialog(2);
		}
	}

	/** Shows the details dialog of a stream, which has only its title and location. */
	private final class StreamDetailsTask implements Runnable {
		final AudioItem item;

		StreamDetailsTask(final AudioItem item) {
			this.item = item;
		}

		@Override
		public final void run() {
			// This fills the fields like a null TrackInfo in the track-info listener. Here
			// removeDetailsDialog runs before the fields are set rather than after showingTrackInfo.
			removeDialog(3);
			clearStatus();
			removeDetailsDialog();
			trackTitle = item.title;
			trackArtist = "";
			trackAlbum = "";
			trackYear = "";
			trackComment = "";
			trackLocation = item.location;
			buildTrackDetails();
			showingTrackInfo = true;
			showDialog(2);
		}
	}

	/** Tells that the track's tags could not be read. */
	private final class TrackInfoErrorTask implements Runnable {
		@Override
		public final void run() {
			// Dialog 3 is removed without showing dialog 2.
			removeDialog(3);
			// The outer activity is the context, because this is an inner Runnable.
			Toast.makeText(Audioplayer_1603436131_0fdb96cc0d.this, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
		}
	}

	/** Shows each track by its title; a tap plays it, a long press shows its details. */
	private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		implements View.OnClickListener, View.OnLongClickListener {

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			TextView view = new TextView(parent.getContext());
			view.setPadding(16, 24, 16, 24);
			// The adapter itself listens on every row, and the clicked row is found from its view
			// rather than stored in the holder.
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
			return new RecyclerView.ViewHolder(view) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			((TextView) holder.itemView).setText(items.get(position).title);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onClick(View view) {
			// getChildAdapterPosition maps the clicked view to its current index in items.
			play(items.get(recyclerView.getChildAdapterPosition(view)));
		}

		@Override
		public boolean onLongClick(View view) {
			showTrackInfo(items.get(recyclerView.getChildAdapterPosition(view)));
			// Returning true consumes the long press, so no tap follows it.
			return true;
		}
	}
}
