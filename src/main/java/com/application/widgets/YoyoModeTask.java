package com.application.widgets;

import java.util.TimerTask;

/**
 * Yo-yo playback: frames run forward to endFrame, then backward to startFrame, and so on.
 * yoyoBackward is true while running backward.
 */
final class YoyoModeTask extends TimerTask{
	
	final AnimationPlayer player;
	
	YoyoModeTask(final AnimationPlayer player){
		this.player = player;
	}
	
	@Override
	public void run(){
		
		synchronized(player){
			
			// turn at either end
			if(!player.yoyoBackward && player.currentFrame >= player.endFrame)
				player.yoyoBackward = true;
			else if(player.yoyoBackward && player.currentFrame <= player.startFrame)
				player.yoyoBackward = false;
			
			if(player.yoyoBackward){
				if(player.currentFrame > player.startFrame)
					player.currentFrame--;
			}
			else{
				if(player.currentFrame < player.endFrame)
					player.currentFrame++;
			}
			player.redrawPending = true;
		}
		player.postInvalidate();
	}
}
