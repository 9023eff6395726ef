/*
 * An ImageView that decodes an APNG or GIF file into an ImageStorage and plays it with a
 * java.util.Timer. Each later frame is drawn over the first frame's pixels, scaled to fit the view
 * and centred. load opens the file, copies frame 0 into background, adds every frame to storage
 * through shared memory and then calls resume. resume, pause, unpause and stop move the int state
 * between values and start or cancel the timer task for the current PlaybackMode. The mode tasks
 * receive this player and can reach its package-visible fields: currentFrame, startFrame,
 * endFrame, redrawPending, yoyoBackward, mode and state.
 */
package com.application.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.application.callbacks.PairListener;
import com.application.common.APNGDecoder;
import com.application.common.FrameMetrics;
import com.application.common.GIFDecoder;
import com.application.common.GenericDecoder;
import com.application.common.ImageStorage;
import com.application.common.PlaybackMode;

import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

public class AnimationPlayer extends ImageView{
	
	private Paint paint;
	private boolean released;
	private boolean playing;
	/**
	 * load sets this to 1 when the file opened as APNG and 0 when it opened as GIF.
	 */
	private int sourceType;
	PlaybackMode mode;
	private int pauseFrame;
	/**
	 * The view size and the centring offsets are in frame pixels, that is view pixels divided by
	 * scale.
	 */
	private float viewHeight;
	private float viewWidth;
	private float offsetY;
    private float offsetX;
	private boolean dirty;
	/**
	 * Maps frame pixels to view pixels. updateScale computes it.
	 */
	private float scale;
	private ImageStorage storage;
	/**
	 * Every assignment in this class sets zoom to 1 and bufferX and bufferY to 0.
	 */
	private float zoom;
	private int bufferY;
	private int bufferX;
	/**
	 * The values are: 4 after reset, 1 after a load that decoded every frame, 2 while playing, 5
	 * paused, 6 stopped, -1 after a failed load, 7 after destroy.
	 */
	int state;
	private int framesCount;
    int currentFrame;
    int endFrame;
    int startFrame;
    private int delay;
    /**
     * resume sets this true. startTimer clears it, and so does a completed draw.
     */
    boolean redrawPending;
    /**
     * background holds frame 0 at full size and is also the backdrop under later frames.
     * frameBuffer is a scratch array of the same size that onDraw fills with the frame being
     * drawn.
     */
    private FrameMetrics background;
    private FrameMetrics frameBuffer;
    
    /**
     * One Timer serves whichever mode task is live. A cancelled Timer cannot schedule again, so
     * startTimer creates a new one each time.
     */
    private Timer timer;
    
    private String build;
    private String guid;
    private Handler handler;
    private PairListener playbackListener;
    private AtomicBoolean loading;
    private BackwardModeTask backwardTask;
    private ForwardModeTask forwardTask;
    private YoyoModeTask yoyoTask;
    boolean yoyoBackward;

    public AnimationPlayer(final Context context){
		super(context);
		init();
	}
	
	public AnimationPlayer(final Context context, final AttributeSet attrs){
		super(context, attrs);
		init();
	}
	
