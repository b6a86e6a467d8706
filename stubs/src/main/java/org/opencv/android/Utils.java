// Replacement for OpenCV's org.opencv.android.Utils (in the org.bytedeco opencv jar, whose
// Bitmap <-> Mat natives exist only in OpenCV's Android build): copies the pixels in Java, as
// ARGB colours, so the Mat is RGBA whatever byte order the bitmap keeps in memory.
// Project classes come first on the class path, so this one is used.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {
    /** An ARGB_8888 bitmap becomes a CV_8UC4 RGBA Mat of its size. */
    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int[] argb = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(argb, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            rgba[4 * i] = (byte) (argb[i] >> 16);
            rgba[4 * i + 1] = (byte) (argb[i] >> 8);
            rgba[4 * i + 2] = (byte) argb[i];
            rgba[4 * i + 3] = (byte) (argb[i] >>> 24);
        }
        mat.create(bmp.getHeight(), bmp.getWidth(), CvType.CV_8UC4);
        mat.put(0, 0, rgba);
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
        byte[] pixels = new byte[mat.rows() * mat.cols() * 4];
        rgba.get(0, 0, pixels);
        if (rgba != mat) rgba.release();
        int[] argb = new int[mat.rows() * mat.cols()];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = (pixels[4 * i + 3] & 0xFF) << 24 | (pixels[4 * i] & 0xFF) << 16
                    | (pixels[4 * i + 1] & 0xFF) << 8 | (pixels[4 * i + 2] & 0xFF);
        }
        bmp.setPixels(argb, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
    }
}
