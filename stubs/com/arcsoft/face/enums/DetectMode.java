// Stand-in for ArcSoft's DetectMode (com.arcsoft.face.enums.DetectMode): no registry here serves
// ArcSoft's SDK.
package com.arcsoft.face.enums;

public enum DetectMode {
    ASF_DETECT_MODE_IMAGE
}
