// Stand-in for ArcSoft's image utilities (com.arcsoft.imageutil.ArcSoftImageUtil): no registry here
// serves ArcSoft's SDK. They do their real work, for BGR24, the one format that the project uses.
package com.arcsoft.imageutil;

import android.graphics.Bitmap;

public class ArcSoftImageUtil {

    /**
     * Gives a bitmap whose width is a multiple of 4 and whose height is a multiple of 2: the bitmap
     * itself when it already is, else a copy cropped to those multiples. Cropping is the one form
     * that the project asks for. A null bitmap throws.
     */
    public static Bitmap getAlignedBitmap(Bitmap bitmap, boolean crop) {
        int width = bitmap.getWidth() & ~3;
        int height = bitmap.getHeight() & ~1;
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, width, height);
    }

    public static byte[] createImageData(int width, int height, ArcSoftImageFormat format) {
        return new byte[width * height * 3];
    }

    /**
     * Fills data with the blue, green and red of each pixel, row by row.
     */
    public static void bitmapToImageData(Bitmap bitmap, byte[] data, ArcSoftImageFormat format) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            data[i * 3] = (byte) pixels[i];
            data[i * 3 + 1] = (byte) (pixels[i] >> 8);
            data[i * 3 + 2] = (byte) (pixels[i] >> 16);
        }
    }
}
