/*
 * Lets the user choose a reference frame and draw selection regions over captured frames, then
 * passes them to the preview screen. Pixels for the shown frame are copied from ImageManager into
 * a FrameMetrics buffer that onStart builds and onStop drops, and the first layout pass starts
 * AntiShakeTask. A Timer started in onPrimary steps through the frames until onSecondary cancels
 * it. OK starts PreviewActivity with request code 2, sending one pair of point arrays per region
 * and adding a full-frame rectangle when none were drawn. A result of 1 from it finishes this
 * screen too, and a receiver is registered for a local "FinishEditActivity" broadcast.
 */
package com.application.fotodanz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.application.callbacks.Action;
import com.application.callbacks.ButtonClickListener;
import com.application.callbacks.PairListener;
import com.application.callbacks.ToggleListener;
import com.application.common.DisplayUtils;
import com.application.common.FrameMetrics;
import com.application.common.HelpPopup;
import com.application.common.ImageManager;
import com.application.widgets.PushButton;
import com.application.widgets.SwitchButton;

import java.util.ArrayList;
import java.util.Timer;

public class EditActivity extends Activity implements 
	ViewTreeObserver.OnGlobalLayoutListener,
	ButtonClickListener,
	Action,
	PairListener,
	ToggleListener
{	
	EditView editView;
	
	/**
	 * Built in onStart with width * height samples and set to null in onStop, so it is rebuilt
	 * each time the screen comes back.
	 */
	FrameMetrics frameBuffer = null;	
	int frameCount;
	private int frameWidth;
	private int frameHeight;
	private int frameDelay;
	
	/**
	 * Index of the frame shown; it is sent to the preview as RefFrameIndex.
	 */
	int currentIndex;
	
	private PushButton okButton;	
	private PushButton captureButton;
	private SwitchButton helpButton;
	private HelpPopup helpManager;
	
	TextView frameLabel;
	
	Handler handler;
	private Timer timer;
	private EditTimerTask timerTask;
	
	ProgressDialog progressDialog;
	
	private boolean fullFrameSelected = false;
	private boolean showHelp = false;
	/**
	 * Forwarded to the preview once as ShowHelp, then cleared so it is not sent again.
	 */
	private boolean helpPending = false;
	
	private boolean initialized = false;
	
	/**
	 * Screen distance to the drawing area plus 20 dp, recomputed on every layout pass.
	 */
	int topOffset = 0;
	private boolean layoutReady = false;

	/**
	 * Both flags come from the intent, and the progress dialog appears only when both are true.
	 */
	boolean antishakeRequired = true;
	
	boolean brightnessOk = true;
	boolean pendingFlag = false;
	
	// Replaces any open progress dialog; shows a new one only when anti-shake will run
	void showAntiShakeProgress()
	{
		// Any earlier dialog is dismissed first, so at most one is open.
		if( progressDialog != null )
			progressDialog.dismiss();
		
		if( antishakeRequired && brightnessOk )
		{
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setMessage("Applying anti-shake...");
			progressDialog.show();
		}
	}
	
	// Steps to the next or previous frame, wrapping around at both ends
	void showNextFrame()
	{
		// Direction 0 steps forward. With frameCount 4, index 3 wraps forward to 0, and going back
		// from 0 gives 3.
		if( editView.getDirection() == 0 )
		{
			currentIndex++;
			if( currentIndex == frameCount )
				currentIndex = 0;
		}
		else
		{
			currentIndex--;
			if( currentIndex < 0 )
				currentIndex = frameCount - 1;
		}
		
		// Makes this frame the reference in ImageManager and copies its pixels into the shared
		// buffer.
		ImageManager.setRefFrame(currentIndex);
		ImageManager.getDisplayBuffer(currentIndex, frameBuffer.samples);
		editView.setImageSource(frameBuffer);
		frameLabel.setText(String.format("%d/%d", (currentIndex+1), frameCount) );
	}
	
	void exitEditing()
	{
		// Calls the base back handling directly, skipping the confirmation dialog in
		// onBackPressed.
		super.onBackPressed();
	}
	
	@Override
	public final void perform()
	{
		helpButton.switchOff(false);
	}
	
	@Override
	public final void onPrimary()
	{
		// A cancelled Timer cannot be reused, so each call makes a new one; the first tick comes
		// after 500 ms, then one every 500 ms.
		timer = new Timer();
		timerTask = new EditTimerTask(this);
		timer.scheduleAtFixedRate(timerTask, 500, 500);	
		frameLabel.setText(String.format("%d/%d", (currentIndex+1), frameCount) );
		frameLabel.setVisibility(View.VISIBLE);
	}

	@Override
	public final void onSecondary()
	{
		// Cancels and drops the timer; onPrimary makes a new one the next time.
		this.timer.cancel();
		this.timer.purge();
		this.timer = null;
		this.timerTask = null;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request 2 is the preview screen; its result 1 is passed up to this activity's caller.
		switch( requestCode )
		{
			case 2:
			{
				switch( resultCode )
				{
					case 1:
						setResult(1);
						finish();	
						break;
				}
			}
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit);

		editView = (EditView)findViewById(R.id.Edit_SelectRegion_FrameView);
		editView.setListener(this);
		editView.bringToFront();
		
		okButton = (PushButton) findViewById(R.id.Edit_Btn_OK);
		okButton.setImages(R.drawable.save_btn_up, R.drawable.save_btn_dn);
		okButton.setListener(this);
		okButton.setEnabled(false);
		
		captureButton = (PushButton) findViewById(R.id.Edit_Btn_Capture);
		captureButton.setImages(R.drawable.camera_btn_up, R.drawable.camera_btn_dn);
		captureButton.setListener(this);
		
		helpButton = (SwitchButton) findViewById(R.id.Edit_Btn_Help);
		helpButton.setImages(R.drawable.help_btn_up,R.drawable.help_btn_dn);
		helpButton.setListener(this);
		ViewTreeObserver vto = helpButton.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(this);
		
		frameLabel = (TextView)findViewById(R.id.Edit_FrameNo_TextView);

		Bundle extras = getIntent().getExtras();
		if( extras != null )
		{
			frameCount = extras.getInt("FrameCount", 0);
			// Without a value in the extras, the frame delay defaults to 66.
			frameDelay = extras.getInt("FrameDelay", 66);
			showHelp = extras.getBoolean("ShowHelp", false);
			extras.putBoolean("ShowHelp", false);
			// Taking the key off the activity's own intent keeps a recreated activity from opening
			// help again.
			this.getIntent().removeExtra("ShowHelp");
			helpPending = showHelp;			
			antishakeRequired = extras.getBoolean("AntishakeRequired", true);
			brightnessOk = extras.getBoolean("FrameBrightnessOK", true);
			extras.clear();
		}		
		
		helpManager = new HelpPopup();
		helpManager.setCallback(this);
		
		currentIndex = 0;
		handler = new Handler();
		timerTask = new EditTimerTask(this);
		
		LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, new IntentFilter("FinishEditActivity") );
	}

	@Override
	public void onDestroy()
	{		
		if( editView != null )
		{
			editView.release();
			editView = null;
		}
		
		if( helpButton != null )
		{
			helpButton.release();
			helpButton = null;
		}
		
		captureButton.release();
		captureButton = null;
		
		if( okButton != null )
		{
			okButton.release();
			okButton = null;
		}
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
		super.onDestroy();
	}
		
	@Override
	public void onGlobalLayout()
	{
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.Edit_SelectRegion_Layout);
		int layoutMargin = editView.getTop();
		layoutMargin += layout.getTop();		
		topOffset = layoutMargin + DisplayUtils.dpToPx(20, this);
		// Help, the first image and anti-shake are started only on the first layout pass.
		if( !initialized )
		{
			initialized = true;
			
			if( showHelp )
			{
				helpButton.switchOn( false );				
				showHelp = false;
			}
			
			editView.setImageSource( frameBuffer );
			
			new AntiShakeTask(this).execute();
		}
		layoutReady = true;
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		
		if(frameBuffer == null)
		{
			int[] imgSize = new int[4];
			// Entries 2 and 3 of the display properties give the frame width and height.
			ImageManager.getDisplayProperties(imgSize);
			frameBuffer = new FrameMetrics();
			frameBuffer.x = 0;
			frameBuffer.y = 0;
			frameBuffer.width = imgSize[2];
			frameBuffer.height = imgSize[3];
			frameBuffer.samples = new int[frameBuffer.width * frameBuffer.height];
		}
		
		frameWidth = frameBuffer.width;
		frameHeight = frameBuffer.height;						

		ImageManager.getDisplayBuffer(currentIndex, frameBuffer.samples);
		editView.setImageSource(frameBuffer);
		// Strokes are cleared on return from the preview when the last OK used the full-frame
		// selection.
		if(fullFrameSelected)
		{
			editView.clearStrokes();
			fullFrameSelected = false;
		}
		// OK disables itself when pressed, so it is enabled again here.
		okButton.setEnabled(true);
	}
	@Override
	public void onStop()
	{
		super.onStop();

		// The view's image is released before the buffer it shows is dropped.
		editView.releaseImage();
		frameBuffer = null;
	}
	
	/////////////////////////
	// Button Management
	/////////////////////////
	
	@Override
	public void onToggleOff(View v)
	{
		
	}

	@Override
	public void onToggleOn(View v)
	{
		switch( v.getId() )
		{
		case R.id.Edit_Btn_Help:
			helpManager.show(this, R.drawable.help_edit, 0 );
			break;
		}
	}

	@Override
	public void onBackPressed()
	{
		// Leaving needs a confirmation; "no" just closes the dialog.
		new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage("Abort your edits and return to Capture Mode?")
        .setTitle("fotodanz")
        .setPositiveButton(R.string.alert_dialog_yes, new DialogClickListener(this))
        .setNegativeButton(R.string.alert_dialog_no, null)
        .setCancelable(true)
        .create().show();
	}
	
	@Override
	public void onBtnClick(View v)
	{
		switch( v.getId() )
		{
			case R.id.Edit_Btn_Capture:
				setResult(RESULT_CANCELED);
				finish();
				break;
					
			case R.id.Edit_Btn_OK:
			{
				// Disabled so that repeated taps cannot start the preview twice; onStart enables
				// it again.
				v.setEnabled(false);
								
				short[] tempX = null, tempY = null;
				int areaCount;
				areaCount = editView.getStrokeCount();
				ArrayList<short[]>xPoints = editView.getXPointLists();
				ArrayList<short[]>yPoints = editView.getYPointLists();
				
				// Add FullFrame as selection 0
				if( areaCount == 0 )
				{
					// The frame outline, one pixel in from each edge and closed by repeating the
					// start point. Width 320 and height 240 give (1,1), (319,1), (319,239),
					// (1,239), (1,1).
					tempX = new short[5];
					tempY = new short[5];
					tempX[0] = (short) 1;
					tempY[0] = (short) 1;
					tempX[1] = (short) (frameBuffer.width-1);
					tempY[1] = (short) 1;
					tempX[2] = (short) (frameBuffer.width-1);
					tempY[2] = (short) (frameBuffer.height-1);
					tempX[3] = (short) 1;
					tempY[3] = (short) (frameBuffer.height-1);
					tempX[4] = (short) 1;
					tempY[4] = (short) 1;
					xPoints.add(tempX);
					yPoints.add(tempY);
					++areaCount;

					fullFrameSelected = true;
				}
				
				else
				{
					fullFrameSelected = false;
				}

				Intent intent = new Intent();
				intent.setClass(this, PreviewActivity.class);
				intent.putExtra("FrameCount", frameCount);
				intent.putExtra("FrameWidth", frameBuffer.width);
				intent.putExtra("FrameHeight", frameBuffer.height);
				intent.putExtra("FrameDelay", frameDelay);
				intent.putExtra("RefFrameIndex", currentIndex);
				intent.putExtra("SelectionAreasCount", areaCount);
				// Each region gets its own key suffix: two areas give SelectionPointsX_0,
				// SelectionPointsX_1 and the matching Y keys.
				for(int s = 0; s < areaCount; ++s)
				{
					tempX = xPoints.get(s);
					tempY = yPoints.get(s);
					intent.putExtra("SelectionPointsX_" + s, tempX );
					intent.putExtra("SelectionPointsY_" + s, tempY );
				}
				
				intent.putExtra("FullFrame", fullFrameSelected ? 1 : 0 );
				intent.putExtra("ShowHelp", helpPending);
				// Request code 2 is the value that onActivityResult checks.
				startActivityForResult(intent, 2);
				helpPending = false;
				
				break;
			}
		}
		
	}
	
	
	/**
	 * Built with a reference to this activity and registered in onCreate, unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver	finishReceiver	= new FinishReceiver(this);
	

}
