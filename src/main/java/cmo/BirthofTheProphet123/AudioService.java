/*
 * Keeps the most recent playlist in a volatile static field, so a value set on one thread is seen
 * on others. Loading and expanding both just replace it.
 */
package cmo.BirthofTheProphet123;

/**
 * The audio side of the app, told of each new playlist by the playlist managers.
 */
public final class AudioService {

    /** The playlist last handed over. */
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
