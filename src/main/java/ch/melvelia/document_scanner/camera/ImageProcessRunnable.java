/*
 * Turns one scanned page's raw photo into its stored raw thumbnail, cropped image and thumbnail,
 * then reports the page as finished. Images are processed only when the page is dirty and its raw
 * file still exists. Otherwise the run only performs the start and finish reporting. The
 * processing chain is: decode, thumbnail the raw frame, search for a border only if the page has
 * no thumbnail yet, perspective crop, colour mode, rotate, store at the configured quality, then
 * thumbnail the result. Every step writes its file back onto the shared page model. The manager
 * listens for the final callback to start the next queued page.
 */
package ch.melvelia.document_scanner.camera;

import android.util.Log;
import android.util.TimingLogger;

import ch.melvelia.document_scanner.factory.ISMScanProcessListener;
import ch.melvelia.document_scanner.factory.SMDocumentScannerFactory;
import ch.melvelia.document_scanner.model.ModelBase;
import ch.melvelia.document_scanner.model.PageChange;
import ch.melvelia.document_scanner.model.SMPageModel;
import ch.melvelia.document_scanner.notification.SMNotificationCenter;
import ch.melvelia.document_scanner.scanner.SMScanResult;
import ch.melvelia.document_scanner.scanner.MelveliaDocumentScanner;

import java.io.File;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

public class ImageProcessRunnable implements Runnable {
    private static String TAG = "ImageProcessRunnable";
    /**
     * The page whose files and processing state this runnable writes; it is the same object the
     * manager holds in its document.
     */
    private SMPageModel mPage;
    /**
     * Set by the manager before queuing; invoked once per run, after the page is marked finished.
     */
    private RunnableListener mListener;

    /**
     * Read from the factory at construction time, so a listener set later is not seen; it may be
     * null, hence the checks before each call.
     */
    private ISMScanProcessListener scanProcessListener;

    public ImageProcessRunnable(SMPageModel page) {
        mPage = page;
        scanProcessListener = SMDocumentScannerFactory.getSharedInstance().getScanProcessListener();
    }


