package com.km.common;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.km.life.devil.ui.DevilPlayer;

public class AudioClip {
    
    private static final String TAG = "KM";
    private MediaPlayer mediaPlayer;
    private boolean playing = false;
    private boolean loop = false;

	
    public AudioClip(Context ctx, int resID) {
		mediaPlayer = MediaPlayer.create(ctx, resID);
		mediaPlayer.setVolume(1000, 1000);
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				// Clearing the flag lets a later play() restart the clip after it ends naturally.
				playing =false;
                if (loop) {
                    // Looping restarts from the listener, so the clip is playing again and
                    // pause() and stop() must pause it.
                    playing = true;
                    mp.start();
                } else {
                	// A natural end without looping clears this flag, as stop() does.
                	DevilPlayer.danceMusicEnding = false;
                }
	
			}
		});
    }


	public synchronized void play() {
		if (!playing && mediaPlayer != null) {
			playing = true;
			mediaPlayer.start();
		}
    }

	
	public synchronized void pause() {
		if (playing && mediaPlayer != null) {
			playing = false;
			mediaPlayer.pause();
		}
    }

    public synchronized void stop() {
		try {
			// Clearing loop first stops the completion listener from restarting the clip.
			loop = false;
			if (playing) {
				playing = false;
				mediaPlayer.pause();
			}
			// A stopped clip has no natural end to wait for, so the recorder may listen again.
			DevilPlayer.danceMusicEnding = false;
		} catch (Exception e) {
			Log.v(TAG, "Audio Stop failed", e);
		}

    }

    public synchronized void loop() {
		loop = true;
		playing = true;
		mediaPlayer.start();
    }
    
    /**
     * After release the player is null, so pause() and play() do nothing, but loop() would fail.
     */
    public void release() {
		loop = false;

		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
    }
}
