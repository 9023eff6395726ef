package com.application.common;

/**
 * One selection area as a closed polygon in frame pixels; read by the native core.
 */
public class MotionRegion {
	public short[] dataX;
	public short[] dataY;
}