	public AnimationPlayer(final Context context, final AttributeSet attrs, final int defStyle){
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * In edit mode the method returns before the loading flag and the timer state are set up.
	 * Otherwise reset leaves the player in state 4.
	 */
	private void init(){
		
		paint = null;
		dirty = false;
		storage = null;
		zoom = 1.0F;
		bufferX = 0;
		bufferY = 0;
		sourceType = 0;
		yoyoBackward = false;
		mode = PlaybackMode.MODE_FORWARD;
		
		if(isInEditMode())
			return;
		
		synchronized(this){
			
			loading = new AtomicBoolean();
			loading.set(false);
			
			playing = false;
			playbackListener = null;
			handler = null;
			
			reset();
		}
		
		return;
	}
	
	private void updateScale(){
		
		synchronized(this){
			
			// An empty background gets an identity scale, which also keeps the divisions below
			// from dividing by zero.
			if(background.height == 0 || background.width == 0){
				
				scale = 1.0F;
                offsetX = offsetY = 0.0F;
                return;
			}
			
			int left = 0;
            int top = 0;
            int width = getMeasuredWidth();
            // A width of 0 means the view is not measured yet. The old scale is kept, and
            // onSizeChanged computes it again later.
            if(width != 0){
            	
            	// fit the frame into the view keeping its aspect ratio, centered
            	if(width * background.height >= getMeasuredHeight() * background.width){
            		
            		// The view is relatively wider than the frame, so its height decides. A
            		// 400x100 view and a 200x100 frame give width 200 and left 100.
            		width = getMeasuredHeight() * background.width / background.height;
                    left += (getMeasuredWidth() - width) / 2;
            	}
            	else if(getMeasuredWidth() * background.height < getMeasuredHeight() * background.width){
            		
            		final int height = getMeasuredWidth() * background.height / background.width;
                    top += (getMeasuredHeight() - height) / 2;
            	}
            	
                // In the 400x300 example, scale is 400 / 200 = 2 and offsetY is 50 / 2 = 25. The
                // offsets are in frame pixels because the canvas is scaled before drawing.
                scale = (float)width / background.width;
                offsetX = left / scale;
                offsetY = top / scale;
                viewWidth = getMeasuredWidth() / scale;
                viewHeight = getMeasuredHeight() / scale;
            }
		}
	}
	
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh){
		
		super.onSizeChanged(w, h, oldw, oldh);
		// load may run before the view is measured, so the scale is computed again on layout.
		synchronized(this){
			// background is null until setBackground or load has run.
			if(background != null)
				updateScale();
		}
	}
	
	/**
	 * Each live mode task is cancelled along with the shared timer and then dropped.
	 */
	private void cancelTimers(){
		
		synchronized(this){
			if(forwardTask != null){
				timer.cancel();
				
				forwardTask.cancel();
				forwardTask = null;
			}
			
			if(yoyoTask != null){
				timer.cancel();
				
				yoyoTask.cancel();
				yoyoTask = null;
			}
			
			if(backwardTask != null){
				timer.cancel();
				
				backwardTask.cancel();
				backwardTask = null;
			}
		}
		
		return;
	}
	
	/**
	 * The task first runs at once and then every delay milliseconds. A mode outside the three
	 * listed starts nothing.
	 */
	private void startTimer(){
		
		synchronized(this){
			
			redrawPending = false;
			switch(mode){
			
				case MODE_FORWARD:
					forwardTask = new ForwardModeTask(this);
				    timer = new Timer();
				    timer.schedule(forwardTask, 0, delay);
				    break;
				case MODE_YOYO:
					yoyoTask = new YoyoModeTask(this);
					timer = new Timer();
					timer.schedule(yoyoTask, 0, delay);
					break;
				case MODE_BACKWARD:
					backwardTask = new BackwardModeTask(this);
					timer = new Timer();
					timer.schedule(backwardTask, 0, delay);
					break;
				default:
					break;
			}
		}
		
		return;
	}

	/**
	 * Replaces the frame-0 pixels from a bitmap and resets the view transform. The storage and the
	 * state are not touched.
	 */
	public final void setBackground(final Bitmap bitmap){
		
		if(bitmap == null){
			Log.e("AnimationPlayer", "setBackground bitmap parameter is null !");
			return;
		}
		
		synchronized(this){
			
			background = new FrameMetrics();
			background.y = 0;
			background.x = 0;
			background.width = bitmap.getWidth();
			background.height = bitmap.getHeight();
			// ARGB ints with a row stride of width. A 200x100 bitmap gives 20000 ints.
			background.samples = new int[background.width * background.height];
			bitmap.getPixels(background.samples, 0, background.width, 0, 0, background.width, background.height);
			bufferX = 0;
			bufferY = 0;
			zoom = 1.0F;
			updateScale();
			invalidate();
		}
		
		return;
	}
	
