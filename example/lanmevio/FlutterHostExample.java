package lanmevio;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import lanmevio.detectfaces.DetectFacesPlugin;
import lanmevio.nls.NlsPlugin;
import lanmevio.setupFaceEngine.SetupFaceEnginePlugin;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Does the host's part under Robolectric: attaches the three plugins as Flutter's plugin registry
 * would, then plays the Dart side with the calls chosen on the command line:
 * -DreadPhoneState=true grants READ_PHONE_STATE, -Dimage=PATH detects a face,
 * -Dtext=TEXT -Dtoken=TOKEN [-Dfilename=NAME] synthesises speech, -Daudio=PATH plays a PCM file.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample {

    /** Bytes written to any AudioTrack; Robolectric's data listener stands for the speaker. */
    private final AtomicInteger played = new AtomicInteger();

    @Test
    public void run() throws Exception {
        if (Boolean.getBoolean("readPhoneState")) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        }
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.addAndGet(data.length));
        FlutterPlugin[] plugins = {new SetupFaceEnginePlugin(), new DetectFacesPlugin(), new NlsPlugin()};
        FlutterPlugin.FlutterPluginBinding binding = attach(plugins);
        BinaryMessenger messenger = binding.getBinaryMessenger();
        messenger.listen("nlsMChannel", (call, reply) -> {
            Map<?, ?> args = (Map<?, ?>) call.arguments;
            System.out.println("Dart side got " + call.method + ": filename " + args.get("filename")
                    + ", data " + ((byte[]) args.get("data")).length + " bytes");
        });

        show("setupFaceEngine", call(messenger, "SetupFaceEngineChannel", "setupFaceEngine", null));
        if (System.getProperty("image") != null) {
            show("detectImageWithPath", call(messenger, "DetectFacesChannel", "detectImageWithPath", System.getProperty("image")));
        }
        if (System.getProperty("text") != null) {
            Map<String, Object> args = new HashMap<>();
            args.put("text", System.getProperty("text"));
            args.put("token", System.getProperty("token", ""));
            args.put("filename", System.getProperty("filename", "speech.pcm"));
            show("synthesizer", call(messenger, "nlsMChannel", "synthesizer", args));
        }
        if (System.getProperty("audio") != null) {
            Map<String, Object> args = new HashMap<>();
            args.put("data", Files.readAllBytes(Paths.get(System.getProperty("audio"))));
            show("speechWithData", call(messenger, "nlsMChannel", "speechWithData", args));
        }

        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(binding);
        }
    }

    private void show(String method, Object reply) {
        System.out.println(method + " -> " + reply + "; audio output so far: " + played.get() + " bytes");
    }

    /**
     * Attaches the plugins as Flutter's plugin registry would, to one binding made of the
     * application context and a new messenger.
     */
    public static FlutterPlugin.FlutterPluginBinding attach(FlutterPlugin... plugins) {
        Application application = RuntimeEnvironment.getApplication();
        FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(application, new BinaryMessenger());
        for (FlutterPlugin plugin : plugins) {
            plugin.onAttachedToEngine(binding);
        }
        return binding;
    }

    /**
     * Sends a call from the Dart side and runs the main looper until its reply arrives.
     */
    public static Object call(BinaryMessenger messenger, String channel, String method, Object arguments)
            throws InterruptedException {
        CompletableFuture<Object> reply = new CompletableFuture<>();
        messenger.send(channel, new MethodCall(method, arguments), reply::complete);
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (reply.isDone()) {
                return reply.getNow(null);
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("no reply to " + method + " on " + channel);
            }
            Thread.sleep(10);
        }
    }
}
