/*
 * Plain mutable holder for a frame's position, size and integer samples.
 */
package com.application.common;

public final class FrameMetrics
{
	public int x;
	public int width;
	public int y;
	public int height;
	
	public int[] samples;
}
