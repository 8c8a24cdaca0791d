/*
 * Shows an animated character in one ImageView that reacts to touch, shaking, idle time and the
 * user's voice. Three TimerTasks on one timer thread, a touch timer, the accelerometer callback
 * and a microphone loop only change shared flags and the frame index currentBottom, then post an
 * empty message. The main-thread Handler chooses the bitmap from those flags. onStart starts the
 * timers and an image loader; when the loader finishes it clears loading and starts the microphone
 * loop, and onStop stops everything and recycles the bitmaps. Loud input is saved to a temporary
 * PCM file and played back at a different sample rate.
 */
package com.km.life.devil.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.km.common.AudioClip;
import com.km.life.devil.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DevilPlayer extends Activity implements SensorEventListener {

  private Sensor sensor;
  private SensorManager sensorManager;
  private PowerManager.WakeLock mWakeLock;
  Timer soundPoller;

  AudioClip ouch;
  AudioClip dance;
  Timer talkingTiming;
  Timer hurtTiming;
  ImageLoaderTask loader;
  private AudioRecord audioRecord;

  Bitmap normal;
  Bitmap listeningBMP;
  Bitmap loadingImg;
  Bitmap[] hurtBMP;
  Bitmap[] danceBMP;
  Bitmap[] boredBMP;
  /**
   * Position in the napping sequence, kept apart from currentBottom; BoredThread copies it into
   * currentBottom on each step.
   */
  int boredCurrent = 0;
  /**
   * Set in onStart so that the first handler message after loading shows the view again (onStop
   * hides it) with the normal frame.
   */
  boolean firstTime = false;
  Bitmap[] talkingBMP;
  int[] talkingAnimation = null;
  int[] hurtAnimation = null;
  int[] danceAnimation = null;
  int[] boredAnimation = null;

  /**
   * Quietest level seen so far, in dB relative to full scale. It starts at 0 and only goes down,
   * and serves as the baseline the voice detector compares each read against.
   */
  int minimumSound = 0;
  /**
   * True from onStart until every bitmap is decoded; while it is set, the handler draws nothing
   * and touch and shake are refused.
   */
  boolean loading = true;

  /**
   * Selects which of the three frame sets the loader decodes; onCreate also derives the playback
   * rate from it.
   */
  public static int type = 1;
  ImageView bottomImgView;  
  /**
   * One frame index shared by the talking, hurt, dance and bored sequences; touch and shake set it
   * to 0 before their timers advance it.
   */
  int currentBottom = 0;
  int danceTimes = 0;
  /**
   * Set when a dance finishes and cleared only in onStart; while it is set, the microphone loop
   * only sleeps.
   */
  public static boolean danceMusicEnding = false;

  public boolean talkingActive = false;
  public boolean talkingDone = false;
  public boolean hurtActive = false;
  public boolean danceActive = false;
  public boolean boredActive = false;
  boolean on = true;
  boolean recording = false;
  /**
   * One-shot request for the handler to show the normal frame; it is honoured and cleared only
   * when no sequence flag is set.
   */
  boolean reset = false;
  /**
   * Time of the last activity; BoredThread starts napping once this is 10 s old.
   */
  private long lastActive = System.currentTimeMillis();
  /**
   * Stamped when playback ends; the microphone loop skips reading until at least one second after
   * it.
   */
  private long lastSoundPlay = System.currentTimeMillis();
  public long lastDancePlay = System.currentTimeMillis();
  Handler handler = null;
  /**
   * Starts at -1, so the first accelerometer sample always passes the 100 ms gate and its change
   * is divided by the whole clock time, which keeps its force far below the threshold.
   */
  private long lastUpdate = -1;
  private long currentTime = -1;

  private static final int FORCE_THRESHOLD = 900;
  private final int DATA_X = SensorManager.DATA_X;
  private final int DATA_Y = SensorManager.DATA_Y;
  private final int DATA_Z = SensorManager.DATA_Z;

  private float last_x;
  private float last_y;
  private float last_z;
  private float currentForce;
  private float current_x, current_y, current_z;
  private static final String TAG = "KM";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.player);
    bottomImgView = findViewById(R.id.bottomRightView);
    if (type == 1) {
		// Field initialisers have already run, so frequency is 11025 here: type 1 gives 5512 Hz by
		// integer division, and every other type gives 22050 Hz.
		outfrequency = frequency / 2;
	} else {
		outfrequency = frequency * 2;
	}
    try {
		// One scratch file per activity instance; each new take truncates it, and RecordPlayer
		// reads it back.
		recordingFile = File.createTempFile("recording", ".pcm", getCacheDir());
	} catch (IOException e) {
        throw new RuntimeException("Couldn't create file on SD card", e);
	}
	// Created on the main thread, so messages posted from the timer and AsyncTask threads are
	// handled there. The checks run in priority order: talking, then recording, then bored, hurt
	// and dance. reset shows the normal frame only when none of those is set. An exception, such
	// as an index past a sequence's end, is logged and only drops that frame.
	handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!loading) {
				if (firstTime) {
					if (bottomImgView.getVisibility() != View.VISIBLE) {
						bottomImgView.setVisibility(View.VISIBLE);
					}
					bottomImgView.setImageBitmap(normal);
					bottomImgView.invalidate();
					firstTime = false;
				}	
				try {
					if (talkingActive) {
						bottomImgView.setImageBitmap(talkingBMP[currentBottom]);
						bottomImgView.invalidate();						
					} else if (recording) {
						bottomImgView.setImageBitmap(listeningBMP);
						bottomImgView.invalidate();	
					} else if (boredActive) {
						bottomImgView.setImageBitmap(boredBMP[currentBottom]);
						bottomImgView.invalidate();	
					} else if (hurtActive) {
						bottomImgView.setImageBitmap(hurtBMP[currentBottom]);
						bottomImgView.invalidate();
					} else if (danceActive) {
						bottomImgView.setImageBitmap(danceBMP[currentBottom]);
						bottomImgView.invalidate();
					} else if (reset) {
						bottomImgView.setImageBitmap(normal);
						bottomImgView.invalidate();	
						reset = false;
					} 
				} catch (Exception e) {
					e.printStackTrace();
				}
			}	
		}
	};
	bottomImgView.setOnTouchListener(new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean result = false;
			// Touch is ignored while talking, dancing, recording or loading. Each accepted touch
			// cancels the previous touch's timer and starts its own.
			if (event.getAction() == MotionEvent.ACTION_DOWN && !talkingActive && !danceActive && !recording && !loading) {
				boredActive = false;
				hurtActive = true;
				currentBottom = 0;
				result = true;
				Log.i(TAG, "Height =" + bottomImgView.getHeight() + " Y=" + event.getY());
				if (hurtTiming != null) {
					hurtTiming.cancel();
				}
				hurtTiming = new Timer();
				// new Date() makes the first tick run at once, and after that every 350 ms.
				hurtTiming.schedule(new HurtThread(), new Date(), 350);
				try {
					ouch.play();
				} catch (Exception e) {
				}
			} 
			return result;
		}
	});	
	// Each clip loads in its own try, so one failing sound does not stop the other; a clip that
	// fails stays null.
	try {
		dance = getAudioClip(R.raw.dance);
	} catch (Throwable e) {
	  Log.i(TAG, "Error Creating Sounds", e);
	}
	try {
		ouch = getAudioClip(R.raw.ouch);
	} catch (Throwable e) {
	  Log.i(TAG, "Error Creating Sounds", e);
	}
	sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
	// Takes the first accelerometer if one exists; without one, sensor stays null, onStart
	// registers nothing and shaking has no effect.
	List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
	if (sensors.size() > 0) {
		sensor = sensors.get(0);
	}
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    // Keeps the screen on at dim level while the activity is started; onStart acquires it and
    // onStop releases it.
    mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "Devil Life");
    Toast.makeText(this, "You can start talking or shake phone for Devil to dance. You can touch the Devil.", Toast.LENGTH_LONG).show();
  }

  public void onAll(View v) {
	  finish();
  }

  public void moreApps(View v) {
	  Log.v(TAG, "Select More Apps");
	  startActivity(new Intent(this, MoreApps.class));
  }

  protected AudioClip getAudioClip(int id) {
	  return new AudioClip(this, id);
  }

  @Override
  public void onStart() {
    super.onStart();

	danceMusicEnding = false;
    firstTime = true;  
 	loading = true;
 	danceActive = false;
	
    // One Timer thread runs all three tasks, so their run methods never overlap each other, though
    // they can overlap the main thread and the AsyncTask threads.
    talkingTiming = new Timer();
    talkingTiming.schedule(new TalkingThread(), new Date(), 250);
    talkingTiming.schedule(new DanceThread(), new Date(), 250);
    talkingTiming.schedule(new BoredThread(), new Date(), 1000);
    
    if (sensor != null) {
    	sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
    }
    
    if (!mWakeLock.isHeld()) {
        mWakeLock.acquire();
    }
	currentBottom = 0;
    // A new loader is created on every start because an AsyncTask runs only once; the bitmaps
    // freed in onStop are decoded again here.
    loader = new ImageLoaderTask();
    loader.execute();
  }

  @Override
  public void onStop() {
    super.onStop();
    on = false;
    // Clearing running and on ends the Recorder loop after its current read or sleep.
    running = false;
    // A loader still decoding must not start a Recorder after this stop.
    loader.cancel(false);
    if (mWakeLock.isHeld()) {
        mWakeLock.release();
    }
    try {
      talkingTiming.cancel();
    } catch (Throwable t) {
    }    
    try {
      soundPoller.cancel();
    } catch (Throwable t) {
    }
    try {
      sensorManager.unregisterListener(this);    	
    } catch (Throwable t) {
    }    
    try {
      dance.pause();
    } catch (Throwable t) {
    }
    try {
      dance.stop();
    } catch (Throwable t) {
    }
    try {
      bottomImgView.setVisibility(View.GONE);
    } catch (Throwable t) {
    } 
    
    // normal is the same object as talkingBMP[0], which the next loop recycles.
    normal = null;
    try {
    	for (int i = 0; i < talkingBMP.length; i++) {
    		talkingBMP[i].recycle();
    		talkingBMP[i] = null;
    	}
    } catch (Throwable t) {    	
    }
    try {
    	// only the first half holds own bitmaps; the rest are shared references
    	for (int i = 0; i < hurtBMP.length; i++) {
    		// With 3 hurt frames the array holds 7 entries and (7-1)/2 is 3, so indices 0 to 2 are
    		// recycled; index 3 is normal and indices 4 to 6 repeat 0 to 2.
    		if (i < (hurtBMP.length - 1)/2) {
    			hurtBMP[i].recycle();
    		}
    		hurtBMP[i] = null;
    	}
    } catch (Throwable t) {    	
    }    
    try {
    	for (int i = 0; i < danceBMP.length; i++) {
    		danceBMP[i].recycle();
    		danceBMP[i] = null;
    	}
    } catch (Throwable t) {    	
    }  
    try {
			listeningBMP.recycle();
			listeningBMP = null;
    } catch (Exception e) {
	
    }
    try {
    	for (int i = 0; i < boredBMP.length; i++) {
    		boredBMP[i].recycle();
    		boredBMP[i] = null;
    	}
    } catch (Throwable t) {    	
   }
    // The Recorder thread also stops and releases this recorder when its loop ends, so these calls
    // are wrapped.
    try {
      audioRecord.stop();
    } catch (Exception e) {
    }

    try {
      audioRecord.release();
    } catch (Exception e) {
    }
    audioRecord = null;
  }

  @Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER && event.values.length >= 3) {
		  // No dance starts while another sequence, a take or loading is in progress. This branch
		  // also leaves lastUpdate and the last_ values frozen, so the first sample afterwards is
		  // compared with older readings.
		  if (talkingActive ||hurtActive || recording || danceActive || loading) {
		  } else {
		    currentTime = System.currentTimeMillis();
		    // Samples at most once every 100 ms, whatever rate the sensor delivers.
		    if ((currentTime - lastUpdate) > 100) {
		        long diffTime = (currentTime - lastUpdate);
		        lastUpdate = currentTime;
	        	current_x = event.values[DATA_X];
	        	current_y = event.values[DATA_Y];
	        	current_z = event.values[DATA_Z];
		        // shake strength: change of summed acceleration per elapsed time
		        currentForce = Math.abs(current_x + current_y + current_z - last_x - last_y - last_z)/ diffTime * 10000;
		        // Example: if the summed axes change by 10 over 110 ms, 10 / 110 * 10000 ≈ 909,
		        // which is above 900, so the dance starts; the same change over 200 ms gives 500
		        // and does not.
		        if (currentForce > FORCE_THRESHOLD) {
		        	 boredActive = false;
		        	 currentBottom = 0;
		        	 danceActive = true;
		        	 // The music loops until DanceThread pauses and stops it after nine cycles.
		        	 dance.loop();
		        }
		        last_x = current_x;
		        last_y = current_y;
		        last_z = current_z;
		      }
		  }
		}
	}

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  };
  
  /**
   * Takes the mean absolute sample as a fraction of Short.MAX_VALUE and converts it to decibels: a
   * mean of 3277 gives 20 * log10(0.1) = -20, and full scale gives about 0. An all-zero buffer or
   * a negative buflen gives -Infinity, which casts to Integer.MIN_VALUE; buflen 0 gives NaN, which
   * casts to 0.
   */
  int averageDecibels(short[] buffer, int buflen) {
    double sum = 0;
    double peak = 0;
    for (int i = 0; i < buflen; i++) {
      double samp = Math.abs(buffer[i]);
      if (samp > peak)
        peak = samp;
      sum += samp;
    }
    // average amplitude in decibels relative to full scale
    return (int)(20.0 * Math.log10(sum / buflen / Short.MAX_VALUE));
  }
  
  private class DanceThread extends TimerTask {
	@Override
	public void run() {
		// The dance runs 9 full cycles at 250 ms per frame. For 6 frames that is 54 ticks, or
		// about 13.5 s. danceMusicEnding then keeps Recorder idle until the music stops.
		if (danceActive) {
			lastActive = System.currentTimeMillis();
			currentBottom++;
			if (currentBottom == danceAnimation.length) {
				currentBottom = 0;
				danceTimes++;
			}
			// With type 2's five frames the nine cycles take 45 ticks, about 11.25 s.
			if (danceTimes >= 9) {
				danceActive = false;
				danceTimes = 0; 
				danceMusicEnding = true;
				try {
					dance.pause();
				} catch (Throwable t) {				
				}
				try {
					dance.stop();
				} catch (Throwable t) {				
				}
				// Makes the handler show the normal frame when it receives the message sent just
				// below.
				reset = true;
			}
			handler.sendMessage(handler.obtainMessage());
		}
	  }
	}
  
  private class HurtThread extends TimerTask {
	@Override
	public void run() {
		if (hurtActive && hurtBMP != null) {
			// The index advances before each draw, and the first tick runs at the touch itself.
			// With 3 hurt frames (7 entries), the ticks at 0, 350 ... 1750 ms show entries 1 to 6,
			// and the tick at 2100 ms reaches 7 and ends the sequence.
			currentBottom++;				
			lastActive = System.currentTimeMillis();
			Log.v(TAG, "Hurt:" + hurtBMP);
			// The whole sequence plays once. Then this task cancels itself; the next touch cancels
			// its timer.
			if (hurtActive && currentBottom >= hurtBMP.length) {
				cancel();
				hurtActive = false;
				reset = true;
			}
			handler.sendMessage(handler.obtainMessage());		
	    }
	  }
	}  

  /**
   * Every 250 ms this turns a pending talkingDone into a reset and puts the frame index back to 0
   * when nothing is running. While recording, it keeps posting so the listening frame is drawn.
   * During playback it cycles the talking frames, so type 1's four frames loop once per second.
   */
  private class TalkingThread extends TimerTask {      
	     @Override
		public void run() {
			if (talkingDone) {
				talkingDone = false;
				reset = true;
				handler.sendMessage(handler.obtainMessage());				
			} else if (!talkingActive && !hurtActive && !danceActive && !recording && !boredActive && currentBottom != 0 ) {	  
		    	Log.e(TAG,"reset in talking=");
		    	currentBottom = 0;	
		  		handler.sendMessage(handler.obtainMessage());
			} else if (!talkingActive) {
				if (!hurtActive && !danceActive && !recording && !boredActive && currentBottom != 0 ) {	  
			    	Log.e(TAG,"reset in talking=");
			    	currentBottom = 0;	
			  		handler.sendMessage(handler.obtainMessage());
		      	} 
				if (recording) {
					handler.sendMessage(handler.obtainMessage());
				}		    
			} else {
				lastActive = System.currentTimeMillis();
				currentBottom++;
				if (currentBottom == talkingAnimation.length) {
					currentBottom = 0;
				}
				handler.sendMessage(handler.obtainMessage());
			}
		 }      
  }
  
  
  /**
   * Every second, any busy state pushes lastActive forward, so napping starts only after 10 s with
   * nothing running. Refreshing lastActive after each step means the next step comes 10 s later;
   * with one napping frame, boredCurrent wraps back to 0 each time. boredActive stays set until a
   * touch or shake clears it, but talking and recording still draw over it.
   */
  private class BoredThread extends TimerTask {      
	     @Override
		public void run() {
			if (recording || loading || talkingActive || hurtActive || danceActive) {
					lastActive = System.currentTimeMillis();
			} else if ((System.currentTimeMillis() - lastActive) >= 10000) { 
				boredCurrent++;
				if (boredCurrent == boredAnimation.length) {
					boredCurrent = 0;
				}
				currentBottom = boredCurrent;
		        boredActive = true;
				lastActive = System.currentTimeMillis();
		
				handler.sendMessage(handler.obtainMessage());
			}
		}      
  }
  
  File recordingFile; 
  int frequency = 11025;
  int outfrequency = frequency * 2;
  int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
  int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
  boolean running = false;
  boolean firstMiss = false;
  boolean firstRecord = false;
  int recordNumber = 0;

  /**
   * Decodes the bitmaps off the main thread in a fixed order: talking first, because normal is
   * talkingBMP[0] and the hurt array reuses it, then dance, hurt, listening and napping.
   * onPostExecute runs on the main thread and starts the Recorder.
   */
  private class ImageLoaderTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... params) {
    	int[] talkingAnimation1 = new int[] {
  				R.drawable.talking10, R.drawable.talking11,
				R.drawable.talking12, R.drawable.talking13
  		};
    	int[] talkingAnimation2 = new int[] {
    			R.drawable.talking20, R.drawable.talking21,
    			R.drawable.talking22, R.drawable.talking23,
    			R.drawable.talking24
    	};
    	int[] talkingAnimation3 = new int[] {
    				R.drawable.talking30, R.drawable.talking31,
    				R.drawable.talking32, R.drawable.talking33,
    				R.drawable.talking34
    	};
		if (type == 1) {
			talkingAnimation = talkingAnimation1;
		} else if (type == 2) {
			talkingAnimation = talkingAnimation2;
		} else if (type == 3) {
			talkingAnimation = talkingAnimation3;
		} 
		talkingBMP = new Bitmap[talkingAnimation.length]; 
		for (int i = 0; i < talkingAnimation.length; i++) {
			talkingBMP[i] = BitmapFactory.decodeResource(getResources(), talkingAnimation[i]);				
		}
		Log.i(TAG, "Loaded Talking");
		normal = talkingBMP[0];
		Log.i(TAG, "Loaded Normal");

		handler.sendMessage(handler.obtainMessage());
		
		int[] danceAnimation1 = new int[] {
	  			R.drawable.dancing10, R.drawable.dancing11,
				R.drawable.dancing12, R.drawable.dancing13,
				R.drawable.dancing14, R.drawable.dancing15
	  	};
		int[] danceAnimation2 = new int[] {
				R.drawable.dancing20, R.drawable.dancing21,
				R.drawable.dancing22, R.drawable.dancing23,
				R.drawable.dancing24
		};
		int[] danceAnimation3 = new int[] {
				R.drawable.dancing30, R.drawable.dancing31,
				R.drawable.dancing32, R.drawable.dancing33,
				R.drawable.dancing34, R.drawable.dancing35
		};
		if (type == 1) {
			danceAnimation = danceAnimation1;
		} else if (type == 2) {
			danceAnimation = danceAnimation2;
		} else if (type == 3) {
			danceAnimation = danceAnimation3;
		} 
		danceBMP = new Bitmap[danceAnimation.length];
		for (int i = 0; i < danceAnimation.length; i++) {
			danceBMP[i] = BitmapFactory.decodeResource(getResources(), danceAnimation[i]);				
		}		
		Log.i(TAG, "Loaded dance");
		int[] hurtAnimation1 = new int[] {
	  			R.drawable.hurt10,
	  			R.drawable.hurt11,
				R.drawable.hurt12
	  	};
		int[] hurtAnimation2 = new int[] {
				R.drawable.hurt20,
				R.drawable.hurt21,
				R.drawable.hurt22
		};
		int[] hurtAnimation3 = new int[] {
				R.drawable.hurt30,
				R.drawable.hurt31,
				R.drawable.hurt32,
				R.drawable.hurt33
		};
		if (type == 1) {
			hurtAnimation = hurtAnimation1;
		} else if (type == 2) {
			hurtAnimation = hurtAnimation2;
		} else if (type == 3) {
			hurtAnimation = hurtAnimation3;
		} 
		// hurt frames, then the normal frame, then the hurt frames again
		hurtBMP = new Bitmap[hurtAnimation.length*2 + 1];
		for (int i = 0; i < hurtAnimation.length; i++) {
			hurtBMP[i] = BitmapFactory.decodeResource(getResources(), hurtAnimation[i]);				
		}	
		// For type 3's four frames this makes 9 entries: 0 to 3 decoded, 4 normal, and 5 to 8 the
		// same objects as 0 to 3, so the face shows normal between two passes.
		hurtBMP[hurtAnimation.length] = normal;
		for (int i = 0; i < hurtAnimation.length; i++) {
			hurtBMP[hurtAnimation.length+1 + i] = hurtBMP[i];				
		}	
		Log.i(TAG, "Loaded Hurt");
		boredBMP = new Bitmap[1];
		boredAnimation = new int[1];
		if (type == 1) {
		 	listeningBMP = BitmapFactory.decodeResource(getResources(), R.drawable.listen1);
		 	boredBMP[0] = BitmapFactory.decodeResource(getResources(), R.drawable.napping1);
		} else if (type == 2) {
			listeningBMP = BitmapFactory.decodeResource(getResources(), R.drawable.listen2);
			boredBMP[0] = BitmapFactory.decodeResource(getResources(), R.drawable.napping2);
		} else if (type == 3) {
			listeningBMP = BitmapFactory.decodeResource(getResources(), R.drawable.listen3);
			boredBMP[0] = BitmapFactory.decodeResource(getResources(), R.drawable.napping3);
		} 
			// running must be true before the Recorder starts, or its loop would exit at once.
			running = true;
			firstMiss = false;
			firstRecord = false;
			recording = false;
			lastActive = System.currentTimeMillis();
		// Cleared last, so touch, shake and the timers only act once the whole bitmap set is
		// filled.
		loading = false;
		handler.sendMessage(handler.obtainMessage());
		return null;	
    }

    @Override
    protected void onPostExecute(String text) {
    	// recordNumber restarts, so the first five reads of the new Recorder do not lower
    	// minimumSound.
    	recordNumber = 0;
		on = true;
		Recorder recordTask = new Recorder();
		recordTask.execute();
    }
  }

  /**
   * Reads the microphone until onStop clears running or on. It sleeps a second at a time without
   * reading while a sequence plays, while the dance music is ending, or within 1 s of
   * lastSoundPlay or lastDancePlay. Otherwise each read becomes a dB level compared with
   * minimumSound: a difference above 10 counts as loud, below 10 as quiet, and exactly 10 as
   * neither.
   */
  private class Recorder extends AsyncTask<Void, Integer, Void> {
	  @Override
	  protected Void doInBackground(Void... arg0) {
	    try {
	      // The same number sizes the short array and each read, so every read requests that many
	      // 16-bit samples.
	      final int bufferSize = AudioRecord.getMinBufferSize(frequency,
	          channelConfiguration, audioEncoding);

	      audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, frequency,
	          channelConfiguration, audioEncoding, bufferSize);

	      short[] buffer = new short[bufferSize];
	      DataOutputStream dos = null;
	      audioRecord.startRecording();
	      while (running && on) {
	      	if (talkingActive || hurtActive || danceActive || danceMusicEnding || (System.currentTimeMillis() - lastSoundPlay < 1000) || (System.currentTimeMillis() - lastDancePlay < 1000)) { 
	      		try {
	      			Thread.sleep(1000);
	      		} catch (Throwable t) {
	  	      	}
	      	} else {
	      		final int bufferReadResult = audioRecord.read(buffer, 0, bufferSize);
	      		int amplVal = averageDecibels(buffer, bufferReadResult);
		      	boolean startedNow = false;
	      		recordNumber++;
	      		// The first five reads are skipped, and so are levels of -2000 or below, which
	      		// keeps the Integer.MIN_VALUE from an all-zero or failed read out of the floor.
	      		// Example: a floor of -50 and a read at -35 give diff 15, which starts a take.
	      		if (minimumSound > amplVal && amplVal > -2000 && recordNumber > 5) {
			      	minimumSound = amplVal;
		  		}
	      		int diff = Math.abs(amplVal - minimumSound);
		      	if (danceActive || hurtActive) {
		      	} else {
		      		Log.i(TAG, "1.amplVal =" + amplVal + ", minimumSound=" + minimumSound);
			      	// A take starts on the first loud read; the file is truncated, and firstRecord
			      	// marks that only one loud read has been seen.
			      	if (!recording && diff > 10) {
			      		recording = true;
			      		firstMiss = false;
			      		firstRecord = true;
			      		startedNow = true;
		      		    try {
		    		      dos = new DataOutputStream(new BufferedOutputStream(
		    		              new FileOutputStream(recordingFile)));
		    		    } catch (Exception e) {
		    		    }
		      		}
		    		  // A quiet read while firstRecord is still set drops the take as a single
		    		  // blip, and nothing is played.
		    		  if (firstRecord && diff < 10) {
		    			  recording = false;
		    			  firstRecord = false;
			      		  try {
			      		    	dos.close();
			      		 	} catch (Exception e) {
			      		 	}
						  reset = true;
						  handler.sendMessage(handler.obtainMessage());
						  continue;
						} else if (recording && diff > 10) {
			      			// The starting read keeps firstRecord set; the next loud read clears
			      			// it, and after that the take can no longer be dropped.
			      			if (!startedNow) {
			       				firstRecord = false;
			      			}
			      			for (int i=0;i<bufferReadResult;i++){
			    		  try {
			    		        dos.writeShort(buffer[i]);
			    		      } catch (Exception e) {
			    		      }
			    			}
						}
				    	// The take ends on the second quiet read after firstRecord clears. These
				    	// reads need not be consecutive, because loud reads in between do not
				    	// clear firstMiss. Quiet reads are never written, so the file holds only
				    	// the loud reads.
				    	if (firstMiss && recording && diff < 10) {
				   		recording = false;
			      			try {
			      				dos.close();
			      			} catch (Exception e) {
			      			}
				      		// Setting this before playback makes the loop above sleep until
				      		// RecordPlayer clears it.
				      		talkingActive = true;
			      			// Recorder holds the serial executor while it loops, so playback runs on the pool.
			      			RecordPlayer playTask = new RecordPlayer();
			      			playTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				    	} else if (recording && diff < 10) {
				    		firstMiss = true;
				    	}
				    	currentTime = System.currentTimeMillis();
		      	}
	      	}
	      }
	      // A stop in the middle of a take closes its file.
	      try {
	        dos.close();
	      } catch (Exception e) {
	      }
	      if (audioRecord != null) {
	        audioRecord.stop();
	        audioRecord.release();
	      }
	      audioRecord = null;
	    } catch (Throwable t) {
	      Log.e(TAG, "Recording Failed:", t);
	    }

	    return null;
	  }

	  protected void onPostExecute(Void result) {
	  }
	}

	  /**
	   * Streams the whole take to an AudioTrack at outfrequency: for type 1 that is 5512 Hz
	   * against 11025 Hz recorded, so playback is twice as long and lower; otherwise it is half as
	   * long and higher. Afterwards it stamps lastSoundPlay, waits 200 ms and clears
	   * talkingActive, setting reset so a later handler message shows the normal frame.
	   */
	  private class RecordPlayer extends AsyncTask<Void, Integer, Void> {
	    AudioTrack audioTrack;

	    @Override
	    protected Void doInBackground(Void... arg0) {

	      int bufferSize = AudioTrack.getMinBufferSize(outfrequency,
	          channelConfiguration, audioEncoding);

	      // Each chunk is a quarter of the track's minimum buffer size in bytes, that is, half of
	      // that buffer counted in 16-bit samples.
	      short[] audiodata = new short[bufferSize / 4];

	      try {
	        DataInputStream dis = new DataInputStream(new BufferedInputStream(
	            new FileInputStream(recordingFile)));

	        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, outfrequency,
	            channelConfiguration, audioEncoding, bufferSize,
	            AudioTrack.MODE_STREAM);

	        audioTrack.play();
	        while (dis.available() > 0) {
	          int i = 0;
	          while (dis.available() > 0 && i < audiodata.length) {
	            audiodata[i] = dis.readShort();
	            i++;
	          }

	          audioTrack.write(audiodata, 0, i);
	          currentTime = System.currentTimeMillis();
	        }
	          try {
	  	        dis.close();
	          } catch (Exception e) {
	          }
	          lastSoundPlay = System.currentTimeMillis();
	          try {
	        	  Thread.sleep(200);
	          } catch (Exception e) {
	          }
	          talkingActive = false;
	          reset = true;
	        
	      } catch (Throwable t) {
	        Log.e(TAG, "Playback Failed");
	        return null;
	      }

	      try {
	        audioTrack.stop();
	        audioTrack.release();
	      } catch (Throwable t) {
	    	  
	      }
	      return null;
	    }
	  };
}
