package com.application.fotodanz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.application.callbacks.Action;
import com.application.callbacks.ButtonClickListener;
import com.application.callbacks.ResultListener;
import com.application.callbacks.ToggleListener;
import com.application.common.AppConfig;
import com.application.common.CropFrameView;
import com.application.common.DisplayUtils;
import com.application.common.HelpPopup;
import com.application.common.ImageManager;
import com.application.common.PhotoShareClient;
import com.application.widgets.GestureListenerView;
import com.application.widgets.PushButton;
import com.application.widgets.SwitchButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Capture screen: a portrait camera preview with a crop overlay that records a short burst of
 * preview frames and hands them to EditActivity. The camera is opened in onResume and released in
 * onPause; views are bound in onStart.
 */
public class CaptureActivity extends Activity implements SensorEventListener,
		SurfaceHolder.Callback, View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener,
		ButtonClickListener, Action, ToggleListener, ResultListener {
	Context						appContext;
	Handler						handler;

	/**
	 * Holds one of the CS_ values below, or -1 after the camera failed to open.
	 */
	private int					cameraState;
	private static final int	CS_INITIALIZED			= 0;
	private static final int	CS_OPENED				= 2;
	private static final int	CS_RESUMED				= 3;
	private static final int	CS_STOPPED				= 5;
	private static final int	CS_RESTARTED			= 6;
	private static final int	CS_DESTROYED			= 7;

	private boolean				layoutDone;						// Flag for
																		// screen
																		// layout
																		// completed.
	CropFrameView				overlayView;								// Overlay
																		// canvas,
																		// draw
																		// frame.

	private SurfaceHolder		surfaceHolder;							// Surface
																		// holder.
	private SurfaceView			liveView;								// Video
																		// preview.

	Camera						camera;									// The
																		// camera
																		// object.
	private boolean				previewRunning			= false;	// Flag for
																		// started
																		// preview.
	int							previewWidth;							// Camera
																		// preview
																		// size.
	int							previewHeight;

	// Flash control.
	private boolean				hasFlash;								// Flag for
																		// flash
																		// support.
	private boolean				hasTorch;								// Flag for
																		// torch
																		// on
																		// flash.
	private boolean				flashOn;								// Flag for
																		// flash
																		// on.
	private ImageView			flashStateIcon;						// Flash
																		// state
																		// icon.

	// Image capture buffer.
	byte[]						frameBuffer;								// Video
																			// frame
																			// buffer.
	int							frameCount;							// Recorded
																			// frame
																			// count.
	int							savedFrames				= 0;			// Saved
																			// frames
																			// counter.

	private HelpPopup			helpOverlay;

	private boolean				showHelpOnStart			= false;
	boolean						showHelp				= false;			// Tracking
																			// help
																			// feature
																			// status.
	private boolean				showHelpAlbum			= false;			// Showing
																			// help
																			// in
																			// album
																			// feature.

	private ProgressDialog		progressDialog;							// Process
																			// info.

	SwitchButton				recordButton;							// Video
																			// recording
																			// button.
	private SwitchButton		helpButton;
	private PushButton			albumButton;
	private SwitchButton		moreButton;
	private PushButton			latestButton;
	private PushButton			ourImageButton;
	private PushButton			flashButton;
	private PushButton			switchCameraButton;
	private ImageButton			timingButton;
	private ImageView			cameraStateIcon;						// Front/back
																			// camera
																			// state
																			// icon.

	private PhotoShareClient	latestImageLoader;					// Http image
																			// loader.

	private boolean				hasMultipleCameras;					// Flag for
																			// multi
																			// camera
																			// support.
	int							cameraId;								// Back
																			// camera
																			// (0)
																			// or
																			// front
																			// camera
																			// (1).

	int							recordTimeMs;							// Record
																			// time
																			// in
																			// milliseconds.
	Chronometer					recordChronometer;
	// Timers and tasks.
	Timer						frameTimer;
	/**
	 * TimerTasks can be scheduled only once, so resetRecordingState replaces these with fresh
	 * instances before each start.
	 */
	ReenableCaptureTask			frameTask;
	Timer						recordStopTimer;
	RecordStopTask				recordStopTask;
	private Timer				recordTimer;
	private CaptureStartTask	captureStartTask;
	long						frameTimestamp;
	long						lastTimestamp;

	// Gesture listener.
	private GestureListenerView	gestureView;
	private CaptureGestureListener		gestureHandler;

	// Public synchronization objects.
	AtomicBoolean				recording;								// Started
																			// video
																			// recording.
	AtomicBoolean				captureCancelled;						// Flag for
																			// stopped
																			// capture.

	// Private synchronization objects.
	private Object				sensorLock;							// Synch
																			// object
																			// for
																			// the
																			// sensor
																			// event
																			// source.
	private Timer				sensorTimer;							// Sensor
																			// timer.
	ArrayList<OrientationSample>	sensorSamples;							// Collected
																			// sensor
																			// samples.

	private int					toastOffsetY;

	// Frame brightness check.
	boolean						frameBrightnessOk		= true;

	// Antishake checks.
	boolean						antishakeRequired		= true;

	// Sensors.
	SensorManager				sensorManager			= null;
	Sensor						rotationSensor				= null;
	boolean						sensorRegistered		= false;
	private OrientationSample	initialSample			= null;

	/**
	 * Created once per activity instance and reattached on every capture start.
	 */
	Camera.PreviewCallback		previewCallback			= new PreviewFrameCallback(this);
	Camera.AutoFocusCallback	autoFocusCallback		= new AutoFocusListener(this);

	/*
	 * Opens the edit screen with the recorded frames.
	 */
	void startEditActivity() {
		// Guards the division below. With 3000 ms and 30 frames the delay is 100 ms per frame;
		// integer division truncates, so 3000 / 7 gives 428.
		if (frameCount != 0) {
			int frameDelay = recordTimeMs / frameCount;
			Intent intent = new Intent();
			intent.setClass(this, EditActivity.class);
			intent.putExtra("FrameCount", frameCount);
			intent.putExtra("FrameWidth", previewWidth);
			intent.putExtra("FrameHeight", previewHeight);
			intent.putExtra("FrameDelay", frameDelay);
			intent.putExtra("ShowHelp", showHelp);
			intent.putExtra("AntishakeRequired", antishakeRequired);
			intent.putExtra("FrameBrightnessOK", frameBrightnessOk);
			// Request code 1 is matched in onActivityResult, which clears frameCount.
			startActivityForResult(intent, 1);
			// Help is passed to the edit screen only on the first recording after a start with
			// help.
			showHelp = false;
		}
	}

	/*
	 * Writes a crash log if needed.
	 */
	private static void logCrash(Exception e) {
		// Best effort: any failure, including a missing root directory, is only printed and never
		// reaches the caller.
		try {
			File dirRoot = new File(AppConfig.rootDir);
			String logName = "crash.txt";
			File fileLog = new File(dirRoot, logName);
			String toWrite = String.format("%s\n", e.toString());
			StackTraceElement[] stack = e.getStackTrace();
			for (int i = 0; i < stack.length; i++)
				toWrite += String.format("%s\n", stack[i].toString());
			toWrite += "\n\n";
			// Append to the existing log.
			byte[] data = toWrite.getBytes();
			// Opened in append mode, so each crash is added after earlier entries with a blank
			// line between them.
			try (OutputStream fo = new FileOutputStream(fileLog, true)) {
				fo.write(data, 0, data.length);
				fo.flush();
			}
		} catch (Exception except) {
			except.printStackTrace();
		}
	}

	/*
	 * 
	 * Camera setup.
	 */
	private void setupPreviewSize() {
		if (camera == null)
			return;
		// The preview is shown rotated 90 degrees, which is why width and height are swapped when
		// stored below.
		camera.setDisplayOrientation(90);
		List<Camera.Size> supportedSize = camera.getParameters()
				.getSupportedPreviewSizes();
		// Tracks the largest 4:3 size no bigger than 960x720. The fields already hold the swapped
		// best so far, so tempWidth is compared with previewHeight. Example: 640x480 then 960x720
		// gives previewWidth 720, previewHeight 960. If no size qualifies, both stay 0 and
		// onGlobalLayout never lays out.
		previewWidth = 0;
		previewHeight = 0;
		for (int i = 0; i < supportedSize.size(); i++) {
			int tempWidth = supportedSize.get(i).width;
			int tempHeight = supportedSize.get(i).height;
			// Check minimum and aspect ratio 4:3.
			if ((tempWidth * 3 == tempHeight * 4)
					&& (tempWidth >= previewHeight)
					&& (tempHeight >= previewWidth) && (tempWidth <= 960)
					&& (tempHeight <= 720)) {
				previewWidth = supportedSize.get(i).height;
				previewHeight = supportedSize.get(i).width;
			}
		}
		// NV21 frame buffer.
		frameBuffer = new byte[previewWidth * previewHeight * 3 / 2];
	}

	/*
	 * Open the camera and prepare for capture or live view.
	 */
	private void startCamera() {
		// Timers cancelled in stopCamera cannot schedule again, so new ones are created on every
		// start.
		frameTimer = new Timer();
		recordStopTimer = new Timer();
		recordTimer = new Timer();
		resetRecordingState();

		System.gc();
		camera = openCamera(); // Open the camera, or it's not available.
		if (camera != null) {
			// Camera is available. Setup the camera and start preview.
			setupPreviewSize();
			// The single buffer receives preview frames delivered through
			// setPreviewCallbackWithBuffer. While no buffer is queued, frames are dropped.
			camera.addCallbackBuffer(frameBuffer); // Add buffer for the
													// stream.
			liveView.setVisibility(View.VISIBLE); // Make the preview and frame
													// to appear.
			overlayView.setVisibility(View.VISIBLE);
			Camera.Parameters params = camera.getParameters();
			params.setZoom(1);
			camera.setParameters(params);
		} else {
			// Show popup to indicate camera is not available.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.setMessage("Camera failed!");
			alert.setTitle("fotodanz+");
			alert.setPositiveButton("OK", null);
			alert.setCancelable(true);
			alert.create().show();
			cameraState = -1;
		}

		// cameraState is -1 here when the camera could not be opened; otherwise
		// resetRecordingState has set it to CS_INITIALIZED.
		if (cameraState == -1) {
			gestureView.enable();
			disableControls(true);
		} else {
			gestureView.disable();
			if (camera != null) {
				try {
					// A surface that is already there (the camera was switched or resumed) calls
					// no surface callback, so the new camera gets it here.
					camera.setPreviewDisplay(surfaceHolder);
					camera.startPreview();
				} catch (Exception ex) {
					logCrash(ex);
					ex.printStackTrace();
				}
				previewRunning = true;
			}
		}
	}

	/*
	 * 
	 * Control setup: disables the controls.
	 */
	private void disableControls(boolean all) {
		// Always disables the menu buttons. A true argument also disables flash, camera switch and
		// record; false leaves record usable and touches flash and switch only if they are
		// present.
		moreButton.setEnabled(false);
		albumButton.setEnabled(false);
		helpButton.setEnabled(false);

		if (all) {
			// Disable all controls.
			flashButton.setEnabled(false);
			switchCameraButton.setEnabled(false);
			recordButton.setEnabled(false);
		} else {
			// Disable the available camera controls.
			if (hasFlash && hasTorch && (cameraId == 0))
				flashButton.setEnabled(false);
			if (hasMultipleCameras)
				switchCameraButton.setEnabled(false);
		}
	}

	/*
	 * 
	 * Camera shut down.
	 */
	private void stopCamera() {
		if (frameTimer != null)
			frameTimer.cancel();
		frameTimer = null;
		if (recordStopTimer != null)
			recordStopTimer.cancel();
		recordStopTimer = null;
		if (recordTimer != null)
			recordTimer.cancel();
		recordTimer = null;

		if (camera != null) {
			camera.stopPreview();
			previewRunning = false;
			// The preview callback is detached before release so no frame is delivered to a
			// released camera.
			camera.setPreviewCallbackWithBuffer(null);
			camera.release();
			camera = null;
		}
		// Dropped here and reallocated by setupPreviewSize on the next start, since the preview
		// size can change with cameraId.
		frameBuffer = null;

		// Stop all timers: tasks.
		if (frameTask != null) {
			frameTask.cancel();
			frameTask = null;
		}
		if (frameTimer != null) {
			frameTimer.cancel();
			frameTimer.purge();
			frameTimer = null;
		}
		if (captureStartTask != null) {
			captureStartTask.cancel();
			captureStartTask = null;
		}
		if (recordTimer != null) {
			recordTimer.cancel();
			recordTimer.purge();
			recordTimer = null;
		}
		if (recordStopTask != null) {
			recordStopTask.cancel();
			recordStopTask = null;
		}
		if (recordStopTimer != null) {
			recordStopTimer.cancel();
			recordStopTimer.purge();
			recordStopTimer = null;
		}

		liveView.setVisibility(View.GONE); // Hide the live view.
		
		restoreControls();
	}

	/*
	 * Clears the recording state.
	 */
	private void resetRecordingState() {
		// captureCancelled is set true so timer tasks still running see the capture as stopped.
		recording.set(false);
		captureCancelled.set(true);
		frameCount = 0;
		// Recreate the recording tasks.
		if (frameTask != null) {
			frameTask.cancel();
			frameTask = null;
		}
		frameTask = new ReenableCaptureTask(this);
		if (recordStopTask != null) {
			recordStopTask.cancel();
			recordStopTask = null;
		}
		recordStopTask = new RecordStopTask(this);
		// Create the capture start task.
		if (captureStartTask != null) {
			captureStartTask.cancel();
			captureStartTask = null;
		}
		captureStartTask = new CaptureStartTask(this);
		// Progress bar for prepare steps.
		if (progressDialog != null) {
			progressDialog.setProgress(0);
			progressDialog.setIndeterminate(true);
		}
		// Later code in startCamera relies on this value being CS_INITIALIZED unless the open
		// fails.
		cameraState = CS_INITIALIZED;
	}

	/*
	 * 
	 * Camera open.
	 */
	private Camera openCamera() {
		Camera c = null;
		try {
			// Version conditional code for backward compatibility.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
				c = Camera.open(cameraId);
			else
				c = Camera.open();
		} catch (Exception e) {
			// Failure is reported by a null return plus cameraState -1, which startCamera turns
			// into an alert.
			cameraState = -1;
		}
		return c;
	}

	/*
	 * Update recording time.
	 */
	final void toggleRecordTime() {
		// Alternates only between 3000 and 5000 ms; any other value is left as is. Example: 3000
		// becomes 5000 and the toast reads "5 seconds".
		switch (recordTimeMs) {
		case 3000:
			recordTimeMs = 5000;
			Toast toast1 = Toast.makeText(getApplicationContext(),
					"Record time set to " + recordTimeMs / 1000 + " seconds",
					Toast.LENGTH_SHORT);
			toast1.setGravity(Gravity.TOP, 0, toastOffsetY);
			toast1.show();

			timingButton.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.time_5s_btn_dn));
			break;
		case 5000:
			recordTimeMs = 3000;
			Toast toast = Toast.makeText(getApplicationContext(),
					"Record time set to " + recordTimeMs / 1000 + " seconds",
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, toastOffsetY);
			toast.show();

			timingButton.setImageBitmap(BitmapFactory.decodeResource(getResources(),
					R.drawable.time_3s_btn_dn));
			break;
		default:
			break;
		}
	}

	/*
	 * 
	 * Re-enable the controls.
	 */
	private void restoreControls() {
		moreButton.setEnabled(true);
		albumButton.setEnabled(true);
		helpButton.setEnabled(true);
		// Flash is offered only on the back camera (id 0) and only when it supports torch mode,
		// matching setFlash.
		if (hasFlash && hasTorch && (cameraId == 0))
			flashButton.setEnabled(true);
		if (hasMultipleCameras)
			switchCameraButton.setEnabled(true);
	}

	/*
	 * 
	 * Remove the rotation sensor listener.
	 */
	final void unregisterSensor() {
		// Clean up the rotation sensor.
		if (sensorRegistered && (rotationSensor != null)) {
			// Cleared first so onSensorChanged stops adding samples even if unregistering fails.
			sensorRegistered = false;
			try {
				if (sensorManager != null)
					sensorManager.unregisterListener(this, rotationSensor);
			} catch (Exception ex) {
				try {
					ex.printStackTrace();
				} catch (Exception ex2) {
					ex2.printStackTrace();
				}
			}
			sensorManager = null;
			rotationSensor = null;
		}
	}

	/*
	 * 
	 * Clear the samples and register the rotation vector listener.
	 */
	void registerSensor() {
		// Each registration starts with an empty sample list.
		sensorSamples.clear();
		try {
			sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			if (sensorManager != null) {
				rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
				if (rotationSensor != null) {
					sensorManager.registerListener(this, rotationSensor,
							SensorManager.SENSOR_DELAY_GAME);
					sensorRegistered = true;
				}
			}
		} catch (Exception ex) {
			try {
				if (sensorManager != null) {
					sensorManager.unregisterListener(this, rotationSensor);
					sensorManager = null;
				}
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
			sensorRegistered = false;
		}
	}

	/*
	 * 
	 * Attach the frame callback and start auto focus.
	 */
	void startFrameCapture() {
		// Requires an open camera. Frames go to previewCallback through the buffer queued in
		// startCamera.
		camera.setPreviewCallbackWithBuffer(previewCallback);
		try {
			camera.autoFocus(autoFocusCallback);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * 
	 * Switches the help button off.
	 * 
	 * @see com.application.callbacks.Action#perform()
	 */
	@Override
	public final void perform() {
		helpButton.switchOff(false);
	}

	/*
	 * 
	 * Handle result from loading latest fotodanz link.
	 * 
	 * @see
	 * com.application.callbacks.ResultListener#onResult(int, java.lang.String)
	 */
	@Override
	public final void onResult(int code, String imageUrl) {
		switch (code) {
		case 12:
			// Launch browser to latest fotodanz.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Explicitly targets the stock browser component rather than letting the system
			// choose.
			intent.setComponent(new ComponentName("com.android.browser",
					"com.android.browser.BrowserActivity"));
			intent.setData(Uri.parse(imageUrl));
			startActivity(intent);
			break;
		case 13:
		// Codes 13, 8 and -1 all show a failure dialog; only the message differs.
		case 8:
		case -1:
			// Show message: get latest fotodanz page failed.
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setIcon(android.R.drawable.ic_dialog_alert);
			alert.setTitle("fotodanz");
			switch (code) {
			case -1:
				alert.setMessage("Connectivity error or no connectivity!");
				break;
			case 13:
				alert.setMessage("Get latest fotodanz page failed!");
				break;
			case 8:
				alert.setMessage("Connectivity error!");
			default:
				break;
			}

			alert.setPositiveButton("OK", null);
			alert.setCancelable(true);
			alert.create().show();
		default:
			break;
		}
	}

	/*
	 * 
	 * Set the flash mode if flash is supported.
	 * 
	 * @param on whether the flash is on or off.
	 */
	public final void setFlash(boolean on) {
		// Flash.
		if (hasFlash && hasTorch && flashOn && (cameraId == 0)) {
			Camera.Parameters params = camera.getParameters();
			if (on)
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
			else
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(params);
		}
	}

	/*
	 * 
	 * Not handled.
	 * 
	 * @see com.application.callbacks.Action#onRequestStarted(int)
	 */
	@Override
	public final void onRequestStarted(int id) {
	}

	/*
	 * Reserved.
	 * 
	 * @see
	 * android.hardware.SensorEventListener#onAccuracyChanged(android.hardware
	 * .Sensor, int)
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/*
	 * 
	 * Handle feedback when returning from other activities.
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request code 1 comes from startEditActivity; the recorded frames are no longer counted
		// after the edit screen returns.
		case (1): // Returned from the edit screen.
			frameCount = 0;
			break;
		default:
			break;
		}
	}

	/*
	 * 
	 * Button click handler routine.
	 * 
	 * @see com.application.callbacks.ButtonClickListener#onBtnClick(android.view
	 * .View)
	 */
	@Override
	public void onBtnClick(View v) {
		switch (v.getId()) {
		case R.id.Capture_Btn_LatestImage:
			latestImageLoader.requestLatestPhotoHtml();
			break;
		case R.id.Capture_Btn_OurImage:
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(AppConfig.staffPicksUrl));
			startActivity(intent);
			break;
		case R.id.Capture_Btn_Album:
			moreButton.toggle();
			Intent intent1 = new Intent();
			intent1.setClass(CaptureActivity.this, AlbumActivity.class);
			intent1.putExtra("ShowHelp", showHelpAlbum);
			startActivity(intent1);
			// The album help is shown only once per start with help.
			showHelpAlbum = false;
			break;
		case R.id.Capture_Btn_SwitchCamera:
			// Front/back camera toggle.
			if (cameraId == 0) {
				if (hasFlash && hasTorch) {
					flashButton.setEnabled(false);
					flashStateIcon.setVisibility(View.GONE);
				}
				cameraStateIcon.setVisibility(View.VISIBLE);
				cameraId = 1;
			} else {
				if (hasFlash && hasTorch) {
					flashButton.setEnabled(true);
					if (flashOn)
						flashStateIcon.setVisibility(View.VISIBLE);
				}
				cameraStateIcon.setVisibility(View.GONE);
				cameraId = 0;
			}
			// The camera is reopened so the new cameraId takes effect.
			stopCamera();
			startCamera();
			break;
		case R.id.Capture_Btn_Flash:
			// Invert on flash state.
			if (flashOn) {
				flashOn = false;
				flashStateIcon.setVisibility(View.GONE);
			} else {
				flashOn = true;
				flashStateIcon.setVisibility(View.VISIBLE);
			}
			break;
		default:
			break;
		}
	}

	/*
	 * 
	 * Set the layout and read the start options.
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);

		// Initialize the image manager.
		ImageManager.load();
		appContext = this;

		// Check for extras.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// A help request from the starting intent is consumed here and spread to the intro,
			// edit and album help flags.
			showHelpOnStart = bundle.getBoolean("ShowHelp");
			bundle.putBoolean("ShowHelp", false);
			this.getIntent().removeExtra("ShowHelp");
			showHelp = showHelpOnStart;
			showHelpAlbum = showHelpOnStart;
			bundle.clear();
		}

		// Temp files path.
		File tmpDir = new File(AppConfig.tempDir);
		tmpDir.mkdirs();

		// Initialize the display utilities.
		DisplayUtils.init();
	}

	/*
	 * 
	 * Destroy the views.
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Release the view resources.
		DisplayUtils.recycle(findViewById(android.R.id.content));

		// Release the sensor.
		unregisterSensor();
		if (liveView != null) {
			// removeOnGlobalLayoutListener exists only from API 16; older versions have the
			// deprecated name.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				liveView.getViewTreeObserver().removeGlobalOnLayoutListener(
						this);
			} else {
				liveView.getViewTreeObserver().removeOnGlobalLayoutListener(
						this);
			}
			liveView = null;
		}
		if (recordButton != null) {
			recordButton.release();
			recordButton = null;
		}
		if (albumButton != null) {
			albumButton.release();
			albumButton = null;
		}
		if (helpButton != null) {
			helpButton.release();
			helpButton = null;
		}
		if (latestButton != null)
			latestButton.release();
		latestButton = null;
		if (ourImageButton != null)
			ourImageButton.release();
		ourImageButton = null;
		if (flashButton != null)
			flashButton.release();
		flashButton = null;
		if (switchCameraButton != null)
			switchCameraButton.release();
		switchCameraButton = null;

		if (latestImageLoader != null)
			latestImageLoader.detachListener();
		latestImageLoader = null;

		if (gestureView != null) {
			gestureView.release();
			gestureView = null;
		}
		gestureHandler = null;

		overlayView = null;
		handler = null;

		sensorLock = null;
		helpOverlay = null;
		if (sensorSamples != null)
			sensorSamples.clear();
		sensorSamples = null;
		if (sensorTimer != null)
			sensorTimer.cancel();
		sensorTimer = null;
		initialSample = null;
		sensorManager = null;
		rotationSensor = null;

		cameraState = CS_DESTROYED; // Prevent pending callbacks from using
									// the released variables.

		super.onDestroy();
	}

	/*
	 * 
	 * Check the flash support, calculate the preview window position from the
	 * layout dimensions and lay out the overlay window.
	 * 
	 * @see android.view.ViewTreeObserver.OnGlobalLayoutListener#onGlobalLayout()
	 */
	@Override
	public void onGlobalLayout() {
		RelativeLayout.LayoutParams params;
		RelativeLayout layMain;

		// Runs once per onStart, and only after startCamera has chosen a preview size, since both
		// sizes are needed for the aspect math.
		if (!layoutDone && (previewWidth != 0) && (previewHeight != 0)) {
			if (camera != null) {
				List<String> flashModes = camera.getParameters()
						.getSupportedFlashModes();
				if (flashModes != null) {
					hasFlash = true;
					if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
						hasTorch = true;
					else
						hasTorch = false;
				} else {
					hasFlash = false;
					hasTorch = false;
				}
				if (hasFlash && hasTorch)
					flashButton.setVisibility(View.VISIBLE);
				else
					flashButton.setVisibility(View.GONE);
			}

			// Center the live view and the overlay.
			layMain = (RelativeLayout) findViewById(R.id.Capture_MiddleArea_Layout);

			final int drawableWidth = layMain.getWidth();
			final int drawableHeight = layMain.getHeight();
			int newWidth;
			int newHeight;

			// Fits the preview into the layout while keeping its aspect ratio, rounding down to
			// even values with the 0xFFFFFE mask. Example: preview 720x960 in 1080x1200: 960*1080
			// >= 720*1200, so newWidth = 1200*720/960 = 900, newHeight = 1200, margins 90 left and
			// right and 0 top and bottom.
			if ((previewHeight * drawableWidth) >= (previewWidth * drawableHeight)) {
				newWidth = (drawableHeight * previewWidth / previewHeight) & 0xFFFFFE; // even
				newHeight = (newWidth * previewHeight / previewWidth) & 0xFFFFFE; // even
			} else {
				newWidth = drawableWidth;
				newHeight = (newWidth * previewHeight / previewWidth) & 0xFFFFFE; // even
				newWidth = (newHeight * previewWidth / previewHeight) & 0xFFFFFE; // even
			}

			// setMargins takes left, top, right, bottom.
			final int marginLeft = (drawableWidth - newWidth) / 2;
			final int marginTop = (drawableHeight - newHeight) / 2;
			final int marginRight = drawableWidth - newWidth - marginLeft;
			final int marginBottom = drawableHeight - newHeight - marginTop;

			params = (RelativeLayout.LayoutParams) liveView.getLayoutParams();
			params.setMargins(marginLeft, marginTop, marginRight, marginBottom);
			liveView.setLayoutParams(params);
			overlayView.setLayoutParams(params);
			// Layout the on screen capture frame overlay.
			overlayView.layoutFrame();
			// Toasts appear 20 dp below the top of the visible preview; until this runs
			// toastOffsetY is 0.
			toastOffsetY = findViewById(R.id.Capture_MiddleArea_Layout).getTop() + marginTop + DisplayUtils.dpToPx(20, this);
			surfaceHolder = liveView.getHolder();
			// The surface callback is attached only after layout, so surfaceChanged always sees a
			// chosen preview size.
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS); 

			layoutDone = true;
		}
	}

	/*
	 * 
	 * Release camera when left session.
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// The camera is released on every pause so other apps can use it; onResume reopens it.
		stopCamera();
		cameraState = CS_STOPPED;
		super.onPause();
	}

	/*
	 * 
	 * Get the camera back when resuming.
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		cameraState = CS_RESUMED;
		startCamera();
		if (flashOn)
			flashStateIcon.setVisibility(View.VISIBLE);
	}

	/*
	 * 
	 * Rotation vector data listener.
	 * 
	 * @see
	 * android.hardware.SensorEventListener#onSensorChanged(android.hardware
	 * .SensorEvent)
	 */
	@Override
	public void onSensorChanged(SensorEvent e) {
		// Acquire the sensor events.
		if (sensorRegistered && (e.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR)) {
			// Lock the sample list before adding to it.
			synchronized (sensorLock) {
				if (sensorSamples != null)
					sensorSamples.add(new OrientationSample(e.values[0],
							e.values[1], e.values[2]));
			}
		}
	}

	/*
	 * 
	 * Get button references, set callbacks and initialize capture screen.
	 * 
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Get the screen density in dpi.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int density = metrics.densityDpi;

		// Forces onGlobalLayout to size the preview again after each start.
		layoutDone = false;
		liveView = (SurfaceView) findViewById(R.id.Capture_LiveView_SurfaceView);
		liveView.getViewTreeObserver().addOnGlobalLayoutListener(this);

		// Overlay view.
		RelativeLayout layMain = (RelativeLayout) findViewById(R.id.Capture_MiddleArea_Layout);
		layMain.removeView(overlayView);
		overlayView = new CropFrameView(this, density);
		layMain.addView(overlayView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// Menu buttons.
		albumButton = (PushButton) findViewById(R.id.Capture_Btn_Album);
		albumButton.setImages(R.drawable.album_btn_up, R.drawable.album_btn_dn,
				R.drawable.album_btn_gray);
		albumButton.setListener(this);
		helpButton = (SwitchButton) findViewById(R.id.Capture_Btn_Help);
		helpButton.setImages(R.drawable.help_btn_up, R.drawable.help_btn_dn,
				R.drawable.help_btn_gray);
		helpButton.setListener(this);
		moreButton = (SwitchButton) findViewById(R.id.Capture_Btn_More);
		moreButton.setImages(R.drawable.more_btn_up, R.drawable.more_btn_dn,
				R.drawable.more_btn_gray);
		moreButton.setListener(this);
		timingButton = (ImageButton) findViewById(R.id.Capture_Btn_Timing);
		timingButton.setOnTouchListener(this);
		latestButton = (PushButton) findViewById(R.id.Capture_Btn_LatestImage);
		latestButton.setImages(R.drawable.latest_fotodanz_btn_up,
				R.drawable.latest_fotodanz_btn_dn);
		// The latest fotodanz button is hidden.
		latestButton.setListener(this);
		latestButton.setVisibility(View.GONE);

		ourImageButton = (PushButton) findViewById(R.id.Capture_Btn_OurImage);
		ourImageButton.setImages(R.drawable.our_fotodanz_btn_up,
				R.drawable.our_fotodanz_btn_dn);
		ourImageButton.setListener(this);

		// Overlay buttons.
		flashButton = (PushButton) findViewById(R.id.Capture_Btn_Flash);
		flashButton.setImages(R.drawable.flash_btn_up, R.drawable.flash_btn_dn,
				R.drawable.flash_btn_gray);
		flashButton.setListener(this);
		switchCameraButton = (PushButton) findViewById(R.id.Capture_Btn_SwitchCamera);
		switchCameraButton.setImages(R.drawable.switch_camera_btn_up,
				R.drawable.switch_camera_btn_dn,
				R.drawable.switch_camera_btn_gray);
		switchCameraButton.setListener(this);

		cameraStateIcon = (ImageView) findViewById(R.id.Capture_Img_CameraState);
		cameraStateIcon.setVisibility(View.GONE);
		flashStateIcon = (ImageView) findViewById(R.id.Capture_Img_FlashState);
		flashStateIcon.setVisibility(View.GONE);
		cameraId = 0;

		// Camera.getNumberOfCameras exists only after FROYO; older devices are treated as having
		// one camera.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			if (Camera.getNumberOfCameras() > 1) {
				hasMultipleCameras = true;
				switchCameraButton.setVisibility(View.VISIBLE);
			} else {
				hasMultipleCameras = false;
				switchCameraButton.setVisibility(View.GONE);
			}
		} else {
			hasMultipleCameras = false;
			switchCameraButton.setVisibility(View.GONE);
		}

		recordButton = (SwitchButton) findViewById(R.id.Capture_Btn_Record);
		recordButton.setImages(R.drawable.capture_btn_up, R.drawable.capture_btn_dn);
		recordButton.setListener(this);
		recordTimeMs = 3000;
		recordChronometer = (Chronometer) findViewById(R.id.record_chronometer);
		recordChronometer.setVisibility(View.INVISIBLE);
	    recordChronometer.bringToFront();

		gestureHandler = new CaptureGestureListener(this);
		gestureView = (GestureListenerView) findViewById(R.id.Capture_View_GestureListener);
		gestureView.disable();

		gestureView.setGestureListener(gestureHandler);

		// Latest fotodanz loader.
		latestImageLoader = new PhotoShareClient();
		latestImageLoader.attachListener(this);

		// More window default: hidden.
		findViewById(R.id.Capture_More_Layout_Main).setVisibility(View.INVISIBLE);

		// Public synch objects.
		recording = new AtomicBoolean();
		captureCancelled = new AtomicBoolean();

		handler = new Handler();

		// Help window.
		helpOverlay = new HelpPopup();
		helpOverlay.setCallback(this);

		// Private sync objects and variables.
		sensorLock = new Object();
		sensorSamples = new ArrayList<OrientationSample>();

		// onStart always runs before onResume, so these objects exist before startCamera and the
		// sensor code use them.
		initialSample = new OrientationSample();

		cameraState = CS_OPENED;
		frameCount = 0;

		restoreControls();
	}

	/*
	 * 
	 * Reset internal state.
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		// Reset camera.
		cameraState = CS_RESTARTED;
		unregisterSensor();
		super.onStop();
	}

	/*
	 * Record state toggle off.
	 * 
	 * @see
	 * com.application.callbacks.ToggleListener#onToggleOff(android.view.View)
	 */
	@Override
	public void onToggleOff(View v) {
		switch (v.getId()) {
		
		case R.id.Capture_Btn_Record:
			// Record button: stop recording.
			recording.set(false);
			captureCancelled.set(true);
			// Disable on screen gestures.
			gestureView.disable();
			// Both tasks are single-use; resetRecordingState creates new ones before the next
			// recording.
			frameTask.cancel(); // Cancel the recording tasks.
			recordStopTask.cancel();
			recordChronometer.stop();
			
			// At least 5 frames are needed for processing; shorter recordings are discarded and
			// the screen returns to idle.
			if (frameCount > 4) {
				// Process only if at least 5 frames available. User may have
				// stopped recording early.
				ImageManager.endAddFrames(frameCount);
				frameCount--;
				savedFrames--;
				// Stop the preview.
				if (camera != null) {
					// Stops frame delivery so the buffer is not refilled while CaptureProcessTask
					// works on the frames.
					camera.setPreviewCallback(null);
					camera.stopPreview();
				}
				// Start processing of the recorded frames.
				new CaptureProcessTask(this).execute("");
			} else {
				recordChronometer.setVisibility(View.INVISIBLE);
				// Too early, not enough photos taken.			
				resetRecordingState();
				restoreControls();
			}
			new Handler().postDelayed(new FlashOffRunnable(this), 300);
			break;
		case R.id.Capture_Btn_More:
			findViewById(R.id.Capture_More_Layout_Main).setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
	}

	/*
	 * Record state toggle on.
	 * 
	 * @see
	 * com.application.callbacks.ToggleListener#onToggleOn(android.view.View)
	 */
	@Override
	public void onToggleOn(View v) {
		switch (v.getId()) {
		case R.id.Capture_Btn_Record:
			// Record button: start recording.
			moreButton.switchOff(false);
			disableControls(false);
			captureCancelled.set(false);
			// Enable gestures.
			gestureView.enable();
			try {
				// Capture starts after 1 s. Scheduling throws IllegalStateException if the
				// task was already scheduled or the timer was cancelled; it is only logged.
				recordTimer.schedule(captureStartTask, 1000);
			} catch (IllegalStateException ex) {
				Log.e("CaptureActivity", ex.getMessage());
			}
			Toast holdSteadyToast = Toast.makeText(getApplicationContext(),
					"Hold camera steady!", Toast.LENGTH_SHORT);
			holdSteadyToast.setGravity(Gravity.TOP, 0, toastOffsetY);
			holdSteadyToast.show();
			
		
			break;
			
		case R.id.Capture_Btn_More:
			// More button: open layout.
			Toast toast = Toast.makeText(getApplicationContext(),
					"Record time set to " + recordTimeMs / 1000 + " seconds",
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, toastOffsetY);
			toast.show();
			switch (recordTimeMs) {
			case 3000:
				timingButton.setImageBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.time_3s_btn_dn));
				break;
			case 5000:
				timingButton.setImageBitmap(BitmapFactory.decodeResource(getResources(),
						R.drawable.time_5s_btn_dn));
				break;
			}
			findViewById(R.id.Capture_More_Layout_Main).setVisibility(
					View.VISIBLE);
			break;
			
		case R.id.Capture_Btn_Help:
			// Help button: show the help image.
			helpOverlay.show(this, R.drawable.help_capture, 0);
			break;
			
		default:
			break;
		}
	}

	/*
	 * 
	 * Time editing: a touch on the timing button changes the record time.
	 * 
	 * @see android.view.View.OnTouchListener#onTouch(android.view.View,
	 * android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		boolean result = false;
		switch (ev.getAction()) {
		// Only ACTION_DOWN toggles the time. Returning true there claims the gesture, and the rest
		// of it returns false.
		case MotionEvent.ACTION_DOWN:
			switch (v.getId()) {
			case R.id.Capture_Btn_Timing:
				toggleRecordTime();
				break;
			default:
				break;
			}
			result = true;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	/*
	 * Touch events are not handled.
	 * 
	 * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	/*
	 * 
	 * Video frame view.
	 * 
	 * @see
	 * android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder
	 * , int, int, int)
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (camera != null) {
			// Stop preview before making changes.
			try {
				if (previewRunning) {
					camera.stopPreview();
					previewRunning = false;
				}
			} catch (Exception e) {
				// Do nothing if there is no preview yet or the preview quit.
			}

			// Recover the preview settings for video stream.
			Camera.Parameters parameters = camera.getParameters();
			try {
				// Set preview size.
				parameters.setPreviewSize(previewHeight, previewWidth);
				camera.setParameters(parameters);
			} catch (Exception e) {
				Log.e("CaptureActivity", e.getMessage());
			}
			try {
				// Restart the preview.
				camera.startPreview();
				// Start failures are ignored and previewRunning is left unchanged.
				previewRunning = true;
			} catch (Exception ex) {
			}
		}
	}

	/*
	 * 
	 * Attach the preview display and show the introduction help if requested.
	 * 
	 * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.
	 * SurfaceHolder)
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (camera != null) {
				camera.setPreviewDisplay(holder);
			}
			
		} catch (IOException exception) {
		}

		// The intro help is shown only on the first surface creation after a start with help.
		if (showHelpOnStart) {
			// Show intro photo.
			helpOverlay.show(this, R.drawable.help_introduction, -10);
			showHelpOnStart = false;
		}
	}

	/*
	 * 
	 * Stop the preview when the surface goes away.
	 * 
	 * @see
	 * android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder
	 * )
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if ((camera != null) && previewRunning) {
			camera.stopPreview();
			previewRunning = false;
		}
	}
}
