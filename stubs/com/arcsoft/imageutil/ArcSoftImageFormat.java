// Stand-in for ArcSoft's ArcSoftImageFormat (com.arcsoft.imageutil.ArcSoftImageFormat): no registry
// here serves ArcSoft's SDK.
package com.arcsoft.imageutil;

public enum ArcSoftImageFormat {
    /** Three bytes a pixel: blue, green, red. */
    BGR24
}
