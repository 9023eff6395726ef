/*
 * Shows the saved GIF animations two ways: as swipeable pages in a ViewPager and as thumbnails in
 * a gallery strip. The static currentIndex, currentPlayer and sharedFileNames keep the two views
 * and the matching .wav playback in step. Sharing runs as a chain of callbacks: a share button
 * sets shareMode and checks for a saved account and login token. PhotoShareClient then reports
 * photo info, URLs and upload steps through onResult codes, and those codes lead to
 * handleShareAction, which opens the right panel. That panel's send button asks for the photo URL,
 * and the URL result posts the image or launches an intent. onCreate must run before any callback,
 * because it builds the client, the dialogs, the player map and the pager that the callbacks use.
 */
package com.application.fotodanz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.application.callbacks.Action;
import com.application.callbacks.ButtonClickListener;
import com.application.callbacks.Refresher;
import com.application.callbacks.ResultListener;
import com.application.callbacks.ToggleListener;
import com.application.common.AppConfig;
import com.application.common.DisplayUtils;
import com.application.common.HelpPopup;
import com.application.common.PhotoShareClient;
import com.application.widgets.AnimationGallery;
import com.application.widgets.AnimationPlayer;
import com.application.widgets.PushButton;
import com.application.widgets.SwitchButton;
import com.facebook.android.Facebook;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.auth.AccessToken;

/**
 * The activity is its own listener for pager, touch, click, layout and gallery-item events, and
 * for the app's button, toggle, refresh and server-result callbacks. Widget and PhotoShareClient
 * notifications therefore arrive as method calls on this one object and act on its shared fields.
 */
