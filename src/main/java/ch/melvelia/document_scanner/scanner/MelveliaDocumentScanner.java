package ch.melvelia.document_scanner.scanner;

import android.graphics.PointF;
import android.util.Log;

import ch.melvelia.document_scanner.factory.SMDocumentScannerFactory;

import java.util.ArrayList;

import org.opencv.core.Mat;
import org.opencv.core.Point;

/**
 * This is the base class to interact with the native Code.
 */
public class MelveliaDocumentScanner {

    /**
     * Lazy singleton. getInstance is not synchronized, so two threads calling it first could each
     * create an instance and call initLib twice.
     */
    private static MelveliaDocumentScanner instance;

    /**
     * The factory's threshold and line inset are passed to the native library once here. Changing
     * the factory values later has no effect on this instance.
     */
    private MelveliaDocumentScanner() {
        //get from factory and call initLib
        SMDocumentScannerFactory sharedInstance = SMDocumentScannerFactory.getSharedInstance();
        double trashHold = sharedInstance.getTrashHold();
        double edgeDifference = sharedInstance.getLineInset();
        initLib(trashHold,edgeDifference);
    }

    public static MelveliaDocumentScanner getInstance() {
        if (instance == null) {
            instance = new MelveliaDocumentScanner();
        }
        return instance;
    }


    @SuppressWarnings("JniMissingFunction")
    public native String getTest();

    /**
     * Initialise global values in the C++ native lib.
     */
    @SuppressWarnings("JniMissingFunction")
    private native void initLib(double trashHold, double edgeDifference);

    /**
     * Process the image.
     *
     * @param matImage Original image Mat that will be proccessed
     * @param rectangleArrayPointer [8] size array that receives the scan result.
     * The points are structured like that:
     * [0][1] = Top Left
     * [2][3] = Bottom Left
     * [4][5] = Top Right
     * [6][7] = Bottom Right
     * Format of one point is: (x,y)
     *
     * @return result code of the scan
     */
    @SuppressWarnings("JniMissingFunction")
    public native int processImage(long matImage, double[] rectangleArrayPointer);

    /**
     * Synchronized so concurrent scans do not share the native state set by initLib.
     */
    public synchronized SMScanResult processImage(Mat matImage) {
        // The buffer is pre-zeroed so corners the native code does not write read as 0, which
        // isEmpty then detects.
        double[] rectangleArrayPointer = new double[8];
        rectangleArrayPointer[0] = 0.0;
        rectangleArrayPointer[1] = 0.0;
        rectangleArrayPointer[2] = 0.0;
        rectangleArrayPointer[3] = 0.0;
        rectangleArrayPointer[4] = 0.0;
        rectangleArrayPointer[5] = 0.0;
        rectangleArrayPointer[6] = 0.0;
        rectangleArrayPointer[7] = 0.0;

        // The native code writes the corners into the array in place and returns the result code.
        int result = processImage(matImage.nativeObj, rectangleArrayPointer);
        String logv = "";
        for (int i = 0; i < 8; i++) {
            logv += " " + Double.toString(rectangleArrayPointer[i]);
        }
        Log.d("quickfix", "processImage: " + logv);

        return new SMScanResult(result, rectangleArrayPointer);
    }

    @SuppressWarnings("JniMissingFunction")
    public native void cropImageWithPerspective(long inputImage, long outputImage, int rectangleArrayPointer[]);

    /**
     * Crops and flattens the image to the resultpoints.
     *
     * @param colorAlphaImage Input image Mat
     * @param result Valid set of points
     *
     * @return new Mat with the cropped result
     */
    public synchronized Mat cropImageWithPerspective(Mat colorAlphaImage, SMScanResult result) {
        // Points are scaled to this image's size, so the result must come from an image with the
        // same aspect ratio.
        int[] rectangleArrayPointer = result.toIntArray(colorAlphaImage);
        // Output Mat that the native code fills. The caller owns it and must release it.
        Mat mat = new Mat();
        cropImageWithPerspective(colorAlphaImage.nativeObj, mat.nativeObj, rectangleArrayPointer);
        return mat;
    }

    @SuppressWarnings("JniMissingFunction")
    public synchronized native void cropImageWithPerspectiveDebug(long inputImage, long outputImage,
                                                                  ArrayList<Point> corners);

