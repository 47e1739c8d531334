/*
 * Tests the document scanner on drawn images: a light quadrilateral on a dark ground, sharp or
 * blurred, goes through processImage, and the checks cover the result type, the corners and the
 * size of the perspective crop. Corners come back as fractions of the image width and height, not
 * as pixels. The setup gets ImageProcessingManager's instance before the scanner's, so the native
 * code is loaded before any Mat is made.
 */
package ch.melvelia.document_scanner.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import ch.melvelia.document_scanner.camera.ImageProcessingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MelveliaDocumentScannerTest {
    private MelveliaDocumentScanner scanner;

    @Before
    public void loadLibraries() {
        // Loads the native library and OpenCV's, as the app does
        ImageProcessingManager.getInstance();
        scanner = MelveliaDocumentScanner.getInstance();
    }

    /** A light page with the given corners on a dark 640x480 ground. */
    static Mat page(Point... corners) {
        // Mat takes rows first, so the image is 640 wide and 480 high.
        Mat image = new Mat(480, 640, CvType.CV_8UC3, new Scalar(40, 35, 30));
        // The corners must be given in order around a convex shape. cropsToTheCornersAndTurns
        // passes a single point, because there only the ground's size matters.
        Imgproc.fillConvexPoly(image, new MatOfPoint(corners), new Scalar(235, 235, 230));
        return image;
    }

    @Test
    public void findsThePageCorners() {
        // The page covers most of the image. Its corners are off square by up to 20 px, so the
        // scanner has to follow the real edges rather than an upright box.
        SMScanResult result = scanner.processImage(page(new Point(160, 100), new Point(480, 120),
                new Point(470, 400), new Point(150, 380)));
        assertEquals(SMScanResult.ImageTestResult.SUCCESS, result.resultType);
        // For example, 160 / 640 = 0.25. A delta of 0.02 allows about 12.8 px across and 9.6 px
        // down.
        assertEquals(160 / 640.0, result.getTopLeft().x, 0.02);
        assertEquals(100 / 480.0, result.getTopLeft().y, 0.02);
        assertEquals(480 / 640.0, result.getTopRight().x, 0.02);
        assertEquals(470 / 640.0, result.getBottomRight().x, 0.02);
        assertEquals(400 / 480.0, result.getBottomRight().y, 0.02);
        assertEquals(150 / 640.0, result.getBottomLeft().x, 0.02);
        assertEquals(380 / 480.0, result.getBottomLeft().y, 0.02);
    }

    /** A light outline on a dark ground with soft edges, as a camera gives it. */
    static Mat softPage(int width, int height, List<Point> outline) {
        Mat image = new Mat(height, width, CvType.CV_8UC3, new Scalar(40, 35, 30));
        // Anti-aliased filling followed by a 5x5 Gaussian blur with sigma 1.3 leaves the edges a
        // few pixels wide instead of a hard step.
        Imgproc.fillPoly(image, Arrays.asList(new MatOfPoint(outline.toArray(new Point[0]))),
                new Scalar(235, 235, 230), Imgproc.LINE_AA);
        Imgproc.GaussianBlur(image, image, new Size(5, 5), 1.3);
        return image;
    }

    @Test
    public void findsTurnedPagesButNotABowedOne() {
        // The same page is tried flat, at 20° and at 46°. The ring check below must hold at every
        // one of these angles.
        for (double degrees : new double[] {0, 20, 46}) {
            double turn = Math.toRadians(degrees);
            List<Point> corners = new ArrayList<>();
            // The offsets describe a 380x260 page centred at (450, 350), turned by the usual
            // rotation. At 0° its corners are (260,220), (640,220), (640,480) and (260,480).
            for (double[] corner : new double[][] {{-190, -130}, {190, -130}, {190, 130}, {-190, 130}}) {
                corners.add(new Point(450 + corner[0] * Math.cos(turn) - corner[1] * Math.sin(turn),
                        350 + corner[0] * Math.sin(turn) + corner[1] * Math.cos(turn)));
            }
            Mat image = softPage(900, 700, corners);
            SMScanResult result = scanner.processImage(image);
            assertEquals(degrees + "°", SMScanResult.ImageTestResult.SUCCESS, result.resultType);
            // TL, TR, BR, BL go round clockwise on the screen, each corner its own
            Point[] ring = {result.getTopLeft(), result.getTopRight(), result.getBottomRight(), result.getBottomLeft()};
            for (int i = 0; i < 4; i++) {
                Point a = ring[i], b = ring[(i + 1) % 4], c = ring[(i + 2) % 4];
                // This is the cross product of two successive sides. With y pointing down, a
                // positive value means a clockwise turn on the screen. For a=(0,0), b=(1,0),
                // c=(1,1) it gives 1·1 − 0·0 = 1. Two corners at the same place would give 0 and
                // fail.
                assertTrue(degrees + "°", (b.x - a.x) * (c.y - b.y) - (b.y - a.y) * (c.x - b.x) > 0);
            }
            Mat cropped = scanner.cropImageWithPerspective(image, result);
            // The crop must be 380 ± 5% on its long side and 260 ± 5% on its short side. Taking
            // max and min lets either orientation pass.
            assertEquals(380, Math.max(cropped.width(), cropped.height()), 19);
            assertEquals(260, Math.min(cropped.width(), cropped.height()), 13);
        }

        List<Point> bowed = new ArrayList<>(Arrays.asList(new Point(300, 200), new Point(700, 200)));
        for (int y = 200; y <= 800; y += 10) {
            // The top edge is straight, but the right edge bulges out by 24·(1 − ((y−500)/300)²).
            // That is 0 at y = 200 and y = 800 and 24 px at y = 500, so it still makes one bowed
            // side.
            bowed.add(new Point(700 + 24 * (1 - Math.pow((y - 500) / 300.0, 2)), y));
        }
        bowed.add(new Point(300, 800));
        assertEquals(SMScanResult.ImageTestResult.LINES_NOT_STRAIGHT, scanner.processImage(softPage(1000, 1000, bowed)).resultType);
    }

    @Test
    public void rejectsAnEmptyImageAndASmallPage() {
        // A plain ground has no edges at all. The result is NOT_4_EDGES and an empty result.
        SMScanResult empty = scanner.processImage(new Mat(480, 640, CvType.CV_8UC3, new Scalar(40, 35, 30)));
        assertEquals(SMScanResult.ImageTestResult.NOT_4_EDGES, empty.resultType);
        assertTrue(empty.isEmpty());

        // This page is 100x60 = 6000 px, under 2% of the 307200 px image.
        SMScanResult small = scanner.processImage(page(new Point(300, 200), new Point(400, 200),
                new Point(400, 260), new Point(300, 260)));
        assertEquals(SMScanResult.ImageTestResult.AREA_TO_SMALL, small.resultType);
    }

    @Test
    public void cropsToTheCornersAndTurns() {
        // Every fraction is 0.25 or 0.75, so the crop spans half of each side: 0.5·640 = 320 wide
        // and 0.5·480 = 240 high.
        SMScanResult corners = new SMScanResult(new double[] {0.25, 0.25, 0.25, 0.75, 0.75, 0.25, 0.75, 0.75},
                SMScanResult.ImageTestResult.MANUAL_DEFINED);
        Mat cropped = scanner.cropImageWithPerspective(page(new Point(0, 0)), corners);
        assertEquals(320, cropped.width());
        assertEquals(240, cropped.height());

        // Passing 1 swaps width and height, as a quarter turn does.
        Mat turned = scanner.rotateImage(cropped, 1);
        assertEquals(240, turned.width());
        assertEquals(320, turned.height());
    }

    @Test
    public void ordersACrossedOutlineAsARing() {
        // The second and third points are swapped, so joining them in the given order draws a
        // crossed figure. The expected answer starts at (10,10) and goes round clockwise on the
        // screen.
        ArrayList<PointF> crossed = new ArrayList<>(Arrays.asList(new PointF(10, 10), new PointF(200, 300),
                new PointF(200, 10), new PointF(10, 300)));
        assertEquals(Arrays.asList(new PointF(10, 10), new PointF(200, 10), new PointF(200, 300), new PointF(10, 300)),
                scanner.convexHullForRectangle(crossed));
    }
}
