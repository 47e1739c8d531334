/*
 * Static helpers for moving images between camera frames, OpenCV Mats, Android bitmaps and files.
 * It sizes images to a maximum side and turns NV21 preview bytes into correctly oriented RGBA
 * Mats. It can draw a Mat scaled onto a surface. Mats, byte arrays and bitmaps are stored as files
 * under the factory's save path, and files are read back and decoded into Mats. Files are named
 * through getOutputMediaFile, which always appends ".jpg"; imwrite uses that extension to choose
 * JPEG encoding.
 */
package ch.melvelia.document_scanner.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import ch.melvelia.document_scanner.factory.SMDocumentScannerFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

public class ImageUtil {
    private static final String TAG = "ImageUtil";


    /**
     * Uses the smaller of the two ratios so the longer side lands exactly on maxSide with aspect
     * kept, and also enlarges smaller images. Example: 1000x500 with 720 gives ratios 0.72 and
     * 1.44, so 720x360; 400x300 gives factor 1.8 and 720x540, which is logged. Results are
     * truncated to whole pixels.
     */
    public static Size getSizeToFitMax(int maxSide, Size srcSize) {
        double widthRatio = maxSide / srcSize.width;
        double heightRatio = maxSide / srcSize.height;
        //Determine the scale that is needed.
        //To get enough size we test for the smalle zoomRatio: e.g. 0.75 for a image that is 75% of the maxSize goal.
        double factor = Math.min(heightRatio, widthRatio);

        if (factor > 1.0) {
            Log.d(TAG, "getSizeToFitMax: scaling Factor makes it bigger: " + Double.toString(factor));
        }
        int width = (int) (srcSize.width * factor);
        int height = (int) (srcSize.height * factor);


        return new Size(width, height);
    }

    public static Mat byteNV21ToMat(Size previewSize, byte[] data, Context context, int orientation) {
        // NV21 stores a full-height Y plane followed by interleaved chroma at half height, so the
        // single-channel Mat needs height*1.5 rows; e.g. a 640x480 preview becomes 720 rows by 640
        // columns, and data must hold 460800 bytes.
        Mat nv21Mat = new Mat((int) (previewSize.height + (previewSize.height / 2)), (int) previewSize.width, CvType.CV_8UC1);
        nv21Mat.put(0, 0, data);
        Mat mat = new Mat();
        Imgproc.cvtColor(nv21Mat, mat, Imgproc.COLOR_YUV2RGBA_NV21, 4);
        correctImageOrientation(mat, context, orientation);

        return mat;
    }