    @SuppressWarnings("JniMissingFunction")
    public native void resizeImageWithScale(long inputImage, long outputImage, double scale);

    @SuppressWarnings("JniMissingFunction")
    public native void rotateImage(long inputImage, long outputImage, int times);

    @SuppressWarnings("JniMissingFunction")
    public native void colorToGrayscale(long inputImage, long outputImage);

    @SuppressWarnings("JniMissingFunction")
    public native void colorToBlackWhite(long inputImage, long outputImage);

    @SuppressWarnings("JniMissingFunction")
    public native void colorToMagicColor(long inputImage, long outputImage);

    @SuppressWarnings("JniMissingFunction")
    public native void colorToParchmentColor(long inputImage, long outputImage);

    @SuppressWarnings("JniMissingFunction")
    public native void convexHullForRectangle(int[] inputCorners, int[] outputCorners);

    /**
     * Rotates an Image into a new Mat.
     * @param inputImage Mat to rotate
     * @param times Times to rotate
     *
     * @return new rotated Mat
     */
    public Mat rotateImage(Mat inputImage, int times) {
        // Each wrapper below allocates a fresh output Mat for the native call to fill. The caller
        // takes ownership.
        Mat rotatedImage = new Mat();
        rotateImage(inputImage.nativeObj, rotatedImage.nativeObj, times);
        return rotatedImage;
    }


    /**
     * Create a gray scale copy of the input.
     *
     * @param inputImage Mat to create a gray scale image of
     *
     * @return new gray scale Mat
     */
    public Mat colorToGrayscale(Mat inputImage) {
        Mat grayImage = new Mat();
        colorToGrayscale(inputImage.nativeObj, grayImage.nativeObj);
        return grayImage;
    }

    /**
     * Creates a new black white Mat.
     *
     * @param inputImage Mat to create a black white image of
     *
     * @return new black white Mat
     */
    public Mat colorToBlackWhite(Mat inputImage) {
        Mat blackWhiteImage = new Mat();
        colorToBlackWhite(inputImage.nativeObj, blackWhiteImage.nativeObj);
        return blackWhiteImage;
    }


    /**
     * Creates a new magic color Mat.
     *
     * @param inputImage Mat to convert to a magic color image
     *
     * @return new magic color Mat
     */
    public Mat colorToMagicColor(Mat inputImage) {
        Mat magicColorImage = new Mat();
        colorToMagicColor(inputImage.nativeObj, magicColorImage.nativeObj);
        return magicColorImage;
    }


    /**
     * Creates a new parchment color Mat.
     *
     * @param inputImage Mat to convert to a parchment color image
     *
     * @return new parchment color Mat
     */
    public Mat colorToParchmentColor(Mat inputImage) {
        Mat parchmentImage = new Mat();
        colorToParchmentColor(inputImage.nativeObj, parchmentImage.nativeObj);
        return parchmentImage;
    }

    /**
     * Recalculates and straightens the convex hull for an existing rectangle.
     *
     * @param corners Tiny differences to a "perfect" rectangle
     *
     * @return Ordered corners of the rectangle, or null if there are not exactly 4 corners
     */
    public ArrayList<PointF> convexHullForRectangle(ArrayList<PointF> corners) {
        // The native call works on exactly 8 ints, so any other corner count returns null instead
        // of calling it.
        if (corners.size() != 4) {
            return null;
        }

        int[] in = {0, 0, 0, 0, 0, 0, 0, 0}, out = {0, 0, 0, 0, 0, 0, 0, 0};

        // si is set to 2*i after each step. The ++si writes the y value at index 2*i+1. For
        // example, i=1 writes in[2] and in[3].
        for (int i = 0, si = 0; i < corners.size(); i++, si = 2 * i) {
            // Float coordinates are rounded to whole pixels, so precision below a pixel is lost.
            in[si] = Math.round(corners.get(i).x);
            in[++si] = Math.round(corners.get(i).y);
        }

        convexHullForRectangle(in, out);

        ArrayList<PointF> outCorners = new ArrayList<>(4);
        // Reads back the pairs in the same interleaved layout, (out[0],out[1]) through
        // (out[6],out[7]).
        for (int i = 0, si = 0; i < corners.size(); i++, si = 2 * i) {
            outCorners.add(new PointF(out[si], out[++si]));
        }
        return outCorners;

    }
}
