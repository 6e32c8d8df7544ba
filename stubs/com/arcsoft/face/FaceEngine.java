// Stand-in for ArcSoft's face engine (com.arcsoft.face.FaceEngine): no registry here serves
// ArcSoft's SDK, and its licence server can't be had. The licence server always refuses, so no
// engine is ever activated or initialised, and no detector or feature extractor is written.
package com.arcsoft.face;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.arcsoft.face.enums.DetectFaceOrientPriority;
import com.arcsoft.face.enums.DetectMode;

import java.util.List;

public class FaceEngine {
    /** Activation needs the phone state, and the context was not granted READ_PHONE_STATE. */
    private static final int READ_PHONE_STATE_DENIED = 147457;
    /** The licence server stand-in refuses every activation. */
    private static final int LICENCE_REFUSED = 1;
    /** init on an engine that was never activated. */
    private static final int NOT_ACTIVATED = 2;
    /** detectFaces or extractFaceFeature on an engine that is not initialised. */
    private static final int NOT_INITIALISED = 3;

    public static int activeOnline(Context context, String appId, String sdkKey) {
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return READ_PHONE_STATE_DENIED;
        }
        return LICENCE_REFUSED;
    }

    public int init(Context context, DetectMode detectMode, DetectFaceOrientPriority orientPriority,
                    int scale, int maxFaceNum, int combinedMask) {
        return NOT_ACTIVATED;
    }

    public int unInit() {
        return NOT_INITIALISED;
    }

    public int detectFaces(byte[] data, int width, int height, int format, List<FaceInfo> faceInfoList) {
        return NOT_INITIALISED;
    }

    public int extractFaceFeature(byte[] data, int width, int height, int format, FaceInfo faceInfo,
                                  FaceFeature feature) {
        return NOT_INITIALISED;
    }
}
