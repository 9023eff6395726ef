/*
 * Static front end to native image libraries that convert YUV frames to ARGB, estimate motion,
 * preview color filters, scale animations and generate animation files. All working state is held
 * in native code that every caller shares. Every wrapper except load and init enters the single
 * static lock before calling native code, so those calls run one at a time across threads. Several
 * wrappers fill int arrays supplied by the caller instead of returning values. Some wrappers also
 * fix certain native arguments or discard native results.
 */
package com.application.common;

import android.util.Log;

public class ImageManager {

	static {
		// Utils and the encoder, decoder and motion libraries are loaded before ImageManager. A
		// load failure is only logged, so the class still initializes and the first native call
		// then throws UnsatisfiedLinkError.
		try {
			System.loadLibrary("Utils");
			System.loadLibrary("GIFEncoder");
			System.loadLibrary("GIFDecoder");
			System.loadLibrary("MotionEstimator");
			System.loadLibrary("ImageManager");
		} catch (UnsatisfiedLinkError e) {
			Log.e("ImageManager", e.getMessage());
		}
	}
	
	/**
	 * One static monitor is shared by all the synchronized wrappers, so only one thread at a time
	 * runs native code through them.
	 */
	private static Object lock = new Object();
	
	//////////////////////////////////////////

	public static void load(){
		// Not synchronized, so this call can overlap a locked native call running on another
		// thread.
		Load();
	}
	
	private native static void Load();
	
	//////////////////////////////////////////

	public static String scaleAnimation(String srcFile, String resultFile, int toHeight){
		synchronized(lock){
			return ScaleAnimation(srcFile, resultFile, toHeight);
		}
	}
	private native static String ScaleAnimation(String srcFile, String resultFile, int toHeight);
	
	//////////////////////////////////////////

	public static int getFilteredFrameProperties(int gifStorageID, int[] properties){  
		synchronized(lock){
			return GetFilteredFrameProperties(gifStorageID, properties);
		}
	}
	private native static int GetFilteredFrameProperties(int gifStorageID, int[] properties);
	
	//////////////////////////////////////////

	public static void init(int gifStorageID) {
		// Unlike most wrappers, this one does not take the lock.
		Init(gifStorageID);
	}
	private native static void Init(int gifStorageID);
	
	//////////////////////////////////////////

	public static boolean estimateMotionFrames(boolean yoyoBack){
		synchronized(lock){
			return EstimateMotionFrames(yoyoBack);
		}
	}
	private native static boolean EstimateMotionFrames(boolean yoyoBack);

	//////////////////////////////////////////

	public static boolean previewColorFilter(int[] pixels, int[] filtered, int width, int height, int effectIndex, String logFile){ 
		synchronized(lock){
			return PreviewColorFilter(pixels, filtered, width, height, effectIndex, logFile);
		}
	}
	private native static boolean PreviewColorFilter(int[] pixels, int[] filtered, int width, int height, int effectIndex, String logFile);
	
	//////////////////////////////////////////

	public static int getDisplayBuffer(int frameIndex, int[] buffer){ 
		synchronized(lock){
			return GetDisplayBuffer(frameIndex, buffer);
		}
	}
	private native static int GetDisplayBuffer(int frameIndex, int[] buffer);
	
	//////////////////////////////////////////

	public static void process(int frameIndex, boolean isMirror){
		synchronized(lock){
			Process(frameIndex, isMirror);
		}
	}
	private native static void Process(int frameIndex, boolean isMirror);

	//////////////////////////////////////////

	public static void addImageYUVtoARGB(int referenceFrame, byte[] data,
			int width, int height) {
		synchronized(lock){
			// The whole image is passed with left and top fixed at 0. The int that the native call
			// returns is discarded.
			AddImageYUVtoARGB(referenceFrame, data, 0, 0, width, height);
		}
	}
	private native static int AddImageYUVtoARGB(int referenceFrame, byte[] data,
			int left, int top, int width, int height);
	
	//////////////////////////////////////////
	
	public static void getDisplayProperties(int[] properties) {
		synchronized(lock){
			GetDisplayProperties(properties);
		}
	}
	
	private native static void GetDisplayProperties(int[] properties);

	//////////////////////////////////////////
	
	public static boolean generateAnimation(String nativeSequence, String resultFile,
			String watermark, String logoFile, int[] frames, int width, int height,
			int framesCount, MotionRegion[] regionsArray, int count, int delayMilliseconds, 
			boolean isPremium, boolean isForwardToo){ 
		synchronized(lock){
			// saveFrameBmp is always passed as true, so callers cannot turn it off.
			return GenerateAnimation(nativeSequence, resultFile, watermark, logoFile, frames, width, height, 
					framesCount, regionsArray, count, delayMilliseconds, isPremium, isForwardToo, true);
		}
	}
	
	private native static boolean GenerateAnimation(String nativeSequence, String resultFile,
			String watermark, String logoFile, int[] frames, int width, int height,
			int framesCount, MotionRegion[] regionsArray, int count, int delayMilliseconds, 
			boolean isPremium, boolean isForwardToo, boolean saveFrameBmp); 

	//////////////////////////////////////////
	
	public static void alloc(int maxCount) {
		synchronized(lock){
			// The int returned by native Alloc is dropped here.
			Alloc(maxCount);
		}
	}
	
	private static native int Alloc(int maxCount);

	//////////////////////////////////////////
	
	public static void getFrameEdgesWidth(int[] widths) {
		synchronized(lock){
			GetFrameEdgesWidth(widths);
		}
	}
	private native static void GetFrameEdgesWidth(int[] widths);

	//////////////////////////////////////////
	
	public static void endAddFrames(int maxCount) {
		synchronized(lock){
			EndAddFrames(maxCount);
		}
	}
	private native static void EndAddFrames(int maxCount);
	
	//////////////////////////////////////////
	
	public static boolean releaseProcessor() {
		synchronized(lock){
			return ReleaseProcessor();
		}
	}
	private native static boolean ReleaseProcessor();

	//////////////////////////////////////////
	
	public static void initProcessor() {
		synchronized(lock){
			InitProcessor();
		}
	}
	private native static void InitProcessor();


	//////////////////////////////////////////
	
	public static void setRefFrame(int refFrame) {
		synchronized(lock){
			SetRefFrame(refFrame);
		}
	}
	private native static void SetRefFrame(int refFrame);
	
	//////////////////////////////////////////
	
}
