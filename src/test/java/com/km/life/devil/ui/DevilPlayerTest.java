/*
 * Drives the devil player screen under Robolectric with its media faked: a scripted microphone, a
 * blocking audio track, media players of fixed length and an accelerometer fed by hand. Each test
 * opens the player for one devil type, acts on it, then waits in real time while stepping the main
 * looper, sampling the shown frame, the sounds and the count of microphone reads. That read count
 * is the tests' view of the recorder: reads rising after an event mean it is listening again, and
 * reads that stay flat mean it stayed stopped.
 */
package com.km.life.devil.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.km.life.devil.R;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.IntUnaryOperator;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BlockingAudioTrack.class)
public class DevilPlayerTest {

  /**
   * Amplitudes for the scripted microphone: in these tests LOUD buffers start a take and NOISE
   * stands for room noise.
   */
  private static final int LOUD = 3000;
  private static final int NOISE = 3;

  /**
   * Every fake media player the app creates, in creation order, so sound() can find one by its
   * source resource.
   */
  private final List<ShadowMediaPlayer> players = new ArrayList<>();
  /**
   * Microphone reads so far; tests compare it before and after an event to tell whether the
   * recorder is reading.
   */
  private final AtomicInteger reads = new AtomicInteger();
  /** The microphone's amplitude for each read, by the read's number from 1; silence unless set. */
  private volatile IntUnaryOperator microphone = read -> 0;
  private SensorManager sensorManager;
  private ActivityController<DevilPlayer> controller;
  private DevilPlayer player;

