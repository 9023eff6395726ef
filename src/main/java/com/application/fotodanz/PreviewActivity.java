/*
 * Shows an animated preview of a captured frame sequence and lets the user pick a colour filter,
 * choose a loop mode, buy premium filters, and then save or discard the result. onCreate reads the
 * frame geometry and selection areas from the intent extras and sets up the buttons, the gallery
 * and three wheels. The first onGlobalLayout builds a background bitmap from the ImageManager
 * display buffer and starts AnimationTask. Gallery picks go through applyFilter to
 * PreviewLoadTask, and wheel picks go through onScrollingFinished to FilterPreviewTask. The wheels
 * use committed/target atomic pairs and the applyRunning/applyPending flags. Saving checks
 * ownership of the committed premium filter; an unowned filter opens PurchaseActivity with request
 * code 4, and onActivityResult handles the outcome.
 */
package com.application.fotodanz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.application.callbacks.ButtonClickListener;
import com.application.callbacks.Action;
import com.application.callbacks.PairListener;
import com.application.callbacks.Refresher;
import com.application.callbacks.ToggleListener;
import com.application.common.AppConfig;
import com.application.common.DisplayUtils;
import com.application.common.FilterOptionsView;
import com.application.common.HelpPopup;
import com.application.common.ImageManager;
import com.application.common.PlaybackMode;
import com.application.common.PurchaseActivity;
import com.application.widgets.AnimationPlayer;
import com.application.widgets.FilterGallery;
import com.application.widgets.PushButton;
import com.application.widgets.SwitchButton;
import com.application.widgets.TriToggleButton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;

