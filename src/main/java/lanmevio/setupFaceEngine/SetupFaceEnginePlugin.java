/*
 * Activates the ArcSoft face engine online when Dart calls setupFaceEngine, using the app id and
 * SDK key constants. The activation code is then mapped to a string reply.
 */
package lanmevio.setupFaceEngine;

import android.util.Log;

import com.arcsoft.face.FaceEngine;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

public class SetupFaceEnginePlugin implements FlutterPlugin {

    private static final String TAG = "SetupPlugin";

    public static final String appId = "YOUR_APP_ID";
    public static final String sdkKey = "YOUR_SDK_KEY";


    @Override
    public void onAttachedToEngine(final FlutterPluginBinding binding) {
        Log.d(TAG, "onAttachedToEngine...");
        MethodChannel channel = new MethodChannel(binding.getBinaryMessenger(), "SetupFaceEngineChannel");

        channel.setMethodCallHandler((call, result) -> {
            if (call.method.equals("setupFaceEngine")) {
                Log.d(TAG, "FaceEngine activeOnline 引擎开始激活！");
                // Activation returns its code directly, so the reply is sent from within this
                // handler.
                int activeCode = FaceEngine.activeOnline(binding.getApplicationContext(), appId, sdkKey);
                // Code 0 and code 90114, which is logged as already activated, both reply "OK", so
                // repeated setup calls succeed. Code 147457 gets its own error string, and any
                // other code is returned inside a message.
                if (activeCode == 0) {
                    Log.d(TAG, "FaceEngine activeOnline 引擎激活成功！");
                    result.success("OK");
                    return;
                } else if (activeCode == 90114) {
                    Log.d(TAG, "FaceEngine activeOnline 引擎已经激活！");
                    result.success("OK");
                    return;
                } else if (activeCode == 147457) {
                    Log.d(TAG, "READ_PHONE_STATE权限被拒绝！");
                    result.success("ERR_ASF_READ_PHONE_STATE_DENIED");
                    return;
                } else {
                    Log.d(TAG, "FaceEngine引擎激活失败，Code：" + activeCode);
                    result.success("FaceEngine引擎激活失败，Code：" + activeCode);
                    return;
                }
            } else {
                // Other method names get null rather than an error.
                result.success(null);
            }
        });


    }

    /**
     * Nothing is held across calls, so there is nothing to release on detach.
     */
    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {

    }


}
