package com.application.callbacks;

public interface ResultListener {
	
	public void onSelected(int index);
	public void onResult(int code, String result);
}
