/*
 * Wraps one AudioTrack that streams 16-bit PCM: init creates and starts it, playBuffer writes raw
 * bytes to it, and release stops and frees it. The methods are synchronized so calls from
 * different threads don't interleave, and playBuffer before init or after release does nothing.
 */
package com.cyveren.Icam;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

// plays the 16-bit PCM sound of the audio view
public class Aout {
	private AudioTrack mAudioTrack;

	public synchronized void init(int sampleRateInHz, int channels, int samples) {
		int channelConfig = (channels == 2) ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
		int minBufferSize = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		// Two bytes per 16-bit sample per channel, e.g. 1024 stereo samples need 4096 bytes; the
		// platform minimum wins if it is larger.
		int bufferSize = Math.max(minBufferSize, samples * channels * 2);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRateInHz, channelConfig,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
		mAudioTrack.play();
	}

	public synchronized void playBuffer(byte[] audioData, int bufferSize, int nbSamples) {
		if (mAudioTrack != null) {
			mAudioTrack.write(audioData, 0, bufferSize);
		}
	}

	public synchronized void release() {
		if (mAudioTrack != null) {
			mAudioTrack.stop();
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}
}
