/*
 * Receives CustomVideoView playback events, each with a position in milliseconds.
 */
package org.elretia.kololibrary;

public interface CustomVideoViewCallback {
	public void OnPlay(final int posMilliseconds);

	public void OnVideoPaused(final int posMilliseconds);

	public void OnStop(final int posMilliseconds);
}
