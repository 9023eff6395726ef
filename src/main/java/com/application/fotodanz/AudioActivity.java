/*
 * Lets the user record, replay and keep a WAV soundtrack for one animation while that animation
 * plays on screen. The animation name comes from the intent, the stored audio name is derived from
 * it in the audio directory, and each new take goes to one fixed file in the temp directory.
 * Turning record on disables playback and Save, and turning playback on disables record, so the
 * two never run together. Save moves the take over the stored audio, Cancel and Back delete it,
 * and the animation is only loaded on the first global layout pass.
 */
package com.application.fotodanz;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Chronometer;

import com.application.callbacks.Action;
import com.application.callbacks.ButtonClickListener;
import com.application.callbacks.ToggleListener;
import com.application.common.AppConfig;
import com.application.common.HelpPopup;
import com.application.widgets.AnimationPlayer;
import com.application.widgets.AudioRecorder;
import com.application.widgets.PushButton;
import com.application.widgets.SwitchButton;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class AudioActivity extends Activity implements 
		ViewTreeObserver.OnGlobalLayoutListener, 
		ButtonClickListener, 
		Action,
		ToggleListener
{
	/**
	 * Stays empty when the intent carries no extras; the audio name at onCreate is derived from
	 * it.
	 */
	private String animationFileName = "";	
	
	private PushButton saveButton;
	private PushButton cancelButton;
	SwitchButton recordButton;
	SwitchButton playbackButton;
	/**
	 * Set in onPause before the switches go off, so that if switching off reaches onToggleOff the
	 * record branch skips stop() and throws the take away.
	 */
	private boolean paused;
	
	private Chronometer chronometer;
	
	private AnimationPlayer animationPlayer;
	/**
	 * Global layout fires on every layout pass; this flag limits loading and auto-start to the
	 * first one.
	 */
	private boolean animationLoaded;
	
	private AudioRecorder recorder;
	/**
	 * Set when a WAV with the derived name already exists in the audio directory.
	 */
	private boolean hasSavedAudio;
	/**
	 * True only while the temp file holds a finished take that has not been saved; it picks the
	 * playback source and gates Save, Cancel and Back cleanup.
	 */
	private boolean hasNewRecording;
	private String wavFileName;
	
	/**
	 * True once a source is loaded into mediaPlayer, so toggling playback on resumes instead of
	 * reloading; recording clears it to force a reload of the new take.
	 */
	AtomicBoolean playing;
	private MediaPlayer mediaPlayer;
	
	private HelpPopup helpManager;
	private SwitchButton helpButton;
	private boolean showHelp = false;
	
	/**
	 * Callback registered with the help popup; it turns the help switch back off.
	 */
	@Override
	public final void perform()
	{
		helpButton.switchOff(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_activity);
		
		animationLoaded = false;
		
		helpButton = (SwitchButton) findViewById(R.id.Audio_Btn_Help);
		helpButton.setImages(R.drawable.help_btn_up, R.drawable.help_btn_dn);
		helpButton.setListener(this);

		saveButton = (PushButton) findViewById(R.id.Audio_Btn_Save);
		saveButton.setImages(R.drawable.save_btn_up, R.drawable.save_btn_dn, R.drawable.save_btn_gray);
		saveButton.setListener(this);

		cancelButton = (PushButton) findViewById(R.id.Audio_Btn_Cancel);
		cancelButton.setImages(R.drawable.cancel_btn_up, R.drawable.cancel_btn_dn);		
		cancelButton.setListener(this);
		
		recordButton = (SwitchButton) findViewById(R.id.Audio_Btn_Record);
		recordButton.setImages(R.drawable.audio_record_btn_up, R.drawable.audio_record_btn_dn, R.drawable.audio_record_btn_gray);
		recordButton.setListener(this);
		paused = false;
		
		playbackButton = (SwitchButton) findViewById(R.id.Audio_Btn_Playback);
		playbackButton.setImages(R.drawable.audio_playback_btn_up, R.drawable.audio_playback_btn_dn, R.drawable.audio_playback_btn_gray);
		playbackButton.setListener(this);
		
		chronometer = (Chronometer)findViewById(R.id.Audio_Chronometer_Record);
		chronometer.setVisibility(View.INVISIBLE);
		
		animationPlayer = (AnimationPlayer)findViewById(R.id.Audio_AnimationPlayer);
		// Loading is deferred to onGlobalLayout so the player has been laid out before it loads
		// the animation.
		ViewTreeObserver vto = animationPlayer.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(this);

		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			animationFileName = extras.getString("AnimationFileName");
			showHelp = extras.getBoolean("ShowHelp", false);
			// Extras are read once and then cleared.
			extras.clear();
		}
		
		// Only the text before the first dot is kept: "dance.gif" gives "dance.wav" and "a.b.gif"
		// gives "a.wav".
		wavFileName = animationFileName.split("\\.")[0] + ".wav";
		File wavFile = new File(AppConfig.audioDir, wavFileName);
				
		if(wavFile.exists() )
		{
			hasSavedAudio = true;
		}
		else
		{
			// With no stored audio, playback stays disabled, so onGlobalLayout will not auto-start
			// it.
			playbackButton.setEnabled(false);
			hasSavedAudio = false;
		}
		
		// Save only becomes enabled after a take is recorded.
		saveButton.setEnabled(false);
		hasNewRecording = false;

		playing = new AtomicBoolean(false);
		mediaPlayer = null;
		
		helpManager = new HelpPopup();
		helpManager.setCallback(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		helpButton.release();
		helpButton = null;
		
		saveButton.release();
		saveButton = null;
		
		cancelButton.release();
		cancelButton = null;
		
		recordButton.release();
		recordButton = null;
		
		playbackButton.release();
		playbackButton = null;
		
		chronometer = null;
		
		animationPlayer.stop();
		animationPlayer.destroy();
		// Older API levels only offer the deprecated removal method name.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
		{
			animationPlayer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}
		else
		{
			animationPlayer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
		animationPlayer = null;
		
		// The player exists only if playback was used at least once.
		if(mediaPlayer != null)
		{
			mediaPlayer.setOnCompletionListener(null);
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
	}

	@Override
	public void onGlobalLayout()
	{
		if(!animationLoaded)
		{
			animationLoaded = true;
			animationPlayer.load(AppConfig.rootDir + animationFileName);
			
			// Starts playing the stored audio as soon as the animation is loaded.
			if( playbackButton.isEnabled() )
				playbackButton.switchOn(false);
			if( showHelp )
			{
				showHelp = false;
				helpButton.switchOn( false );
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		animationPlayer.pause();
		paused = true;		
		recordButton.switchOff(false);
		playbackButton.switchOff(false);		
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		animationPlayer.resume();		
		paused = false;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
	
	@Override
	public void onBackPressed()
	{
		// An unsaved take is thrown away when leaving by Back.
		if(hasNewRecording)
		{
			File file = new File(AppConfig.tempDir, "fotodanz.wav");
			if( file.exists() )
				file.delete();
		}
		
		animationPlayer.destroy();
		super.onBackPressed();
	}

	////////////////////
	// Button Events
	////////////////////
	
	@Override
	public void onToggleOff(View v)
	{
		switch (v.getId())
		{
			case R.id.Audio_Btn_Playback:
			{
				// Pausing keeps the position; the next toggle-on resumes because playing is still
				// true.
				if( mediaPlayer != null )
					mediaPlayer.pause();
				
				recordButton.setEnabled(true);
	
				break;
			}
			case R.id.Audio_Btn_Record:
			{
				try
				{
					// When the activity is paused, stop() is skipped and the take is discarded
					// below.
					if(!paused)
						recorder.stop();
					
					recorder.release();
					recorder = null;
					
					chronometer.stop();
					chronometer.setVisibility(View.INVISIBLE);
	
					File recordedFile = new File(AppConfig.tempDir, "fotodanz.wav");
					if( recordedFile.exists() )
					{
						if(!paused)
							hasNewRecording = true;
						else
						{
							// The take went to the file that held any earlier take, so none is left.
							recordedFile.delete();
							hasNewRecording = false;
						}
					}
	
					// Playback is enabled if any audio exists, but Save only for a new take; a
					// saved file alone leaves Save off.
					if(hasSavedAudio || hasNewRecording)
					{
						playbackButton.setEnabled(true);
						if(hasNewRecording)
							saveButton.setEnabled(true);
						else
							saveButton.setEnabled(false);
					}
					else
					{
						playbackButton.setEnabled(false);
						saveButton.setEnabled(false);
					}
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
				}
				
				break;
			}
		}
	}

	@Override
	public void onToggleOn(View v)
	{
		switch (v.getId())
		{
			case R.id.Audio_Btn_Help:
				helpManager.show( this, R.drawable.help_audio, 0 );
				break;

			case R.id.Audio_Btn_Playback:
			{
				try
				{
					// A source is already loaded, so playback just resumes from where it paused.
					if( playing.get() )
					{
						if( mediaPlayer != null )
							mediaPlayer.start();
					}
					else
					{
						Uri wavFileUri;
						// A new unsaved take is played in preference to the stored file.
						if( hasNewRecording )
							wavFileUri = Uri.parse("file://" + AppConfig.tempDir + "fotodanz.wav");
						else
							wavFileUri = Uri.parse("file://" + AppConfig.audioDir + wavFileName);
							
					
						// The first use creates an already prepared player and attaches the
						// completion listener; later uses reset the same instance and prepare it
						// again with the new source.
						if( mediaPlayer == null )
						{
							mediaPlayer = MediaPlayer.create(this, wavFileUri );
							mediaPlayer.setOnCompletionListener(completionListener);
						}
						else
						{
							mediaPlayer.reset();
							mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
							mediaPlayer.setDataSource(getApplicationContext(), wavFileUri);
							mediaPlayer.prepare();
						}
							
						mediaPlayer.start();							
						playing.set(true);
					}
				}
				catch (IllegalArgumentException e)
				{
					e.printStackTrace();
				}
				catch (SecurityException e)
				{
					e.printStackTrace();
				}
				catch (IllegalStateException e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
	
				// Record stays disabled while playback is on; toggling playback off enables it
				// again.
				recordButton.setEnabled(false);					
				break;
			}
			
			case R.id.Audio_Btn_Record:
			{
				if( mediaPlayer != null )
				{
					// Stopping and resetting leaves the player idle, so the next playback takes
					// the reload branch.
					mediaPlayer.stop();
					mediaPlayer.reset();
				}
				
				playing.set(false);
	
				playbackButton.setEnabled(false);
				saveButton.setEnabled(false);
				
				// Each take overwrites the same temp file; the chronometer counts from the moment
				// recording starts.
				recorder = AudioRecorder.create(false);
				recorder.setOutputFile(AppConfig.tempDir + "fotodanz.wav");
				recorder.prepare();
				recorder.start();
				
				chronometer.setVisibility(View.VISIBLE);
				chronometer.setBase(SystemClock.elapsedRealtime());
				chronometer.start();
				
				break;
			}
		}
		
	}

	@Override
	public void onBtnClick(View v)
	{
		switch (v.getId())
		{
			case R.id.Audio_Btn_Save:
			{
				// Save keeps the take by renaming the temp file to the stored name, then closes
				// the screen.
				playbackButton.reset();
				
				if( hasNewRecording )
				{
					File recordedFile = new File(AppConfig.tempDir + "fotodanz.wav");
					recordedFile.renameTo(new File(AppConfig.audioDir + wavFileName));
				}
				
				animationPlayer.destroy();
				
				finish();
				break;
			}

			case R.id.Audio_Btn_Cancel:
			{
				// Cancel discards an unsaved take and leaves any stored audio untouched.
				recordButton.reset();
				playbackButton.reset();
				
				if( hasNewRecording )
				{
					File file = new File(AppConfig.tempDir, "fotodanz.wav");
					if( file.exists() )
						file.delete();
				}
				
				animationPlayer.destroy();
				
				finish();
				break;
			}
			
		}
		
	}
	
	/**
	 * Both listeners are built with a reference to this activity.
	 */
	MediaRecorder.OnInfoListener infoListener = new RecorderInfoListener(this);
	
	MediaPlayer.OnCompletionListener completionListener = new PlaybackCompletionListener(this);

}
