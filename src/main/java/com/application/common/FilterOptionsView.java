/*
 * Custom LinearLayout that inflates a panel of five effect radio buttons and four mode radio
 * buttons, and tracks one selected index for each group. The constructor allocates the button
 * arrays and the two click listeners, which both receive this view, and then initViews inflates
 * the layout and wires every button. setEffectIndex maps an effect index to a button slot through
 * a fixed table. setModeIndex uses the index directly as the slot.
 */
package com.application.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.application.fotodanz.R;

public class FilterOptionsView extends LinearLayout {

	/**
	 * Slots follow lookup order (0 bw, 1 cool, 2 normal, 3 sepia, 4 warm), which is not
	 * effect-index order.
	 */
	RadioButton effectButtons[];
	RadioButton modeButtons[];
	RadioButton selectedEffectButton;
	RadioButton selectedModeButton;
	int effectIndex;
	int modeIndex;

	OnClickListener effectClickListener;
	OnClickListener modeClickListener;

	public FilterOptionsView(Context context, AttributeSet attrs){
		super(context, attrs);
		effectButtons = new RadioButton[5];
		modeButtons = new RadioButton[4];
		effectClickListener = new FilterEffectListener(this);
		modeClickListener = new ModeListener(this);
		initViews(context);
	}
	
	private void initViews(Context context){

		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.filter_options, null, false);

		// The buttons are found only after addView, because findViewById searches this layout's
		// children.
		addView(view);
		setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

		effectIndex = 0;
		modeIndex = 0;
		
		effectButtons[0] = (RadioButton)findViewById(R.id.effect_bw);
		effectButtons[1] = (RadioButton)findViewById(R.id.effect_cool);
		effectButtons[2] = (RadioButton)findViewById(R.id.effect_normal);
		effectButtons[3] = (RadioButton)findViewById(R.id.effect_sepia);
		effectButtons[4] = (RadioButton)findViewById(R.id.effect_warm);
		
		modeButtons[0] = (RadioButton)findViewById(R.id.mode_1);
		modeButtons[1] = (RadioButton)findViewById(R.id.mode_2);
		modeButtons[2] = (RadioButton)findViewById(R.id.mode_3);
		modeButtons[3] = (RadioButton)findViewById(R.id.mode_4);

		for(int i=0; i<5; i++){
			effectButtons[i].setOnClickListener(effectClickListener);
		}
		for(int i=0; i<4; i++){
			modeButtons[i].setOnClickListener(modeClickListener);
		}

		// This matches effectIndex 0. Neither button is checked here.
		selectedEffectButton = effectButtons[2]; // normal
		selectedModeButton = modeButtons[0];
	
	}
		
	public final int getEffectIndex(){
		return effectIndex;
	}

	public final void setEffectIndex(int index){

		for(int i=0; i<5; i++){
			// All five buttons are unchecked first, so only the chosen one is left checked.
			effectButtons[i].setChecked(false);
		}
		
		// For example, index 2 checks effectButtons[4] (warm). An index outside 0–4 re-checks the
		// previously selected button, while effectIndex still stores the given index.
		switch (index) {
		case 1:
			selectedEffectButton = effectButtons[0]; // bw
			break;
		case 2:
			selectedEffectButton = effectButtons[4]; // warm
			break;
		case 3:
			selectedEffectButton = effectButtons[1]; // cool
			break;
		case 4:
			selectedEffectButton = effectButtons[3]; // sepia
			break;
		case 0:
			selectedEffectButton = effectButtons[2]; // normal
			break;
		default:
			break;
		}

		selectedEffectButton.setChecked(true);
		effectIndex = index;
	}
	
	public final int getModeIndex(){
		return modeIndex;
	}

	public final void setModeIndex(int index){

		for(int i=0; i<4; i++){
			modeButtons[i].setChecked(false);
		}

		// index must be 0–3. Any other value throws ArrayIndexOutOfBoundsException after every
		// mode button has already been unchecked.
		selectedModeButton = modeButtons[index];
		selectedModeButton.setChecked(true);
		
		modeIndex = index;
	}
}
