// Stand-in for Flutter's BinaryMessenger (io.flutter.plugin.common.BinaryMessenger): no registry
// here serves Flutter's embedding. It joins the platform side and the Dart side of each channel
// name in one process, with no codecs, threads or engine: a call sent by the Dart side reaches the
// handler that the plugin set on that name, and a platform call reaches what the Dart side
// listens with on that name.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new HashMap<>();
    private final Map<String, MethodChannel.MethodCallHandler> dartListeners = new HashMap<>();

    void setPlatformHandler(String channel, MethodChannel.MethodCallHandler handler) {
        platformHandlers.put(channel, handler);
    }

    void sendToDart(String channel, MethodCall call) {
        MethodChannel.MethodCallHandler listener = dartListeners.get(channel);
        if (listener != null) {
            listener.onMethodCall(call, reply -> { });
        }
    }

    /**
     * Dart side: listens for the calls that the platform makes on a channel.
     */
    public void listen(String channel, MethodChannel.MethodCallHandler listener) {
        dartListeners.put(channel, listener);
    }

    /**
     * Dart side: sends a call on a channel; the handler answers through reply.
     */
    public void send(String channel, MethodCall call, MethodChannel.Result reply) {
        platformHandlers.get(channel).onMethodCall(call, reply);
    }
}
