package com.tormemex.sensatepebble.util;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Builds calibration tones: the left channel carries the sound, the right one drives the
 * pebble's vibration.
 */
public class SineGenerator {

	private static final int SAMPLE_RATE = 44100;

	/**
	 * A static-mode 16-bit PCM stereo track holding durationMs of the sine, with volumeLevel
	 * scaling the left channel and vibrationLevel the right one.
	 */
	public AudioTrack audioTrackForSineWave(double frequency, int durationMs, float vibrationLevel, float volumeLevel) {
		int frames = durationMs * SAMPLE_RATE / 1000;
		byte[] pcm = new byte[frames * 4];
		for (int i = 0; i < frames; i++) {
			double sample = Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE) * Short.MAX_VALUE;
			putSample(pcm, i * 4, (short) (sample * volumeLevel));
			putSample(pcm, i * 4 + 2, (short) (sample * vibrationLevel));
		}

		AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, pcm.length,
				AudioTrack.MODE_STATIC);
		audioTrack.write(pcm, 0, pcm.length);
		return audioTrack;
	}

	// 16-bit PCM is little-endian.
	private static void putSample(byte[] pcm, int offset, short sample) {
		pcm[offset] = (byte) (sample & 0xff);
		pcm[offset + 1] = (byte) ((sample >> 8) & 0xff);
	}
}
