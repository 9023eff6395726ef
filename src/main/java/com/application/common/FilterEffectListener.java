/*
 * Click handler shared by the effect radio buttons of a filter options view, which keeps only one
 * checked by hand. It unchecks the previous button, records the clicked one if it ends up checked,
 * and maps its id to an effect index from 0 to 4.
 */
package com.application.common;

import android.view.View;
import android.widget.RadioButton;

import com.application.fotodanz.R;

final class FilterEffectListener implements View.OnClickListener
{
	private final FilterOptionsView owner;
	
	FilterEffectListener(FilterOptionsView view)
	{
		owner = view;
	}
	
	@Override
	public void onClick(View v)
	{
		// selectedEffectButton must be set before the first click, since it is dereferenced here.
		if (owner.selectedEffectButton != v) owner.selectedEffectButton.setChecked(false);
		boolean checked = ((RadioButton) v).isChecked();
		if(checked)
		{
			owner.selectedEffectButton = (RadioButton)v;
		}
		// Check which radio button was clicked
		switch(v.getId()) {
		case R.id.effect_normal:
			if (checked) owner.effectIndex = 0;
			break;
		case R.id.effect_bw:
			if (checked) owner.effectIndex = 1;
			break;
		case R.id.effect_warm:
			if (checked) owner.effectIndex = 2;
			break;
		case R.id.effect_cool:
			if (checked) owner.effectIndex = 3;
			break;
		case R.id.effect_sepia:
			if (checked) owner.effectIndex = 4;
			break;
		}
	}
}