	/**
	 * Handler() binds to the calling thread's Looper, so this must run on a thread that has one.
	 */
	public final void setPlaybackListener(final PairListener listener){
		playbackListener = listener;
		handler = new Handler();
	}
	
	public final void setMode(final PlaybackMode newMode){
		
		synchronized(this){
			
			// stop puts a playing or paused player into state 6, so the resume below restarts it
			// with the new mode's task. From any other state nothing restarts.
			stop();
			mode = newMode;
			switch(mode){
				case MODE_BACKWARD:
					currentFrame = endFrame;
					break;
				case MODE_FORWARD:
				case MODE_YOYO:
					currentFrame = startFrame;
					break;
				default:
					break;
					
			}
			resume();
		}
		
		return;
	}
	
	@Override
	protected void onDraw(final Canvas canvas){

		super.onDraw(canvas);
		if(isInEditMode())
			return;
		
		// A frame outside startFrame to endFrame draws nothing beyond the ImageView's own content.
		if(background == null || currentFrame < startFrame || currentFrame > endFrame ){
			return;
		}
		
		try{
			
			canvas.scale(scale * zoom, scale * zoom);
		
		    int[] props = new int[4];
			FrameMetrics frameMetrics;
            // The first frame is drawn from background alone.
            if(currentFrame == startFrame){
				frameMetrics = background;
				props[0] = frameMetrics.x; props[1] = frameMetrics.y;
				props[2] = frameMetrics.width; props[3] = frameMetrics.height;
			}
			else{
				// later frames are drawn over the first one
				int backgroundOffset = bufferY * background.width + bufferX;
				// Sizes are rounded and kept at least 2. A background 201 wide at zoom 2 gives
				// (int)(100.5 + 0.5) = 101.
				int backgroundWidth = Math.max(2, (int)((background.width / zoom) + 0.5F));
				int backgroundHeight = Math.max(2, (int)((background.height / zoom) + 0.5F));
				canvas.drawBitmap(background.samples, backgroundOffset, background.width, offsetX / zoom, offsetY / zoom, backgroundWidth, backgroundHeight, true, paint);
				storage.getProperties(currentFrame, props);
				// A frame with zero width or height leaves only the background on screen.
				if(props[2] == 0 || props[3] == 0){
					return;
				}
				
				// frameBuffer is sized like background, and getBuffer fills it with this frame's
				// pixels.
				storage.getBuffer(currentFrame, frameBuffer.samples);
				frameMetrics = frameBuffer;
			}

			float frameX = offsetX + props[0];
            float frameY = offsetY + props[1];
			// The frame's own width is the row stride of its samples. The frame is placed at its x
			// and y offsets inside the centred area.
			int frameOffset = bufferX + bufferY * props[2];
			int frameWidth = Math.max(2, (int) ((props[2] / zoom) + 0.5F));
			int frameHeight = Math.max(2, (int) ((props[3] / zoom) + 0.5F));
			canvas.drawBitmap(frameMetrics.samples, frameOffset, props[2], frameX / zoom, frameY / zoom, frameWidth, frameHeight, true, paint);
			redrawPending = false;
		}
		catch(Exception e){
			// a frame that cannot be drawn is skipped
		}
	}

	public final boolean isLoading(){
		return loading.get();
	}
	
