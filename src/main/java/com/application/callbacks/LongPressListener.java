package com.application.callbacks;

public interface LongPressListener {
	
	public void onLongPressStart();
	public void onLongPressEnd();
}
