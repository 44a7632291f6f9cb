/*
 * Checks the player screen under Robolectric from launch to playback. The track list is built
 * either from resource arrays or from a saved playlist file. Tapping a row plays that track
 * through MediaPlayer, a long press opens a details dialog filled from media metadata, and a
 * tablet configuration gets a grid with more than one column. Each test launches the activity and
 * then runs the playlist manager work it started, so the list is filled before any row is read.
 * The shadow media tables are filled before each click, so playback and metadata lookups find the
 * prepared sources or exceptions.
 */
package cmo.BirthofTheProphet123;

import static cmo.BirthofTheProphet123.AndroidHost.app;
import static cmo.BirthofTheProphet123.AndroidHost.idle;
import static cmo.BirthofTheProphet123.AndroidHost.runStarted;
import static cmo.BirthofTheProphet123.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v7.widget.GridLayoutManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest extends AndroidHost {

	/** Launches the player screen on a new app and runs the playlist manager it starts: load, then expand. */
	static Audioplayer_1603436131_0fdb96cc0d launch() throws Exception {
		Audioplayer_1603436131_0fdb96cc0d activity =
			Robolectric.buildActivity(Audioplayer_1603436131_0fdb96cc0d.class).setup().get();
		runStarted(Audioplayer_1603436131_0fdb96cc0d_PlaylistManager.class);
		runStarted(Audioplayer_1603436131_0fdb96cc0d_PlaylistManager.class);
		return activity;
	}

	/**
	 * Reads the row at a laid-out child index, not an adapter position, so it works only for rows
	 * currently attached. It assumes every row view is a TextView.
	 */
	static String title(Audioplayer_1603436131_0fdb96cc0d activity, int position) {
		return ((TextView) activity.recyclerView.getChildAt(position)).getText().toString();
	}

	/**
	 * Builds the base path plus the file name at the same index of track_files. The shadow tables
	 * are keyed on this exact string, so it must match what the activity hands to the player and
	 * the metadata retriever.
	 */
	private static String location(Audioplayer_1603436131_0fdb96cc0d activity, int position) {
		return activity.getString(R.string.playlist_base_path)
			+ activity.getResources().getStringArray(R.array.track_files)[position];
	}

	@Test
	public void listsTheTracksBuiltFromTheArraysAndTheSavedPlaylistNextTime() throws Exception {
		// Clears the static current playlist so this first launch builds its list from the
		// resource arrays and not from a playlist left over by another test.
		Audioplayer_1603436131_0fdb96cc0d_PlaylistManager.setCurrentPlaylist(null);
		Audioplayer_1603436131_0fdb96cc0d activity = launch();
		String[] titles = app().getResources().getStringArray(R.array.track_titles);
		for (int i = 0; i < titles.length; i++)
			assertEquals(titles[i], title(activity, i));
		activity.finish();

		// One-track playlist written to the activity's PLAYLIST_FILE. Descriptions and trackTypes
		// share one array holding a single empty string, so all four arrays have length 1.
		Playlist saved = new Playlist("saved", "Saved");
		saved.fileNames = new String[] {"saved.mp3"};
		saved.titles = new String[] {"Saved track"};
		saved.descriptions = saved.trackTypes = new String[] {""};
		new Playlist.PlaylistFile(saved).save(app(), Audioplayer_1603436131_0fdb96cc0d.PLAYLIST_FILE);
		Audioplayer_1603436131_0fdb96cc0d next =
			Robolectric.buildActivity(Audioplayer_1603436131_0fdb96cc0d.class).setup().get();
		// Only one service run here: the saved file loads, so no expand is queued, and the final
		// assertion checks that nothing else was started.
		runStarted(Audioplayer_1603436131_0fdb96cc0d_PlaylistManager.class);
		assertEquals(1, next.recyclerView.getAdapter().getItemCount());
		assertEquals("Saved track", title(next, 0));
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void tappingTracksPlaysEachInTurn() throws Exception {
		Audioplayer_1603436131_0fdb96cc0d activity = launch();
		// Tracks 0 and 1 get 60000 ms media info. Setting track 2 as a data source throws the
		// registered IOException.
		for (int i = 0; i < 2; i++)
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(location(activity, i)),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.addException(DataSource.toDataSource(location(activity, 2)),
			new IOException("unreadable"));

		activity.recyclerView.getChildAt(0).performClick();
		// Idling lets the queued prepare and start callbacks run before the player state is
		// checked.
		idle();
		MediaPlayer first = activity.player;
		assertTrue(first.isPlaying());
		assertEquals(title(activity, 0), activity.statusView.getText().toString());

		activity.recyclerView.getChildAt(1).performClick();
		idle();
		// The first player must have been released (shadow state END), and activity.player now
		// holds a new instance that is playing.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(activity.player.isPlaying());
		assertEquals(title(activity, 1), activity.statusView.getText().toString());

		activity.recyclerView.getChildAt(2).performClick();
		idle();
		// A source that fails to open puts unable_to_play, formatted with that row's title, into
		// the status view.
		assertEquals(activity.getString(R.string.unable_to_play, title(activity, 2)),
			activity.statusView.getText().toString());
	}

	@Test
	public void longPressShowsTheTrackDetails() throws Exception {
		Audioplayer_1603436131_0fdb96cc0d activity = launch();
		// Track 0 gets artist, album and year tags. Track 1 has none, so its expected fields are
		// empty strings. Reading track 2 throws IllegalArgumentException.
		DataSource tagged = DataSource.toDataSource(location(activity, 0));
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(location(activity, 2)),
			new IllegalArgumentException("broken"));

		// Columns are title, artist, album, year and location. The assertion passes an empty
		// string between year and location.
		String[][] expected = {
			{title(activity, 0), "Singer", "Album", "1999", location(activity, 0)},
			{title(activity, 1), "", "", "", location(activity, 1)}};
		for (int i = 0; i < 2; i++) {
			activity.recyclerView.getChildAt(i).performLongClick();
			// Waits until the activity sets showingTrackInfo before reading the latest dialog,
			// instead of idling once.
			waitFor(() -> activity.showingTrackInfo);
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals(activity.getString(R.string.track_details, expected[i][0], expected[i][1],
				expected[i][2], expected[i][3], "", expected[i][4]), shadowOf(dialog).getMessage().toString());
			// Dismissing and idling before the next long press makes the next lookup return a
			// fresh dialog.
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
		}

		// A stream URL item with no registered metadata gives empty tag fields and the URL as its
		// location.
		activity.showTrackInfo(new AudioItem("Stream", "https://127.0.0.1/stream.mp3"));
		idle();
		assertEquals(activity.getString(R.string.track_details, "Stream", "", "", "", "",
			"https://127.0.0.1/stream.mp3"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// The retriever throws for track 2, so the expected result is the unable_to_get_track_info
		// toast.
		activity.recyclerView.getChildAt(2).performLongClick();
		waitFor(() -> activity.getString(R.string.unable_to_get_track_info)
			.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	@Config(qualifiers = "sw800dp-w1280dp-h800dp")
	public void aTabletShowsSeveralColumnsAndKeepsThemWhenAttachedAgain() throws Exception {
		Audioplayer_1603436131_0fdb96cc0d activity = launch();
		GridLayoutManager grid = (GridLayoutManager) activity.recyclerView.getLayoutManager();
		int columns = grid.getSpanCount();
		assertTrue(columns > 1);
		ViewGroup screen = (ViewGroup) activity.recyclerView.getParent();
		// Detaching and re-adding the list must not reset the span count computed at launch.
		screen.removeView(activity.recyclerView);
		screen.addView(activity.recyclerView);
		idle();
		assertEquals(columns, grid.getSpanCount());
	}
}
