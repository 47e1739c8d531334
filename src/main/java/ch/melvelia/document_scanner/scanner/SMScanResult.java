/*
 * Holds the four corner points of a detected document together with a status, as produced by the
 * native scan or set by hand. The points are stored as eight doubles in the order top-left,
 * bottom-left, top-right, bottom-right, matching the native result array. They can be filled from
 * that array or from a list of four PointF. toIntArray scales the relative coordinates to a Mat's
 * pixel size for cropping, while the getters expose each corner as an OpenCV Point.
 */
package ch.melvelia.document_scanner.scanner;

import android.graphics.PointF;

import java.io.Serializable;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.Point;

/**
 * Class to save the Resultpoints from the scanner native code.
 *
 * [0][1] = Topleft
 * [2][3] = BottomLeft
 * [4][5] = TopRight
 * [6][7] = BottomRight
 */
public class SMScanResult implements Serializable {
    /**
     * Status of a scan; isSuccess treats both SUCCESS and MANUAL_DEFINED as usable.
     */
    public enum ImageTestResult implements Serializable {
        /**
         * Result for image is Ok
         */
        SUCCESS,
        /**
         * Default result when there was an error and just the default 4 edges are set.
         */
        FAILED,
        /**
         * Detected shape has not 4 edges
         */
        NOT_4_EDGES,
        /**
         * Detected edges are not straight
         */
        LINES_NOT_STRAIGHT,
        /**
         * Useful shape is too small
         */
        AREA_TO_SMALL,
        MANUAL_DEFINED;

        /**
         * Maps the native return code: 1 to SUCCESS, 2 to NOT_4_EDGES, 3 to LINES_NOT_STRAIGHT and
         * 4 to AREA_TO_SMALL. Every other value, including 0, becomes FAILED, and MANUAL_DEFINED
         * is never produced here.
         */
        public static ImageTestResult imageTestResultFromInt(int i) {
            switch (i) {
                case 1:
                    return SUCCESS;
                case 2:
                    return NOT_4_EDGES;
                case 3:
                    return LINES_NOT_STRAIGHT;
                case 4:
                    return AREA_TO_SMALL;
                default:
                    return FAILED;
            }
        }
    }

    /**
     * Stays null after the points-only constructor, and isSuccess then returns false.
     */
    public ImageTestResult resultType;
    private double topLeftX,topLeftY,bottomLeftX,bottomLeftY,topRightX,topRightY,bottomRightX,bottomRightY;

    public SMScanResult(int imageResultType, double[] points) {
        resultType = ImageTestResult.imageTestResultFromInt(imageResultType);
        setPoints(points);
    }

    public SMScanResult(double[] points) {
        setPoints(points);
    }

    public SMScanResult(double[] points, ImageTestResult result) {
        setPoints(points);
        resultType = result;
    }

    public SMScanResult(ImageTestResult result, List<PointF> points) {
        resultType = result;
        setPoints(points);
    }

    /**
     * Needs at least eight values laid out as top-left x,y, bottom-left x,y, top-right x,y,
     * bottom-right x,y; a shorter array throws.
     */
    public void setPoints(double[] points) {
        topLeftX = points[0];
        topLeftY = points[1];
        bottomLeftX = points[2];
        bottomLeftY = points[3];
        topRightX = points[4];
        topRightY = points[5];
        bottomRightX = points[6];
        bottomRightY = points[7];
    }

    /**
     * List indexes 0 to 3 must be top-left, bottom-left, top-right and bottom-right, the same
     * order as the array form; fewer than four entries throws.
     */
    public void setPoints(List<PointF> pointFs) {
        topLeftX = pointFs.get(0).x;
        topLeftY = pointFs.get(0).y;
        bottomLeftX = pointFs.get(1).x;
        bottomLeftY = pointFs.get(1).y;
        topRightX = pointFs.get(2).x;
        topRightY = pointFs.get(2).y;
        bottomRightX = pointFs.get(3).x;
        bottomRightY = pointFs.get(3).y;
    }

    public boolean isSuccess() {
        return this.resultType == ImageTestResult.SUCCESS || this.resultType == ImageTestResult.MANUAL_DEFINED;
    }

    /**
     * True when the eight coordinates sum to zero, as with the all-zero array that processImage
     * fills before calling the native scan.
     */
    public boolean isEmpty() {
        return this.topLeftX + this.topLeftY + this.topRightX + this.topRightY + this.bottomLeftX + this.bottomLeftY + this.bottomRightX + this.bottomRightY == 0;
    }

    /**
     * Coordinates are truncated, not rounded: a top-left x of 0.3333 on a 1000-pixel-wide Mat
     * gives 333. The result keeps the eight-value order of setPoints(double[]).
     */
    public int[] toIntArray(Mat mat) {
        //points are relative, scale them to the size of the given image
        return new int[]{
                (int) (this.topLeftX*mat.width()),
                (int) (this.topLeftY*mat.height()),
                (int) (this.bottomLeftX*mat.width()),
                (int) (this.bottomLeftY*mat.height()),
                (int) (this.topRightX*mat.width()),
                (int) (this.topRightY*mat.height()),
                (int) (this.bottomRightX*mat.width()),
                (int) (this.bottomRightY*mat.height())
        };
    }

    public Point getTopLeft() {
        return new Point(topLeftX, topLeftY);
    }

    public Point getTopRight() {
        return new Point(topRightX, topRightY);
    }

    public Point getBottomLeft() {
        return new Point(bottomLeftX, bottomLeftY);
    }

    public Point getBottomRight() {
        return new Point(bottomRightX, bottomRightY);
    }
}
