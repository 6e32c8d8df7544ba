/*
 * Bridges a Flutter method channel to Alibaba NLS speech synthesis and an audio player. A
 * synthesizer call builds a request from the token, text and filename in its arguments, then
 * starts it. Its callback passes each received audio chunk to the player and collects the chunks.
 * On completion it sends the joined bytes back to Dart through cacheData before answering the
 * original call. A speechWithData call hands bytes from Dart to the player instead. The channel,
 * player and lock are static so the static callback class can reach them.
 */
package lanmevio.nls;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.idst.util.NlsClient;
import com.alibaba.idst.util.SpeechSynthesizer;
import com.alibaba.idst.util.SpeechSynthesizerCallback;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 语音合成与播放
 */
public class NlsPlugin implements FlutterPlugin {

    private static final String TAG = "NlsPlugin";

    /**
     * Created on each attach. It makes one synthesizer request per call and is released on detach.
     */
    NlsClient client;
    /**
     * Replaced on every synthesizer call, so it refers only to the most recent request.
     */
    private SpeechSynthesizer speechSynthesizer;
    /**
     * Static so that MyCallback can use them. Each attach replaces both, and callbacks still
     * running for earlier requests then use the new ones.
     */
    private static AudioPlayer audioPlayer;
    private static MethodChannel channel;
    /**
     * Static and reentrant. It is taken in the handler on the main thread and released by a
     * main-looper post. Because both run on the same thread, a second synthesizer call does not
     * wait; it raises the hold count, and each completion or failed start drops one hold.
     */
    private static final ReentrantLock lock = new ReentrantLock();


    @Override
    public void onAttachedToEngine(final FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "nlsMChannel");
        client = new NlsClient();
        audioPlayer = new AudioPlayer();


        channel.setMethodCallHandler(new MethodChannel.MethodCallHandler() {
            @Override
            public void onMethodCall(MethodCall call, MethodChannel.Result rs) {
                if (call.method.equals("synthesizer")) {
                    // 加锁
                    lock.lock();
                    // 置空
                    speechSynthesizer = null;

                    // The arguments must be a map holding token, text and filename strings. The
                    // filename is only passed back to Dart with the cached audio.
                    Map param = (Map) call.arguments;

                    //创建并设置好callback后, 设置SpeechSynthesizerRequest参数, 启动语音合成.
                    MyCallback callback = new MyCallback((String) param.get("filename"), rs);
                    speechSynthesizer = client.createSynthesizerRequest(callback);
                    // The callback needs the request so it can stop it when synthesis completes or
                    // fails. The request only exists after createSynthesizerRequest, which is why
                    // it is set separately.
                    callback.setSynthesizer(speechSynthesizer);

                    // token
                    speechSynthesizer.setToken((String) param.get("token"));
                    // AppKey
                    speechSynthesizer.setAppkey("YOUR_APP_KEY");
                    // 发音人
                    speechSynthesizer.setVoice("siqi");
                    // 待合成文本
                    speechSynthesizer.setText((String) param.get("text"));
                    // 采样率
                    speechSynthesizer.setSampleRate("8000");
                    // 音频格式
                    speechSynthesizer.setFormat("pcm");
                    // On a negative start result the call is answered and its hold dropped right
                    // here. Otherwise the reply and the unlock are left to MyCallback's completion
                    // or failure handler.
                    int ret = speechSynthesizer.start();
                    if (ret < 0) {
                        Log.d(TAG, "启动语音合成失败！");
                        speechSynthesizer.stop();
                        rs.success("");
                        lock.unlock();
                    }
                } else if (call.method.equals("speechWithData")) {
                    Map map = (Map) call.arguments;
                    byte[] data = (byte[]) map.get("data");

                    // Plays the given bytes directly and answers once they are written.
                    audioPlayer.setAudioData(data);
                    rs.success("");
                }
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Only the client is released. The static player and channel stay until the next attach
        // replaces them.
        client.release();
    }

    //语音合成的回调函数
    private static class MyCallback implements SpeechSynthesizerCallback {
        /**
         * Holds the chunks in arrival order until completion joins them into one array.
         */
        List<byte[]> dataTotal = new ArrayList<>();
        private String filename;
        /**
         * The reply of the synthesizer call that made this request, answered once when it ends.
         */
        private MethodChannel.Result result;
        private WeakReference<SpeechSynthesizer> synthesizerWeakReference;

        public MyCallback(String filename, MethodChannel.Result result) {
            this.filename = filename;
            this.result = result;
        }

        public void setSynthesizer(SpeechSynthesizer synthesizer) {
            this.synthesizerWeakReference = new WeakReference<>(synthesizer);
        }

        @Override
        public void onSynthesisStarted(String sessionId, int code) {
            Log.d(TAG, "OnSynthesisStarted " + sessionId + ": " + code);
        }

        /**
         * 语音合成的语音二进制数据
         * @param data 二进制数据
         */
        @Override
        public void onBinaryReceived(byte[] data, int code) {
            Log.i(TAG, "binary received length: " + data.length);
            audioPlayer.setAudioData(data);
            dataTotal.add(data);
        }

        @Override
        public void onMetaInfo(String sessionId, int code) {
            Log.d(TAG, "onMetaInfo " + sessionId + ": " + code);
        }

        @Override
        public void onSynthesisCompleted(String sessionId, int code) {
            Log.d(TAG, "OnSynthesisCompleted " + sessionId + ": " + code);
            synthesizerWeakReference.get().stop();

            // Works in two passes. The first sums the chunk lengths to size the array, and the
            // second copies each chunk at the running offset. For example, chunks of 3200 and 1600
            // bytes give 4800 bytes, with the second chunk copied from offset 3200.
            int totalLength = 0;
            for (int i = 0; i < dataTotal.size(); i++) {
                totalLength += dataTotal.get(i).length;
            }


            byte[] fin = new byte[totalLength];
            int dstPos = 0;
            for (int i = 0; i < dataTotal.size(); i++) {
                System.arraycopy(dataTotal.get(i), 0, fin, dstPos, dataTotal.get(i).length);
                dstPos += dataTotal.get(i).length;
            }

            Log.d("SpeechSynthesizerCallback", "data length => " + totalLength + "filename => " + filename);
            final Map param = new HashMap<String, Object>();
            param.put("data", fin);
            param.put("filename", filename);

            // Channel calls and replies are made on the main thread, so both are posted to the
            // main looper. They run in posting order, so Dart receives cacheData before the
            // synthesizer call returns.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable(){
                @Override
                public void run() {
                    channel.invokeMethod("cacheData", param);
                }
            });

            handler.post(new Runnable(){
                @Override
                public void run() {
                    result.success("");
                    lock.unlock();
                }
            });
        }

        @Override
        public void onTaskFailed(String sessionId, int code) {
            Log.d(TAG, "OnTaskFailed " + sessionId + ": " + code);
            synthesizerWeakReference.get().stop();

            // A failed task is answered with the same empty string as a completed one, so Dart can
            // only tell them apart by whether cacheData arrived. The unlock is posted so that it
            // runs on the thread that took the lock.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable(){
                @Override
                public void run() {
                    result.success("");
                    lock.unlock();
                }
            });
        }

        @Override
        public void onChannelClosed(String sessionId, int code) {
            Log.d(TAG, "OnChannelClosed " + sessionId + ": " + code);
        }
    }
}