public class AlbumActivity extends FragmentActivity 
implements ViewPager.OnPageChangeListener, View.OnClickListener, View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener, AdapterView.OnItemClickListener, 
ButtonClickListener, Refresher, ToggleListener, ResultListener {

	/**
	 * Set in onCreate. The pager idle handler calls selectImage and playCurrentAudio through this
	 * reference.
	 */
	private static AlbumActivity instance = null;
	private PushButton ourImageButton;
	private PushButton audioButton;
	private PushButton tellButton;
	/**
	 * Created lazily by playCurrentAudio on the first audio file played. After that it is stopped,
	 * reset and reused. onDestroy releases it.
	 */
	MediaPlayer mediaPlayer;
	/**
	 * Set true right after playback starts and false whenever playback is stopped. onResume only
	 * restarts audio while this is false.
	 */
	AtomicBoolean audioPlaying;
	/**
	 * Decides in onCreate whether the gallery, share client, progress dialog and info dialog are
	 * built. onDestroy checks it before it tears those objects down.
	 */
	private boolean hasImages;
	AnimationGallery gallery;
	ThumbnailGalleryAdapter galleryAdapter;
	/**
	 * Makes selectImage reload even when the index has not changed. It is set after a delete, on
	 * return from the audio screen, and at creation.
	 */
	boolean needsRefresh;
	/**
	 * Counted once in onCreate from the files found on disk. Deletions do not change it.
	 */
	private int imageCount;
	// Used to scale gallery items for different screen resolution
	int densityScale;
	// Helps run some server side calls for the client
	PhotoShareClient shareManager;
	// Indicate that some action is running
	ProgressDialog progressDialog;
	// Guid of the shared animation
	String shareImageGuid;
	// Holds the path of the shared page
	String pageUrl;
	/**
	 * Holds the result text of server result 12, which is opened in the browser.
	 */
	private String browserUrl;
	/**
	 * Filled from the result text of codes 14 and 16 just before the share mode is dispatched.
	 */
	String imageUrl;
	// Image title if available
	String imageTitle;
	// Message text for sharing
	String messageText;
	// Holds the SMS recipients phone numbers
	private String smsRecipients;
	// Action panels
	private View moreFeaturesPanel;
	/**
	 * Visible while the share toggle is on. onBackPressed closes it first.
	 */
	private View sharePanel;
	private View genericChooserPanel;
	private View genericLinkPanel;
	private View smsPanel;
	View facebookPanel;
	View twitterPanel;
	WebView oauthWebView;
	// Share panel buttons
	private PushButton genericShareButton;
	private PushButton emailButton;
	private PushButton smsButton;
	private PushButton facebookButton;
	private PushButton twitterButton;
	private PushButton googlePlusButton;
	private PushButton copyToGalleryButton;
	private PushButton addRecipientsButton;
	/**
	 * charsLeftView and smsMessageEdit are bound by showSmsPanel and set back to null when the SMS
	 * or Twitter panel is hidden. smsTextWatcher is attached to smsMessageEdit only in between.
	 */
	TextView charsLeftView;
	EditText smsMessageEdit;
	/**
	 * When true, the title fields show imageTitle greyed and read-only. When false, they start
	 * empty and editable. Codes 14 and 18 set it true and code 19 sets it false.
	 */
	AtomicBoolean imageTitleEditable;
	/**
	 * Selects which share flow is running. The buttons set 1 (toggle), 2 (email), 3 (SMS), 4
	 * (Facebook), 5 (Twitter), 6 (Google+) and 7 (generic). The generic panel reuses
	 * SHARE_IMAGE_REQUEST (8) and SHARE_REQUEST (9) as mode values. handleShareAction and onResult
	 * both switch on it.
	 */
	private int shareMode;
	Facebook facebook;
	Twitter twitter;
	/**
	 * Built only when images exist. The contact picker result reuses it to report a contact that
	 * has no phone number.
	 */
	AlertDialog infoDialog;
	/**
	 * Worked out in refresh, so the toasts appear a little below the top of the animation.
	 */
	int toastYOffset;
	/**
	 * Index whose photo info was last fetched, or -1 for none. Comparing it with currentIndex lets
	 * a repeat share of the same image skip the info request.
	 */
	private int lastSharedIndex;
	SwitchButton moreButton;
	private SwitchButton shareButton;
	private PushButton deleteButton;
	private PushButton captureButton;
	private PushButton rotateButton;
	private PushButton latestButton;
	/**
	 * Passed to facebook.authorize when there is no valid session.
	 */
	private final static String[] publishPermissions = {"publish_stream"};

	// Google Play link of this app
	String appLink = null;

	/**
	 * Caps the SMS message through a LengthFilter, and is the starting value shown in the
	 * characters-left view.
	 */
	int smsMaxChars = 91;

	/**
	 * All three flags are copied from the "ShowHelp" intent extra. showHelpInitial is forwarded
	 * once to AudioActivity. showHelpOnShare shows the generic-share help on the first use.
	 * showHelpPending is cleared by refresh or by opening the audio screen.
	 */
	private boolean showHelpPending = false;
	private boolean showHelpInitial = false;
	boolean showHelpOnShare = false;

	private boolean layoutReady = false;
	/**
	 * Built from tempDir and the current file name, and only while it is still null.
	 */
	String scaledGifPath = null;
	AccessToken twitterToken = null;

	/**
	 * The ACTION_SEND image/gif intent built for image share. The chooser list shows the
	 * activities that match it.
	 */
	Intent shareIntent = null;


	/**
	 * Static, like currentIndex and currentPlayer, so the scroll handler and the delete code share
	 * one pager.
	 */
	private static ViewPager       pager        = null;
	AlbumPagerAdapter  pagerAdapter = null;
	/**
	 * Maps a pager position to its AnimationPlayer. Scroll handling and item clicks look players
	 * up by position. onDestroy destroys and removes every entry.
	 */
	static HashMap<Integer, AnimationPlayer> playerByPosition = null;

	/**
	 * Position whose animation load was last started during a drag or settle, or -1 when idle.
	 * Comparing against it stops the same load from being started twice in one swipe.
	 */
	private int      			   lastScrollPosition = -1;

	/**
	 * Holds the previous pager scroll state so transitions can be compared. It is reset to -1 when
	 * the pager goes idle.
	 */
	private int scrollState = -1;
	/**
	 * touchStartX and scrollDirection are updated by onTouch on every move event. The pager
	 * callbacks read the direction.
	 */
	private int touchStartX = 0;
	private ScrollDirection scrollDirection = ScrollDirection.dirUndetermined;
	/**
	 * True while the idle handler moves the gallery, so onItemClick does not also move the pager.
	 */
	private boolean programmaticScroll = false;
	static AnimationPlayer currentPlayer;

	/**
	 * Index into sharedFileNames of the image shown. The gallery, pager, audio, share and delete
	 * code all read it.
	 */
	static int currentIndex;
	/**
	 * GIF file names sorted by ReverseStringComparator. Gallery, pager and audio positions all
	 * index into this list.
	 */
	static ArrayList<String> sharedFileNames;
	private Comparator fileComparator = new ReverseStringComparator();

	/**
	 * Helper listener objects each hold this activity, so their callbacks can reach its fields.
	 */
	final TextWatcher smsTextWatcher = new CharCountWatcher(this);
	WebViewClient webViewClient = new OAuthWebViewClient(this);
	private Action helpListener = new ShareHelpCallback(this);
	MediaPlayer.OnCompletionListener completionListener = new MediaCompletionListener(this);

	/**
	 * Request codes for startActivityForResult. onActivityResult dispatches on them.
	 * SHARE_IMAGE_REQUEST and SHARE_REQUEST also serve as shareMode values.
	 */
	private static final int AUDIO_REQUEST = 5;
	private static final int SHARE_LINK_REQUEST = 6;
	private static final int SHARE_IMAGE_REQUEST = 8;
	private static final int SHARE_REQUEST = 9;
	static final int SHARE_LOWSIZE_REQUEST = 10;
	private static final int SMS_CONTACT_REQUEST = 7;

	/**
	 * Only dialog id passed to showDialog. onCreateDialog builds the delete confirmation for it.
	 */
	private static final int DELETE_IMAGE_DIALOG = 0;

	/**
	 * Shows error 9, the message saying the image is too large to share.
	 */
	static void showShareLimitError(AlbumActivity activity) {
		activity.showErrorDialog(9);
	}

	// Remove the current image from the album, the server and the device
	static void deleteCurrentImage(AlbumActivity activity) {
		// count is the size before removal. When the list is empty the whole method does nothing.
		int count = sharedFileNames.size();
		if (count > 0) {
			// Forces selectImage to reload the animation that slides into the deleted slot.
			activity.needsRefresh = true;

			// Delete the shared copy on the server, if there is one
			String guid = null;
			// The server copy is deleted only when the player has a guid. A failed server delete
			// is shown as a toast by showErrorDialog, and a successful one arrives as result 21.
			if (currentPlayer != null)
				guid = currentPlayer.getGuid();
			if (guid != null)
				activity.shareManager.deletePhoto(guid);

			// The name is read before remove, because remove shifts later entries down one place.
			String fileName = sharedFileNames.get(currentIndex);
			sharedFileNames.remove(currentIndex);
			// The image that moves into this index has not had its info fetched.
			activity.lastSharedIndex = -1;
			// From here count is the size after removal.
			count--;
			// The gallery adapter is told first, pending fragment transactions are run, and then
			// the pager adapter rebuilds its pages.
			activity.galleryAdapter.notifyDataSetChanged();
			activity.getSupportFragmentManager().executePendingTransactions();
			activity.pagerAdapter.notifyDataSetChanged();

			// Example: with 3 images and currentIndex 2 deleted, count is 2. Since 2 > 1, count
			// becomes 1 and currentIndex 1, the new last image. Deleting index 0 keeps the index
			// at 0, which now shows the former second image.
			if (count > 0) {
				if (currentIndex > count - 1) {
					count--;
					currentIndex = count;
				}
				activity.gallery.setSelection(currentIndex, true);
				activity.selectImage(currentIndex);
			}
			else {
				// When the last image is removed, the player is stopped and freed, and the delete,
				// share, rotate and audio buttons are disabled.
				if (currentPlayer != null) {
					currentPlayer.stop();
					currentPlayer.destroy();
					currentPlayer.releaseBackground();
				}
				activity.disableActionButtons();
			}

			// Delete the animation file and its audio
			File file = new File(AppConfig.rootDir, fileName);
			// Files are removed only after the views have been updated, using the name captured
			// earlier.
			if (file.exists())
				file.delete();

			// The audio name is the text before the first dot plus ".wav". For example, "abc.gif"
			// becomes "abc.wav", and "a.b.gif" becomes "a.wav".
			String audioFileName = fileName.split("\\.")[0] + ".wav";
			File audioFile = new File(AppConfig.audioDir, audioFileName);
			if (audioFile.exists())
				audioFile.delete();
		}
	}

	/**
	 * Stores the token and secret under two keys in the default SharedPreferences.
	 * loadTwitterToken reads them back and clearTwitterToken removes them.
	 */
	static void saveTwitterToken(AccessToken accessToken) {
		SharedPreferences.Editor editor =
				PreferenceManager.getDefaultSharedPreferences(fotodanzApplication.getAppContext()).edit();
		editor.putString("twitter_oauth_token", accessToken.getToken());
		editor.putString("twitter_oauth_token_secret", accessToken.getTokenSecret());
		// commit writes synchronously, so loadTwitterToken sees the token right after this
		// call.
		editor.commit();
	}

	// Open the share panel or start the share task for the given share mode
	private void handleShareAction(int targetAction) {

		// Modes 3, 4, 5, 7 and 9 open a panel or start authentication. Modes 1, 2, 6 and 8 fall to
		// default and do nothing here.
		switch (targetAction) {
		case 3:
			showSmsPanel();
			break;

		case 4:
			shareOnFacebook();
			break;

		case 5:
			String[] emptyArgs = new String[0];
			new TwitterAuthTask(this).execute(emptyArgs);
			break;

		case 7:
			genericChooserPanel.setVisibility(View.VISIBLE);
			break;

		case 9:
			// Initialize the image title and message
			EditText edtTitleView = (EditText)findViewById(R.id.Generic_Edt_ImgTitle);
			// A server caption is shown locked. With no caption, the field is cleared and key
			// listener, focus and click are turned back on, because an earlier share may have
			// locked the same field.
			if (imageTitleEditable.get()) {
				edtTitleView.setText(imageTitle);
				edtTitleView.setTypeface(null, Typeface.ITALIC);
				edtTitleView.setTextColor(Color.GRAY);
				edtTitleView.setKeyListener(null);
				edtTitleView.setFocusable(false);
				edtTitleView.setFocusableInTouchMode(false);
				edtTitleView.setClickable(false);
			}
			else {
				edtTitleView.setText("");
				edtTitleView.setTypeface(null, Typeface.NORMAL);
				edtTitleView.setTextColor(Color.BLACK);
				edtTitleView.setKeyListener(TextKeyListener.getInstance());
				edtTitleView.setFocusable(true);
				edtTitleView.setFocusableInTouchMode(true);
				edtTitleView.setClickable(true);
			}

			EditText msgEditView = (EditText)findViewById(R.id.Generic_Edt_Msg);
			// The message starts empty each time the link panel opens.
			msgEditView.setText("");
			genericLinkPanel.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	/**
	 * A failed delete (request type 7) produces only a toast, whatever the error code. Any other
	 * request gets an alert with the message for its code. Codes not listed give an alert without
	 * a message. The progress dialog is dismissed in both cases.
	 */
	final void showErrorDialog(int errorCode) {
		// Display an error dialog after removing the progress dialog

		AlertDialog.Builder alertDialog = null;

		// A failed delete request is reported with a toast
		if (shareManager.getRequestType() == 7) {
			Toast toast = Toast.makeText(getApplicationContext(), "Cannot connect to server! The photo is not deleted from server!", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, toastYOffset);
			toast.show();
		}
		else {
			alertDialog = new AlertDialog.Builder(AlbumActivity.this);
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setTitle("fotodanz");

			switch (errorCode) {
			case -1:
				alertDialog.setMessage("Connectivity error or no connectivity!");
				break;

			case 8:
				alertDialog.setMessage("Connectivity error!");
				break;

			case 9:
				alertDialog.setMessage("Oops... This image is too large for sharing from your device. We'll give you more options for sharing soon");
				break;

			case 13:
				alertDialog.setMessage("Get latest fotodanz page failed!");
				break;

			case 15:
				alertDialog.setMessage("Upload failed!");
				break;

			case 17:
				alertDialog.setMessage("Get image URL failed!");
				break;

			case 20:
				alertDialog.setMessage("Get image INFO failed!");
				break;

			default:
				break;
			}
		}
		if (progressDialog != null)
			progressDialog.dismiss();

		if (alertDialog != null) {
			// The OK button uses ErrorDialogResumeListener.
			alertDialog.setPositiveButton("OK", new ErrorDialogResumeListener());

			alertDialog.setCancelable(true);
			alertDialog.create().show();
		}
	}

	/**
	 * Does nothing when newIndex equals currentIndex, unless needsRefresh is set.
	 */
	final void selectImage(int newIndex) {
		int firstIndex;
		int lastIndex;
		View view = null;

		if (currentIndex != newIndex || needsRefresh) {

			// Get the first and last visible index before deselecting
			firstIndex = gallery.getFirstVisiblePosition();
			lastIndex = gallery.getLastVisiblePosition();

			// Erase current selection
			if (currentIndex >= firstIndex && currentIndex <= lastIndex) {
				view = (View) gallery.getItemAtPosition(currentIndex - firstIndex);
				if (view != null)
					view.setBackgroundColor(0x90ffffff);
			}

			// Select the new image
			view = (View) gallery.getItemAtPosition(newIndex - firstIndex);
			// newIndex is not checked against the visible range. Only the null check guards the
			// highlight.
			if (view != null)
				view.setBackgroundColor(0xff810080);

			// currentIndex is updated before the load task is created, and the task receives the
			// new value.
			currentIndex = newIndex;
			needsRefresh = false;

			// Load the new animation on the main view
			if (currentPlayer != null)
				new LoadAnimationTask(this, currentPlayer, currentIndex).execute();
		}
	}

	/**
	 * Returns null unless both the token and its secret were saved.
	 */
	static AccessToken loadTwitterToken() {
		final SharedPreferences pref =
				PreferenceManager.getDefaultSharedPreferences(fotodanzApplication.getAppContext());
		String token = pref.getString("twitter_oauth_token", null);
		String tokenSecret = pref.getString("twitter_oauth_token_secret", null);

		AccessToken accessToken;
		if (token != null && tokenSecret != null)
			accessToken = new AccessToken(token, tokenSecret);
		else
			accessToken = null;

		return accessToken;
	}

	/**
	 * Removes both keys and commits synchronously.
	 */
	static void clearTwitterToken() {
		SharedPreferences.Editor editor =
				PreferenceManager.getDefaultSharedPreferences(fotodanzApplication.getAppContext()).edit();
		editor.remove("twitter_oauth_token");
		editor.remove("twitter_oauth_token_secret");
		editor.commit();
	}

	// Disable delete, share, rotate and audio buttons
	final void disableActionButtons() {
		// The copy-to-gallery button stays as it is.
		deleteButton.setEnabled(false);
		shareButton.setEnabled(false);
		rotateButton.setEnabled(false);
		audioButton.setEnabled(false);
	}

	private void hideTwitterPanel() {
		InputMethodManager inMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden using the panel's window token before the panel goes away.
		inMgr.hideSoftInputFromWindow(twitterPanel.getWindowToken(), 0);

		// Hide the panel
		twitterPanel.setVisibility(View.GONE);

		// Remove the listener and clear the message field references
		smsMessageEdit.removeTextChangedListener(smsTextWatcher);
		// The SMS message field and count view are detached here too. The watcher removal needs
		// smsMessageEdit to be bound when this runs.
		smsMessageEdit = null;
		charsLeftView = null;
	}

	private void shareOnFacebook() {
		// A new Facebook object is made on each call. Its token and expiry are restored from the
		// private "facebook-session" preferences.
		facebook = new Facebook("YOUR_FACEBOOK_APP_ID");

		SharedPreferences sp = getSharedPreferences("facebook-session", Context.MODE_PRIVATE);
		facebook.setAccessToken(sp.getString("access_token", null));
		facebook.setAccessExpires(sp.getLong("expires_in", 0));

		// With no valid session, authorize starts login, and the result comes back through
		// onActivityResult to authorizeCallback. With a valid session, FacebookUserNameTask runs
		// straight away.
		if (!facebook.isSessionValid()) {
			// Facebook authentication required
			facebook.authorize(this, publishPermissions, new FacebookAuthListener(this));
		}
		else {
			new FacebookUserNameTask(this).execute();
		}
	}

	private void hideFacebookPanel() {
		InputMethodManager inMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inMgr.hideSoftInputFromWindow(facebookPanel.getWindowToken(), 0);

		// Hide the panel
		facebookPanel.setVisibility(View.GONE);

	}

	private void hideGenericChooser() {
		// Hide the panel
		genericChooserPanel.setVisibility(View.GONE);
	}

	/**
	 * Hides the keyboard before hiding the link panel.
	 */
	private void hideGenericLinkPanel() {
		InputMethodManager inMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inMgr.hideSoftInputFromWindow(genericLinkPanel.getWindowToken(), 0);

		// Hide the panel
		genericLinkPanel.setVisibility(View.GONE);
	}

	private void showSmsPanel() {
		// Initialize the recipients, image title and message fields
		EditText edtRecipientsView = (EditText)findViewById(R.id.Sms_Edt_Recipients);
		// The recipients field is locked and shows a hint. The contact picker later writes a phone
		// number into it.
		edtRecipientsView.setText("You will be asked to select contacts from the SMS app");
		edtRecipientsView.setTypeface(null, Typeface.ITALIC);
		edtRecipientsView.setTextColor(Color.GRAY);
		edtRecipientsView.setKeyListener(null);
		edtRecipientsView.setFocusable(false);
		edtRecipientsView.setFocusableInTouchMode(false);
		edtRecipientsView.setClickable(false);


		EditText edtTitleView = (EditText)findViewById(R.id.Sms_Edt_ImgTitle);
		if (imageTitleEditable.get()) {
			edtTitleView.setText(imageTitle);
			edtTitleView.setTypeface(null, Typeface.ITALIC);
			edtTitleView.setTextColor(Color.GRAY);
			edtTitleView.setKeyListener(null);
			edtTitleView.setFocusable(false);
			edtTitleView.setFocusableInTouchMode(false);
			edtTitleView.setClickable(false);
		}
		else {
			edtTitleView.setText("");
			edtTitleView.setTypeface(null, Typeface.NORMAL);
			edtTitleView.setTextColor(Color.BLACK);
			edtTitleView.setKeyListener(TextKeyListener.getInstance());
			edtTitleView.setFocusable(true);
			edtTitleView.setFocusableInTouchMode(true);
			edtTitleView.setClickable(true);
		}

		charsLeftView = (TextView)findViewById(R.id.Sms_Txt_CharsLeft);
		smsMessageEdit = (EditText) findViewById(R.id.Sms_Edt_Msg);

		// The filter caps input at smsMaxChars, and the count view starts at that value.
		// smsTextWatcher then tracks later changes.
		smsMessageEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(smsMaxChars)});
		smsMessageEdit.setText("");
		smsMessageEdit.addTextChangedListener(smsTextWatcher);

		charsLeftView.setText(String.valueOf(smsMaxChars));

		// Show the panel
		smsPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * Removing the watcher here stops showSmsPanel from attaching a second copy of the same
	 * watcher when the panel is shown again.
	 */
	private void hideSmsPanel() {
		// Hide the keyboard
		InputMethodManager inMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inMgr.hideSoftInputFromWindow(smsPanel.getWindowToken(), 0);

		// Hide the panel
		smsPanel.setVisibility(View.GONE);

		// Remove the listener and clear references to all SMS panel views
		smsMessageEdit.removeTextChangedListener(smsTextWatcher);
		smsMessageEdit = null;
		charsLeftView = null;
	}

	private void loadSavedAccount() {
		// Create a new client
		shareManager = new PhotoShareClient();
		shareManager.attachListener(this);

		// Initialize the client login info as necessary
		String email = "";
		String password = "";
		try {
			// Read the saved input
			byte[] buffer = new byte[128];
			// Each file is read in a single read of up to 128 bytes, so longer content is cut off.
			// An empty file returns -1, which makes the String constructor throw. The catch
			// absorbs that, a missing file, and any failure from login.
			FileInputStream fis = fotodanzApplication.getAppContext().openFileInput("ACCOUNTEMAIL");
			int inBytes = fis.read(buffer);
			fis.close();

			// Convert the input bytes to a string
			email = new String(buffer, 0, inBytes);

			// Clear the buffer contents
			Arrays.fill(buffer, (byte) 0);

			fis = fotodanzApplication.getAppContext().openFileInput("ACCOUNTPASS");
			inBytes = fis.read(buffer);
			fis.close();

			password = new String(buffer, 0, inBytes);
			// Login is attempted only after both values have been read.
			shareManager.login(email, password);
		}
		catch (Exception e) {
			// If there is no saved user info, this will throw an exception
			e.printStackTrace();
		}
	}

	/**
	 * Result is host + "/danz/" + guid + ".html", for example guid g1 gives host/danz/g1.html. A
	 * null guid is written as "null".
	 */
	private String buildShareUrl() {
		// Build the image page URL
		StringBuilder sb = new StringBuilder();
		sb.append(AppConfig.host);
		sb.append("/danz/");
		sb.append(shareImageGuid);
		sb.append(".html");

		return sb.toString();
	}

	/**
	 * Stops any playing audio, then plays the .wav that matches currentIndex, if that file exists.
	 * The first playback uses MediaPlayer.create. Later ones reuse the reset player with
	 * setDataSource and prepare. State and I/O errors are printed and audioPlaying stays false.
	 */
	private void playCurrentAudio() {
		// Stop current audio
		if (audioPlaying.get()) {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.reset();
			}
			audioPlaying.set(false);
		}

		// Play audio if available
		if (sharedFileNames == null || sharedFileNames.isEmpty())
			return;

		String animationFileName = sharedFileNames.get(currentIndex);
		String audioFileName = animationFileName.split("\\.")[0] + ".wav";
		File audioFile = new File(AppConfig.audioDir, audioFileName);

		if (audioFile.exists()) {
			try {
				// The URI is joined as text, so audioDir must end with a path separator. The File
				// check above does not need one.
				Uri audioUri = Uri.parse("file://" + AppConfig.audioDir + audioFileName);
				if (mediaPlayer == null) {
					mediaPlayer = MediaPlayer.create(this, audioUri);
					mediaPlayer.setOnCompletionListener(completionListener);
				} else {
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.setDataSource(getApplicationContext(), audioUri);
					mediaPlayer.prepare();
				}

				mediaPlayer.start();
				audioPlaying.set(true);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Left empty. Loading and selection are driven by scroll-state changes instead.
	 */
	@Override
	public final void onPageSelected(int position) {
	}

	// Called when the scroll state of the pager changes (0 idle, 1 dragging, 2 settling)
	@Override
	public final void onPageScrollStateChanged(int newState) {
		// oldState is read before scrollState is overwritten. The comparisons below depend on it.
		final int oldState = scrollState;
		final int currentPosition = pager.getCurrentItem();
		boolean validTransition = true;

		// validTransition is cleared only for settling to idle, and the idle branch does not
		// consult it.
		if (oldState == ViewPager.SCROLL_STATE_DRAGGING && newState == ViewPager.SCROLL_STATE_SETTLING) {
			// User has released screen and the page is settling
			validTransition = true;
		}
		else if (oldState == ViewPager.SCROLL_STATE_SETTLING && newState == ViewPager.SCROLL_STATE_IDLE) {
			// The page has settled
			validTransition = false;
		}

		scrollState = newState;

		// Dragging: preload the neighbouring page in the drag direction, provided a direction was
		// detected.
		if (newState == ViewPager.SCROLL_STATE_DRAGGING && validTransition) {

			// Show the image for the page towards which the drag is going
			if (scrollDirection == ScrollDirection.dirUndetermined)
				return;

			// Example: current 3 with dirRight targets 4, and dirLeft targets 2.
			final int newPosition = currentPosition + ((scrollDirection == ScrollDirection.dirRight) ? 1 : -1);

			// The load is skipped when this target was already started during the same swipe.
			if (lastScrollPosition != newPosition) {
				AnimationPlayer aPlayer = playerByPosition.get(newPosition);
				if (aPlayer != null)
					new LoadAnimationTask(this, aPlayer, newPosition).execute();
			}

			// Track the last position that the activity may be reverted back to
			lastScrollPosition = newPosition;


			Log.i("AlbumActivity", "onPageScrollStateChanged.SCROLL_STATE_DRAGGING, newPosition=" + newPosition);
		}
		else if (newState == ViewPager.SCROLL_STATE_SETTLING && validTransition) {

			// Show the image for the destination page, if it is not already shown
			if (lastScrollPosition != currentPosition) {

				// Settling: the pager's current item is now the destination. Example: after a drag
				// toward 4 is released back to 3, lastScrollPosition 4 differs from 3, so page 3
				// is loaded again.
				AnimationPlayer aPlayer = playerByPosition.get(currentPosition);
				if (aPlayer != null)
					new LoadAnimationTask(this, aPlayer, currentPosition).execute();

				// Track the last position that the activity may be reverted back to
				lastScrollPosition = currentPosition;

				Log.i("AlbumActivity", "onPageScrollStateChanged.SCROLL_STATE_SETTLING, newPosition=" + currentPosition);
			}
		}
		else if (newState == ViewPager.SCROLL_STATE_IDLE) {

			// Idle: the swipe is committed only when a player exists for the landing page and it
			// differs from currentIndex.
			final AnimationPlayer aPlayer = playerByPosition.get(currentPosition); 

			if (aPlayer != null && currentIndex != currentPosition) {

				// Switch to the new image -- by this point the new image has already been displayed
				currentPlayer = aPlayer;

				// Select the target view button on gallery
				programmaticScroll = true;

				// The flag is set before selection, so an item click caused by the gallery moving
				// does not push the pager again. It is cleared at the end of this branch.
				instance.selectImage(currentPosition);
				instance.playCurrentAudio();

				// Scroll the gallery one item in the swipe direction
				final int direction = ((scrollDirection == ScrollDirection.dirRight) ? 1 : -1);

				// Fake touch-down and move events for the gallery
				final MotionEvent startEvent = MotionEvent.obtain(
						SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_DOWN, 0.0f, 0.0f, 0);

				// Synthetic down and move events, then a fling and a scroll with the fixed offsets
				// shown, nudge the gallery one step in the swipe direction.
				final MotionEvent moveEvent = MotionEvent.obtain(
						SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 100, MotionEvent.ACTION_MOVE, direction * 86, 0.0f, 0);

				gallery.onFling(startEvent, moveEvent, -direction * 200, 0.0f);

				gallery.onScroll(startEvent, moveEvent, direction * 86, 0.0f);

				// We have to signal that gallery items' content may have changed due to scrolling
				galleryAdapter.notifyDataSetChanged();

				// Events taken from MotionEvent.obtain are returned to the pool once they have
				// been used.
				startEvent.recycle();
				moveEvent.recycle();
			}
			Log.i("AlbumActivity", "onPageScrollStateChanged.SCROLL_STATE_IDLE, newPosition=" + currentPosition);
			// Reset ready for the next swipe.
			lastScrollPosition = -1;
			scrollState = -1;
			programmaticScroll = false;
		}
	}

	@Override
	public final void onPageScrolled(int position, float offset, int offsetPixels) {
	}

	@Override
	public final void onResult(int resultCode, String resultText) {
		// Perform a follow-up action
		switch (resultCode) {
		// These codes only show the matching error dialog.
		case -1:
		case 8:
		case 9:
		case 13:
		case 15:
		case 20:
			showErrorDialog(resultCode);
			break;

		// 1: fetch the photo info if it has not been fetched for this index. The answer arrives as
		// 18 or 19, which continue the share. Otherwise continue the share at once.
		case 1:
			if (lastSharedIndex != currentIndex) {
				if (progressDialog != null) {
					progressDialog.setMessage("Preparing to share");
					if (!progressDialog.isShowing()) { 
						progressDialog.show();
						if (currentPlayer != null)
							currentPlayer.pause();
					}
				}
				shareManager.requestPhotoInfo(shareImageGuid);
			}
			else
				handleShareAction(shareMode);
			break;

		// 12: the result text is a URL opened in the stock browser component, and the progress
		// dialog is closed.
		case 12:
			browserUrl = resultText;
			// Show in external browser
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setComponent(new ComponentName("com.android.browser", "com.android.browser.BrowserActivity"));
			intent.setData(Uri.parse(browserUrl));
			startActivity(intent);

			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			break;

		// 14 locks the title and then runs the 16 branch. 16 alone leaves the title flag as it is.
		case 14:
			imageTitleEditable.set(true);
			// Falls through to share the received URL
		case 16:

			imageUrl = resultText;

			// The received URL is used according to shareMode. SMS opens the messaging app with
			// message, page link and recipients. Facebook and Twitter start their post tasks. Link
			// share builds an email-style chooser.
			switch (shareMode) {
			case 3:
				intent = new Intent(Intent.ACTION_VIEW);
				intent.putExtra("sms_body", messageText + " " + pageUrl);
				intent.putExtra("address", smsRecipients);
				intent.setType("vnd.android-dir/mms-sms");
				startActivity(intent);

				if (progressDialog != null)
					progressDialog.dismiss();
				break;

			case 4:
				FacebookPostTask fbPostTask = new FacebookPostTask(this);
				fbPostTask.execute();
				break;

			case 5:
				TwitterPostTask twitterPostTask = new TwitterPostTask(this);
				twitterPostTask.execute();
				break;

			case 9:
				// Generate link

				// pageUrl is rebuilt from the current shareImageGuid before the message is
				// composed.
				pageUrl = buildShareUrl();

				// Create the message
				intent = new Intent(android.content.Intent.ACTION_SEND);
				// The page link goes into both the subject and the HTML body. The body also
				// carries appLink.
				intent.putExtra(Intent.EXTRA_SUBJECT, "Check my fotodanz! " + pageUrl);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(messageText + "<br>" + pageUrl +
						"<br><br>Captured by fotodanz www.animated-photos.example<br>Get it FREE at Google play " + appLink));

				startActivity(Intent.createChooser(intent, "send fotodanz"));  
				if (progressDialog != null)
					progressDialog.dismiss();
				break;

			default:
				break;
			}
			break;

		// 17: files over 4 MiB (4,194,304 bytes) are scaled in the background and then uploaded.
		// For example, 5,000,000 bytes is scaled first, while 3,000,000 bytes uploads straight
		// away. Nothing happens if the file is missing.
		case 17: {
			// rootDir is joined as text, so it must end with a separator.
			File file = new File(AppConfig.rootDir + sharedFileNames.get(currentIndex));
			if (file.exists()) {
				final int MAX_IMAGE_SHARE_SIZE = 1024 * 1024 * 4;
				if ((int)file.length() > MAX_IMAGE_SHARE_SIZE) { // 4MB
					// Scale the gif in the background before uploading
					new ScaleGifTask(this, MAX_IMAGE_SHARE_SIZE, new UploadAction(this)).execute();
					break;
				}
				new UploadAction(this).perform();
			}
			break;
		}

		// 18: info with a caption. The index is recorded so it is not fetched again. A missing
		// "Caption" key throws JSONException and shows error -1 instead of sharing.
		case 18:

			lastSharedIndex = currentIndex;
			imageTitleEditable.set(true);
			try {
				JSONObject mainObject = new JSONObject(resultText);
				imageTitle = mainObject.getString("Caption");

				// Continue with the selected share mode
				handleShareAction(shareMode);
			} catch (JSONException e) {
				e.printStackTrace();
				// The image info could not be parsed
				showErrorDialog(-1);
			}
			if (progressDialog != null)
				progressDialog.dismiss();
			break;

		// 19: info without a caption. The title is cleared and made editable, then sharing
		// continues.
		case 19:
			lastSharedIndex = currentIndex;
			imageTitleEditable.set(false);
			imageTitle = null;

			// Continue with the selected share mode
			handleShareAction(shareMode);

			if (progressDialog != null)
				progressDialog.dismiss();
			break;

		// 21: the server delete succeeded.
		case 21:
			Toast toast = Toast.makeText(getApplicationContext(), "Photo succesfully deleted from server.", Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.TOP, 0, toastYOffset);
			toast.show();
			break;

		default:
			break;
		}
	}

	/**
	 * Only request 4 shows progress, with the upload message, and pauses the animation. Other ids
	 * are ignored.
	 */
	@Override
	public final void onRequestStarted(int targetId) {

		switch (targetId) {

		case 4:
			if (progressDialog != null) {
				progressDialog.setMessage("Loading new fotodanz to server...");
				if (!progressDialog.isShowing()) { 
					progressDialog.show();
					if (currentPlayer != null)
						currentPlayer.pause();
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * The toast offset is the panel's top plus the player's top plus 20dp. It is updated only when
	 * a player exists.
	 */
	@Override
	public final void refresh() {

		View vAnimationPanel = findViewById(R.id.Album_Layout_AnimationPanel);

		// Place toasts relative to the animation
		if (currentPlayer != null)
			toastYOffset = vAnimationPanel.getTop() + currentPlayer.getTop() + DisplayUtils.dpToPx(20, this);

		gallery.setSelection(currentIndex, true);
		// With needsRefresh set by the caller, this reloads the current animation even though the
		// index is unchanged.
		selectImage(currentIndex);

		if (showHelpPending) {
			showHelpPending = false;
		}

		// Keep the soft keyboard hidden
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);  
	}

	/**
	 * Every result goes to the Facebook session first, so a login result reaches it whatever the
	 * request code.
	 */
	@Override
	protected void onActivityResult(  
			int requestCode,   // Request code given when the activity was started
			int resultCode,   // Result code returned by the activity
			Intent data)     // Data returned by the activity  
	{  
		// Pass the result to the Facebook session
		if (facebook != null)
			facebook.authorizeCallback(requestCode, resultCode, data);

		switch (requestCode) {
		// Handled whatever the result code, because the audio button destroyed the player before
		// leaving.
		case AUDIO_REQUEST:
			// Load the return of AudioActivity
			needsRefresh = true;
			refresh();
			break;

		case SMS_CONTACT_REQUEST:
			// The picked contact is looked up. Only the first phone number is used.
			// HAS_PHONE_NUMBER equal to "1" means there is at least one number.
			if (resultCode == Activity.RESULT_OK) {  

				// Get the URI and query the content provider for the phone number

				Uri contactUri = data.getData();
				Cursor c =  getContentResolver().query(contactUri, null, null, null, null);
				if (c.moveToFirst()) {
					String contactId = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
					String hasPhone = c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
					boolean isPhoneNumberAvailable = hasPhone.equalsIgnoreCase("1");
					if (isPhoneNumberAvailable) {
						// The contact has a phone number
						Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", 
								new String[] { contactId }, null);

						if (phones.moveToNext()) {
							// currently we process the first one
							String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
							EditText edtRecipientsView = (EditText)findViewById(R.id.Sms_Edt_Recipients);
							edtRecipientsView.setText(phoneNumber);
						}
						phones.close();
					}
					else { // no phone
						EditText edtRecipientsView = (EditText)findViewById(R.id.Sms_Edt_Recipients);
						edtRecipientsView.setText("");
						infoDialog.setMessage("The selected contact does not have a phone number. Please select a contact with phone number!");
						infoDialog.show();
					}
				}
				// The contact cursor is closed after both outcomes. The phone cursor is closed
				// inside its own branch.
				c.close();
			}
			break;

		// Return from registration that started from generic share. Help is shown once, then
		// sharing continues as mode 7.
		case SHARE_LOWSIZE_REQUEST:
			if (resultCode == Activity.RESULT_OK) {

				if (showHelpOnShare) {
					showHelpOnShare = false;
					HelpPopup popHelp = new HelpPopup();
					popHelp.show(this, R.drawable.help_share_anim_gifs, 0);
				}
				handleShareAction(shareMode);
			}
			break;

		// Return from registration for Twitter, Facebook, SMS or link share. Info is fetched
		// unless it was already fetched for this index, as in onResult code 1.
		case SHARE_IMAGE_REQUEST: case SHARE_LINK_REQUEST: case SHARE_REQUEST:
			if (resultCode == Activity.RESULT_OK) {

				if (lastSharedIndex != currentIndex) {
					if (progressDialog != null) {
						progressDialog.setMessage("Preparing to share");
						if (!progressDialog.isShowing()) { 
							progressDialog.show();
							if (currentPlayer != null)
								currentPlayer.pause();
						}
					}
					shareManager.requestPhotoInfo(shareImageGuid);
				}
				else
					handleShareAction(shareMode);
			}
			break;

		default:
			break;  
		}  
	}

	@Override
	public void onBackPressed() {
		// The animation is resumed before any panel closes.
		if (currentPlayer != null)
			currentPlayer.unpause();

		// Only the first visible panel, in this order, is closed on each press. The activity
		// itself is closed only when no panel is open. The share panel is closed through its
		// toggle button.
		if (sharePanel.getVisibility() == View.VISIBLE) {
			// Close the panel
			shareButton.switchOff(false);

		}
		else if (smsPanel.getVisibility() == View.VISIBLE) {
			hideSmsPanel();
		}
		else if (facebookPanel.getVisibility() == View.VISIBLE) {
			hideFacebookPanel();
		}
		else if (twitterPanel.getVisibility() == View.VISIBLE) {
			hideTwitterPanel();
		}
		else if (genericChooserPanel.getVisibility() == View.VISIBLE) {
			hideGenericChooser();
		}
		else if (genericLinkPanel.getVisibility() == View.VISIBLE) {
			hideGenericLinkPanel();
		}
		else {
			super.onBackPressed();
		}
	}

	@Override
	public void onBtnClick(View v) {

		// Handles the PushButton and SwitchButton clicks wired in onCreate. onClick handles the
		// plain panel buttons.
		switch (v.getId()) {	

		case R.id.Album_DeleteButton:
			// Opens the confirmation built by onCreateDialog.
			showDialog(DELETE_IMAGE_DIALOG);
			break;

		case R.id.Album_CaptureButton:
			// Capture just finishes this screen.
			finish();
			break;

		case R.id.Album_Btn_Rotate90Left:

			// Rotate the animation frames
			new RotateFramesTask(this).execute();
			break;

		case R.id.Album_Btn_LatestImage:
			// Request the latest image page
			shareManager.requestLatestPhotoHtml();			
			break;

		case R.id.Album_Btn_OurImage:
			// go to our images
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.staffPicksUrl)));
			break;

		// The player is destroyed and any audio stopped before AudioActivity opens. The result
		// comes back through AUDIO_REQUEST.
		case R.id.Album_Btn_Audio:

			// The player is destroyed and audio stopped before AudioActivity opens. The result
			// comes back through AUDIO_REQUEST.
			if (currentPlayer != null)
				currentPlayer.destroy();

			if (audioPlaying.get()) {
				if (mediaPlayer != null) {
					mediaPlayer.stop();
					mediaPlayer.reset();
				}
				audioPlaying.set(false);
			}

			// The GIF file name is passed under the "AnimationFileName" extra.
			String audioFileName = sharedFileNames.get(currentIndex);
			Intent intent = new Intent();
			intent.setClass(this, AudioActivity.class);
			intent.putExtra("AnimationFileName", audioFileName);
			intent.putExtra("ShowHelp", showHelpInitial);
			startActivityForResult(intent, AUDIO_REQUEST);
			// Both help flags are cleared, so the audio screen's help is requested only the first
			// time.
			showHelpInitial = false;
			showHelpPending = false;
			break;

		case R.id.Album_Btn_CopyToGallery:
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(AlbumActivity.this);
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setMessage("Copy fotodanz to Gallery?\n\nTo view fotodanz images, your viewer must support animated gifs.");
			alertDialog.setTitle("fotodanz");
			alertDialog.setPositiveButton(R.string.alert_dialog_yes, new CopyAnimationConfirmListener(this));

			alertDialog.setNegativeButton(R.string.alert_dialog_no, null);
			alertDialog.create().show();  
			break;

		case R.id.Share_Btn_Twitter:
			// Four-step gate, the same as for Facebook and SMS. With no saved account, open
			// registration. With no token, log in with the saved account. If info has not been
			// fetched for this index, request it. Otherwise start Twitter authorisation. The share
			// panel closes in every case.
			shareMode = 5;

			// Prompt user to register or skip that. Then login if after registering a new user
			if (!PhotoShareClient.hasSavedAccount(fotodanzApplication.getAppContext())) {
				intent = new Intent();
				intent.setClass(this, UserRegistrationActivity.class);
				intent.putExtra("ShowRegisterLater", false);
				intent.putExtra("RequestCode", SHARE_REQUEST);
				startActivityForResult(intent, SHARE_REQUEST);
			}
			else if (!PhotoShareClient.hasToken()) {
				// Attempt to login with saved credentials
				loadSavedAccount();
			}
			else if (lastSharedIndex != currentIndex) {
				// Request the image info before sharing
				if (progressDialog != null) {
					progressDialog.setMessage("Preparing to share");
					if (!progressDialog.isShowing()) { 
						progressDialog.show();
						if (currentPlayer != null)
							currentPlayer.pause();
					}
				}
				shareManager.requestPhotoInfo(shareImageGuid);
			}
			else {
				new TwitterAuthTask(this).execute();
			}
			shareButton.switchOff(false);
			break;

		case R.id.Share_Btn_Facebook:
			// Registration returns through SHARE_IMAGE_REQUEST. The last step goes through
			// shareOnFacebook.
			shareMode = 4;

			// Prompt user to register or skip that. Then login if after registering a new user
			if (!PhotoShareClient.hasSavedAccount(fotodanzApplication.getAppContext())) {
				intent = new Intent();
				intent.setClass(this, UserRegistrationActivity.class);
				intent.putExtra("ShowRegisterLater", false);
				intent.putExtra("RequestCode", SHARE_IMAGE_REQUEST);
				startActivityForResult(intent, SHARE_IMAGE_REQUEST);
			}
			else if (!PhotoShareClient.hasToken()) {
				// Attempt to login with saved credentials
				loadSavedAccount();
			}
			else if (lastSharedIndex != currentIndex) {
				// Request the image info before sharing
				if (progressDialog != null) {
					progressDialog.setMessage("Preparing to share");
					if (!progressDialog.isShowing()) { 
						progressDialog.show();
						currentPlayer.pause();
					}
				}
				shareManager.requestPhotoInfo(shareImageGuid);
			}
			else {
				shareOnFacebook();
			}

			shareButton.switchOff(false);
			break;

		case R.id.Share_Btn_Email: 
			// Email needs no account. It uses the same 4 MiB check as upload, scaling first when
			// the file is larger. Nothing happens if the file is missing.
			shareMode = 2;

			File file = new File(AppConfig.rootDir + sharedFileNames.get(currentIndex));
			if (file.exists()) {
				final int MAX_IMAGE_SHARE_SIZE = 1024 * 1024 * 4;
				if ((int)file.length() > MAX_IMAGE_SHARE_SIZE) { // 4MB
					// Scale the gif in the background before sharing
					new ScaleGifTask(this, MAX_IMAGE_SHARE_SIZE, new EmailShareTask(this)).execute();
				}
				else
					new EmailShareTask(this).perform();
			}

			shareButton.switchOff(false);
			break;

		case R.id.Share_Btn_Sms:
			// Registration returns through SHARE_LINK_REQUEST. The last step opens the SMS panel
			// directly.
			shareMode = 3;

			// Prompt user to register or skip that. Then login if after registering a new user
			if (!PhotoShareClient.hasSavedAccount(fotodanzApplication.getAppContext())) {
				intent = new Intent();
				intent.setClass(this, UserRegistrationActivity.class);
				intent.putExtra("ShowRegisterLater", false);
				intent.putExtra("RequestCode", SHARE_LINK_REQUEST);
				startActivityForResult(intent, SHARE_LINK_REQUEST);
			}
			else if (!PhotoShareClient.hasToken()) {
				// Attempt to login with saved credentials
				loadSavedAccount();
			}
			else if (lastSharedIndex != currentIndex) {
				// Request the image info before sharing
				if (progressDialog != null) {
					progressDialog.setMessage("Preparing to share");
					if (!progressDialog.isShowing()) { 
						progressDialog.show();
						if (currentPlayer != null)
							currentPlayer.pause();
					}
				}
				shareManager.requestPhotoInfo(shareImageGuid);
			}
			else {
				showSmsPanel();
			}

			shareButton.switchOff(false);
			break;

		case R.id.Share_Btn_GooglePlus:
			// Sets the mode and closes the panel. onCreate disables this button.
			shareMode = 6;
			shareButton.switchOff(false);
			break;

		case R.id.Sms_Btn_AddRecipients:
			// Get a contact URI 
			intent = new Intent(Intent.ACTION_PICK,
					ContactsContract.Contacts.CONTENT_URI);

			// The picked contact returns through SMS_CONTACT_REQUEST and fills the recipients
			// field.
			startActivityForResult(intent, SMS_CONTACT_REQUEST);   
			break;

		case R.id.Share_Btn_GenericShare:

			// Without an account: if help is requested, show it and let helpListener continue;
			// otherwise open registration, which returns through SHARE_LOWSIZE_REQUEST. With an
			// account: show the help once, then open the generic chooser.
			shareMode = 7;

			// Prompt user to register or skip that. Then login if after registering a new user
			if (!PhotoShareClient.hasSavedAccount(fotodanzApplication.getAppContext())) {

				// Need to display help if requested
				if (showHelpOnShare) {
					// Display the initial help screen
					HelpPopup popHelp = new HelpPopup();
					popHelp.setCallback(helpListener);
					popHelp.show(this, R.drawable.help_share_generic, 0);
				}
				else {
					intent = new Intent();
					intent.setClass(this, UserRegistrationActivity.class);
					intent.putExtra("ShowRegisterLater", false);
					intent.putExtra("RequestCode", SHARE_LOWSIZE_REQUEST);
					startActivityForResult(intent, SHARE_LOWSIZE_REQUEST);
				}
			}
			else {
				if (showHelpOnShare) {
					showHelpOnShare = false;

					HelpPopup popHelp = new HelpPopup();
					popHelp.setCallback(helpListener);
					popHelp.show(this, R.drawable.help_share_generic, 0);
				}
				handleShareAction(shareMode);
			}

			shareButton.switchOff(false);
			break;

		case R.id.Share_Btn_TellAbout:

			// Sends a fixed invitation message that does not depend on the current image.
			intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_SUBJECT, "Check out fotodanz");
			intent.setType("vnd.android.cursor.dir/email");
			intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<p>Thought you should give fotodanz a try...  It's pretty cool!</p>" +
					"<p></p><p>Check these images captured with fotodanz: <a href=\"http://www.animated-photos.example/gallery\">http://www.animated-photos.example/gallery</a></p>" + 
					"<p></p><p>Get it on Google play: <a href=\"https://play.google.com/store/apps/details?id=com.application.fotodanz\">https://play.google.com/store/apps/details?id=com.application.fotodanz</a></p>"));
			startActivity(Intent.createChooser(intent, "Tell about fotodanz"));

			shareButton.switchOff(false);
			break;

		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {

		// Handles the send, cancel and help buttons inside the share panels.
		switch (v.getId()) {	

		case R.id.Facebook_Btn_SendPost:
			if (progressDialog != null) {
				progressDialog.setMessage("Sharing on Facebook...");
				if (!progressDialog.isShowing()) { 
					progressDialog.show();
				}
			}
			hideFacebookPanel();

			// pageUrl, title and message are saved before the URL request. The result, 14 or 16,
			// uses them when it posts.
			pageUrl = buildShareUrl();

			// Create the message
			EditText edtTitleView = (EditText)findViewById(R.id.Facebook_Edt_ImgTitle);
			imageTitle = edtTitleView.getText().toString();
			EditText editView = (EditText)findViewById(R.id.Facebook_Edt_PostMsg);
			messageText = editView.getText().toString();

			// The post itself starts only when the URL result arrives in onResult with shareMode
			// 4.
			shareManager.requestPhotoUrl(shareImageGuid);
			break;

		case R.id.Facebook_Btn_CancelPost:
			hideFacebookPanel();
			break;

		case R.id.Twitter_Btn_SendPost:
			if (progressDialog != null) {
				progressDialog.setMessage("Sharing on Twitter...");
				if (!progressDialog.isShowing()) { 
					progressDialog.show();
				}
			}
			hideTwitterPanel();

			pageUrl = buildShareUrl();
			edtTitleView = (EditText)findViewById(R.id.Twitter_Edt_ImgTitle);
			imageTitle = edtTitleView.getText().toString();

			editView = (EditText)findViewById(R.id.Twitter_Edt_PostMsg);
			messageText = editView.getText().toString();

			// Continues in onResult with shareMode 5.
			shareManager.requestPhotoUrl(shareImageGuid);
			break;

		case R.id.Twitter_Btn_CancelPost:
			hideTwitterPanel();
			break;

		case R.id.Sms_Btn_Send:
			if (progressDialog != null) {
				progressDialog.setMessage("Sharing on SMS...");
				if (!progressDialog.isShowing()) { 
					progressDialog.show();
				}
			}
			hideSmsPanel();

			// Get the recipients
			EditText edtRecipientsView = (EditText)findViewById(R.id.Sms_Edt_Recipients);
			// Recipients are read from the field, which the contact picker may have filled.
			smsRecipients = edtRecipientsView.getText().toString();

			pageUrl = buildShareUrl();
			edtTitleView = (EditText)findViewById(R.id.Sms_Edt_ImgTitle);
			imageTitle = edtTitleView.getText().toString();

			editView = (EditText)findViewById(R.id.Sms_Edt_Msg);
			messageText = editView.getText().toString();

			// Continues in onResult with shareMode 3, which opens the messaging app.
			shareManager.requestPhotoUrl(shareImageGuid);
			break;

		case R.id.Sms_Btn_Cancel:
			hideSmsPanel();
			break;

		case R.id.Generic_Btn_Help:
			HelpPopup popHelp = new HelpPopup();
			popHelp.setCallback(helpListener);
			popHelp.show(this, R.drawable.help_share_generic, 0);
			break;

		case R.id.Generic_Btn_ImageShare:
			// Image share uses mode 8. The scaled path replaces the last four characters, ".gif",
			// so "a.gif" becomes tempDir + "a_scaled.gif".
			shareMode = SHARE_IMAGE_REQUEST;

			// Path of the scaled version of the gif image
			if (scaledGifPath == null) {
				// Create the scaled gif name based on the source gif saved to device
				StringBuilder sb = new StringBuilder(AppConfig.tempDir + sharedFileNames.get(currentIndex));
				sb.replace(sb.length() - 4, sb.length(), "_scaled.gif");
				scaledGifPath = sb.toString();
			}
			// Display the chooser dialog
			Dialog chooserDialog = new Dialog(this);
			// A borderless, transparent, centred dialog that can be cancelled by touching outside
			// it holds the custom target list.
			chooserDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

			WindowManager.LayoutParams wlp = chooserDialog.getWindow().getAttributes();

			wlp.gravity = Gravity.CENTER;
			chooserDialog.getWindow().setAttributes(wlp);
			chooserDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			chooserDialog.setCanceledOnTouchOutside(true);

			chooserDialog.setContentView(R.layout.chooser_dialog);
			chooserDialog.setCancelable(true);

			ListView chooserView = (ListView) chooserDialog.findViewById(R.id.listView1);

			PackageManager pm = getPackageManager();

			// Full size file
			shareIntent = new Intent(Intent.ACTION_SEND);
			// The intent carries the subject, the image/gif type and a text body with appLink.
			shareIntent.putExtra(Intent.EXTRA_SUBJECT, "my fotodanz");
			shareIntent.setType("image/gif");
			shareIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<br>Captured by fotodanz www.animated-photos.example<br>Get it FREE at Google play " + appLink));	

			// Lists every activity that accepts this intent, sorted by display label for the list.
			List resList = pm.queryIntentActivities(shareIntent, 0);


			Collections.sort(resList, new ResolveInfo.DisplayNameComparator(pm));
			ShareTargetAdapter adapter = new ShareTargetAdapter(this, pm, resList);
			chooserView.setAdapter(adapter);
			// The click listener gets the adapter and the dialog, so it can tell which target was
			// picked and close the dialog.
			chooserView.setOnItemClickListener(new ShareTargetClickListener(this, adapter, chooserDialog));

			chooserDialog.show();
			// The chooser panel is hidden while the dialog is open.
			hideGenericChooser();
			break;

		case R.id.Generic_Btn_LinkShare:

			// Mode 9 makes handleShareAction open the link panel. Unlike the generic button, this
			// path checks only the token and not a saved account.
			shareMode = SHARE_REQUEST;

			if (!PhotoShareClient.hasToken()) {
				// Attempt to login with saved credentials
				loadSavedAccount();
			}
			else if (lastSharedIndex != currentIndex) {
				// Request the image info before sharing
				if (progressDialog != null) {
					progressDialog.setMessage("Preparing to share");
					if (!progressDialog.isShowing()) { 
						progressDialog.show();
						if (currentPlayer != null)
							currentPlayer.pause();
					}
				}
				shareManager.requestPhotoInfo(shareImageGuid);
			}
			else {
				handleShareAction(shareMode);
			}
			hideGenericChooser();
			break;

		case R.id.Generic_Btn_LinkShareSend:
			// Perform the share			

			if (progressDialog != null) {
				progressDialog.setMessage("Sharing...");
				if (!progressDialog.isShowing()) { 
					progressDialog.show();
				}
			}

			edtTitleView = (EditText)findViewById(R.id.Generic_Edt_ImgTitle);
			imageTitle = edtTitleView.getText().toString();

			editView = (EditText)findViewById(R.id.Generic_Edt_Msg);
			messageText = editView.getText().toString();

			// Continues in onResult with shareMode 9, which builds the chooser with the page link.
			shareManager.requestPhotoUrl(shareImageGuid);

		// The send case has no break, so it runs on into this case and the link panel is hidden
		// after the request.
		case R.id.Generic_Btn_LinkShareCancel:
			hideGenericLinkPanel();
			break;

		case R.id.Generic_Btn_Cancel:
			hideGenericChooser();
			break;

		default:
			break;
		}
	}

	/** Called when the activity is created. */

	@Override  
	protected void onCreate(Bundle savedInstanceState) {  

		// Builds every view, listener and dialog before any callback can run, and reads the file
		// list and help flags.
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.album);  

		instance = this;
		// Store link built from this app's package name and added to shared messages.
		appLink = "http://play.google.com/store/apps/details?id=" +  getPackageName();

		// Set up the More button
		moreButton = (SwitchButton)findViewById(R.id.Album_Btn_More);
		moreButton.setImages(R.drawable.more_btn_up, R.drawable.more_btn_dn);
		moreButton.setListener(this);

		shareButton = (SwitchButton)findViewById(R.id.Album_Btn_Share);
		shareButton.setImages(R.drawable.share_btn_up, R.drawable.share_btn_dn, R.drawable.share_btn_gray);
		shareButton.setListener(this);

		// *** Initialize the primary action panel buttons

		deleteButton = (PushButton)findViewById(R.id.Album_DeleteButton);
		deleteButton.setImages(R.drawable.delete_btn_up, R.drawable.delete_btn_dn, R.drawable.delete_btn_gray);
		deleteButton.setListener(this);

		captureButton = (PushButton)findViewById(R.id.Album_CaptureButton);
		captureButton.setImages(R.drawable.camera_btn_up, R.drawable.camera_btn_dn);
		captureButton.setListener(this);

		rotateButton = (PushButton)findViewById(R.id.Album_Btn_Rotate90Left);
		rotateButton.setImages(R.drawable.rotate_btn_up, R.drawable.rotate_btn_dn, R.drawable.rotate_btn_gray);
		rotateButton.setListener(this);

		latestButton = (PushButton)findViewById(R.id.Album_Btn_LatestImage);	
		latestButton.setImages(R.drawable.latest_fotodanz_btn_up, R.drawable.latest_fotodanz_btn_dn);
		latestButton.setListener(this);

		// The latest-image button is hidden and the audio button made invisible from the start.
		latestButton.setVisibility(View.GONE);

		ourImageButton = (PushButton)findViewById(R.id.Album_Btn_OurImage);	
		ourImageButton.setImages(R.drawable.our_fotodanz_btn_up, R.drawable.our_fotodanz_btn_dn);
		ourImageButton.setListener(this);

		copyToGalleryButton = (PushButton)findViewById(R.id.Album_Btn_CopyToGallery);
		copyToGalleryButton.setImages(R.drawable.copy_btn_up, R.drawable.copy_btn_dn, R.drawable.copy_btn_gray);
		copyToGalleryButton.setListener(this);

		audioButton = (PushButton)findViewById(R.id.Album_Btn_Audio);
		audioButton.setImages(R.drawable.audio_btn_up, R.drawable.audio_btn_dn, R.drawable.audio_btn_gray);
		audioButton.setListener(this);
		audioButton.setVisibility(View.INVISIBLE);

		mediaPlayer = null;
		// No player exists until the first audio plays.
		audioPlaying = new AtomicBoolean(false);

		// *** Locate the panels

		moreFeaturesPanel = findViewById(R.id.MoreFeatures_Layout_Main);
		// Every panel starts hidden.
		moreFeaturesPanel.setVisibility(View.GONE);

		sharePanel = findViewById(R.id.Share_Layout_SelectorMain);
		sharePanel.setVisibility(View.GONE);

		genericChooserPanel = findViewById(R.id.Generic_Layout_ChooserMain);
		genericChooserPanel.setVisibility(View.GONE);

		genericLinkPanel = findViewById(R.id.Generic_ScrollView_LinkShare);
		genericLinkPanel.setVisibility(View.GONE);

		smsPanel = findViewById(R.id.Sms_Layout_Main);
		smsPanel.setVisibility(View.GONE);

		facebookPanel = findViewById(R.id.Facebook_Layout_Main);
		facebookPanel.setVisibility(View.GONE);

		twitterPanel = findViewById(R.id.Twitter_Layout_Main);
		twitterPanel.setVisibility(View.GONE);

		// Configure the webview
		oauthWebView = (WebView)findViewById(R.id.Twitter_WebView_OAuth);
		oauthWebView.setVisibility(View.GONE);
		// The login web view runs JavaScript through OAuthWebViewClient, with caching off and the
		// cache cleared.
		oauthWebView.getSettings().setJavaScriptEnabled(true);
		oauthWebView.setWebViewClient(webViewClient);	
		oauthWebView.getSettings().setAppCacheEnabled(false);
		oauthWebView.clearCache(true);

		oauthWebView.requestFocus(View.FOCUS_DOWN);
		// Touches on the web view go to FocusOnTouchListener.
		oauthWebView.setOnTouchListener(new FocusOnTouchListener());

		// Initialize the buttons

		emailButton = (PushButton)findViewById(R.id.Share_Btn_Email);
		emailButton.setImages(R.drawable.email_btn_up, R.drawable.email_btn_dn);
		emailButton.setListener(this);

		smsButton = (PushButton)findViewById(R.id.Share_Btn_Sms);
		smsButton.setImages(R.drawable.sms_btn_up, R.drawable.sms_btn_dn);
		smsButton.setListener(this);

		facebookButton = (PushButton)findViewById(R.id.Share_Btn_Facebook);
		facebookButton.setImages(R.drawable.facebook_btn_up, R.drawable.facebook_btn_dn);
		facebookButton.setListener(this);

		twitterButton = (PushButton)findViewById(R.id.Share_Btn_Twitter);
		twitterButton.setImages(R.drawable.twitter_btn_up, R.drawable.twitter_btn_dn);
		twitterButton.setListener(this);

		googlePlusButton = (PushButton)findViewById(R.id.Share_Btn_GooglePlus);
		googlePlusButton.setImages(R.drawable.google_btn_up, R.drawable.google_btn_dn, R.drawable.google_btn_gray);
		googlePlusButton.setListener(this);
		// Google+ sharing starts disabled.
		googlePlusButton.setEnabled(false);

		genericShareButton = (PushButton)findViewById(R.id.Share_Btn_GenericShare);
		genericShareButton.setImages(R.drawable.generic_share_btn_up, R.drawable.generic_share_btn_dn);
		genericShareButton.setListener(this);

		addRecipientsButton = (PushButton)findViewById(R.id.Sms_Btn_AddRecipients);
		addRecipientsButton.setImages(R.drawable.add_contact_btn_up, R.drawable.add_contact_btn_dn);
		addRecipientsButton.setListener(this);

		tellButton = (PushButton)findViewById(R.id.Share_Btn_TellAbout);
		tellButton.setImages(R.drawable.tell_btn_up, R.drawable.tell_btn_dn);
		tellButton.setListener(this);

		((Button)findViewById(R.id.Generic_Btn_ImageShare)).setOnClickListener(this);
		((Button)findViewById(R.id.Generic_Btn_LinkShare)).setOnClickListener(this);
		((Button)findViewById(R.id.Generic_Btn_Cancel)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.Generic_Btn_Help)).setOnClickListener(this);
		((Button)findViewById(R.id.Generic_Btn_LinkShareSend)).setOnClickListener(this);
		((Button)findViewById(R.id.Generic_Btn_LinkShareCancel)).setOnClickListener(this);
		((Button)findViewById(R.id.Sms_Btn_Send)).setOnClickListener(this);
		((Button)findViewById(R.id.Sms_Btn_Cancel)).setOnClickListener(this);
		((Button)findViewById(R.id.Facebook_Btn_SendPost)).setOnClickListener(this);
		((Button)findViewById(R.id.Facebook_Btn_CancelPost)).setOnClickListener(this);
		((Button)findViewById(R.id.Twitter_Btn_SendPost)).setOnClickListener(this);
		((Button)findViewById(R.id.Twitter_Btn_CancelPost)).setOnClickListener(this);

		// *** End of initialization for action panels

		imageTitleEditable = new AtomicBoolean(false);

		// Get current screen scale
		DisplayMetrics dm = new DisplayMetrics();    
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		// Rounds the density factor to the nearest whole number. For example, 240 dpi gives 1.5 +
		// 0.5 = 2, 120 dpi gives 1.25, cut to 1, and 480 dpi gives 3.5, cut to 3.
		densityScale = (int)(dm.densityDpi / 160.0f + 0.5f);

		// Load the image file names and sort them
		String[] fileNames = new File(AppConfig.rootDir).list(new GifFileFilter());
		// list returns null when the directory cannot be read, which counts as having no images.
		if (fileNames != null) {
			// Sorted by ReverseStringComparator. The resulting order defines gallery, pager and
			// file indexes.
			Arrays.sort(fileNames, fileComparator);
			sharedFileNames = new ArrayList(Arrays.asList(fileNames));
			imageCount = sharedFileNames.size();
			hasImages = (imageCount != 0);
		}
		else {
			hasImages = false;
		}

		// Gallery, share client and dialogs exist only when there are images. The callbacks that
		// use them assume this.
		if (hasImages) {
			currentIndex = 0;

			// Initialize the gallery and listen to item selections
			gallery = (AnimationGallery) findViewById(R.id.Album_Gallery);
			// The gallery reports item clicks and layout to this activity.
			galleryAdapter = new ThumbnailGalleryAdapter(this, this);
			gallery.setAdapter(galleryAdapter);
			gallery.setOnItemClickListener(this);
			gallery.setLayoutListener(this);

			// Manage server side calls for the client
			shareManager = new PhotoShareClient();
			shareManager.attachListener(this);

			// Indicate server actions running
			progressDialog = new ProgressDialog(this); 
			// The spinner cannot be cancelled by the user. Code dismisses it when a request ends
			// or fails.
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.setTitle("fotodanz");

			AlertDialog.Builder alertDialog = new AlertDialog.Builder(AlbumActivity.this);
			alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
			alertDialog.setTitle("fotodanz");
			alertDialog.setPositiveButton("OK", null);

			alertDialog.setCancelable(true);
			// One info dialog is built here and reused, with its message changed before each show.
			infoDialog = alertDialog.create();
		} else {
			// Disable delete, share, rotate and audio buttons
			disableActionButtons();
		}

		// Check if the help popup is requested by intent
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// One extra sets all three help flags. The extras are cleared once they have been
			// read.
			showHelpPending = extras.getBoolean("ShowHelp", false);
			showHelpInitial = showHelpPending;
			showHelpOnShare = showHelpPending;

			// Release extras
			extras.clear();
		}

		// No info has been fetched yet, and the first refresh must load the animation.
		lastSharedIndex = -1;
		needsRefresh = true;
		layoutReady = false;

		// Each creation starts with an empty player map.
		playerByPosition = new HashMap<Integer, AnimationPlayer>();
		pagerAdapter = new AlbumPagerAdapter(getSupportFragmentManager());

		pager = (ViewPager)findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		// This activity gets page-state changes and raw touches. onTouch detects the direction,
		// and the scroll handler uses it.
		pager.setOnPageChangeListener(this);
		pager.setOnTouchListener(this);
		// Turning off clipping lets neighbouring pages draw outside the pager's bounds.
		pager.setClipChildren(false);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Returns the same delete confirmation for any id. The Yes listener does the deletion.
		return new AlertDialog.Builder(AlbumActivity.this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle("Are you sure you want to delete this photo?")

		.setPositiveButton(R.string.alert_dialog_yes, new DeleteImageConfirmListener(this))

		.setNegativeButton(R.string.alert_dialog_no, new DeleteImageCancelListener())
		.create();
	}

	@Override  
	protected void onDestroy() { 
		// The static list is emptied and set to null, so nothing else can use it after this.
		if (sharedFileNames != null)
		{
			sharedFileNames.clear();
			sharedFileNames.trimToSize();
			sharedFileNames = null;
		}

		// Each PushButton and SwitchButton is released and dropped, including the hidden
		// latest-image button.
		shareButton.release();
		shareButton = null;

		deleteButton.release();
		deleteButton = null;

		captureButton.release();
		captureButton = null;

		rotateButton.release();
		rotateButton = null;

		latestButton.release();
		latestButton = null;

		ourImageButton.release();
		ourImageButton = null;

		audioButton.release();
		audioButton = null;

		if (mediaPlayer != null) {
			// The completion listener is removed before release.
			mediaPlayer.setOnCompletionListener(null);
			mediaPlayer.release();
			mediaPlayer = null;
		}

		if (currentPlayer != null) {
			currentPlayer.stop();
			currentPlayer.destroy();
			currentPlayer = null;
		}

		// Only objects built in onCreate when images existed are torn down here.
		if (hasImages) {
			galleryAdapter = null;
			gallery = null;

			shareManager.detachListener();
			shareManager = null;
			progressDialog.dismiss();
			progressDialog = null;
		}

		genericShareButton.release();
		genericShareButton = null;

		googlePlusButton.release();
		googlePlusButton = null;

		addRecipientsButton.release();
		addRecipientsButton = null;

		smsButton.release();
		smsButton = null;

		emailButton.release();
		emailButton = null;

		twitterButton.release();
		twitterButton = null;

		facebookButton.release();
		facebookButton = null;

		tellButton.release();
		tellButton = null;

		facebookPanel = null;
		sharePanel = null;

		imageTitleEditable = null;

		facebook = null;
		infoDialog = null;

		// Every player in the map is destroyed and removed through the iterator, then the map is
		// dropped.
		if (playerByPosition != null) {
			Iterator it = playerByPosition.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry)it.next();
				AnimationPlayer ap = (AnimationPlayer)entry.getValue();
				if (ap != null)
					ap.destroy();

				it.remove(); // avoids a ConcurrentModificationException
			}
			playerByPosition = null;
		}

		super.onDestroy();  
	} 

	@Override
	public void onGlobalLayout() {
		// Marks that layout has happened at least once.
		if (!layoutReady)
			layoutReady = true;
	}

	@Override  
	public void onItemClick(  
			AdapterView parent,   
			View v,   
			int position,   
			long id)   
	{  
		// For a user tap, the pager moves to the tapped position and that page's player becomes
		// current, if it has one. When the idle handler caused the click, the pager is already
		// there.
		if (!programmaticScroll) {
			pager.setCurrentItem(position);
			pagerAdapter.notifyDataSetChanged();
			if (playerByPosition.get(position) != null)
				currentPlayer = playerByPosition.get(position);
		}
		// Selection and audio follow in both cases. The flag is then cleared for the next click.
		selectImage(position);
		playCurrentAudio();
		programmaticScroll = false;
	}

	@Override  
	protected void onPause() {  
		super.onPause();

		// The animation is paused and audio stopped and reset, so nothing plays while the screen
		// is hidden.
		if (currentPlayer != null)
			currentPlayer.pause();

		if (audioPlaying.get()) {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.reset();
			}
			audioPlaying.set(false);
		}
	}  

	@Override  
	protected void onResume() {  
		super.onResume();
		// The animation is resumed. Audio restarts from the beginning unless it is already marked
		// as playing.
		if (currentPlayer != null)
			currentPlayer.unpause();

		if (!audioPlaying.get())
			playCurrentAudio();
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
	public void onToggleOff(View v) {
		// Hides the panel that belongs to whichever toggle was switched off.
		switch (v.getId()) {
		case R.id.Album_Btn_Share:
			sharePanel.setVisibility(View.GONE);
			break;

		case R.id.Album_Btn_More:
			moreFeaturesPanel.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

	@Override
	public void onToggleOn(View v) {
		switch (v.getId()) {
		case R.id.Album_Btn_Share:
			// Mode 1 flows through onResult code 1. The guid is taken from currentPlayer, which
			// must not be null here. With no guid, GifShareTask fetches one.
			shareMode = 1;

			shareImageGuid = currentPlayer.getGuid();
			if (shareImageGuid == null) {
				// Get the guid of saved animation (for this session)

				new GifShareTask(this).execute();
			}

			// Show the share panel
			sharePanel.setVisibility(View.VISIBLE);
			// Opening the share panel switches the More panel off.
			moreButton.switchOff(false);
			break;

		case R.id.Album_Btn_More:
			moreFeaturesPanel.setVisibility(View.VISIBLE);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Saves the newest touch coordinates
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Reset the scroll direction
			scrollDirection = ScrollDirection.dirUndetermined;
			// A new touch clears the direction and records the start x.
			touchStartX = (int) event.getX();
			break;

		case MotionEvent.ACTION_MOVE:
			final int newX = (int) event.getX();

			// Each move is compared with the previous one, with a 2-pixel dead zone. For example,
			// x going from 100 to 95 is -5, giving dirRight (next page). Going from 100 to 104
			// gives dirLeft.
			if ((newX - touchStartX) > 2)
				scrollDirection = ScrollDirection.dirLeft;
			else if ((newX - touchStartX) < -2)
				scrollDirection = ScrollDirection.dirRight;
			else
				scrollDirection = ScrollDirection.dirUndetermined;

			// The base moves with each event, so the direction reflects only the latest step.
			touchStartX = newX;
			break;

		default:
			break;
		}

		// Return false so the pager still handles the touch
		return false;
	}
}