public class PreviewActivity extends Activity implements View.OnClickListener, View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener, AdapterView.OnItemClickListener, ButtonClickListener, Refresher, Action, PairListener, ToggleListener, OnWheelScrollListener {
	/**
	 * Set when the save button is pressed; cleared in onActivityResult and through clearSaving.
	 */
	boolean						 saving							  = false;
	private int					 frameCount;	// Number of frames
	private int 				 frameWidth;
	private int					 frameHeight;
	int							 frameDelay;	// Animation timing
	/**
	 * Frame whose display buffer becomes the player background in onGlobalLayout.
	 */
	int							 refFrameIndex					  = 0;	// Reference frame index
	boolean						 stateFlag						  = false;
	boolean						 isTablet;
	/**
	 * Checked by onItemClick; cleared through unlockInput.
	 */
	boolean 					 inputLocked					  = false;	// Prevents input during some UI blocking events 
	boolean						 fullFrame						  = false;	// Full size or cropped
	/**
	 * Indexed by effect id. onCreate marks ids 0–7 owned and 8–15 unowned, then loadPurchases may
	 * unlock 8–14. Save and purchase checks index it with committedPremiumFilterAtomic.
	 */
	boolean[]					 ownedFilters 					  = new boolean[16];
	boolean 					 playing						  = false;
	private boolean				 purchaseRequested;	// User purchase request flag
	/**
	 * Indexed by effect id. Each entry is persisted under the key "<filterNames entry> effect".
	 */
	int[]						 filterEffects					  = new int[16];	// Saved filter settings
	/**
	 * Indexed by effect id, persisted under "<filterNames entry> mode"; most entries default to 2.
	 */
	int[]						 filterModes					  = new int[16];	// Saved filter settings
	boolean						 applying						  = false;
	private boolean				 leaving						  = false;
	private boolean				 layoutReady;
	boolean						 loopReady						  = false;
	PlaybackMode				 playbackMode;
	private boolean				 showHelp						  = false;
	private HelpPopup  			 helpPopup;
	boolean					  	 helpPending					  = false;
	FilterOptionsView			 filterOptionsView;
	private PreviewGalleryAdapter filterAdapter;
	private SwitchButton		 helpButton;
	private SwitchButton		 moreButton;
	PushButton					 saveButton;
	PushButton					 cancelButton;
	private SwitchButton		 inAppButton;		// User in-app purchase button
	PushButton					 settingsButton;
	TriToggleButton				 loopToggleButton;	// Loop mode toggle
	FilterGallery				 filterGallery;		// Filter selector
	/**
	 * Created in onCreate and set to null in onDestroy, so lifecycle callbacks test it for null
	 * first.
	 */
	AnimationPlayer				 animationPlayer;
	/**
	 * Maps a filter index, as returned by toFilterIndex, to its effect id. The default index 2
	 * gives effect 0.
	 */
	private final Integer[]		 filterEffectOrder = { 4, 1, 0, 3, 2, 7, 8, 9, 10, 11, 12, 13, 15, 14 };
	/**
	 * Indexed by effect id. Builds the preference keys and the settings dialog title, so renaming
	 * an entry orphans its saved settings.
	 */
	final String[]				 filterNames 	   = { "Black and White", "Warm", "Normal", "Cool", "Sepia", "Saturation", "Tone S-Curve", "Vintage", "Soft", "Focus", "Vignette", "Sobel", "HDR", "Cartoon", "Orton", "Old Film" };
	private final Integer[]		 emptyCounts       = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	/**
	 * Drawable shown for each gallery position when it is not selected; positions 0 and 7 hold
	 * label images rather than filters.
	 */
	final Integer[]				 upIcons           = new Integer[] { R.drawable.filter_label_standard, R.drawable.filter_sepia_up, R.drawable.filter_bw_up, R.drawable.filter_normal_up, R.drawable.filter_cool_up, R.drawable.filter_warm_up, R.drawable.filter_warm_up,
							   							   			   R.drawable.filter_label_premium, R.drawable.filter_soft_up, R.drawable.filter_focus_up, R.drawable.filter_vignette_up, R.drawable.filter_sobel_up, R.drawable.filter_hdr_up };
	/**
	 * Drawable shown for each gallery position when selected; same layout as upIcons.
	 */
	final Integer[]				 downIcons         = new Integer[] { R.drawable.filter_label_standard, R.drawable.filter_sepia_dn, R.drawable.filter_bw_dn, R.drawable.filter_normal_dn, R.drawable.filter_cool_dn, R.drawable.filter_warm_dn, R.drawable.filter_warm_dn,
															   		   R.drawable.filter_label_premium, R.drawable.filter_soft_dn, R.drawable.filter_focus_dn, R.drawable.filter_vignette_dn, R.drawable.filter_sobel_dn, R.drawable.filter_hdr_dn };
	/**
	 * Filter index, not gallery position; convert with toGalleryPosition. Starts at 2, which
	 * filterEffectOrder maps to effect 0.
	 */
	int							 selectedFilterIndex;
	int							 selectionAreasCount;	// Number of selection areas
	ArrayList					 selectionPointsX;	// Selection areas
	ArrayList					 selectionPointsY;	// Selection areas
	boolean						 unpurchased;
	private View				 wheelsPanel;
	/**
	 * Effect ids in regular-wheel order. onScrollingFinished maps a wheel item to an id here, and
	 * resetWheels maps an id back with indexOf. Id 0 sits at item 2.
	 */
	private final Integer[]		 regularFilterIds  = { 4, 1, 0, 3, 2, 7 };
	final String[]				 regularFilterNames = { "Sepia", "B&W", "Normal", "Cool", "Warm", "Vintage" };
	final Integer[]				 regularFilterIcons = { R.drawable.filter_sepia, R.drawable.filter_bw, R.drawable.filter_normal, R.drawable.filter_cool, R.drawable.filter_warm, R.drawable.filter_warm };
	private WheelView			 regularFilterWheel;
	/**
	 * Effect ids in premium-wheel order. Id 0 at item 3 (the "---" entry) means no premium filter;
	 * the mode wheel then drives committedModeAtomic instead of selectedModeAtomic.
	 */
	private final Integer[]		 premiumFilterIds   = { 8, 9, 12, 0, 11, 10, 13, 14 };
	final String[]				 premiumFilterNames = { "Soft", "Focus", "HDR", "---", "Sobel", "Vignette", "Cartoon", "OldFilm" };
	final Integer[]				 premiumFilterIcons = { R.drawable.filter_soft, R.drawable.filter_focus, R.drawable.filter_hdr, R.drawable.filter_normal, R.drawable.filter_sobel, R.drawable.filter_vignette, R.drawable.filter_sobel, R.drawable.filter_normal };
	private WheelView			 premiumFilterWheel;
	/**
	 * Mode ids in mode-wheel order. Mode 2 is the "---" entry and the starting value.
	 */
	private final Integer[]		 filterModeIds 	  = { 0, 1, 2, 3 };
	String[]					 filterModeNames  = { "Lower", "Low", "---", "High" };
	private WheelView			 filterModeWheel;
	/**
	 * True from lockWheels until onScrollingFinished; while set, the key handlers consume all key
	 * events.
	 */
	private AtomicBoolean		 wheelBusy;
	/**
	 * True while a FilterPreviewTask started by onScrollingFinished is running; a wheel change
	 * during that time only sets applyPending.
	 */
	AtomicBoolean				 applyRunning;
	AtomicBoolean				 applyPending;
	private boolean				 filterChanged;
	AtomicBoolean				 settingsDirty;
	/**
	 * Static, so it outlives a single activity instance; set through markInitialized.
	 */
	static boolean				 sInitialized 	  = false;
	/**
	 * Effect id of the filter picked in the gallery, taken from filterEffectOrder in applyFilter.
	 * showFilterSettings uses it to index the saved settings.
	 */
	int							 filterEffectId;
	Context						 context;
	Object						 lock;
	Toast						 toast;
	int 						 toastYOffset;
	String						 fileName;
	/**
	 * Last value picked on the regular wheel. The plain int committedRegularFilter is the accepted
	 * value that resetWheels restores and onTouch compares against.
	 */
	AtomicInteger				 committedRegularFilterAtomic;
	/**
	 * Value last handed to FilterPreviewTask. A new wheel value that equals it starts no task.
	 */
	AtomicInteger				 regularFilterTarget;
	int							 committedRegularFilter;
	AtomicInteger				 committedPremiumFilterAtomic;
	AtomicInteger				 premiumFilterTarget;
	int							 committedPremiumFilter;
	/**
	 * Mode picked while no premium filter is selected; selectedModeAtomic holds the mode picked
	 * while a premium filter is selected. Each has its own target and plain copy.
	 */
	AtomicInteger				 committedModeAtomic;
	AtomicInteger				 selectedModeAtomic;
	AtomicInteger				 modeTarget;
	AtomicInteger				 selectedModeTarget;
	int 						 committedModeValue;
	int 						 selectedModeValue;
	
