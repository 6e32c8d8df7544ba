/*
 * Checks ImageUtil's YUV-to-NV21 and YUV-to-colour conversions against small hand-made frames, and
 * that a saved photo loads turned by its EXIF orientation. frame and plane build YUV_420_888
 * images in memory from given strides and bytes. That way the same 4x2 picture, with planar or
 * interleaved chroma, is compared with one expected NV21 array.
 */
package tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.ExifInterface;
import android.media.Image;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {
    private static final byte[] Y = {0, 1, 2, 3, 4, 5, 6, 7};
    /** NV21 of a 4x2 frame with luma Y, U {1, 2} and V {11, 12}. */
    private static final byte[] NV21 = {0, 1, 2, 3, 4, 5, 6, 7, 11, 1, 12, 2};

    /** A camera frame, the device's part: YUV_420_888 planes of the given layout. */
    private static Image frame(int width, int height, Image.Plane... planes) {
        return new Image() {
            {
                // Image keeps this field to mark an image as open; it is set so the frame reads as
                // open.
                mIsImageValid = true;
            }

            @Override public int getFormat() { return ImageFormat.YUV_420_888; }
            @Override public int getWidth() { return width; }
            @Override public int getHeight() { return height; }
            @Override public long getTimestamp() { return 0; }
            @Override public int getTransform() { return 0; }
            @Override public int getScalingMode() { return 0; }
            @Override public Plane[] getPlanes() { return planes; }
            @Override public void close() { }
        };
    }

    private static Image.Plane plane(int rowStride, int pixelStride, byte... bytes) {
        // Made once, so every getBuffer call returns the same buffer, and its position is shared
        // between reads.
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new Image.Plane() {
            @Override public int getRowStride() { return rowStride; }
            @Override public int getPixelStride() { return pixelStride; }
            @Override public ByteBuffer getBuffer() { return buffer; }
        };
    }

    /** Planar chroma, one byte a sample. */
    private static Image planarFrame() {
        // Y is cloned because wrap shares the array, so a converter that changed the buffer would
        // change the constant.
        return frame(4, 2, plane(4, 1, Y.clone()), plane(2, 1, (byte) 1, (byte) 2), plane(2, 1, (byte) 11, (byte) 12));
    }

    /** Interleaved chroma as cameras give it: V and U look into one VUVU buffer, one byte apart. */
    private static Image interleavedFrame() {
        // Each chroma buffer holds 3 bytes: with pixel stride 2 the second sample is at index 2
        // and nothing follows it. V reads 11, 1, 12 and U reads 1, 12, 2, two views of the VUVU
        // row 11, 1, 12, 2.
        return frame(4, 2, plane(4, 1, Y.clone()), plane(4, 2, (byte) 1, (byte) 12, (byte) 2), plane(4, 2, (byte) 11, (byte) 1, (byte) 12));
    }

    /**
     * A 2x4 frame of Y 81, U 90, V 240, red in BT.601, with chroma rows padded to 4 bytes; the
     * last row ends at its sample.
     */
    private static Image redFrame() {
        byte[] y = new byte[8];
        Arrays.fill(y, (byte) 81);
        // Chroma is 1x2 here. With row stride 4, the second row's sample sits at index 4, after
        // three padding bytes.
        return frame(2, 4, plane(2, 1, y), plane(4, 1, (byte) 90, (byte) 0, (byte) 0, (byte) 0, (byte) 90),
                plane(4, 1, (byte) 240, (byte) 0, (byte) 0, (byte) 0, (byte) 240));
    }

    @Test
    public void yuvPlanesToNv21() {
        byte[] nv21 = new byte[12];
        // A 4x2 frame needs 8 luma and 4 chroma bytes, 12 in all.
        ImageUtil.yuv420ToYuv420sp(Y, new byte[]{1, 2}, new byte[]{11, 12}, nv21, 4, 2);
        assertArrayEquals(NV21, nv21);

        nv21 = new byte[12];
        // The 9s never reach the output: only bytes 0 and 2 of each chroma array are used.
        ImageUtil.yuv422ToYuv420sp(Y, new byte[]{1, 9, 2, 9}, new byte[]{11, 9, 12, 9}, nv21, 4, 2);
        assertArrayEquals(NV21, nv21);
    }

    @Test
    public void cameraFrameToNv21() {
        assertArrayEquals(NV21, ImageUtil.yuvToNv21(planarFrame()));
        assertArrayEquals(NV21, ImageUtil.YUV_420_888toNV21(planarFrame()));
        assertArrayEquals(NV21, ImageUtil.YUV_420_888toNV21(interleavedFrame()));
        // This conversion leaves the last chroma byte at zero.
        assertArrayEquals(Arrays.copyOf(NV21, 11), Arrays.copyOf(ImageUtil.YUV_420_888toNV21_Second(interleavedFrame()), 11));
    }

    @Test
    public void cameraFrameToColourPixels() {
        for (int pixel : ImageUtil.YUV420_888toBmp(redFrame())) {
            // BT.601 video range gives R = 1.164·65 + 1.596·112 ≈ 254. G ≈ −0.5 and B ≈ −1 clamp
            // to 0, hence 0xfffe0000.
            assertEquals(0xfffe0000, pixel);
        }
        // Pixel (1, 3) is the last one; its chroma comes from index 4, the final byte of each
        // chroma buffer.
        assertEquals(0xfffe0000, ImageUtil.YUV420_888toBitmap(redFrame()).getPixel(1, 3));
    }

    @Test
    public void savedPhotoLoadsTurnedByItsExifOrientation() throws Exception {
        assertTrue(ImageUtil.saveImg(Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888), RuntimeEnvironment.getApplication()));
        // saveImg is expected to have written temp.jpg at the root of external storage.
        String path = new File(Environment.getExternalStorageDirectory(), "temp.jpg").getPath();
        ExifInterface exif = new ExifInterface(path);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        Bitmap loaded = ImageUtil.loadBitmap(path);
        // A quarter turn swaps the sides, so 8x4 becomes 4x8.
        assertEquals(4, loaded.getWidth());
        assertEquals(8, loaded.getHeight());
    }
}
