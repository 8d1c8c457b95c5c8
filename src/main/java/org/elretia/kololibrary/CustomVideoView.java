/*
 * VideoView that reports start, pause and stop, each with the current playback position, to an
 * optional callback set through setCallback.
 */
package org.elretia.kololibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class CustomVideoView extends VideoView {

	private CustomVideoViewCallback m_callback;

	public CustomVideoView(Context context) {
		super(context);
	}

	public CustomVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setCallback(CustomVideoViewCallback callback){
		m_callback = callback;
	}

	@Override
	public void pause() {
		super.pause();
		if (m_callback != null){
			m_callback.OnVideoPaused(getCurrentPosition());
		}
	}

	@Override
	public void start() {
		boolean was_playing = isPlaying();
		super.start();
		// OnPlay is reported only if the video was not already playing, so a repeated start()
		// while playing is not reported again.
		if (m_callback != null && !was_playing){
			m_callback.OnPlay(getCurrentPosition());
		}
	}

	@Override
	public void stopPlayback() {
		// The callback runs before super.stopPlayback(), so getCurrentPosition() is read while
		// playback is still set up.
		if (m_callback != null){
			m_callback.OnStop(getCurrentPosition());
		}
		super.stopPlayback();
	}

}
