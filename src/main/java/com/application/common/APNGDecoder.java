/*
 * Binds every GenericDecoder operation to the native library loaded as APNGDecoder. Each public
 * method forwards to a private native method of matching name and passes back its result. The
 * class declares no fields of its own, so decoding state stays on the native side and the Java
 * object carries only the ID set in GenericDecoder's constructor.
 */
package com.application.common;

public class APNGDecoder extends GenericDecoder {

	static {
		// Utils loads before APNGDecoder; if either library is missing, class initialization
		// throws UnsatisfiedLinkError before any native call can run.
		System.loadLibrary("Utils");
		System.loadLibrary("APNGDecoder");
	}
	
	@Override
	public int getDelayTime() {
		return GetDelay();
	}

	private native int GetDelay();

	@Override
	public void destroy() {
		Destroy();
	}
	
	private native void Destroy();

	@Override
	public boolean fillFrameShared(int frameIndex) {
		return FillFrameShared(frameIndex);
	}
	
	private native boolean FillFrameShared(int frameIndex);

	@Override
	public String getBuild() {
		return GetBuild();
	}

	private native String GetBuild();

	@Override
	public FrameMetrics getFrame(int frameIndex) {
		
		// Slots 0–3 receive x, y, width and height. For example, a 40×30 frame gets a 1200-int
		// samples buffer for FillFrameBitmap to fill. If the native call leaves the array
		// untouched, all four values stay 0 and samples is empty.
		final int frameProps[] = new int[4];
		GetFrameData(frameIndex, frameProps);
		
		FrameMetrics frame = new FrameMetrics();
		
		frame.x = frameProps[0];
		frame.y = frameProps[1];
		frame.width = frameProps[2];
		frame.height = frameProps[3];
		frame.samples = new int[frame.width*frame.height];
		FillFrameBitmap(frameIndex, frame.samples);
		
		return frame;
	}
	
	private native boolean FillFrameBitmap(int frameIndex, int[] bitmap);
	
	@Override
	public void getFrameProps(int frameIndex, int [] data) {
		GetFrameData(frameIndex, data);
	}
		
	private native boolean GetFrameData(int frameIndex, int[] data);

	@Override
	public int getFramesCount() {
		return GetFramesCount();
	}

	private native int GetFramesCount();
	
	@Override
	public String getGUID() {
		return GetGUID();	
	}
	
	private native String GetGUID();
	
	@Override
	public boolean init() {
		return Init();
	}
	
	private native boolean Init();

	@Override
	public boolean initSharedMemory(int fileSize) {
		return InitSharedMemory(fileSize);
	}
	
	private native boolean InitSharedMemory(int fileSize);

	@Override
	public boolean open(String path) {
		return Open(path);
	}
	
	private native boolean Open(String path);
	
}
