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

/**
 * Manages the playlist:
 * - Load the playlist from a file
 * - Expand the playlist
 * - Save the playlist to a file
 */
public class Audioplayer_1603436131_0fdb96cc0d_PlaylistManager extends IntentService {

    // Prefix of intent actions handled by this service
    private static final String PACKAGE_PREFIX = "cmo.BirthofTheProphet123.Audioplayer_1603436131_0fdb96cc0d.PlaylistManager.";
    // Shared preferences file holding the status
    private static final String PREFS_NAME = "cmo.BirthofTheProphet123.Audioplayer_1603436131_0fdb96cc0d.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    // Intent actions
    private static final String ACTION_LOAD = "cmo.BirthofTheProphet123.Audioplayer_1603436131_0fdb96cc0d.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "cmo.BirthofTheProphet123.Audioplayer_1603436131_0fdb96cc0d.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "cmo.BirthofTheProphet123.Audioplayer_1603436131_0fdb96cc0d.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "cmo.BirthofTheProphet123.Audioplayer_1603436131_0fdb96cc0d.PlaylistManager.action.CANCEL";

    // Broadcast actions
    private static final String BROADCAST_PLAYLIST_LOADED = "cmo.BirthofTheProphet123.Audioplayer_1603436131_0fdb96cc0d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "cmo.BirthofTheProphet123.Audioplayer_1603436131_0fdb96cc0d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "cmo.BirthofTheProphet123.Audioplayer_1603436131_0fdb96cc0d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "cmo.BirthofTheProphet123.Audioplayer_1603436131_0fdb96cc0d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "cmo.BirthofTheProphet123.Audioplayer_1603436131_0fdb96cc0d.PlaylistManager.broadcast.ERROR";

    // Intent extras
    private static final String EXTRA_FILENAME = "cmo.BirthofTheProphet123.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "cmo.BirthofTheProphet123.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "cmo.BirthofTheProphet123.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "cmo.BirthofTheProphet123.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "cmo.BirthofTheProphet123.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "cmo.BirthofTheProphet123.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "cmo.BirthofTheProphet123.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "cmo.BirthofTheProphet123.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "cmo.BirthofTheProphet123.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Current playlist, shared with the audio service
    private static Playlist currentPlaylist;
    // Broadcast playlist intents here
    private LocalBroadcastManager broadcastManager;
    // Status of playlist loader
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Loads and saves the playlist file
    private volatile Playlist.PlaylistFile loader;
    // Builds the playlist
    private volatile Playlist.PlaylistExpander expander;
    // Stops loading and expanding files
    private volatile boolean cancelled;

    /**
     * Creates an intent that can be used to load a playlist from a file
     *
     * @param context  The context
     * @param filename Name of a previously saved playlist
     * @return An intent that can be used to load a playlist from a file
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1603436131_0fdb96cc0d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // Zero turns the age check in loadPlaylist off, so a saved file is used however old it is;
        // leaving the extra out would apply the one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads the playlist from a file
     *
     * @param filename      Name of a previously saved playlist
     * @param maxAgeMillisecs How old a loaded playlist can be and not have to be rebuilt
     * @return Loaded playlist
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        try {
            long currentTimeMillisecs = System.currentTimeMillis();
            loader.load(this, filename);

            // A cancelled or failed load leaves the status unchanged, normally LOADING from the
            // caller, and returns null.
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long ageMillisecs = currentTimeMillisecs - loader.savedTimeMillis;
                // Staleness applies only when the limit is positive. A saved time in the future
                // gives a negative age and also counts as stale. For example, a limit of 86400000
                // with a file saved 90000000 ms ago gives STALE and a null result.
                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status variable from the shared preferences file
     *
     * @param context Context
     * @return Playlist manager status from the persisted shared preference file
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(PREF_STATUS)) {
            // valueOf throws if the stored name no longer matches a PlaylistStatus constant, so
            // renaming a constant breaks reading older stored values.
            status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Gets the prefix for intent actions on this service
     * @return String prefix for intent actions on this service
     */
    public static String getActionPrefix() {
        return PACKAGE_PREFIX;
    }