    @Override
    public void run() {
        // Carries the document id, which the manager's dataChanged uses to persist the whole
        // document to disk.
        SMNotificationCenter.notify(new PageChange(PageChange.Change.PROCESSING_STARTED, mPage.getDocumentId()));

        if (scanProcessListener!=null) {
            scanProcessListener.onStartProcessingPage(mPage);
        }


        // A page that is not dirty, or whose raw file was deleted while it waited (a discarded
        // document), skips all image work but is still marked finished and reported below, so every
        // queued page ends with the same notifications and the next one starts.
        if (mPage.isDirty() && mPage.getRawImage().exists()) {
            TimingLogger timings = new TimingLogger("IMGPROCRunnable", "ImageProcessing");

            // matFromFile yields null if reading the file throws IOException.
            Mat rawMat = ImageUtil.matFromFile(mPage.getRawImage());
            Mat rawThumb = new Mat();

            timings.addSplit("Raw Mat from File");
            // Longer side becomes 720 with aspect kept, e.g. 3000x4000 gives factors 0.24 and
            // 0.18, so 0.18 and 540x720.
            Imgproc.resize(rawMat, rawThumb, ImageUtil.getSizeToFitMax(720, rawMat.size()));
            File rawThumbFile = ImageUtil.storeMat(rawThumb, "rawThumb-" + mPage.getPageId());
            timings.addSplit("Stored Thumbnail on Disk");
            mPage.setRawThumbNail(rawThumbFile);
            timings.addSplit("Thumbnail added to Page");


            // The border is searched only while the page has no thumbnail, i.e. on its first
            // processing; on later runs the page's stored scan result is reused as is.
            if (mPage.getThumbNail() == null) {
                Log.i(TAG, "run: Trying to find better Border ScanResult");
                SMScanResult result = MelveliaDocumentScanner.getInstance().processImage(rawMat);
                // An empty result leaves whatever scan result the page already had untouched.
                if (!result.isEmpty()) {
                    Log.i(TAG, "run: DID find better Border ScanResult");
                    mPage.setScanResult(result);
                } else {
                    Log.i(TAG, "run: DID NOT find better Border ScanResult");

                }
                timings.addSplit("Rectangle search on Raw Mat");
            }

            Mat matToUse;

            // Without a usable scan result the whole raw frame goes on, uncropped.
            if (mPage.getScanResult() != null && !mPage.getScanResult().isEmpty()) {
                Log.d(TAG, "run: Will Crop");
                matToUse = MelveliaDocumentScanner.getInstance().cropImageWithPerspective(rawMat, mPage.getScanResult());
                timings.addSplit("Cropped Mat from Raw Mat");

            } else {
                matToUse = rawMat;
                Log.d(TAG, "run: We have no scan Result: Will NOT Crop");
            }

            Log.d(TAG, "run: Will ColorAdjust");
            // A colour adjust value matching none of these four leaves the pixels as they are.
            if (mPage.getColorAdjust() == SMPageModel.ColorAdjust.BLACK_WHITE) {
                matToUse = MelveliaDocumentScanner.getInstance().colorToBlackWhite(matToUse);
            } else if (mPage.getColorAdjust() == SMPageModel.ColorAdjust.GREY) {
                matToUse = MelveliaDocumentScanner.getInstance().colorToGrayscale(matToUse);
            } else if (mPage.getColorAdjust() == SMPageModel.ColorAdjust.MAGIC_COLOR) {
                matToUse = MelveliaDocumentScanner.getInstance().colorToMagicColor(matToUse);
            } else if (mPage.getColorAdjust() == SMPageModel.ColorAdjust.PARCHMENT_COLOR) {
                matToUse = MelveliaDocumentScanner.getInstance().colorToParchmentColor(matToUse);
            }

            timings.addSplit("Did Color adjust");
            Log.d(TAG, "run: Will Rotate");
            // Rotation comes after crop and colour so the crop corners, found on the unrotated raw
            // frame, still line up.
            matToUse = MelveliaDocumentScanner.getInstance().rotateImage(matToUse, mPage.getRotation().getRotationFlagJNIVal());
            timings.addSplit("Did Rotate");
            // storeMatWithQuality may resize matToUse in place, so the thumbnail below is made
            // from the already quality-scaled image.
            File cropped = ImageUtil.storeMatWithQuality(matToUse, "cropped-" + mPage.getPageId()); //Here Quality is APplied
            mPage.setCroppedImage(cropped);
            timings.addSplit("Stored Cropped Mat on Disc");

            String displayMetrics = String.valueOf(SMDocumentScannerFactory.getSharedInstance().getContext().getResources().getDisplayMetrics());
            Log.d(TAG, "run: Params: " + displayMetrics);
            int displayWidth = SMDocumentScannerFactory.getSharedInstance().getContext().getResources().getDisplayMetrics().widthPixels;
            float displayDensity = SMDocumentScannerFactory.getSharedInstance().getContext().getResources().getDisplayMetrics().density;
            int scale = Math.round(displayWidth * displayDensity);
            Log.d(TAG, "run: Display Width: " + displayWidth + " density: " + displayDensity);
            Log.d(TAG, "run: Using MaxSize for Thumbnail: " + scale);
            // Resizes in place, capping the longer side at 720 the same way as the raw thumbnail.
            Imgproc.resize(matToUse, matToUse, ImageUtil.getSizeToFitMax(720, matToUse.size()));
            timings.addSplit("Generated Thumbnail");
            File thumbFile = ImageUtil.storeMat(matToUse, "thumb-" + mPage.getPageId());
            timings.addSplit("Stored Thumbnail on Disk");
            mPage.setThumbNail(thumbFile);
            timings.addSplit("Thumbnail added to Page");


            // Mats hold native memory that the Java collector does not track, so they are released
            // explicitly.
            rawMat.release();
            rawThumb.release();
            matToUse.release();

            timings.dumpToLog();
        }


        // The state must be FINISHED before runnableDidFinish, because the manager's
        // isDocumentDone checks it to decide whether the document is complete.
        mPage.setProcessingState(ModelBase.ProcessState.FINISHED);
        SMNotificationCenter.notify(new PageChange(PageChange.Change.PROCESSING_FINISHED, mPage.getPageId()));
        // In the manager this submits the next queued page and closes finished documents.
        if (mListener != null) mListener.runnableDidFinish();

        if (scanProcessListener!=null) {
            scanProcessListener.onPageFinished(mPage);
        }

    }

    public SMPageModel getmPage() {
        return mPage;
    }

    public void setListener(RunnableListener listener) {
        mListener = listener;

    }


    @Override
    public boolean equals(Object obj) {
        // Identity is the page id compared case-insensitively, which the manager's queue uses to
        // reject a second runnable for the same page; a page with a null id never matches, so it
        // is never treated as a duplicate.
        if (!(obj instanceof ImageProcessRunnable) || mPage.getPageId() == null) return false;
        return mPage.getPageId().equalsIgnoreCase(((ImageProcessRunnable) obj).mPage.getPageId());
    }
}