	public final boolean load(final String filePath){
		
		// loading stays true while decoding, which isLoading reports to callers.
		loading.set(true);
		// The old timer must not read the storage while it is refilled.
		stop();
		
		// A storage left from an earlier load is emptied and reused.
		if(storage != null)
			storage.clear();
		else
			storage = new ImageStorage();
		
		int[] props;
		// APNG is tried first, and GIF only if the APNG decoder cannot open the file. If both
		// fail, the storage is deleted, state becomes -1 and false is returned.
		GenericDecoder decoder = new APNGDecoder();
		decoder.init();
		if(decoder.open(filePath) == false){
			decoder.destroy();
			decoder = new GIFDecoder();
			decoder.init();
			if(decoder.open(filePath) == false){
				
				decoder.destroy();
				framesCount = 0;
				background = null;
				frameBuffer = null;
				storage.delete();
				storage = null;
				state = -1;
				loading.set(false);
				return false;
			}
			else
				sourceType = 0;
			
		}
		else
			sourceType = 1;
		
		framesCount = decoder.getFramesCount();
		guid = decoder.getGUID();
		build = decoder.getBuild();
		
		// If allocation fails, the method returns false without changing state or playback fields.
		if(storage.alloc(framesCount) == false){
            Log.e("AnimationPlayer", "Not enough memory for allocate the image storage");
            decoder.destroy();
            loading.set(false);
            return false;
    	}
		
		int frameCounter = 0;
		int curX;
		int curY;
		int sizeX;
		int sizeY;
		
		props = new int[4];
		decoder.getFrameProps(frameCounter, props);
		curX = props[0];
		curY = props[1];
		sizeX = props[2];
		sizeY = props[3];
		// The first frame's position and size become the background, and its pixels are copied in
		// after decoding.
		background = new FrameMetrics();
		if(background != null){
			background.x = curX;
			background.y = curY;
			background.width = sizeX;
			background.height = sizeY;
			background.samples = new int[sizeX * sizeY];
        }
		
		// A first frame with zero width or height is rejected in the same way as a file that
		// cannot be opened.
		if(background != null && (background.width == 0 || background.height == 0)){
			decoder.destroy();
			framesCount = 0;
			background = null;
			frameBuffer = null;
			storage.delete();
			storage = null;
			state = -1;
			loading.set(false);
			return false;
		}
		
		delay = decoder.getDelayTime();
    	// A delay of 0 becomes 66 ms and anything under 20 is raised to 20. For example, 10 gives
    	// 20 and 50 stays 50.
    	if(delay == 0)
    		delay = 66;
    	else if(delay < 20)
    		delay = 20;
    	
		startFrame = 0;
		currentFrame = 0;
		endFrame = framesCount - 1;
    	updateScale();
    	
    	// For each frame the decoder writes pixels into memory shared with the storage, then
    	// addShared records them with the frame's position and size. Frame 0 is also copied into
    	// background.
    	decoder.initSharedMemory(storage.createSharedMemory());
    	try{
    		decoder.fillFrameShared(0);
	        storage.addShared(curX, curY, sizeX, sizeY);
	        storage.getBuffer(0, background.samples);
	        
			// postInvalidate works from any thread, so frame 0 can appear before the remaining
			// frames are decoded.
			postInvalidate();
			for(frameCounter = 1; frameCounter < framesCount; frameCounter++){

				decoder.getFrameProps(frameCounter, props);
				decoder.fillFrameShared(frameCounter);
	            storage.addShared(props[0], props[1], props[2], props[3]);
			}
			decoder.destroy();
			// State 1 is set only when every frame decoded. After an exception state is -1, so
			// resume does not start playback and load returns false.
			state = 1;
			bufferX = 0;
			bufferY = 0;
			zoom = 1.0F;
			frameBuffer = new FrameMetrics();
			frameBuffer.width = background.width;
			frameBuffer.height = background.height;
			frameBuffer.samples = new int[frameBuffer.width * frameBuffer.height];
    	}
    	catch(Exception e){
    		Log.e("AnimationPlayer", String.valueOf(e));
    		decoder.destroy();
    		state = -1;
    	}

		// The shared memory is released after both success and failure.
		storage.destroySharedMemory();
    	// From state 1 this starts playback at startFrame. After a failure, state -1 is ignored.
    	resume();
		loading.set(false);
		
		return state != -1;
	}

