/*
 * Java handle to a native image store. Frames are added with a position and size, either from an
 * ARGB int array through add or with placement only through addShared. They are read back as pixel
 * buffers or properties, optionally rotated 90° left. Each instance carries a time-based ID built
 * the same way as GenericDecoder's, and all other state belongs to the native library. alloc,
 * clear, delete and the shared-memory methods forward directly to native code, and the Java side
 * enforces no call order.
 */
package com.application.common;

import android.os.SystemClock;

public class ImageStorage {
	
	static {
		System.loadLibrary("Utils");
		System.loadLibrary("ImageStorage");
	}
	
	private static final int INDEX_X = 0;
	private static final int INDEX_Y = 1;
	private static final int INDEX_WIDTH = 2;
	private static final int INDEX_HEIGHT = 3;

	private long m_ID;
	
	public ImageStorage(){
		// Sleeping 5 ms after reading elapsedRealtime keeps the IDs of instances created back to
		// back on one thread apart.
		m_ID = SystemClock.elapsedRealtime();
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public boolean add(int[] argbData, int pixel_X, int pixel_Y,
			int imageWidth, int imageHeight) {
		return Add(argbData, pixel_X, pixel_Y, imageWidth, imageHeight);
	}
	
	private native boolean Add(int[] argbData, int pixel_X, int pixel_Y,
			int imageWidth, int imageHeight);

	/**
	 * Only the placement and size are passed here; unlike add, no pixel array is supplied.
	 */
	public boolean addShared(int pixel_X, int pixel_Y,
			int imageWidth, int imageHeight) {
		return AddShared(pixel_X, pixel_Y, imageWidth, imageHeight);
	}
	
	private native boolean AddShared(int pixel_X, int pixel_Y,
			int imageWidth, int imageHeight);	
	
	public boolean alloc(int capacity) {
		return Alloc(capacity);
	}
	
	private native boolean Alloc(int capacity);

	public void clear() {
		Clear();
	}
	
	private native void Clear();
	
	public int createSharedMemory() {
		return CreateSharedMemory();
	}
	
	private native int CreateSharedMemory(); 
	
	public void delete() {
		Delete();
	}
	
	private native void Delete();
	
	public void destroySharedMemory() {
		DestroySharedMemory();
	}
	
	private native void DestroySharedMemory(); 

	public void getBuffer(int storageIndex, int[] outArray) {
		// Fills the caller's array in place and returns nothing.
		GetBuffer(storageIndex, outArray);
	}
	
	private native void GetBuffer(int storageIndex, int[] outArray); 

	public void getBufferRotated_90Left(int storageIndex, int[] outArray) {
		// The rotated variant fills outArray the same way, through a separate native routine.
		GetBufferRotated90Left(storageIndex, outArray);
	}
	
	private native void GetBufferRotated90Left(int storageIndex, int[] outArray);
	
	public long getID(){ return m_ID; }
	
	public void getProperties(int storageIndex, int[] outArray) {
		GetProperties(storageIndex, outArray);
	}
	
	private native void GetProperties(int storageIndex, int[] outArray); 
	
	public void getPropertiesRotated_90Left(int storageIndex, int[] outArray) {
		GetPropertiesRotated90Left(storageIndex, outArray);
	}

	private native void GetPropertiesRotated90Left(int storageIndex, int[] outArray);

	public int getStorageIndex() {
		return GetIndex();
	}

	private native int GetIndex();
}
