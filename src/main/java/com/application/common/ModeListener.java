/*
 * Click handler shared by the four mode radio buttons of a filter options view. It unchecks the
 * previous button, records the clicked one if it ends up checked, and maps its id to a mode index
 * from 0 to 3; unknown ids leave the index unchanged.
 */
package com.application.common;

import android.view.View;
import android.widget.RadioButton;

import com.application.fotodanz.R;

final class ModeListener implements View.OnClickListener
{
	private final FilterOptionsView owner;
	
	ModeListener(FilterOptionsView view)
	{
		owner = view;
	}
	
	@Override
	public void onClick(View v)
	{
		if (owner.selectedModeButton != v) owner.selectedModeButton.setChecked(false);
		boolean checked = ((RadioButton) v).isChecked();
		if(checked)
		{
			owner.selectedModeButton = (RadioButton)v;
		}
		// Check which radio button was clicked
		switch(v.getId()) {
		case R.id.mode_1:
			if (checked) owner.modeIndex = 0;
			break;
		case R.id.mode_2:
			if (checked) owner.modeIndex = 1;
			break;
		case R.id.mode_3:
			if (checked) owner.modeIndex = 2;
			break;
		case R.id.mode_4:
			if (checked) owner.modeIndex = 3;
			break;
		}
	}
}
