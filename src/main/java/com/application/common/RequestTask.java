/*
 * Runs one client request off the main thread. onPreExecute marks the client as in progress,
 * doInBackground calls runRequest, and onPostExecute parses the reply into the client's
 * resultCode. On success onPostExecute saves the account files, then it notifies the listener.
 */
package com.application.common;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

final class RequestTask  extends AsyncTask<String, Void, String> {
	final PhotoShareClient client;

	RequestTask(PhotoShareClient client) {
		this.client = client;
	}

	@Override
	protected final String doInBackground(String... param) {
		return this.client.runRequest(param);
	}

	@Override
	protected final void onPostExecute(String xml) {
        this.client.resultCode = this.client.parseResponse(xml);
        
        // Code 1 comes only from register or login replies, so email and password are set; they
        // are written to the private files that hasSavedAccount checks.
        if(this.client.resultCode == 1) {
                //create file with email
        		try {
        			FileOutputStream emailOutput = 
        				PhotoShareClient.context.openFileOutput("ACCOUNTEMAIL", 
        						Context.MODE_PRIVATE);
        			emailOutput.write(client.email.getBytes());
        			emailOutput.close();
        			//create file with password
        			FileOutputStream passwordOutput = 
        				PhotoShareClient.context.openFileOutput("ACCOUNTPASS", 
        				Context.MODE_PRIVATE);
        			passwordOutput.write(client.password.getBytes());
        			passwordOutput.close();
        		}catch(IOException e) {
        			Log.e("UserAccount: ", String.valueOf(e.getMessage())
                            + e.getLocalizedMessage() + e.getCause());
        		}
        }
        
        //if listener is attached
        if ((this.client.listener != null) && (this.client.handler != null)) {
                // Notifications go through the client's Handler, so they run on the thread that
                // attached the listener.
                this.client.handler.post(new PostExecuteNotifier(this));
        }
	}

	@Override
	protected final void onPreExecute() {
        // 2 marks a request in progress until onPostExecute replaces it.
        this.client.resultCode = 2;

        if ((this.client.listener != null) && (this.client.handler != null)) {
                this.client.handler.post(new PreExecuteNotifier(this));
        }
	}	
}
