package com.application.widgets;

import java.util.TimerTask;

/**
 * Reverse playback: each tick moves to the previous frame, from startFrame back to endFrame.
 */
final class BackwardModeTask extends TimerTask{
	
	final AnimationPlayer player;
	
	BackwardModeTask(final AnimationPlayer player){
		this.player = player;
	}
	
	@Override
	public void run(){
		
		synchronized(player){
			
			if(player.currentFrame <= player.startFrame)
				player.currentFrame = player.endFrame;
			else
				player.currentFrame--;
			player.redrawPending = true;
		}
		player.postInvalidate();
	}
}
