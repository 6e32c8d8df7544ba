// Stand-in for ArcSoft's FaceInfo (com.arcsoft.face.FaceInfo): no registry here serves ArcSoft's
// SDK. The engine stand-in detects no face, so it holds nothing.
package com.arcsoft.face;

public class FaceInfo {
}
