/*
 * Drives AudioActivity under Robolectric against real files. setUp deletes any saved WAV and temp
 * take, adds the animation through AlbumTest.gif, gives every media source a 60 s duration and
 * feeds the shadow microphone a rising sample count. open launches the screen for that animation.
 * click checks that a button is enabled, presses it and drains the main looper, and record wraps a
 * real-time sleep between two record clicks. plays reads the screen's mediaPlayer field to tell
 * which file is playing.
 */
package com.application.fotodanz;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.application.common.AppConfig;
import com.application.widgets.AnimationPlayer;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The sound track screen (job 11): record, play back, save or cancel a WAV for one animation. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

	static final String GIF = "FD20240102_000001.gif";
	static final File SAVED = new File(AppConfig.audioDir + "FD20240102_000001.wav");
	static final File TAKE = new File(AppConfig.tempDir + "fotodanz.wav");
	ActivityController<AudioActivity> controller;
	AudioActivity screen;

	@Before
	public void setUp() {
		// the album holds the animation; the temp folder is the one capture made
		new File(AppConfig.audioDir).mkdirs();
		new File(AppConfig.tempDir).mkdirs();
		SAVED.delete();
		TAKE.delete();
		AlbumTest.gif(GIF, "guid-a", 100, 1);
		// Each data source reports 60000 ms and no preparation delay, so the player can prepare
		// and start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// the microphone hears samples 0, 1, 2, ...
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// The counter lives in the source, so later reads continue the sequence instead of
			// restarting at 0; setUp installs a fresh source for each test.
			short next;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Each sample is written low byte first (little-endian), two bytes per step.
				for (int i = offset; i + 1 < offset + size; i += 2, next++) {
					data[i] = (byte) next;
					data[i + 1] = (byte) (next >> 8);
				}
				return size;
			}
		});
	}

	void open() {
		Intent intent = new Intent().putExtra("AnimationFileName", GIF);
		controller = Robolectric.buildActivity(AudioActivity.class, intent).setup();
		screen = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	View button(int id) {
		return screen.findViewById(id);
	}

	void click(int id) {
		assertTrue(button(id).isEnabled());
		button(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void record() throws Exception {
		click(R.id.Audio_Btn_Record);
		// The real sleep lets the capture side read samples; 300 ms at 44100 Hz is about 13230
		// samples, well above the 4410 samples (8820 bytes, 0.1 s) the size check later demands.
		Thread.sleep(300);
		click(R.id.Audio_Btn_Record);
	}

	boolean plays(File wav) {
		// The field is private, so it is read by reflection; null means no player exists yet.
		MediaPlayer player = ReflectionHelpers.getField(screen, "mediaPlayer");
		return player != null && player.isPlaying() && shadowOf(player).getDataSource()
				.equals(DataSource.toDataSource(screen, Uri.parse("file://" + wav.getPath())));
	}

	@Test
	public void recordsAWavPlaysItBackAndSavesItForTheAnimation() throws Exception {
		open();
		assertEquals("guid-a", ((AnimationPlayer) screen.findViewById(R.id.Audio_AnimationPlayer)).getGuid());
		assertFalse(button(R.id.Audio_Btn_Playback).isEnabled());
		assertFalse(button(R.id.Audio_Btn_Save).isEnabled());

		record();
		// a RIFF/WAVE file of 16-bit mono PCM at 44100 Hz holding what the microphone heard
		byte[] wav = Files.readAllBytes(TAKE.toPath());
		ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
		// The RIFF size counts every byte after the first 8.
		assertEquals(wav.length - 8, b.getInt(4));
		assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
		assertEquals(16, b.getInt(16));
		assertEquals(1, b.getShort(20));
		assertEquals(1, b.getShort(22));
		assertEquals(44100, b.getInt(24));
		// Byte rate is 44100 samples × 1 channel × 2 bytes = 88200, and block align is 2 bytes.
		assertEquals(88200, b.getInt(28));
		assertEquals(2, b.getShort(32));
		assertEquals(16, b.getShort(34));
		assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
		// The data chunk is everything after the 44-byte header.
		assertEquals(wav.length - 44, b.getInt(40));
		assertTrue(wav.length - 44 > 8820);
		// The first 1000 samples must read 0 to 999, the exact sequence the fake microphone
		// produced.
		for (int i = 0; i < 1000; i++)
			assertEquals((short) i, b.getShort(44 + 2 * i));

		// the take plays back; recording waits until playback is off
		click(R.id.Audio_Btn_Playback);
		assertTrue(plays(TAKE));
		assertFalse(button(R.id.Audio_Btn_Record).isEnabled());
		click(R.id.Audio_Btn_Playback);
		assertTrue(button(R.id.Audio_Btn_Record).isEnabled());

		click(R.id.Audio_Btn_Save);
		// After saving, the album file holds the take byte for byte and the take itself is gone.
		assertArrayEquals(wav, Files.readAllBytes(SAVED.toPath()));
		assertFalse(TAKE.exists());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void cancelAndPauseKeepTheSavedTrack() throws Exception {
		byte[] saved = {1, 2, 3};
		Files.write(SAVED.toPath(), saved);
		open();
		// a saved track plays when the screen opens
		assertTrue(plays(SAVED));
		// Playback must be stopped first, because the record button stays disabled while it plays.
		click(R.id.Audio_Btn_Playback);

		// leaving the screen while recording drops the take, and the finished one before it (one file)
		record();
		// A third click starts a second take that is still running when the screen pauses.
		click(R.id.Audio_Btn_Record);
		Thread.sleep(100);
		controller.pause();
		assertFalse(TAKE.exists());
		assertFalse(button(R.id.Audio_Btn_Save).isEnabled());
		assertTrue(button(R.id.Audio_Btn_Playback).isEnabled());
		controller.resume();

		record();
		assertTrue(TAKE.exists());
		click(R.id.Audio_Btn_Cancel);
		assertFalse(TAKE.exists());
		// The track saved before opening, bytes 1, 2, 3, survives both the pause and the cancel.
		assertArrayEquals(saved, Files.readAllBytes(SAVED.toPath()));
		assertTrue(screen.isFinishing());
	}
}
