/*
 * Fetches the signed-in user's name in the background and then fills and shows the activity's
 * facebook panel. onPreExecute shows the activity's shared progress dialog with "Loading".
 * doInBackground calls fetchUserName, which stores the result in userName. onPostExecute runs on
 * the UI thread, where it writes userName into the user label, sets up the image-title field,
 * clears the post message, shows the panel and dismisses the dialog.
 */
package com.application.fotodanz;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.method.TextKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

final class FacebookUserNameTask extends AsyncTask{
	
	final AlbumActivity activity;
	/**
	 * Written on the worker thread by fetchUserName and read in onPostExecute. It is null until
	 * the background step has run and empty after any failure.
	 */
	String userName = null;
	
	@SuppressWarnings("unchecked")
	@Override
	protected final void onPostExecute(final Object v){
		
		final TextView txtUser = (TextView)activity.findViewById(R.id.Facebook_Txt_User);
		txtUser.setText(userName);
		final EditText edtImageTitle = (EditText)activity.findViewById(R.id.Facebook_Edt_ImgTitle);
		// When the flag is true, the stored imageTitle is shown in grey italics and the field is
		// locked against input.
		if(activity.imageTitleEditable.get() == true){
			edtImageTitle.setText(activity.imageTitle);

			edtImageTitle.setTypeface(null, Typeface.ITALIC);
			edtImageTitle.setTextColor(Color.GRAY);

			// With no key listener and no focus the field cannot be typed into. The else branch
			// undoes all four settings.
			edtImageTitle.setKeyListener(null);
			edtImageTitle.setFocusable(false);
			edtImageTitle.setFocusableInTouchMode(false);
			edtImageTitle.setClickable(false);
		}
		else{
			
			// Otherwise the field is emptied and made editable again, so a panel that is shown
			// again does not keep the locked state.
			edtImageTitle.setText("");
			
	    	edtImageTitle.setTypeface(null, Typeface.NORMAL);
	    	edtImageTitle.setTextColor(Color.BLACK);
	    	
			edtImageTitle.setKeyListener(TextKeyListener.getInstance());
			edtImageTitle.setFocusable(true);
			edtImageTitle.setFocusableInTouchMode(true);
			edtImageTitle.setClickable(true);
		}
		
		final EditText edtPostMsg = (EditText)activity.findViewById(R.id.Facebook_Edt_PostMsg);
		edtPostMsg.setText("");
		activity.facebookPanel.setVisibility(View.VISIBLE);
		
        // The dialog is dismissed only if it is still showing.
        if(activity.progressDialog.isShowing())
        	activity.progressDialog.dismiss();
		return ;
	}
	
	@Override
	protected final void onPreExecute(){
		activity.progressDialog.setMessage("Loading");
	    if(!activity.progressDialog.isShowing())
	    	activity.progressDialog.show();
		return;
	}
	
	@Override
	protected final Object doInBackground(final Object... params){
		return fetchUserName();
	}
	
	FacebookUserNameTask(final AlbumActivity activity){
		super();
		
		userName = null;
		this.activity = activity;
	}
	
	private Void fetchUserName(){
		
		JSONObject jsObj = null;
		String userInfo;
		try{
			// The "me" reply is parsed as JSON and its "name" value is read. getString throws
			// JSONException when the key is missing. Each of the three failures leaves userName as
			// "", so the label shows blank rather than null.
			userInfo = activity.facebook.request("me");
			jsObj = new JSONObject(userInfo);
			userName = jsObj.getString("name");
			return null;
		}
		catch(MalformedURLException e){
			e.printStackTrace();
			userName = "";
		}
		catch(JSONException e){
			e.printStackTrace();
			userName = "";
		}
		catch(IOException e){
			e.printStackTrace();
			userName = "";
		}
		return null;
	}

}
