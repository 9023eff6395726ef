/*
 * Declares a callback that receives the clicked View on button clicks.
 */
package com.application.callbacks;

import android.view.View;

public interface ButtonClickListener {
	
	public void onBtnClick(View view);
	
}
