// Stand-in for ArcSoft's DetectFaceOrientPriority (com.arcsoft.face.enums.DetectFaceOrientPriority):
// no registry here serves ArcSoft's SDK.
package com.arcsoft.face.enums;

public enum DetectFaceOrientPriority {
    ASF_OP_ALL_OUT
}