	/**
	 * Maps a gallery position to a filter index by skipping the leading label. Positions below 6
	 * lose one slot and later positions lose two; position 3 gives 2 and position 8 gives 6.
	 */
	private static int toFilterIndex(int position) {
		return position < 6 ? position - 1 : position - 2;
	}
	
	/**
	 * Inverse of toFilterIndex for indexes that have a position: index 2 gives position 3, and
	 * index 6 gives position 8.
	 */
	static int toGalleryPosition(int index) {
		return index < 5 ? index + 1 : index + 2;
	}
	
	/**
	 * Swaps the icons only when the selection changes. The previous item is reset to its up icon
	 * only if it is on screen. Gallery children are addressed relative to the first visible
	 * position. The onCreate call with the default index 2 (position 3) changes nothing, because
	 * the index already matches.
	 */
	private void highlightFilter(int position) {
		int currentIndex = toFilterIndex(position);
		int previousPosition = toGalleryPosition(selectedFilterIndex);
		if (selectedFilterIndex != currentIndex) {
			int firstVisibleIndex = filterGallery.getFirstVisiblePosition();
			int lastVisibleIndex = filterGallery.getLastVisiblePosition();
			if ((previousPosition >= firstVisibleIndex) && (previousPosition <= lastVisibleIndex)) {
				ImageView imageView = (ImageView)filterGallery.getItemAtPosition(previousPosition - firstVisibleIndex);
				imageView.setImageResource(upIcons[previousPosition]);
			}
			ImageView imageView = (ImageView)filterGallery.getItemAtPosition(position - firstVisibleIndex);
			imageView.setImageResource(downIcons[position]);
			selectedFilterIndex = currentIndex;
		}
	}
	
