package com.application.common;

public final class FrameMetrics
{
	public int minX;
	public int maxX;
	public int minY;
	public int maxY;
	
	public int[] samples;
}
