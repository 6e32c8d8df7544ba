package lanmevio.nls;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * 播放 16 位单声道 8000Hz 的 PCM 音频（与合成时请求的采样率和格式一致）
 */
public class AudioPlayer {

    private static final int SAMPLE_RATE = 8000;

    private final AudioTrack audioTrack;

    public AudioPlayer() {
        int bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        audioTrack.play();
    }

    /**
     * Writes the bytes to the track, which plays them as they come.
     */
    public void setAudioData(byte[] data) {
        audioTrack.write(data, 0, data.length);
    }
}