	/**
	 * Reads up to 1024 characters from the app's private "Purchased" file and splits them on
	 * semicolons. A missing file, an encoding failure or a read error returns with ownership
	 * unchanged. The callers must set the default ownership first, because this method only ever
	 * grants ownership.
	 */
	private void loadPurchases() {
		FileInputStream fis;
		try {
			fis = openFileInput("Purchased");
		} catch (FileNotFoundException e) {
			return;
		}
		Reader reader;
		try {
			reader = new BufferedReader(new InputStreamReader(fis, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			try {
				fis.close();
			} catch (IOException closeException) {
			}
			return;
		}
		char[] buffer = new char[1024];
		try {
			reader.read(buffer);
			fis.close();
		} catch (IOException e) {
			return;
		}
		String fullText = new String(buffer);
		String[] itemNames = fullText.split("[;]");
		for (int itemIndex = 0; itemIndex < itemNames.length; itemIndex++) {
			// The first item only clears the unpurchased flag; the second also unlocks premium
			// effect ids 8 through 14.
			if (itemNames[itemIndex].equalsIgnoreCase("fotodanz_item_01")) {
				unpurchased = false;
			} else if (itemNames[itemIndex].equalsIgnoreCase("fotodanz_item_02")) {
				ownedFilters[8] = true;
				ownedFilters[11] = true;
				ownedFilters[10] = true;
				ownedFilters[9] = true;
				ownedFilters[12] = true;
				ownedFilters[13] = true;
				ownedFilters[14] = true;
				unpurchased = false;
			}
		}
	}
	
	/**
	 * Effect 0 is fixed at effect 0 and mode 0 and is never read. Every other id reads "<name>
	 * effect" with a default of 0 and "<name> mode" with a default of 2.
	 */
	private void loadFilterSettings() {
		SharedPreferences filterPreferences;
		filterEffects[0] = 0;
		filterModes[0] = 0;
		filterPreferences = getSharedPreferences("FilterPrefs", MODE_PRIVATE);
		for (int filterIndex = 1; filterIndex < 16; filterIndex++) {
			filterEffects[filterIndex] = filterPreferences.getInt(filterNames[filterIndex] + " effect", 0);
			filterModes[filterIndex] = filterPreferences.getInt(filterNames[filterIndex] + " mode", 2);
		}
		// HDR (id 12) is read again with a mode default of 1. A never-saved HDR therefore starts
		// at mode 1 while the others start at 2; a stored value wins either way.
		filterEffects[12] = filterPreferences.getInt(filterNames[12] + " effect", 0);
		filterModes[12] = filterPreferences.getInt(filterNames[12] + " mode", 1);
	}
	
	// Stores the effect and mode of one filter in the preferences
	static void saveFilterSettings(PreviewActivity activity, int filterIndex) {
		SharedPreferences.Editor filterEditor = activity.getSharedPreferences("FilterPrefs", MODE_PRIVATE).edit();
		filterEditor.putInt(activity.filterNames[filterIndex] + " effect", activity.filterEffects[filterIndex]);
		filterEditor.putInt(activity.filterNames[filterIndex] + " mode", activity.filterModes[filterIndex]);
		// commit writes synchronously on the calling thread.
		filterEditor.commit();
	}
	
	final void showFilterSettings() {
		// Only premium effect ids (8 and above) have a settings dialog; for lower ids this does
		// nothing.
		if (filterEffectId >= 8) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setPositiveButton("Ok", new PreviewDialogClickListener(this));
			builder.setNegativeButton("Cancel", null);
			builder.setTitle(filterNames[filterEffectId] + " settings");
			builder.setIcon(android.R.drawable.ic_menu_preferences);
			AlertDialog dialog = builder.create();
			filterOptionsView = new FilterOptionsView(this, null);
			dialog.setView(filterOptionsView);
			// The dialog opens on the saved values; PreviewDialogClickListener handles Ok.
			filterOptionsView.setEffectIndex(filterEffects[filterEffectId]);
			filterOptionsView.setModeIndex(filterModes[filterEffectId]);
			dialog.show();
		}
	}
	
	/**
	 * Hides the info layout and the filter type label.
	 */
	final void hideInfoLabels() {
		findViewById(R.id.Preview_Layout_InfoLabel).setVisibility(View.GONE);
		findViewById(R.id.Preview_Lbl_FilterType).setVisibility(View.GONE);
	}
	
	// Shows the info label, with or without the filter type label
	static void showInfoLabels(PreviewActivity activity, boolean hideFilterType) {
		View filterLabel = activity.findViewById(R.id.Preview_Lbl_FilterType);
		if (hideFilterType) {
			filterLabel.setVisibility(View.GONE);
		} else {
			filterLabel.setVisibility(View.VISIBLE);
		}
		activity.findViewById(R.id.Preview_Layout_InfoLabel).setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		saving = false;		// Process purchase results
		// Code 4 is used both by the save button (purchaseRequested true) and by the cart button
		// (purchaseRequested false).
		if (requestCode == 4) {
			saveButton.setEnabled(true);
			// Re-reads the purchase file so that ownedFilters is current before the committed
			// premium filter is checked.
			loadPurchases();
			if (resultCode == RESULT_OK) {
				if (purchaseRequested) {
					// A save-initiated purchase continues the save: in forward mode with the
					// filter now owned, SaveTask runs directly; otherwise renderPreview rebuilds
					// the animation.
					if ((playbackMode == PlaybackMode.MODE_FORWARD) && (ownedFilters[committedPremiumFilterAtomic.get()])) {
						(new SaveTask(this)).execute();
					} else {
						renderPreview();
					}
				}
			} else {
				// The save path stopped and destroyed the player before launching the purchase, so
				// on failure the animation is reloaded from the temporary file.
				animationPlayer.load(AppConfig.tempDir + fileName);
			}
			// A purchase launched from the cart button leaves the toggle on; it is switched off
			// here.
			if (!purchaseRequested) {
				inAppButton.switchOff(false);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// While the wheels panel is open, Back discards the wheel changes through CancelTask and
		// closes the panel instead of leaving.
		if (wheelsPanel.getVisibility() == View.VISIBLE) {
			(new CancelTask(this)).execute();
			wheelsPanel.setVisibility(View.GONE);
		} else {
			// Leaving deletes the temporary GIF and reports RESULT_CANCELED; the cancel button
			// reports result 2 instead.
			leaving = true;
			File tempFile = new File(AppConfig.tempDir + fileName);
			if (tempFile.exists() && tempFile.isFile()) {
				tempFile.delete();
			}
			setResult(RESULT_CANCELED);
			super.onBackPressed();
		}
	}
	
	/**
	 * Stops playback before AnimationTask runs, so the player is not showing old frames while a
	 * new animation is produced.
	 */
	private void renderPreview() {
		animationPlayer.stop();
		(new AnimationTask(this)).execute();
	}
	
	/**
	 * newFilter true marks a gallery change: save, cancel and the loop toggle are blocked while
	 * PreviewLoadTask runs. false re-runs the current filter and leaves those controls as they
	 * are.
	 */
	private void applyFilter(boolean newFilter) {
		animationPlayer.stop();
		filterEffectId = filterEffectOrder[selectedFilterIndex];
		// Indexes 0–4 map to effect ids below 8, which have no settings dialog.
		if (selectedFilterIndex < 5) {
			settingsButton.setEnabled(false);
		}
		if (newFilter) {
			saveButton.setEnabled(false);
			cancelButton.setEnabled(false);
			loopToggleButton.setVisibility(View.INVISIBLE);
		}
		try {
			(new PreviewLoadTask(this)).execute();
		} catch (Exception e) {
			// A failure to start the task is only logged, so the disabled buttons stay disabled.
			Log.e("ApplyColorFilter task", e.getMessage());
		}
	}
	
	/**
	 * Gives other classes access to the private applyFilter, always as a new filter.
	 */
	static void applyNewFilter(PreviewActivity activity) {
		activity.applyFilter(true);
	}
	
	/**
	 * The static helpers here let other classes change this activity's package-level and private
	 * state.
	 */
	static void clearSaving(PreviewActivity activity) {
		activity.saving = false;
	}
	
	static void unlockInput(PreviewActivity activity) {
		activity.inputLocked = false;
	}
	
	static void setLoopReady(PreviewActivity activity) {
		activity.loopReady = true;
	}
	
	static void setApplying(PreviewActivity activity) {
		activity.applying = true;
	}
	
	static void markInitialized() {
		sInitialized = true;
	}
	
	// Renders a view into a new bitmap
	static Bitmap captureViewBitmap(View view) {
		view.setDrawingCacheEnabled(true);
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache(true);
		Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
		view.setDrawingCacheEnabled(false);
		return bitmap;
	}
	
	// Moves the temporary GIF into the gallery folder under a time-stamped name
	static void moveToGallery(PreviewActivity activity) {
		File tempFile = new File(AppConfig.tempDir + activity.fileName);
		if (tempFile.exists()) {
			tempFile.renameTo(new File(AppConfig.rootDir + "FD" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".gif"));
		}
	}
	
	@Override
	public void onBtnClick(View v) {
		switch (v.getId()) {
			case R.id.Wheels_Btn_ShowWheels:
				wheelsPanel.setVisibility(View.VISIBLE);
				(new FilterPreviewTask(this)).execute();
				break;
			case R.id.Preview_Save_Button:
				// Disabled at once to block repeated taps; onActivityResult re-enables it after a
				// purchase.
				v.setEnabled(false);
				saving = true;
				// Committed premium filter 0 is always owned, because onCreate marks ids 0–7 owned
				// before loading purchases.
				if (!ownedFilters[committedPremiumFilterAtomic.get()]) {
					purchaseRequested = true;
					startActivityForResult(new Intent(this, PurchaseActivity.class), 4);
					// The player is stopped and destroyed before the purchase screen opens;
					// onActivityResult reloads or rebuilds it.
					animationPlayer.stop();
					animationPlayer.destroy();
				} else if (playbackMode == PlaybackMode.MODE_FORWARD) {
					(new SaveTask(this)).execute();
				} else {
					renderPreview();
				}
				break;
			case R.id.Preview_Cancel_Button:
				File tempFile = new File(AppConfig.tempDir + fileName);
				if (tempFile.exists() && tempFile.isFile()) {
					tempFile.delete();
				}
				// Result 2 tells the caller that the user cancelled on purpose, as distinct from
				// Back, which reports RESULT_CANCELED.
				setResult(2);
				finish();
				break;
			case R.id.Preview_Btn_FilterSettings:
				showFilterSettings();
				break;
		}
	}
	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.preview);
		selectionPointsX = new ArrayList();
		selectionPointsY = new ArrayList();
		context = this;
		// Frame geometry, delay and selection areas come only from the extras; without extras they
		// keep their field defaults.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			frameCount = extras.getInt("FrameCount", 0);
			frameWidth = extras.getInt("FrameWidth", 0);
			frameHeight = extras.getInt("FrameHeight", 0);
			frameDelay = extras.getInt("FrameDelay", 66);
			refFrameIndex = extras.getInt("RefFrameIndex", 0);
			selectionAreasCount = extras.getInt("SelectionAreasCount", 0);
			String xKey, yKey;
			short[] pointsX, pointsY;
			// Each selection area arrives as a pair of short arrays keyed "SelectionPointsX_<n>"
			// and "SelectionPointsY_<n>" for n from 0 to SelectionAreasCount-1. An absent key adds
			// null to the list.
			for (int areaIndex = 0; areaIndex < selectionAreasCount; areaIndex++) {
				xKey = "SelectionPointsX_" + areaIndex;
				yKey = "SelectionPointsY_" + areaIndex;
				pointsX = extras.getShortArray(xKey);
				pointsY = extras.getShortArray(yKey);
				selectionPointsX.add(pointsX);
				selectionPointsY.add(pointsY);
			}
			// The extra is an int, and only 1 means full frame.
			fullFrame = extras.getInt("FullFrame", 0) == 1;
		    showHelp = extras.getBoolean("ShowHelp", false);
		    // Reset the intent to keep the help system from constantly popping up when it's not wanted
		    extras.putBoolean("ShowHelp", false);
		    getIntent().removeExtra("ShowHelp");
		    helpPending = showHelp;
		    extras.clear();
		}
		animationPlayer = (AnimationPlayer)findViewById(R.id.Preview_AnimationPlayer);
		// Registered here and removed in onDestroy. onGlobalLayout needs real view positions,
		// which onCreate does not have yet.
		animationPlayer.getViewTreeObserver().addOnGlobalLayoutListener(this);
		animationPlayer.setPlaybackListener(this);
		layoutReady = false;
		helpButton = (SwitchButton)findViewById(R.id.Help_Button);
		helpButton.setImages(R.drawable.help_btn_up, R.drawable.help_btn_dn);
		helpButton.setListener(this);
		moreButton = (SwitchButton)findViewById(R.id.Preview_Btn_More);
		moreButton.setImages(R.drawable.more_btn_up, R.drawable.more_btn_dn);
		moreButton.setListener(this);
		findViewById(R.id.Preview_More_Layout_Main).setVisibility(View.INVISIBLE);
		inAppButton = (SwitchButton)findViewById(R.id.Preview_Btn_Inapp);
		inAppButton.setImages(R.drawable.cart_btn_up, R.drawable.cart_btn_dn);
		inAppButton.setListener(this);
		settingsButton = (PushButton)findViewById(R.id.Preview_Btn_FilterSettings);
		settingsButton.setImages(R.drawable.settings_btn_up, R.drawable.settings_btn_dn, R.drawable.settings_btn_gray);
		settingsButton.setListener(this);
		settingsButton.setEnabled(false);
		loopToggleButton = (TriToggleButton)findViewById(R.id.Preview_YoYoButton);
		loopToggleButton.setImageResource(R.drawable.fwd_btn_dn);
		loopToggleButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		loopToggleButton.initState();
		loopToggleButton.setOnClickListener(toggleClickListener);
		saveButton = (PushButton)findViewById(R.id.Preview_Save_Button);
		saveButton.setImages(R.drawable.save_btn_up, R.drawable.save_btn_dn, R.drawable.save_btn_gray);
		saveButton.setListener(this);
		// Save and cancel start disabled.
		saveButton.setEnabled(false);
		cancelButton = (PushButton)findViewById(R.id.Preview_Cancel_Button);
		cancelButton.setImages(R.drawable.cancel_btn_up, R.drawable.cancel_btn_dn);
		cancelButton.setListener(this);
		cancelButton.setEnabled(false);
		findViewById(R.id.Preview_AnimationPlayer).setOnTouchListener(this);
		findViewById(R.id.Preview_Lbl_FilterType).setOnTouchListener(this);
		filterGallery = (FilterGallery)findViewById(R.id.Album_Gallery);
		filterAdapter = new PreviewGalleryAdapter(this, this);
		filterGallery.setAdapter(filterAdapter);
		filterGallery.setOnItemClickListener(this);
		filterGallery.setLayoutListener(this);
		// Default filter index 2 corresponds to gallery position 3 and effect 0.
		selectedFilterIndex = 2;
		highlightFilter(toGalleryPosition(selectedFilterIndex));
		filterEffectId = 0;
		playbackMode = PlaybackMode.MODE_FORWARD;
		loadFilterSettings();
		unpurchased = true;
		// Sets the default ownership before loadPurchases, which can only grant ownership, so the
		// loaded purchases are not overwritten.
		for (int filterIndex = 0; filterIndex < 16; filterIndex++) {
			if (filterIndex >= 8) {
				ownedFilters[filterIndex] = false;
			} else {
				ownedFilters[filterIndex] = true;
			}
		}
		loadPurchases();
		hideInfoLabels();
		helpPopup = new HelpPopup();
		helpPopup.setCallback(this);
		lock = new Object();

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// A medium-density screen at least 600 pixels wide counts as a tablet.
		if (dm.densityDpi == DisplayMetrics.DENSITY_MEDIUM && dm.widthPixels >= 600) {			// Find out if we're running on a tablet device
			isTablet = true;
		} else {
			isTablet = false;
		}

		wheelsPanel = findViewById(R.id.Wheels_Layout_Panel);
		wheelsPanel.setVisibility(View.GONE);
		PushButton showButton = (PushButton)findViewById(R.id.Wheels_Btn_ShowWheels);
		showButton.setImages(R.drawable.filters_btn_up, R.drawable.filters_btn_dn);
		showButton.setListener(this);
		ImageButton hideButton = (ImageButton)findViewById(R.id.Wheels_Btn_HideWheels);
		hideButton.setOnClickListener(this);
		// indexOf places each wheel on its starting value: regular id 0 is item 2, premium id 0 is
		// item 3, and mode 2 is item 2.
		int regularFilterIndex = java.util.Arrays.asList(regularFilterIds).indexOf(0);
		regularFilterWheel = (WheelView)findViewById(R.id.Wheel_RegularFilter);
		regularFilterWheel.invalidateWheel();
		regularFilterWheel.setViewAdapter(new RegularFilterWheelAdapter(this, this));
		regularFilterWheel.setCurrentItem(regularFilterIndex);
		regularFilterWheel.addScrollingListener(this);
		int premiumFilterIndex = java.util.Arrays.asList(premiumFilterIds).indexOf(0);
		premiumFilterWheel = (WheelView)findViewById(R.id.Wheel_PremiumFilter);
		premiumFilterWheel.invalidateWheel();
		premiumFilterWheel.setViewAdapter(new PremiumFilterWheelAdapter(this, this));
		premiumFilterWheel.setCurrentItem(premiumFilterIndex);
		premiumFilterWheel.addScrollingListener(this);
		int modeFilterIndex = java.util.Arrays.asList(filterModeIds).indexOf(2);
		filterModeWheel = (WheelView)findViewById(R.id.Wheel_FilterMode);
		filterModeWheel.invalidateWheel();
		filterModeWheel.setViewAdapter(new ModeWheelAdapter(this, this));
		filterModeWheel.setCurrentItem(modeFilterIndex);
		filterModeWheel.addScrollingListener(this);
		
		// All three flags start false, so the first wheel change starts a FilterPreviewTask at
		// once.
		wheelBusy = new AtomicBoolean(false);
		applyRunning = new AtomicBoolean(false);
		applyPending = new AtomicBoolean(false);
		filterChanged = false;
		settingsDirty = new AtomicBoolean(false);
		
		committedRegularFilterAtomic = new AtomicInteger(0);
		regularFilterTarget = new AtomicInteger(0);
		committedRegularFilter = 0;
		
		committedPremiumFilterAtomic = new AtomicInteger(0);
		premiumFilterTarget = new AtomicInteger(0);
		committedPremiumFilter = 0;
		
		// Mode values start at 2, matching the mode wheel's starting item.
		committedModeAtomic = new AtomicInteger(2);
		modeTarget = new AtomicInteger(2);
		selectedModeAtomic = new AtomicInteger(2);
		selectedModeTarget = new AtomicInteger(2);
		selectedModeValue = 2;
	}
	
