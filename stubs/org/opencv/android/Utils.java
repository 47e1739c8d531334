// Stand-in for OpenCV's Android SDK class, which can't run on a JVM: it copies a Mat's pixels into
// an ARGB_8888 Bitmap through Android's own pixel buffer calls.
package org.opencv.android;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class Utils {

    /**
     * @param mat an RGBA, grey or BGR Mat of 8-bit channels, as large as the bitmap
     * @param bitmap an ARGB_8888 bitmap
     */
    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        if (mat.cols() != bitmap.getWidth() || mat.rows() != bitmap.getHeight()) {
            throw new IllegalArgumentException("Mat and Bitmap differ in size");
        }
        Mat rgba = new Mat();
        if (mat.type() == CvType.CV_8UC1) {
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_GRAY2RGBA);
        } else if (mat.type() == CvType.CV_8UC3) {
            // Three channels are taken as BGR here; OpenCV's own matToBitmap treats them as RGB.
            Imgproc.cvtColor(mat, rgba, Imgproc.COLOR_BGR2RGBA);
        } else {
            mat.copyTo(rgba);
        }
        byte[] pixels = new byte[(int) (rgba.total() * rgba.channels())];
        rgba.get(0, 0, pixels);
        rgba.release();
        // ARGB_8888 lies in memory as R, G, B, A
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(pixels));
    }
}