	/**
	 * While background is null, onDraw draws no frames.
	 */
	public final void releaseBackground(){
		
		synchronized(this){
			background = null;
		}
		
		return;
	}
	
	/**
	 * Builds a new ARGB_8888 bitmap from the frame-0 pixels. Returns null when no background is
	 * set.
	 */
	public final Bitmap getBackgroundBitmap(){
		
		Bitmap bitmap = null;
		
		if(background != null){
			
			synchronized(this){
				
				bitmap = Bitmap.createBitmap(background.samples, 0, background.width,background.width, background.height, Bitmap.Config.ARGB_8888);
			}
		}
		
		return bitmap;
	}

	/**
	 * In states 1, 5 and 6 playback restarts from startFrame. Every other state is ignored.
	 */
	public final void resume(){
		
		synchronized(this){
			
			switch(state){
			
				case 1:
				case 5:
				case 6:
					postInvalidate();
					redrawPending = true;
					currentFrame = startFrame;
					startTimer();
					state = 2;
					break;
				default:
					break;
			}
		}
		
		return;
	}
	
    /**
     * Only a playing player is paused. currentFrame is kept, so unpause continues from it.
     */
    public final void pause(){
		
		switch(state){
		
			case 2:
				cancelTimers();
				state = 5;
				break;
			default:
				break;
		}
		
		return;
	}
	
	/**
	 * The timer restarts without rewinding currentFrame.
	 */
	public final void unpause(){
		
        switch(state){
        
			case 5:
				startTimer();
				state = 2;
				break;
			case 6:
				startTimer();
				state = 2;
				break;
			default:
				break;
		}
        
        return;
	}
	
    /**
     * Cancels the timer and rewinds to startFrame. This only acts while the player is playing or
     * paused.
     */
    public final void stop(){
    	
    	switch(state){
    	
		    case 2:
		    case 5:
			    cancelTimers();
			    currentFrame = startFrame;
			    state = 6;
			    break;
		    default:
		    	break;
		}
    	
    	return;
    }
	
	/**
	 * Cancels the timer and every mode task, clears the frame range and puts the state at 4.
	 * background and storage are kept. invalidate has to be called on the UI thread.
	 */
	public final void reset(){
		
		frameBuffer = null;
		currentFrame = 0;
		startFrame = 0;
		endFrame = 0;
		released = false;
		mode = PlaybackMode.MODE_FORWARD;
		
		if(timer != null){
			timer.cancel();
			timer.purge();
			timer = null;
		}
		
		if(forwardTask != null){
			forwardTask.cancel();
			forwardTask = null;
		}
		
		if(yoyoTask != null){
			yoyoTask.cancel();
			yoyoTask = null;
		}
		
		if(backwardTask != null){
			backwardTask.cancel();
			backwardTask = null;
		}
		
		state = 4;
		pauseFrame = 0;
		redrawPending = false;
		paint = null;
		framesCount = 0;
		zoom = 1.0F;
		bufferX = 0;
		bufferY = 0;
		invalidate();
		
		return;
	}
	
	/**
	 * State 7 is ignored by resume, pause, unpause and stop. Only load or reset sets a new state.
	 */
	public final void destroy(){
		
		synchronized(this){
			
			stop();
			reset();
			
			background = null;
			if(storage != null){
				
				if(released == false)
					storage.delete();
				storage = null;
			}
			
			playbackListener = null;
			handler = null;
			state = 7;
		}
		
		return;
	}
	
	public final int getFramesCount(){
		return framesCount;
	}

	public final int getDelay(){
		return delay;
	}

	/**
	 * Returns the live storage, which RotateFramesTask reads frames from. load clears or deletes
	 * it and destroy drops it.
	 */
	public final ImageStorage getStorage(){
		return storage;
	}
	
	public final String getGuid(){
		return guid;
	}
}
