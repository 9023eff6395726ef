package com.application.widgets;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records 16-bit mono PCM at 44100 Hz from the microphone into a RIFF/WAVE file. The data sizes in
 * the header are filled in by stop.
 */
public class AudioRecorder{
	
	private static final int SAMPLE_RATE = 44100;
	
	private String outputFile;
	private AudioRecord audioRecord;
	private RandomAccessFile file;
	private byte[] buffer;
	private int dataSize;
	private volatile boolean recording;
	private Thread thread;
	
	private AudioRecorder(){
	}
	
	/**
	 * Only uncompressed PCM is written; compressed is not read.
	 */
	public static AudioRecorder create(final boolean compressed){
		return new AudioRecorder();
	}
	
	public final void setOutputFile(final String path){
		outputFile = path;
	}
	
	/**
	 * Opens the microphone and the output file and writes a header for 0 bytes of data.
	 */
	public final void prepare(){
		
		int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		buffer = new byte[size];
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size * 2);
		dataSize = 0;
		try{
			file = new RandomAccessFile(outputFile, "rw");
			file.setLength(0);
			writeHeader();
		}
		catch(IOException e){
			Log.e("AudioRecorder", "Cannot open " + outputFile);
			file = null;
		}
	}
	
	public final void start(){
		
		if(file == null)
			return;
		
		audioRecord.startRecording();
		recording = true;
		thread = new Thread(new Runnable(){
			@Override
			public void run(){
				record();
			}
		});
		thread.start();
	}
	
	/**
	 * Ends the recording and completes the file's header.
	 */
	public final void stop(){
		
		if(!endThread())
			return;
		
		audioRecord.stop();
		try{
			writeHeader();
		}
		catch(IOException e){
			Log.e("AudioRecorder", "Cannot write the header of " + outputFile);
		}
	}
	
	public final void release(){
		
		endThread();
		audioRecord.release();
		if(file != null){
			try{
				file.close();
			}
			catch(IOException e){
				Log.e("AudioRecorder", "Cannot close " + outputFile);
			}
		}
	}
	
	/**
	 * Returns false when no recording was running.
	 */
	private boolean endThread(){
		
		if(thread == null)
			return false;
		
		recording = false;
		try{
			thread.join();
		}
		catch(InterruptedException e){
			Thread.currentThread().interrupt();
		}
		thread = null;
		return true;
	}
	
	private void record(){
		
		final long startTime = System.nanoTime();
		while(recording){
			int count = audioRecord.read(buffer, 0, buffer.length);
			if(count <= 0)
				continue;
			try{
				file.write(buffer, 0, count);
				dataSize += count;
			}
			catch(IOException e){
				Log.e("AudioRecorder", "Cannot write " + outputFile);
				return;
			}
			// A read that does not wait for the microphone (no audio device) must not write
			// faster than real time.
			long ahead = dataSize * 1000L / (SAMPLE_RATE * 2) - (System.nanoTime() - startTime) / 1000000L;
			if(ahead > 0){
				try{
					Thread.sleep(ahead);
				}
				catch(InterruptedException e){
					return;
				}
			}
		}
	}
	
	private void writeHeader() throws IOException{
		
		final int channels = 1;
		final int bits = 16;
		file.seek(0);
		file.writeBytes("RIFF");
		file.writeInt(Integer.reverseBytes(36 + dataSize));
		file.writeBytes("WAVE");
		file.writeBytes("fmt ");
		file.writeInt(Integer.reverseBytes(16));
		file.writeShort(Short.reverseBytes((short)1));
		file.writeShort(Short.reverseBytes((short)channels));
		file.writeInt(Integer.reverseBytes(SAMPLE_RATE));
		file.writeInt(Integer.reverseBytes(SAMPLE_RATE * channels * bits / 8));
		file.writeShort(Short.reverseBytes((short)(channels * bits / 8)));
		file.writeShort(Short.reverseBytes((short)bits));
		file.writeBytes("data");
		file.writeInt(Integer.reverseBytes(dataSize));
		file.seek(44 + dataSize);
	}
}
