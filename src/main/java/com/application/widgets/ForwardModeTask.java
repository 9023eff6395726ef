package com.application.widgets;

import java.util.TimerTask;

/**
 * Forward playback: each tick moves to the next frame, from endFrame back to startFrame.
 */
final class ForwardModeTask extends TimerTask{
	
	final AnimationPlayer player;
	
	ForwardModeTask(final AnimationPlayer player){
		this.player = player;
	}
	
	@Override
	public void run(){
		
		synchronized(player){
			
			if(player.currentFrame >= player.endFrame)
				player.currentFrame = player.startFrame;
			else
				player.currentFrame++;
			player.redrawPending = true;
		}
		player.postInvalidate();
	}
}
