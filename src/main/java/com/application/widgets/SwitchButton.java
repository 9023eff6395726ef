package com.application.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.application.callbacks.ToggleListener;

/**
 * An on/off image button: the up image while off, the dn image while on and the gray image, when
 * one is given, while disabled. A tap toggles it. The ToggleListener hears only changes of state.
 */
public class SwitchButton extends ImageView{
	
	private ToggleListener listener;
	private boolean on;
	
	public SwitchButton(final Context context, final AttributeSet attrs){
		super(context, attrs);
		setClickable(true);
	}
	
	public final void setImages(final int up, final int dn){
		setImages(up, dn, 0);
	}
	
	/**
	 * A gray of 0 keeps the up or dn image while disabled.
	 */
	public final void setImages(final int up, final int dn, final int gray){
		PushButton.setStateImages(this, android.R.attr.state_selected, up, dn, gray);
	}
	
	public final void setListener(final ToggleListener toggleListener){
		listener = toggleListener;
	}
	
	/**
	 * Switches on; the listener hears onToggleOn unless the button was on already or silent is
	 * true.
	 */
	public final void switchOn(final boolean silent){
		
		if(on)
			return;
		on = true;
		setSelected(true);
		if(!silent && listener != null)
			listener.onToggleOn(this);
	}
	
	/**
	 * Switches off; the listener hears onToggleOff unless the button was off already or silent is
	 * true.
	 */
	public final void switchOff(final boolean silent){
		
		if(!on)
			return;
		on = false;
		setSelected(false);
		if(!silent && listener != null)
			listener.onToggleOff(this);
	}
	
	public final void toggle(){
		
		if(on)
			switchOff(false);
		else
			switchOn(false);
	}
	
	/**
	 * Off without telling the listener.
	 */
	public final void reset(){
		switchOff(true);
	}
	
	@Override
	public boolean performClick(){
		
		toggle();
		super.performClick();
		return true;
	}
	
	public final void release(){
		
		listener = null;
		setImageDrawable(null);
	}
}