	@Override
	protected void onDestroy() {
		// Destroys the player and removes the layout listener; Android versions before Jelly Bean
		// only offer the older removal method name.
		if (animationPlayer != null) {
			animationPlayer.destroy();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				animationPlayer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				animationPlayer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
		}
		if (helpButton != null) {
			helpButton.release();
			helpButton = null;
		}
		if (cancelButton != null) {
			cancelButton.release();
			cancelButton = null;
		}
		if (saveButton != null) {
			saveButton.release();
			saveButton = null;
		}
		if (inAppButton != null) {
			inAppButton.release();
			inAppButton = null;
		}
		if (settingsButton != null) {
			settingsButton.release();
			settingsButton = null;
		}
		if (selectionPointsX != null) {
			// Removes entries from last to first so that earlier indexes stay valid while the list
			// shrinks.
			for (int areaIndex = selectionAreasCount - 1; areaIndex >= 0; areaIndex--) {
				selectionPointsX.remove(areaIndex);
			}
			selectionPointsX.trimToSize();
			selectionPointsX = null;
		}
		if (selectionPointsY != null) {
			for (int areaIndex = selectionAreasCount - 1; areaIndex >= 0; areaIndex--) {
				selectionPointsY.remove(areaIndex);
			}
			selectionPointsY.trimToSize();
			selectionPointsY = null;
		}
		toast = null;
		// The background is released after the rest of the cleanup, and then the reference is
		// dropped.
		if (animationPlayer != null) {
			animationPlayer.releaseBackground();
			animationPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public void onGlobalLayout() {
		// Runs on every layout pass. The toast is created only while toastYOffset is still 0,
		// placed 20 dp below the combined top of the image layout and the player.
		if (toastYOffset == 0) {
			toastYOffset = (findViewById(R.id.Preview_ImageView_Layout).getTop() + animationPlayer.getTop()) + DisplayUtils.dpToPx(20, this);
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, toastYOffset);
		}
		// The layoutReady guard builds the background and starts AnimationTask only on the first
		// layout pass.
		if (!layoutReady) {
			layoutReady = true;
			// ImageManager fills four ints, and entries 2 and 3 are used as the display width and
			// height. A 320 by 240 display gives a buffer of 76800 ARGB pixels.
			int[] displayProperties = new int[4];
			ImageManager.getDisplayProperties(displayProperties);
			int width = displayProperties[2];
			int height = displayProperties[3];
			int imageSize = width * height;
			int[] bitmaps = new int[imageSize];
			ImageManager.getDisplayBuffer(refFrameIndex, bitmaps);
			Bitmap bitmap = Bitmap.createBitmap(bitmaps, width, height, Bitmap.Config.ARGB_8888);
			animationPlayer.setBackground(bitmap);
			(new AnimationTask(this)).execute();
		}
	}

	@Override
	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// Taps are ignored while inputLocked is set.
		if (!inputLocked) {
			if (position < 6) {
				settingsButton.setEnabled(false);
			}
			// A different filter is highlighted and applied as new. The same filter is re-applied
			// only while playing, without blocking the buttons.
			if (selectedFilterIndex != toFilterIndex(position)) {
				highlightFilter(position);
				applyFilter(true);
			} else {
				if (playing) {
					applyFilter(false);
				}
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// While wheelBusy is set, every key event is consumed, so Back and other keys cannot act
		// during a wheel scroll.
		boolean handled = wheelBusy.get();
		return handled ? handled : super.onKeyDown(keyCode, event);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, android.view.KeyEvent event) {
		boolean handled = wheelBusy.get();
		return handled ? handled : super.onKeyUp(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (animationPlayer != null) {
			animationPlayer.pause();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (animationPlayer != null) {
			// Does not resume before the first layout, because no animation has been started by
			// then.
			if (!playing && layoutReady) {
				animationPlayer.unpause();
			}
		}
		Log.i("Preview", "***** onResume *****");
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onToggleOff(View view) {
		switch (view.getId()) {
			case R.id.Preview_Btn_More:
				findViewById(R.id.Preview_More_Layout_Main).setVisibility(View.INVISIBLE);
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onToggleOn(View view) {
		switch (view.getId()) {
			case R.id.Help_Button:
				helpPopup.show(this, R.drawable.help_preview, 0);
				break;
			case R.id.Preview_Btn_More:
				findViewById(R.id.Preview_More_Layout_Main).setVisibility(View.VISIBLE);
				// When not playing, the More panel refreshes the loop button image and shows a
				// toast naming the current playback mode.
				if (!playing) {
					switch (playbackMode) {
						case MODE_FORWARD:
							loopToggleButton.setImageResource(R.drawable.fwd_btn_dn);
							toast.setText("Forward Looping is ON");
							break;
						case MODE_YOYO:
							loopToggleButton.setImageResource(R.drawable.yo_btn_dn);
							toast.setText("YO-YO Looping is ON");
							break;
						case MODE_BACKWARD:
							loopToggleButton.setImageResource(R.drawable.rev_btn_dn);
							toast.setText("Reverse Looping is ON");
							break;
						default:
							break;
					}
					toast.show();
				}
				break;
			case R.id.Preview_Btn_Inapp:
				// purchaseRequested false marks this purchase as not coming from save, so
				// onActivityResult will not save and will switch this button off.
				startActivityForResult(new Intent(this, PurchaseActivity.class), 4);
				purchaseRequested = false;
				break;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
			case R.id.Preview_AnimationPlayer:
			case R.id.Preview_Lbl_FilterType:
				// Tapping the player or the filter label closes an open wheels panel.
				if (wheelsPanel.getVisibility() != View.GONE) {
					// A local flag: true if any wheel value differs from its accepted plain copy.
					// A change re-runs AnimationTask; no change just reloads the temporary file.
					boolean filterChanged = !((committedRegularFilter == committedRegularFilterAtomic.get()) 
												&& (committedPremiumFilter == committedPremiumFilterAtomic.get())
												&& (committedModeValue == committedModeAtomic.get())
												&& (selectedModeValue == selectedModeAtomic.get()));
					if (filterChanged) {
						(new AnimationTask(this)).execute();
					} else {
						animationPlayer.load(AppConfig.tempDir + fileName);
					}
					wheelsPanel.setVisibility(View.GONE);
				}
				break;
		}
		// Returns false so that the views still receive the touch.
		return false;
	}
	
	/**
	 * Handles clicks on the loop toggle.
	 */
	private View.OnClickListener toggleClickListener = new LoopModeClickListener(this);
	
	@Override
	public final void perform() {
		helpButton.switchOff(false);
	}
	
	@Override
	public final void onPrimary() {
		if (!playing) {
			loopToggleButton.performClick();
		}
	}
	
	@Override
	public final void onSecondary() {
	}
	
	/**
	 * Rolls the atomic values and targets back to the accepted plain copies, clears any pending
	 * apply and moves each wheel to the matching item. Committed premium 0 puts the premium wheel
	 * on item 3. The mode wheel follows selectedModeValue, not committedModeValue.
	 */
	final void resetWheels() {
		committedRegularFilterAtomic.set(committedRegularFilter);
		regularFilterTarget.set(committedRegularFilter);
		committedPremiumFilterAtomic.set(committedPremiumFilter);
		premiumFilterTarget.set(committedPremiumFilter);
		committedModeAtomic.set(committedModeValue);
		modeTarget.set(committedModeValue);
		selectedModeAtomic.set(selectedModeValue);
		selectedModeTarget.set(selectedModeValue);
		filterChanged = false;
		applyPending.set(false);
		int regularIndex = java.util.Arrays.asList(regularFilterIds).indexOf(committedRegularFilter);
		regularFilterWheel.setCurrentItem(regularIndex);
		int premiumIndex = java.util.Arrays.asList(premiumFilterIds).indexOf(committedPremiumFilter);
		premiumFilterWheel.setCurrentItem(premiumIndex);
		int modeIndex = java.util.Arrays.asList(filterModeIds).indexOf(selectedModeValue);
		filterModeWheel.setCurrentItem(modeIndex);
	}
	
	// Wheel selection handler: applies the newly selected value unless a filter task is still running
	@Override
	public final void onScrollingFinished(WheelView wv) {
		// For each wheel, the item is mapped to its id, stored as the picked value, and compared
		// with the last value sent to a task.
		int newIndex = wv.getCurrentItem();
		int newValue = 0;
		int oldValue = 0;
		AtomicInteger targetAtom = null;
		switch (wv.getId()) {
			case R.id.Wheel_RegularFilter:
				newValue = regularFilterIds[newIndex];
				committedRegularFilterAtomic.set(newValue);
				oldValue = regularFilterTarget.get();
				targetAtom = regularFilterTarget;
				filterChanged = committedRegularFilter != newValue;
				break;
			case R.id.Wheel_PremiumFilter:
				newValue = premiumFilterIds[newIndex];
				committedPremiumFilterAtomic.set(newValue);
				oldValue = premiumFilterTarget.get();
				targetAtom = premiumFilterTarget;
				filterChanged = committedPremiumFilter != newValue;
				// The mode wheel is re-evaluated because the premium choice decides which mode
				// field it drives. This nested call can start a task and set applyRunning, in
				// which case the premium change below only sets applyPending.
				onScrollingFinished(filterModeWheel);
				break;
			case R.id.Wheel_FilterMode:
				newValue = filterModeIds[newIndex];
				if (committedPremiumFilterAtomic.get() == 0) {
					committedModeAtomic.set(newValue);
					oldValue = modeTarget.get();
					targetAtom = modeTarget;
					filterChanged = committedModeValue != newValue;
				} else {
					selectedModeAtomic.set(newValue);
					oldValue = selectedModeTarget.get();
					targetAtom = selectedModeTarget;
					filterChanged = selectedModeValue != newValue;
				}
				break;
		}
		// An unknown wheel id leaves both values at 0, so the null targetAtom is never used.
		if (newValue != oldValue) {
			// Only one FilterPreviewTask runs at a time; a change while one runs sets
			// applyPending. For example, moving the regular wheel to item 0 gives id 4; if the
			// target was 0 and nothing runs, the target becomes 4 and a task starts.
			if (applyRunning.get()) {
				applyPending.set(true);
			} else {
				applyRunning.set(true);
				targetAtom.set(newValue);
				(new FilterPreviewTask(this)).execute();
			}
		} else {
			// A value equal to the last target cancels any pending apply.
			applyPending.set(false);
		}
		// The scroll is over, so key events pass through again.
		wheelBusy.set(false);
	}
	
	@Override
	public final void refresh() {
		// Above Froyo, the current background bitmap is set on the player again.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
			Bitmap image = animationPlayer.getBackgroundBitmap();
			animationPlayer.setBackground(image);
		}
		// Scrolls the gallery to the selected filter and highlights it; highlightFilter changes
		// nothing while the index is unchanged.
		filterGallery.setSelection(toGalleryPosition(selectedFilterIndex), true);
		highlightFilter(toGalleryPosition(selectedFilterIndex));
	}
	
	@Override
	public final void lockWheels() {
		wheelBusy.set(true);
	}
}