  @Before
  public void setUp() {
    // Every media source reports a 1000 ms length and no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(shadow));
    sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.SENSOR_SERVICE);
    // Without an accelerometer getDefaultSensor would find none, and shake() could not send
    // events.
    shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    // A buffer every 20 ms, a square wave of the amplitude that the test sets for that read.
    ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
      @Override
      public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        // incrementAndGet numbers the first read 1, which is the numbering the microphone
        // functions use.
        int amplitude = microphone.applyAsInt(reads.incrementAndGet());
        for (int i = 0; i < size; i++) {
          // Samples alternate +amplitude and -amplitude, so every sample has the set magnitude and
          // the first one is positive, which the take test reads back.
          data[offset + i] = (short) (i % 2 == 0 ? amplitude : -amplitude);
        }
        // This runs on the recorder's thread, so sleep() only waits here and does not step the
        // main looper.
        sleep(20);
        return size;
      }
    });
    // The counter is static and outlives each test, so it is reset for every one.
    BlockingAudioTrack.samplesPlayed = 0;
  }

  @After
  public void tearDown() {
    // onStop ends the recorder's loop, which would otherwise hold AsyncTask's serial executor.
    if (controller != null) {
      controller.pause().stop().destroy();
    }
  }

  @Test
  public void screenOpensWithTheNormalPoseOfThePickedDevil() {
    open(2);
    assertEquals(View.VISIBLE, player.bottomImgView.getVisibility());
    assertEquals(R.drawable.talking20, shown());
    // Devil 2's output rate; compare 5512 for devil 1 in the take test.
    assertEquals(22050, player.outfrequency);
    assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("start talking"));
    // A first read shows that the recorder started listening.
    waitUntil(2000, () -> reads.get() > 0);
  }

  @Test
  public void touchPlaysOuchAndTheHurtFramesThenTheNormalPose() {
    open(1);
    // A single ACTION_DOWN at (5, 5) on the devil's image.
    player.bottomImgView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
    assertTrue(sound(R.raw.ouch).isReallyPlaying());
    List<Integer> hurt = Arrays.asList(R.drawable.hurt10, R.drawable.hurt11, R.drawable.hurt12);
    List<Integer> seen = new ArrayList<>();
    waitUntil(5000, () -> {
      seen.add(shown());
      // The loop ends only when the hurt state is over and the normal pose is back, so every frame
      // shown between those points is sampled.
      return !player.hurtActive && shown() == R.drawable.talking10;
    });
    // hurt frames, the normal pose, hurt frames again, then the normal pose
    String frames = seen.stream()
        .map(id -> hurt.contains(id) ? "h" : id == R.drawable.talking10 ? "n" : "?")
        .collect(Collectors.joining()).replaceAll("(.)\\1+", "$1");
    // replaceAll collapses runs, so "nnhhhnnhhn" becomes "nhnhn"; any frame outside these four
    // shows as "?" and fails the match.
    assertEquals("nhnhn", frames);
  }

  @Test
  public void shakeDancesNineCyclesToLoopingMusicAndAWeakMoveDoesNothing() {
    open(2);
    ShadowMediaPlayer music = sound(R.raw.dance);
    // Two readings 150 ms apart whose x differs by only 1 must start nothing; a jump to 30 then
    // starts the dance.
    shake(0);
    sleep(150);
    shake(1);
    assertFalse(player.danceActive);
    assertFalse(music.isReallyPlaying());
    sleep(150);
    shake(30);
    assertTrue(player.danceActive);
    Set<Integer> frames = new HashSet<>();
    boolean[] musicPaused = {false};
    long start = System.currentTimeMillis();
    waitUntil(20000, () -> {
      if (player.danceActive) {
        frames.add(shown());
        musicPaused[0] |= !music.isReallyPlaying();
      }
      return !player.danceActive && shown() == R.drawable.talking20;
    });
    // 9 cycles of 5 frames at 250 ms
    assertTrue(System.currentTimeMillis() - start >= 10000);
    assertTrue(frames.containsAll(Arrays.asList(R.drawable.dancing20, R.drawable.dancing21,
        R.drawable.dancing22, R.drawable.dancing23, R.drawable.dancing24)));
    // Music is sampled only while the dance is active, so it must not drop out at any point during
    // the dance.
    assertFalse(musicPaused[0]);
    // the music stops with the dance, and the recorder listens again
    assertFalse(music.isReallyPlaying());
    int before = reads.get();
    // More than five new reads within 4 s show the recorder running again.
    waitUntil(4000, () -> reads.get() > before + 5);
  }

  @Test
  public void tenSecondsAloneBringTheNap() {
    open(3);
    long start = System.currentTimeMillis();
    // The lower bound of 9000 ms and the 14000 ms limit bracket the ten seconds in the test's
    // name.
    waitUntil(14000, () -> shown() == R.drawable.napping3);
    assertTrue(System.currentTimeMillis() - start >= 9000);
  }

  @Test
  public void stopHidesAndFreesEverythingAndStartLoadsAgain() {
    open(1);
    shake(0);
    sleep(150);
    shake(30);
    assertTrue(sound(R.raw.dance).isReallyPlaying());
    // The old bitmap is kept so the test can check that stop recycles it and that the restart
    // loads a new one.
    Bitmap normal = player.normal;
    controller.pause().stop();
    assertEquals(View.GONE, player.bottomImgView.getVisibility());
    assertFalse(sound(R.raw.dance).isReallyPlaying());
    assertTrue(normal.isRecycled());
    controller.restart().resume();
    waitUntil(5000, () -> player.bottomImgView.getVisibility() == View.VISIBLE
        && shown() == R.drawable.talking10);
    assertNotSame(normal, player.normal);
    // stopped again while the frames load: no recorder starts behind the stopped screen
    controller.pause().stop().restart().resume().pause().stop();
    sleep(2500);
    int before = reads.get();
    sleep(1000);
    assertEquals(before, reads.get());
    // Leaves the activity resumed, so tearDown's pause, stop and destroy run from that state.
    controller.restart().resume();
  }

  @Test
  public void stopInTheMiddleOfATakeDropsTheTake() {
    // Reads 1 to 5 are silent, 6 to 9 are noise and read 10 onward is loud, so waitUntil returns
    // once a take is under way.
    microphone = read -> read <= 5 ? 0 : read >= 10 ? LOUD : NOISE;
    open(1);
    waitUntil(5000, () -> player.recording);
    controller.pause().stop();
    // After the restart there is only noise, so any recording or talking could only come from the
    // dropped take.
    microphone = read -> NOISE;
    sleep(1500);
    controller.restart().resume();
    waitUntil(5000, () -> player.bottomImgView.getVisibility() == View.VISIBLE);
    boolean[] listened = {false};
    int before = reads.get();
    waitUntil(5000, () -> {
      listened[0] |= player.recording || player.talkingActive;
      // This ends at the first sign of listening, or after 20 quiet reads (about 400 ms at 20 ms
      // per read).
      return listened[0] || reads.get() > before + 20;
    });
    assertFalse(listened[0]);
  }

  @Test
  public void takeIsRecordedThenPlayedBackAtTheDevilsRate() throws Exception {
    // silence while the microphone settles, room noise, then two loud buffers
    microphone = read -> read <= 5 ? 0 : read == 10 || read == 11 ? LOUD : NOISE;
    open(1);
    Set<Integer> frames = new HashSet<>();
    boolean[] talked = {false};
    waitUntil(10000, () -> {
      if (player.talkingActive) {
        talked[0] = true;
        frames.add(shown());
      }
      return talked[0] && !player.talkingActive && shown() == R.drawable.talking10;
    });
    // The test expects 2 bytes per sample on file, so the take length in bytes is twice this
    // count.
    int samples = 2 * AudioRecord.getMinBufferSize(
        player.frequency, player.channelConfiguration, player.audioEncoding);
    assertEquals(2L * samples, player.recordingFile.length());
    try (DataInputStream take = new DataInputStream(new FileInputStream(player.recordingFile))) {
      // The take must begin with read 10's first sample; readShort is big-endian, so this also
      // checks the file's byte order.
      assertEquals(LOUD, take.readShort());
    }
    assertEquals(5512, BlockingAudioTrack.sampleRate);
    // Playback must have written at least the whole take to the track.
    assertTrue(BlockingAudioTrack.samplesPlayed >= samples);
    frames.retainAll(Arrays.asList(R.drawable.talking11, R.drawable.talking12, R.drawable.talking13));
    assertFalse(frames.isEmpty());
    // the recorder listens again
    int before = reads.get();
    waitUntil(4000, () -> reads.get() > before + 5);
  }

  @Test
  public void takeWhoseNextBufferIsQuietIsDropped() {
    // Only read 10 is loud, and read 11 falls back to noise.
    microphone = read -> read <= 5 ? 0 : read == 10 ? LOUD : NOISE;
    open(1);
    boolean[] talked = {false};
    waitUntil(5000, () -> {
      talked[0] |= player.talkingActive;
      // About 30 reads at 20 ms each give the player roughly 600 ms to react.
      return reads.get() > 30;
    });
    assertFalse(talked[0]);
    assertFalse(player.recording);
    assertEquals(0, BlockingAudioTrack.samplesPlayed);
    assertEquals(R.drawable.talking10, shown());
  }

  @Test
  public void allButtonFinishesThePlayer() {
    open(1);
    press("All");
    assertTrue(player.isFinishing());
  }

  @Test
  public void moreAppsButtonSendsTheUserToTheStoreListing() {
    open(1);
    press("More apps");
    Intent next = shadowOf(player).getNextStartedActivity();
    assertEquals(MoreApps.class.getName(), next.getComponent().getClassName());
    // Robolectric only records the started intent, so MoreApps is built by hand from it.
    MoreApps moreApps = Robolectric.buildActivity(MoreApps.class, next).create().get();
    Intent store = shadowOf(moreApps).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, store.getAction());
    assertEquals("market://search?q=com.km", store.getDataString());
    assertTrue(moreApps.isFinishing());
  }

  /**
   * The static type must be set before the build, because the player reads it when it is created.
   */
  private void open(int type) {
    DevilPlayer.type = type;
    controller = Robolectric.buildActivity(DevilPlayer.class).setup();
    player = controller.get();
    // The image becomes visible once the frames have loaded, so tests start from a ready screen.
    waitUntil(5000, () -> player.bottomImgView.getVisibility() == View.VISIBLE);
  }

  /** The resource that the devil's frame was decoded from. */
  private int shown() {
    BitmapDrawable frame = (BitmapDrawable) player.bottomImgView.getDrawable();
    // Returns 0 when no drawable is set, so comparisons with a frame id fail instead of throwing.
    return frame == null ? 0 : shadowOf(frame.getBitmap()).getCreatedFromResId();
  }

  private ShadowMediaPlayer sound(int resId) {
    // get() throws when no player was created for that resource.
    return players.stream().filter(p -> p.getSourceResId() == resId).findFirst().get();
  }

  private void shake(float x) {
    Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    // Only x changes, while z holds gravity at 9.8; each event carries the current time as its
    // timestamp.
    shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder
        .newBuilder(accelerometer, new float[] {x, 0, 9.8f}).setTimestamp(System.nanoTime()).build());
  }

  private void press(String text) {
    ArrayList<View> found = new ArrayList<>();
    player.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    // The first view whose text matches is clicked; the call throws if none is found.
    found.get(0).performClick();
  }

  /** Waits in real time, for the timers and tasks, running the main looper as it goes. */
  private static void waitUntil(long millis, BooleanSupplier done) {
    long end = System.currentTimeMillis() + millis;
    while (!done.getAsBoolean()) {
      // The condition is checked before each deadline test, so a condition that already holds
      // passes at once.
      assertTrue("timed out", System.currentTimeMillis() < end);
      sleep(10);
    }
  }

  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    // On the main thread the main looper's clock advances by the same span, so delayed work posted
    // there runs in step with real time.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
  }
}
