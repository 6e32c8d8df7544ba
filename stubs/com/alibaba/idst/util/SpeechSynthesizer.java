// Stand-in for Alibaba's NLS SpeechSynthesizer (com.alibaba.idst.util.SpeechSynthesizer): no
// registry here serves Alibaba's SDK and its cloud speech server can't be had. It synthesises with
// Debian's espeak-ng (Mandarin voice cmn) on a worker thread of its own and hands the speech on as
// raw 16-bit little-endian mono PCM at the requested sample rate. The appkey and the voice are
// taken as given.
package com.alibaba.idst.util;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

public class SpeechSynthesizer {
    /** start: the server refuses a connection that has no token. */
    private static final int CONNECTION_REFUSED = -1;
    /** The request had no text. */
    private static final int INVALID_REQUEST = 1;
    /** espeak-ng could not be run, failed, or gave audio that could not be converted. */
    private static final int SYNTHESIS_FAILED = 2;
    /** 0.2 s of 16-bit audio at 8000 Hz. */
    private static final int CHUNK_SIZE = 3200;

    private final SpeechSynthesizerCallback callback;
    private final String sessionId = UUID.randomUUID().toString();
    private String token;
    private String appkey;
    private String voice;
    private String text;
    private String sampleRate;
    private String format;
    private volatile boolean stopped;
    private volatile Process process;

    SpeechSynthesizer(SpeechSynthesizerCallback callback) {
        this.callback = callback;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setSampleRate(String sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int start() {
        if (token == null || token.isEmpty()) {
            return CONNECTION_REFUSED;
        }
        new Thread(this::synthesize, "SpeechSynthesizer-" + sessionId).start();
        return 0;
    }

    /**
     * Ends the request: a running espeak-ng is stopped and no further callbacks are made.
     */
    public void stop() {
        stopped = true;
        Process running = process;
        if (running != null) {
            running.destroy();
        }
    }

    private void synthesize() {
        if (text == null || text.isEmpty()) {
            callback.onTaskFailed(sessionId, INVALID_REQUEST);
            return;
        }
        byte[] pcm;
        try {
            pcm = toPcm(speak());
        } catch (Exception e) {
            if (!stopped) {
                callback.onTaskFailed(sessionId, SYNTHESIS_FAILED);
            }
            return;
        }
        if (stopped) {
            return;
        }
        callback.onSynthesisStarted(sessionId, 0);
        for (int offset = 0; offset < pcm.length; offset += CHUNK_SIZE) {
            callback.onBinaryReceived(Arrays.copyOfRange(pcm, offset, Math.min(offset + CHUNK_SIZE, pcm.length)), 0);
            if (stopped) {
                return;
            }
        }
        callback.onSynthesisCompleted(sessionId, 0);
    }

    /**
     * Runs espeak-ng on the text, given on its standard input, and returns the WAV that it prints.
     */
    private byte[] speak() throws Exception {
        process = new ProcessBuilder("espeak-ng", "-v", "cmn", "--stdout")
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        try (OutputStream in = process.getOutputStream()) {
            in.write(text.getBytes(StandardCharsets.UTF_8));
        }
        byte[] wav = process.getInputStream().readAllBytes();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("espeak-ng exited with " + process.exitValue());
        }
        return wav;
    }

    private byte[] toPcm(byte[] wav) throws Exception {
        AudioInputStream source = AudioSystem.getAudioInputStream(new ByteArrayInputStream(wav));
        AudioFormat target = new AudioFormat(Float.parseFloat(sampleRate), 16, 1, true, false);
        try (AudioInputStream converted = AudioSystem.getAudioInputStream(target, source)) {
            return converted.readAllBytes();
        }
    }
}
