// Replacement for OpenCV's org.opencv.android.Utils (in the org.bytedeco opencv jar, whose
// Bitmap <-> Mat natives exist only in OpenCV's Android build): copies the pixels in Java.
// Project classes come first on the class path, so this one is used.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import java.nio.ByteBuffer;

public class Utils {
    /** An ARGB_8888 bitmap becomes a CV_8UC4 RGBA Mat of its size. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        ByteBuffer pixels = ByteBuffer.allocate(bmp.getByteCount());
        bmp.copyPixelsToBuffer(pixels);
        mat.create(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC4);
        mat.put(0, 0, pixels.array());
    }

    /** A CV_8UC4 RGBA (or CV_8UC3 RGB, CV_8UC1 gray) Mat of the bitmap's size is written into it. */
    public static void matToBitmap(Mat mat, Bitmap bmp) {
        if (mat.rows() != bmp.getHeight() || mat.cols() != bmp.getWidth()) {
            throw new IllegalArgumentException("Mat and Bitmap sizes differ");
        }
        Mat rgba = mat;
        if (mat.channels() != 4) {
            rgba = new Mat();
            Imgproc.cvtColor(mat, rgba, mat.channels() == 1 ? Imgproc.COLOR_GRAY2RGBA : Imgproc.COLOR_RGB2RGBA);
        }
        byte[] pixels = new byte[bmp.getByteCount()];
        rgba.get(0, 0, pixels);
        if (rgba != mat) rgba.release();
        bmp.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
    }
}
