/*
 * Converts camera frames in YUV_420_888 layout, or separate Y/U/V byte arrays, into packed NV21
 * byte arrays or ARGB pixels. It also writes a Bitmap to a JPEG on external storage and reloads a
 * file upright from its EXIF orientation. The NV21 paths copy luma rows, dropping row-stride
 * padding, then append chroma as interleaved V,U pairs. The RGB paths build per-chroma-row offset
 * triples on even luma rows and reuse them for the following odd row. Several methods advance the
 * planes' ByteBuffer positions as they read, which matters if the same Image is converted twice.
 */
package tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.media.Image;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class ImageUtil {

    /**
     * 将YUV_422_888转换为NV21
     */
    public static void yuv422ToYuv420sp(byte[] yPlane, byte[] uPlane, byte[] vPlane, byte[] nv21, int stride, int height){

        // The chroma loop starts at stride*height, so this copy must end exactly there; that holds
        // only when yPlane holds stride*height bytes.
        System.arraycopy(yPlane, 0, nv21, 0, yPlane.length);
        int u = 0, v = 0;
        // Takes every second sample of each chroma array (u and v step by 2) and writes V then U.
        // Example: Y 8 bytes, U and V 4 bytes each, stride 4, height 2: i runs 8 and 10 (limit
        // 12), taking vPlane[0], uPlane[0], vPlane[2] and uPlane[2].
        for (int i = stride * height; i < yPlane.length + uPlane.length/2 + vPlane.length/2; i += 2) {
            nv21[i] = vPlane[v];
            nv21[i+1] = uPlane[u];
            v+=2;
            u+=2;
        }
    }

    /**
     * 将YUV_420_888 NV12转换为 NV21
     */
    public static void yuv420ToYuv420sp(byte[] yPlane, byte[] uPlane, byte[] vPlane, byte[] nv21, int stride, int height){
        System.arraycopy(yPlane, 0, nv21, 0, yPlane.length);
        int pos = stride * height;
        int u = 0, v = 0;  //此处！！！！！！uv要从0开始
        // One V,U pair is written per two output bytes, so with equal-length U and V arrays the
        // loop takes each sample once. Example: Y 8 bytes, U and V 2 bytes each: i is 8 and 10,
        // and v and u are 0 then 1.
        for (int i = pos; i < yPlane.length + uPlane.length + vPlane.length; i+=2) {
            nv21[i] = vPlane[v];
            nv21[i + 1] = uPlane[u];
            v++;u++;
        }
    }

    /**
     * 将YUV_420_888转换为NV21
     */
    public static byte[] yuvToNv21(Image image) {
        Rect cropRect = image.getCropRect();
        int format = image.getFormat();
        int imageWidth = cropRect.width();
        int imageHeight = cropRect.height();
        Image.Plane[] planes = image.getPlanes();
        // The size comes from the format's bits per pixel; YUV_420_888 has 12, so a 4x2 crop gives
        // 4*2*12/8 = 12 bytes.
        byte[] data = new byte[imageWidth * imageHeight * ImageFormat.getBitsPerPixel(format) / 8];
        // Scratch row for strided reads; a chroma row read of (w-1)*pixelStride+1 bytes must fit
        // within the Y plane's row stride.
        byte[] rowData = new byte[planes[0].getRowStride()];

        int channelOffset = 0;
        int outputStride = 1;
        for (int i = 0; i < planes.length; i++) {
            // NV21: Y 之后 V、U 交错排列
            switch (i) {
                case 0:
                    channelOffset = 0;
                    outputStride = 1;
                    break;
                // U goes to the odd slots after the luma block and V to the even ones, so each
                // pair comes out V then U.
                case 1:
                    channelOffset = imageWidth * imageHeight + 1;
                    outputStride = 2;
                    break;
                case 2:
                    channelOffset = imageWidth * imageHeight;
                    outputStride = 2;
                    break;
            }

            ByteBuffer buffer = planes[i].getBuffer();
            int rowStride = planes[i].getRowStride();
            int pixelStride = planes[i].getPixelStride();
            // Chroma planes are halved in both directions, so width, height and crop origin are
            // shifted right by one; a 640x480 crop gives 320x240 chroma samples.
            int shift = (i == 0) ? 0 : 1;
            int w = imageWidth >> shift;
            int h = imageHeight >> shift;
            // Positions at the crop's top-left sample in this plane's coordinates; this absolute
            // seek makes each plane's read independent of its earlier position.
            buffer.position(rowStride * (cropRect.top >> shift) + pixelStride * (cropRect.left >> shift));

            for (int row = 0; row < h; row++) {
                int length;
                // Bulk copy applies only when input samples are contiguous and the output is not
                // interleaved, which in practice means the Y plane.
                if (pixelStride == 1 && outputStride == 1) {
                    length = w;
                    buffer.get(data, channelOffset, length);
                    channelOffset += length;
                }else {
                    // Reads only up to the last needed sample instead of w*pixelStride bytes, so
                    // the final row never reads past the buffer's end. Example: w=3, pixelStride=2
                    // gives length 5 and samples at 0, 2 and 4.
                    length = (w - 1) * pixelStride + 1;
                    buffer.get(rowData, 0, length);
                    for (int col = 0; col < w; col++) {
                        data[channelOffset] = rowData[col * pixelStride];
                        channelOffset += outputStride;
                    }
                }
                // Skips the row padding to reach the next row's start; this is not done after the
                // last row, where the buffer may end.
                if (row < h - 1) {
                    buffer.position(buffer.position() + rowStride - length);
                }
            }
        }

        return data;
    }

    /**
     * Writes to a fixed temp.jpg in the external storage root, so each call replaces the previous
     * file. Returns true once the JPEG (quality 100) is written and reloaded, and false on a file
     * or stream error.
     */
    public static boolean saveImg(Bitmap bitmap, Context context){
        try {
            File pictProFile = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
            //判断文件是否存在
            if (pictProFile.exists()) {
                //存在则删除文件
                pictProFile.delete();
            }

            Log.i("SaveImg","file uri==>"+pictProFile.getAbsolutePath());
            //构造一个文件输出流对象，try 结束时关闭
            try (FileOutputStream fileOutputStream = new FileOutputStream(pictProFile)) {
                //进行bitmap文件流写入操作，写入JPEG格式，质量100.
                //返回一个boolean类型，判断是否写入成功
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

                //把缓冲区的数据全部写入输出流中
                fileOutputStream.flush();
            }

            // Rereads the written file through the EXIF-aware loader; the returned Bitmap is not
            // kept, so the result reflects only whether the write succeeded.
            loadBitmap(pictProFile.getAbsolutePath());
            Log.i("SaveImg","saved uri==>"+pictProFile.getAbsolutePath());
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 加载文件 并根据uri获取当前图片的方向
     */
    public static Bitmap loadBitmap(String path){
        Bitmap src = BitmapFactory.decodeFile(path);
        int degree = 0;
        ExifInterface exif = null;
        // If the EXIF header cannot be read, degree stays 0 and the bitmap is returned exactly as
        // decoded.
        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (exif != null) {
            //读取图片中相机方向信息
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            Log.i("TAG_ORIENTATION","TAG_ORIENTATION ==>"+orientation) ;
            // Only the three pure rotation tags map to an angle; mirrored, transposed or undefined
            // orientations leave the image unrotated.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }

        }

        if(degree!=0){
            Matrix matrix=new Matrix();
            matrix.postRotate(degree);
            // Rotating by 90 or 270 swaps the width and height of the resulting bitmap, and
            // filtering smooths the resampled pixels.
            src = Bitmap.createBitmap(src,0,0,src.getWidth(),src.getHeight(),matrix,true);
        }
        return src;
    }

    /**
     * 将YUV_420_888 转为Bitmap
     */
    public static Bitmap YUV420_888toBitmap(Image image) {

        // Uses the full image size, not the crop rectangle, so any cropped-off border is converted
        // too.
        int width = image.getWidth(), height = image.getHeight();
        Image.Plane yPlane = image.getPlanes()[0];
        Image.Plane uPlane = image.getPlanes()[1];
        Image.Plane vPlane = image.getPlanes()[2];
        ByteBuffer yBuffer = yPlane.getBuffer(), uBuffer = uPlane.getBuffer(), vBuffer = vPlane.getBuffer();
        // The V plane's strides are also used for U offsets, so both chroma planes must share the
        // same row and pixel strides.
        int rowStride = vPlane.getRowStride();
        int pixelStride = vPlane.getPixelStride();
        int pos = 0, byteOffset = 0;
        int[] output = new int[width * height];
        /*
        Y = (y - 16) * 1.164
        U = u - 128
        V = v - 128
        R = (Y + 1.596 * V)
        G = (Y - 0.392 * U - 0.813 * V)
        B = (Y + 2.017 * U)
        using integer operations:
        Y = (y - 16) * 1192
        U = u - 128
        V = v - 128
        R = (Y + 1634 * V) >> 10
        G = (Y - 833 * V - 400 * U) >> 10
        B = (Y + 2066 * U) >> 10
        */
        int[] vUVU = new int[rowStride / pixelStride * 3];
        // Each chroma row serves two luma rows, so the offset triples are rebuilt only on even
        // rows. Example: j=4 reads chroma row 2, starting at byte 2*rowStride.
        for (int j = 0; j < height; j += 1) {
            if ((j & 1) == 0) {
                byteOffset = (j >> 1) * rowStride;
                int valueArrayPosition = 0;
                // Stores one R/G/B offset triple per chroma sample of the row, (width + 1) / 2 of
                // them; the padding is not read, as the last row's buffer may end at its last sample.
                for (int i = 0; i < (width + 1) / 2 * pixelStride; i += pixelStride) {
                    vBuffer.position(byteOffset + i);
                    uBuffer.position(byteOffset + i);
                    int v = (vBuffer.get() & 255) - 128;
                    int u = (uBuffer.get() & 255) - 128;
                    // The triples hold the chroma parts of R, G and B, scaled by 1024, so each
                    // pixel needs only additions.
                    vUVU[valueArrayPosition] = 1634 * v;
                    vUVU[valueArrayPosition + 1] = -(833 * v + 400 * u);
                    vUVU[valueArrayPosition + 2] = 2066 * u;
                    valueArrayPosition += 3;
                }
            }
            for (int i = 0, vUVUPosition = 0; i < width; i += 1) {
                // Y bytes are read consecutively without skipping row padding, so output rows line
                // up only when the Y row stride equals the width.
                int y = 1192 * ((yBuffer.get() & 255) - 16);
                int r = y + vUVU[vUVUPosition];
                int g = y + vUVU[vUVUPosition + 1];
                int b = y + vUVU[vUVUPosition + 2];
                // Clamps to 0..262143 (2^18-1), which is an 8-bit channel value scaled by 1024.
                r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r);
                g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g);
                b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b);
                // Moves bits 10-17 of each 18-bit channel into its byte: r<<6 lands them in bits
                // 16-23, g>>2 in bits 8-15, and b>>10 in bits 0-7. Example: r=262143 gives
                // 0xff0000.
                output[pos++] = 0xff000000 |
                        (r << 6) & 0xff0000 |
                        (g >> 2) & 0xff00 |
                        (b >> 10) & 0xff;
                // Advances the chroma triple after each odd column, so columns 0 and 1 share
                // triple 0 and columns 2 and 3 share triple 1.
                if ((i & 1) == 1) {
                    vUVUPosition += 3;
                }
            }
        }
        return Bitmap.createBitmap(output, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * 将YUV_420_888 转为Bitmap
     */
    public static int[] YUV420_888toBmp(Image image) {
        // Does the same fixed-point conversion as YUV420_888toBitmap, but returns the packed ARGB
        // ints row by row instead of wrapping them in a Bitmap.
        int width = image.getWidth(), height = image.getHeight();
        Image.Plane yPlane = image.getPlanes()[0];
        Image.Plane uPlane = image.getPlanes()[1];
        Image.Plane vPlane = image.getPlanes()[2];
        ByteBuffer yBuffer = yPlane.getBuffer(), uBuffer = uPlane.getBuffer(), vBuffer = vPlane.getBuffer();
        int rowStride = vPlane.getRowStride();
        int pixelStride = vPlane.getPixelStride();
        int pos = 0, byteOffset = 0;
        int[] output = new int[width * height];
        /*
        Y = (y - 16) * 1.164
        U = u - 128
        V = v - 128
        R = (Y + 1.596 * V)
        G = (Y - 0.392 * U - 0.813 * V)
        B = (Y + 2.017 * U)
        using integer operations:
        Y = (y - 16) * 1192
        U = u - 128
        V = v - 128
        R = (Y + 1634 * V) >> 10
        G = (Y - 833 * V - 400 * U) >> 10
        B = (Y + 2066 * U) >> 10
        */
        int[] vUVU = new int[rowStride / pixelStride * 3];
        for (int j = 0; j < height; j += 1) {
            if ((j & 1) == 0) {
                byteOffset = (j >> 1) * rowStride;
                int valueArrayPosition = 0;
                for (int i = 0; i < (width + 1) / 2 * pixelStride; i += pixelStride) {
                    vBuffer.position(byteOffset + i);
                    uBuffer.position(byteOffset + i);
                    int v = (vBuffer.get() & 255) - 128;
                    int u = (uBuffer.get() & 255) - 128;
                    vUVU[valueArrayPosition] = 1634 * v;
                    vUVU[valueArrayPosition + 1] = -(833 * v + 400 * u);
                    vUVU[valueArrayPosition + 2] = 2066 * u;
                    valueArrayPosition += 3;
                }
            }
            for (int i = 0, vUVUPosition = 0; i < width; i += 1) {
                int y = 1192 * ((yBuffer.get() & 255) - 16);
                int r = y + vUVU[vUVUPosition];
                int g = y + vUVU[vUVUPosition + 1];
                int b = y + vUVU[vUVUPosition + 2];
                r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r);
                g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g);
                b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b);
                output[pos++] = 0xff000000 |
                        (r << 6) & 0xff0000 |
                        (g >> 2) & 0xff00 |
                        (b >> 10) & 0xff;
                if ((i & 1) == 1) {
                    vUVUPosition += 3;
                }
            }
        }
        return output;
    }

    /**
     * 第一种方法转码
     */
    public static byte[] YUV_420_888toNV21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Gets Y without row padding; when the width equals the row stride, the plane's own buffer
        // is returned and read from its current position.
        ByteBuffer y = getBufferWithoutPadding(image.getPlanes()[0].getBuffer(), image.getWidth(), image.getPlanes()[0].getRowStride(), image.getHeight(), false);
        ByteBuffer vu;
        // Pixel stride 1 means planar U and V, which are interleaved by hand. Otherwise, the V
        // buffer's bytes are copied as they stand and taken as the V,U sequence.
        if (image.getPlanes()[2].getPixelStride() == 1) {
            vu = getuvBufferWithoutPaddingP(image.getPlanes()[1].getBuffer(), image.getPlanes()[2].getBuffer(), width, height, image.getPlanes()[1].getRowStride(), image.getPlanes()[1].getPixelStride());
        } else {
            // Half the rows, with the final byte of the last row dropped to stay inside the
            // buffer; that leaves the array's last byte zero.
            vu = getBufferWithoutPadding(image.getPlanes()[2].getBuffer(), image.getWidth(), image.getPlanes()[2].getRowStride(), image.getHeight() / 2, true);
        }
        int ylen = y.remaining();
        int uvlen = vu.remaining();
        byte[] nv21 = new byte[width * height * 3 / 2];
        y.get(nv21, 0, ylen);
        vu.get(nv21, ylen, uvlen);
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        // Fills the last NV21 byte, the final U sample, from the U buffer's last byte, since the
        // V-plane copy stops one byte short. Example: for a 4x2 image, bytes 8 to 10 come from V
        // and byte 11 from U.
        nv21[nv21.length - 1] = uBuffer.get(uBuffer.capacity() - 1);
        return nv21;
    }

    private static ByteBuffer getBufferWithoutPadding(ByteBuffer buffer, int width, int rowStride, int height, boolean removeLastPixel) {
        // With no padding, the buffer is returned as is, and its remaining bytes are what callers
        // copy.
        if (width == rowStride) {
            return buffer;
        }
        int position = buffer.position();
        byte[] result = new byte[width * height];
        int dstOffset = 0;
        int i = 0;
        while (i < height) {
            buffer.position(position);
            // 特殊处理防止越界
            if (removeLastPixel && i == height - 1) {
                // Shortens the last row by one byte; result still holds width*height bytes, so its
                // final byte stays zero.
                width = width - 1;
            }
            buffer.get(result, dstOffset, width);
            position += rowStride;
            dstOffset += width;
            i++;
        }
        ByteBuffer alloc = ByteBuffer.allocate(result.length);
        alloc.put(result);
        // Flips the buffer so that remaining() equals result.length for the caller's bulk get.
        alloc.flip();
        return alloc;
    }

    private static ByteBuffer getuvBufferWithoutPaddingP(ByteBuffer uBuffer, ByteBuffer vBuffer, int width, int height, int rowStride, int pixStride) {
        // Holds (height/2)*(width/2) V,U pairs; for a 4x2 image that is 4 bytes: V0, U0, V1, U1.
        byte[] result = new byte[height * width / 2];
        int pos = 0;
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                // Absolute gets at the same offset in both planes, so the planes must share
                // strides and their positions stay untouched.
                int offset = row * rowStride + col * pixStride;
                // 按 V、U 顺序交错写入
                result[pos++] = vBuffer.get(offset);
                result[pos++] = uBuffer.get(offset);
            }
        }
        ByteBuffer alloc = ByteBuffer.allocate(result.length);
        alloc.put(result);
        alloc.flip();
        return alloc;
    }

    /**
     * 第二种方法转码
     */
    public static byte[] YUV_420_888toNV21_Second(Image image){
        int width = image.getWidth();
        int height = image.getHeight();
        int ySize = width * height;
        int nv21Size = ySize * 3 / 2;
        Image.Plane[] planes = image.getPlanes();
        // Relative bulk gets below drain each plane's remaining bytes and advance its position.
        int yRemaining = planes[0].getBuffer().remaining();
        int uRemaining = planes[1].getBuffer().remaining();
        int vRemaining = planes[2].getBuffer().remaining();
        // The V plane's row stride also indexes the Y rows, so the Y and V planes must share a row
        // stride.
        int rowStride = planes[2].getRowStride();
        byte[] nv21 = new byte[nv21Size];
        byte[] yBytes = new byte[yRemaining];
        byte[] uBytes = new byte[uRemaining];
        byte[] vBytes = new byte[vRemaining];
        planes[0].getBuffer().get(yBytes);
        planes[1].getBuffer().get(uBytes);
        planes[2].getBuffer().get(vBytes);
        LogUtils.i("A", "\u4e0d\u76f8\u7b49");
        byte[] yData = new byte[ySize];
        // One byte short of the ySize/2 chroma block, so the last NV21 byte stays zero.
        int uvSize = ySize / 2 - 1;
        byte[] vuData = new byte[uvSize];
        for (int row = 0; row < height; row++) {
            int srcOffset = rowStride * row;
            int dstOffset = width * row;
            System.arraycopy(yBytes, srcOffset, yData, dstOffset, width);
            // On even luma rows, srcOffset/2 is the start of the matching chroma row. Example: row
            // 2 with rowStride 640 gives 640, chroma row 1. Only the V plane is copied, with its
            // bytes taken as interleaved V,U.
            if (row % 2 == 0) {
                // 最后一行 VU 少拷贝一个字节，防止越界
                if (row == height - 2) {
                    System.arraycopy(vBytes, srcOffset / 2, vuData, dstOffset / 2, width - 1);
                } else {
                    System.arraycopy(vBytes, srcOffset / 2, vuData, dstOffset / 2, width);
                }
            }
        }
        System.arraycopy(yData, 0, nv21, 0, ySize);
        System.arraycopy(vuData, 0, nv21, ySize, uvSize);
        return nv21;
    }
}
