package com.application.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * A button with three states, 0, 1 and 2. Each click steps to the next state, 2 back to 0, before
 * the click listener runs.
 */
public class TriToggleButton extends ImageButton{
	
	private int state;
	
	public TriToggleButton(final Context context, final AttributeSet attrs){
		super(context, attrs);
	}
	
	public final void initState(){
		state = 0;
	}
	
	public final int getState(){
		return state;
	}
	
	@Override
	public boolean performClick(){
		
		state = (state + 1) % 3;
		return super.performClick();
	}
}
