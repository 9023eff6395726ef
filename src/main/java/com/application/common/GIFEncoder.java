/*
 * Forwards GIF encoding calls to the native GIFEncoder library. The class has no fields, so all
 * encoder state lives in native code, and nothing on the Java side checks the order of calls.
 */
package com.application.common;

public class GIFEncoder {
	
	static {
		System.loadLibrary("Utils");
		System.loadLibrary("GIFEncoder");
	}
	
	public final void initEncoder() {
		// Alpha encoding is always switched off through this wrapper.
		Init(false);
	}

	private native void Init(boolean encodeAlpha);
	
	public final void setDelay(int milliseconds) {
		SetDelay(milliseconds);
	}
	
	private native void SetDelay(int milliseconds);
	
	public final void startEncoding(String file) {
		// The boolean returned by Start is discarded, so a failed start is not reported to the
		// caller.
		Start(file);
	}
	
	private native boolean Start(String file);
	
	public final boolean addFrame(int width, int height, int[] data, int xOffset, int yOffset) {
		return AddFrame(width, height, data, xOffset, yOffset);
	}
	
	private native boolean AddFrame(int width, int height, int[] data, int xOffset, int yOffset);
	
	public final boolean finish(String nativeSequence, String resultFile) {
		return Finish(nativeSequence, resultFile);
	}
	
	private native boolean Finish(String nativeSequence, String resultFile);
	
	public final boolean writeInfo(String resultFile, String name, String info) {
		return WriteInfo(resultFile, name, info);
	}

	private native boolean WriteInfo(String resultFile, String name, String info);
	
	public final void disableRepeat() {
		// Forwards the fixed count 0 to SetRepeat.
		SetRepeat(0);
	}
	
	private native void SetRepeat(int number);
}