    /**
     * Assigns to reference to current playlist so that the audio service can access the playlist
     *
     * @param playlist Current playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1603436131_0fdb96cc0d_PlaylistManager.currentPlaylist = playlist;
    }

    public Audioplayer_1603436131_0fdb96cc0d_PlaylistManager() {
        super("Audioplayer_1603436131_0fdb96cc0d_PlaylistManager");
    }

    /**
     * Saves the playlist to a file
     *
     * @param playlist Parsed playlist
     * @param filename Name of file to receive playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // An empty filename is still put into the error broadcast, since only null is left out.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set again here because expand-then-save reaches this method without passing
        // through ACTION_SAVE.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the playlist status variables
     * @param newStatus Status of playlist loader
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // The status is also written to shared preferences with commit(), synchronously on the
        // calling thread, so the static isLoading/isSaving/isExpanding checks read the latest
        // value.
        writeStatus(PREF_STATUS, newStatus);
    }

    /**
     * Broadcasts that the playlist has been saved to a file
     *
     * @param filename Name of saved file that receives the playlist
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Persists the status to the shared preferences file
     *
     * @param prefKey Key of the preference to write
     * @param statusCode Playlist manager status to write to the persisted shared preference file
     */
    private void writeStatus(String prefKey, PlaylistStatus statusCode) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(prefKey, statusCode.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts when something goes wrong while loading, expanding or saving the playlist
     *
     * @param filename Name of a file to save the playlist
     * @param playlistId Id of the playlist
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status goes into the broadcast, so callers set the error status before
        // calling this.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Gets a reference to the current playlist
     *
     * @return Current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Gets whether any playlist expander is currently building the playlist object model
     *
     * @param context Context wrapper used to access the shared preferences file
     * @return Running status
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted value, which stays as last written until the next setStatus, even
        // after the service has stopped.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets whether any playlist loader is currently loading a playlist
     *
     * @param context Context wrapper used to access the shared preferences file
     * @return Running status
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading here and as saving in isSaving.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets whether any playlist saver is currently saving a playlist
     *
     * @param context Context wrapper used to access the shared preferences file
     * @return Running status
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Does one-time initialization
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Get local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Stops loading or expanding the playlist
     */
    @Override
    public void onDestroy() {
        // While the status is SAVING, the file operation is left to run; otherwise a running load
        // or save is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Loads, expands, or saves the playlist asynchronously
     *
     * @param intent Tells the playlist manager what to do
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            // The cancel flag is set on the main thread by onStartCommand while this handler may
            // be inside loadPlaylist, so it is checked after the load; a cancel reports
            // CANCELLED_LOADING even when a playlist was read. Once set, the flag stays true for
            // the life of this service instance.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The shared playlist is replaced before the broadcast, so receivers calling
                // getCurrentPlaylist see the new one.
                Audioplayer_1603436131_0fdb96cc0d_PlaylistManager.currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, filename);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
                return;
            }
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Receivers tell the cause apart by this status: STALE, NOT_FOUND, ERROR_LOADING, or
            // LOADING after a failed or cancelled read.
            notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
            notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(notLoadedIntent);
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the playlist already held in currentPlaylist, so a load or
            // setCurrentPlaylist must come first.
            Playlist source = Audioplayer_1603436131_0fdb96cc0d_PlaylistManager.currentPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is taken now so that every later error broadcast can carry it.
            String playlistId = source.id;
            // Each of the four ids must name a string-array resource; a missing extra gives 0, for
            // which getStringArray throws Resources.NotFoundException.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, so saving can still be requested; savePlaylist
            // then reports ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(filename)) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
                playlist = null;
            } else {
                Resources resources = getResources();
                if (resources != null) {
                    expander = new Playlist.PlaylistExpander(source.id, source.title);
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                    expander.basePath = source.basePath;
                    expander.creator = source.creator;
                    expander.description = source.description;
                    expander.imageName = source.imageName;
                    playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                } else {
                    playlist = null;
                }
            }
            // A cancel can arrive from the main thread during the build, so this is checked after
            // it, whatever the result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                Intent expandedIntent = new Intent();
                expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                Audioplayer_1603436131_0fdb96cc0d_PlaylistManager.currentPlaylist = playlist;
                expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(expandedIntent);
                // Saving happens after the expanded broadcast, so the status moves EXPANDED, then
                // SAVING, then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds at this moment; if it is null, the status
            // becomes ERROR_SAVING.
            savePlaylist(Audioplayer_1603436131_0fdb96cc0d_PlaylistManager.currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Intent actions are processed on a background thread, but cancel is initialized on the
     * main UI thread, so this is necessary to avoid it being queued
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // The cancel runs at once on the main thread. The intent still goes on to the queue
            // through super, and onHandleIntent does nothing with it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf without an id stops the service whatever start requests are still
                // queued.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
