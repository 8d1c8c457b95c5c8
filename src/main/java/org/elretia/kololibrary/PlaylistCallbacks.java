/*
 * Callback interface with one method taking the selected KoloPlaylist.
 */
package org.elretia.kololibrary;

import org.elretia.kololibrary.configuration.KoloPlaylist;

public interface PlaylistCallbacks {
    public void playlistsUpdated(KoloPlaylist selectedPlaylist);
}
