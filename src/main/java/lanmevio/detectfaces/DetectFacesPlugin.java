/*
 * Exposes a Flutter method channel that takes an image file path, finds faces in it with the
 * ArcSoft engine and returns one face's feature as Base64 text. Each detectImageWithPath call
 * first makes sure the shared engine is initialised. It then decodes and aligns the bitmap,
 * converts it into a BGR24 buffer, detects faces and extracts the feature of the first face found.
 * The reply is a string map: isSuc "1" with the feature under fi, or isSuc "0" alone when a step
 * fails. The engine lives in instance fields shared across calls and is uninitialised when the
 * plugin detaches.
 */
package lanmevio.detectfaces;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.arcsoft.face.FaceEngine;
import com.arcsoft.face.FaceFeature;
import com.arcsoft.face.FaceInfo;
import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;
import com.arcsoft.imageutil.ArcSoftImageFormat;
import com.arcsoft.imageutil.ArcSoftImageUtil;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 检测人脸
 */
public class DetectFacesPlugin implements FlutterPlugin {


    /**
     * Created on a detect call and reused by every later call once its init succeeds; released when
     * the plugin detaches.
     */
    private FaceEngine faceEngine = null;
    /**
     * True only after an init returned 0. It decides both whether the engine is reused and whether
     * it is released on detach.
     */
    private boolean engineInited = false;

    @Override
    public void onAttachedToEngine(final FlutterPluginBinding binding) {
        MethodChannel channel = new MethodChannel(binding.getBinaryMessenger(), "DetectFacesChannel");

        // Flutter runs this handler on the platform thread, so decoding, detection and extraction
        // all happen there synchronously. Any method other than detectImageWithPath is answered
        // with null rather than an error.
        channel.setMethodCallHandler((call, result) -> {
            if (call.method.equals("detectImageWithPath")) {

                String imgPath = (String) call.arguments;

                // Initialize engine.
                initEngine(binding.getApplicationContext());

                Map<String, String> resultMap = new HashMap<>();

                Bitmap bitmap = BitmapFactory.decodeFile(imgPath);
                Bitmap mBitmap;
                byte[] bgr24;
                try {
                    // The aligned bitmap, not the decoded one, gives the width and height used for
                    // the buffer, for detection and for extraction, so all three agree. Any
                    // exception from aligning or allocating ends the call with isSuc "0".
                    mBitmap = ArcSoftImageUtil.getAlignedBitmap(bitmap, true);
                    bgr24 = ArcSoftImageUtil.createImageData(mBitmap.getWidth(), mBitmap.getHeight(), ArcSoftImageFormat.BGR24);
                } catch (Exception e) {
                    resultMap.put("isSuc", "0");
                    result.success(resultMap);
                    return;
                }
                ArcSoftImageUtil.bitmapToImageData(mBitmap, bgr24, ArcSoftImageFormat.BGR24);

                List<FaceInfo> faceInfoList = new ArrayList<>();
                int width;
                int height;
                try {
                    width = mBitmap.getWidth();
                    height = mBitmap.getHeight();
                } catch (Exception e) {
                    resultMap.put("isSuc", "0");
                    result.success(resultMap);
                    return;
                }
                // 513: BGR24 image format
                int code = faceEngine.detectFaces(bgr24, width, height, 513, faceInfoList);

                if (code == 0) {

                    // Only the first detected face is used. When detection succeeds but finds no
                    // face, the reply is isSuc "0".
                    if (faceInfoList.size() > 0) {

                        FaceFeature faceFeature = new FaceFeature();
                        int res = faceEngine.extractFaceFeature(bgr24, width, height, 513, faceInfoList.get(0), faceFeature);


                        if (res == 0) {
                            byte[] face = faceFeature.getFeatureData();
                            // Base64.DEFAULT breaks its output into lines of 76 characters, so
                            // line breaks are stripped to give one string. For example, a 300-byte
                            // feature encodes to 400 characters, which DEFAULT would split over
                            // six lines.
                            String fi = Base64.encodeToString(face, Base64.DEFAULT).replaceAll("\n", "").replaceAll("\r", "");

                            resultMap.put("isSuc", "1");
                            resultMap.put("fi", fi);
                            result.success(resultMap);
                            return;
                        }
                        resultMap.put("isSuc", "0");
                        result.success(resultMap);
                        return;
                    }
                    resultMap.put("isSuc", "0");
                    result.success(resultMap);
                    return;
                }
                resultMap.put("isSuc", "0");
                result.success(resultMap);
            } else {
                result.success(null);
            }
        });

    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Only an engine whose init succeeded is uninitialised. Clearing the flag makes a later
        // detect call create and init a new engine.
        if (engineInited) {
            faceEngine.unInit();
            engineInited = false;
        }
    }

    /**
     * Runs until an init succeeds. The init code is logged; after a failed init, this call detects
     * with the uninitialised engine and the next call tries a new one.
     */
    private void initEngine(Context context) {
        if (engineInited) {
            return;
        }
        faceEngine = new FaceEngine();
        int activeCode = faceEngine.init(context, DetectMode.ASF_DETECT_MODE_IMAGE, DetectFaceOrientPriority.ASF_OP_ALL_OUT, 16, 1, 157);
        engineInited = activeCode == 0;

        System.out.println("initEngine: init: " + activeCode);

        if (activeCode == 0) {
            System.out.println("DetectFacesTool   引擎激活成功!!");
        } else {
            System.out.println("DetectFacesTool   引擎激活失败!! code " + activeCode);
        }
    }


}
