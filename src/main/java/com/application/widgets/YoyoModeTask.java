package com.application.widgets;

import java.util.TimerTask;

/**
 * Yo-yo playback: frames run forward to endFrame, then backward to startFrame, and so on.
 * toggled is true while running backward.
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
			if(!player.toggled && player.currentFrame >= player.endFrame)
				player.toggled = true;
			else if(player.toggled && player.currentFrame <= player.startFrame)
				player.toggled = false;
			
			if(player.toggled){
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