    /**
     * Flip code -1 mirrors both axes, a 180 degree turn. In portrait, transpose followed by a
     * horizontal flip rotates the image 90 degrees clockwise. In landscape only display rotation
     * 270 gets a 180 degree turn; other configuration values leave the Mat as it is.
     */
    public static void correctImageOrientation(Mat mat, Context context, int orientation) {
        if (orientation == 270) { // camera delivers the image upside down
            Core.flip(mat, mat, -1);
        }
        int phoneOrientation = context.getResources().getConfiguration().orientation;
        Display display = ((WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation = display.getRotation();

        switch (phoneOrientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                Core.transpose(mat, mat);
                Core.flip(mat, mat, 1);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                //apparantly this is also the initial value of Configuration.orientation on Tablets. so we double check with the rotation
                if (rotation == Surface.ROTATION_270) {
                    Core.flip(mat, mat, -1);
                }

                break;
        }

    }

    /**
     * Scales the bitmap to the canvas width and centres it vertically, e.g. a 720x1280 bitmap on a
     * 1080x1920 canvas uses scale 1.5 and no vertical offset. A bitmap created here for a null
     * argument is not passed back, so a caller passing null gets a new one on every call.
     */
    public static void drawPreview(Mat mat, Bitmap bitmap, SurfaceHolder holder) {
        if (null == bitmap) {
            bitmap = Bitmap.createBitmap(mat.cols(),  mat.rows(),Bitmap.Config.ARGB_8888 );
        }
        Utils.matToBitmap(mat, bitmap);
        Canvas canvas = holder.lockCanvas();
        Matrix matrix = new Matrix();
        float scale = canvas.getWidth() * 1.0f / bitmap.getWidth();
        matrix.preScale(scale, scale);
        matrix.postTranslate(0, (canvas.getHeight() - (bitmap.getHeight() * scale)) / 2);
        // Clearing first removes the previous frame from the bars above and below the image.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(bitmap, matrix, null);
        holder.unlockCanvasAndPost(canvas);
    }

    public static File storeMat(Mat mat, String fileName) {
        File pictureFile = getOutputMediaFile(fileName);
        Imgcodecs.imwrite(pictureFile.getAbsolutePath(), mat);

        return pictureFile;
    }
    /**
     * LOW, MEDIUM and HIGH shrink both sides to 55, 70 and 85 percent, e.g. 2000x3000 at MEDIUM
     * becomes 1400x2100; any other setting stores the full size. The resize happens on the
     * caller's Mat itself.
     */
    public static File storeMatWithQuality(Mat mat, String fileName) {
        SMDocumentScannerFactory.ScanQuality quality = SMDocumentScannerFactory.getSharedInstance().getQuality();
        if (quality == SMDocumentScannerFactory.ScanQuality.LOW) {
            Log.d(TAG, "storeMatWithQuality: LOW");
            mat = resizeWithScale(mat, 0.55);
        } else if (quality == SMDocumentScannerFactory.ScanQuality.MEDIUM) {
            Log.d(TAG, "storeMatWithQuality: MEDIUM");
            mat = resizeWithScale(mat, 0.7);
        } else if (quality == SMDocumentScannerFactory.ScanQuality.HIGH) {
            Log.d(TAG, "storeMatWithQuality: HIGH");
            mat = resizeWithScale(mat, 0.85);
        } else {
            Log.d(TAG, "storeMatWithQuality: BEST");
        }
        return storeMat(mat, fileName);

    }
    /**
     * Resizes in place and returns the same Mat; the new size is the scaled width and height, e.g.
     * 2000x3000 at 0.55 becomes 1100x1650.
     */
    public static Mat resizeWithScale(Mat mat, double scale) {
        Imgproc.resize(mat, mat, new Size(mat.width() * scale, mat.height() * scale));
        return mat;
    }



    /**
     * Write errors are only logged and the File is still returned, so the file may be missing or
     * incomplete.
     */
    public static File storeByteArray(byte[] data, String fileName) {
        File pictureFile = getOutputMediaFile(fileName);

        try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
            fos.write(data);
        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
        }

        return pictureFile;
    }

    /**
     * The content is PNG even though the name ends in ".jpg"; PNG is lossless, so the quality
     * value 90 is ignored. Errors are only logged, as in storeByteArray.
     */
    public static File storeBitMap(Bitmap bitmap, String fileName) {
        File pictureFile = getOutputMediaFile(fileName);

        try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
        } catch (FileNotFoundException e) {
            Log.d(TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(TAG, "Error accessing file: " + e.getMessage());
        }

        return pictureFile;
    }


    /**
     * Builds savePath/fileName.jpg and creates the directory if needed; returns null only when the
     * directory cannot be created. The file itself is not created here.
     */
    public static File getOutputMediaFile(String fileName) {
        File mediaStorageDir = new File(SMDocumentScannerFactory.getSharedInstance().getSavePath());

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name

        String fullFilePath = mediaStorageDir.getPath() + File.separator + fileName + ".jpg";

        return new File(fullFilePath);
    }




    /**
     * Decodes to a 3-channel BGR Mat; data that cannot be decoded yields an empty Mat rather than
     * an exception.
     */
    public static Mat matFromByte(byte[] byteArray) {
        MatOfByte input = new MatOfByte(byteArray);
        return Imgcodecs.imdecode(input, Imgcodecs.IMREAD_COLOR);
    }

    /**
     * Returns null when the file cannot be read, since the IOException is caught and only printed.
     */
    public static Mat matFromFile( File f) {
        Mat img = null;
        try {
            img = matFromByte(readFile(f));
        } catch (IOException e) {
            e.printStackTrace();
        }
        return img;
    }

    public static byte[] readFile(String file) throws IOException {
        return readFile(new File(file));
    }

    // it only works on small files
    public static byte[] readFile(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            long longlength = f.length();
            int length = (int) longlength;
            if (length != longlength) {
                throw new IOException("File size >= 2 GB");
            }
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        } finally {
            f.close();
        }
    }
}
