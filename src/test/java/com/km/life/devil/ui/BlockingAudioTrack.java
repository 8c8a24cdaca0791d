package com.km.life.devil.ui;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * A device's AudioTrack in stream mode blocks in write until its samples are played; Robolectric's
 * returns at once. This one blocks for the samples' time at the track's rate, and counts them.
 */
@Implements(AudioTrack.class)
public class BlockingAudioTrack extends ShadowAudioTrack {

  /**
   * Static so tests can read them. Volatile because the player's audio writes them while the test
   * thread polls.
   */
  static volatile int samplesPlayed;
  static volatile int sampleRate;

  @RealObject AudioTrack track;

  @Implementation
  protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
    sampleRate = track.getSampleRate();
    samplesPlayed += size;
    try {
      // Sleeps for the samples' playing time, for example 11025 samples at 5512 Hz sleep 2000 ms.
      // The division rounds down.
      Thread.sleep(size * 1000L / sampleRate);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return size;
  }
}
