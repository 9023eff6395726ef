package com.application.widgets;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.application.callbacks.ButtonClickListener;

/**
 * An image button: the up image at rest, the dn image while pressed and the gray image, when
 * one is given, while disabled. A click is reported to the ButtonClickListener.
 */
public class PushButton extends ImageView{
	
	private ButtonClickListener listener;
	
	public PushButton(final Context context, final AttributeSet attrs){
		super(context, attrs);
		setClickable(true);
	}
	
	public final void setImages(final int up, final int dn){
		setImages(up, dn, 0);
	}
	
	/**
	 * A gray of 0 keeps the up image while disabled.
	 */
	public final void setImages(final int up, final int dn, final int gray){
		setStateImages(this, android.R.attr.state_pressed, up, dn, gray);
	}
	
	/**
	 * Gives view the gray image (unless 0) while disabled, the dn image in state and else up.
	 */
	static void setStateImages(final ImageView view, final int state, final int up, final int dn, final int gray){
		
		StateListDrawable images = new StateListDrawable();
		if(gray != 0)
			images.addState(new int[]{-android.R.attr.state_enabled}, view.getResources().getDrawable(gray));
		images.addState(new int[]{state}, view.getResources().getDrawable(dn));
		images.addState(new int[0], view.getResources().getDrawable(up));
		view.setImageDrawable(images);
	}
	
	public final void setListener(final ButtonClickListener buttonListener){
		listener = buttonListener;
	}
	
	@Override
	public boolean performClick(){
		
		super.performClick();
		if(listener != null)
			listener.onBtnClick(this);
		return true;
	}
	
	public final void release(){
		
		listener = null;
		setImageDrawable(null);
	}
}
