/*
 * Abstract base for frame decoders; each instance gets a time-based ID.
 */
package com.application.common;

import android.os.SystemClock;

public abstract class GenericDecoder {
	private long m_ID;
	
	public GenericDecoder(){
		// The 5 ms sleep makes instances built back to back on one thread read different
		// elapsedRealtime values, which keeps their IDs distinct.
		m_ID = SystemClock.elapsedRealtime();
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			// An interrupt only cuts the sleep short and is logged.
			e.printStackTrace();
		}
	}
	
	public abstract int getDelayTime();	
	public abstract void destroy(); 
	public abstract boolean fillFrameShared(int frameIndex);
	public abstract String getBuild();
	public abstract FrameMetrics getFrame(int frameIndex);	
	public abstract void getFrameProps(int frameIndex, int[] data); 
	public abstract int getFramesCount();	
	public abstract boolean init();	
	public abstract boolean initSharedMemory(int fileSize);	
	public long getID(){ return m_ID; }	
	public abstract boolean open(String path);	
	public abstract String getGUID(); 
}
