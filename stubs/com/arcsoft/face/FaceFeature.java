// Stand-in for ArcSoft's FaceFeature (com.arcsoft.face.FaceFeature): no registry here serves
// ArcSoft's SDK. The engine stand-in extracts no feature, so its data stays empty.
package com.arcsoft.face;

public class FaceFeature {
    private final byte[] featureData = new byte[0];

    public byte[] getFeatureData() {
        return featureData;
    }
}
