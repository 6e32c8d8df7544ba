/*
 * Drives the speech channel as the Dart side would and checks what reaches the speaker and what is
 * handed back to Dart. Before each test, the audio-data listener appends every byte written to an
 * AudioTrack to played. The Dart listener on nlsMChannel records each cacheData call in cached.
 * Replies and audio can come after send returns, so the tests poll or wait with timeouts and idle
 * the main looper so that posted work runs.
 */
package lanmevio.nls;

import static lanmevio.FlutterHostExample.call;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import lanmevio.FlutterHostExample;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class NlsPluginTest {
    private final NlsPlugin plugin = new NlsPlugin();
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * A thread-safe list, as cacheData calls may arrive on a thread other than the test's.
     */
    private final List<Map<?, ?>> cached = new CopyOnWriteArrayList<>();
    private FlutterPlugin.FlutterPluginBinding binding;
    private BinaryMessenger messenger;

    @Before
    public void attach() {
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
        binding = FlutterHostExample.attach(plugin);
        messenger = binding.getBinaryMessenger();
        messenger.listen("nlsMChannel", (call, reply) -> {
            // Only cacheData is expected on this channel; any other method fails this assertion
            // inside the listener.
            assertEquals("cacheData", call.method);
            cached.add((Map<?, ?>) call.arguments);
        });
    }

    private static Map<String, Object> speech(String text, String token) {
        Map<String, Object> args = new HashMap<>();
        args.put("text", text);
        args.put("token", token);
        args.put("filename", "clock-in.pcm");
        return args;
    }

    @Test
    public void synthesizerPlaysTheSpeechAndHandsItToDart() throws Exception {
        assertEquals("", call(messenger, "nlsMChannel", "synthesizer", speech("打卡成功", "token")));

        assertEquals(1, cached.size());
        assertEquals("clock-in.pcm", cached.get(0).get("filename"));
        byte[] data = (byte[]) cached.get(0).get("data");
        // 8000 Hz of 16-bit mono is 16000 bytes a second, so 4000 bytes is 0.25 s.
        assertTrue("less than 0.25 s of speech: " + data.length, data.length > 4000);
        // The bytes handed to Dart are exactly the bytes that were played.
        assertArrayEquals(data, played.toByteArray());
    }

    @Test
    public void synthesizerWithoutTokenAnswersWithoutAudio() throws Exception {
        // An empty token is refused before any synthesis, yet the call is still answered with an
        // empty string.
        assertEquals("", call(messenger, "nlsMChannel", "synthesizer", speech("打卡成功", "")));

        assertTrue(cached.isEmpty());
        assertEquals(0, played.size());
    }

    @Test
    public void overlappingSynthesizerCallsAreEachAnsweredOnce() throws Exception {
        List<String> replies = new CopyOnWriteArrayList<>();
        messenger.send("nlsMChannel", new MethodCall("synthesizer", speech("上班打卡", "token")), reply -> replies.add("first"));
        messenger.send("nlsMChannel", new MethodCall("synthesizer", speech("下班", "token")), reply -> replies.add("second"));
        // Polls at most 3000 times 10 ms, about 30 s, idling the looper so that replies posted to
        // the main thread are delivered.
        for (int i = 0; i < 3000 && replies.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(2, cached.size());
        // Sorting makes the check independent of which call finishes first. An exact two-element
        // list shows that neither reply came twice in place of the other.
        assertEquals(Arrays.asList("first", "second"), replies.stream().sorted().collect(Collectors.toList()));
    }

    @Test
    public void speechWithDataPlaysTheGivenBytes() throws Exception {
        byte[] pcm = {1, 2, 3, 4, 5, 6, 7, 8};
        Map<String, Object> args = new HashMap<>();
        args.put("data", pcm);
        assertEquals("", call(messenger, "nlsMChannel", "speechWithData", args));

        // The given bytes reach the track unchanged and nothing else is written.
        assertArrayEquals(pcm, played.toByteArray());
    }

    @Test
    public void detachReleasesTheSpeechClient() throws Exception {
        CountDownLatch detached = new CountDownLatch(1);
        // An array, so the listener lambda can store into it.
        int[] firstChunk = new int[1];
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            // Only the first chunk detaches the plugin; the count falls to zero right after, so
            // later chunks pass through untouched.
            if (detached.getCount() == 1) {
                firstChunk[0] = data.length;
                plugin.onDetachedFromEngine(binding);
                detached.countDown();
            }
        });
        messenger.send("nlsMChannel", new MethodCall("synthesizer", speech("今天的打卡已经完成，祝您工作顺利", "token")), reply -> { });

        assertTrue(detached.await(30, TimeUnit.SECONDS));
        // Allows a second for anything still in flight, then runs posted work, so a late chunk or
        // cacheData call would show.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cached.isEmpty());
        // Nothing past the chunk during which the plugin was detached was played.
        assertEquals(firstChunk[0], played.size());
    }
}
