package ch.melvelia.document_scanner.camera;

import android.content.Context;
import android.util.Log;

import ch.melvelia.document_scanner.model.SMDocumentModel;
import ch.melvelia.document_scanner.model.SMPageModel;
import ch.melvelia.document_scanner.model.ScanManager;
import ch.melvelia.document_scanner.scanner.SMScanResult;

/**
 * Turns the camera's picture into a new page of the current document and queues it for processing.
 */
public class ScanTakePictureRunnable implements Runnable {
    private static String TAG = "ScanTakePictureRunnable";
    private SMScanResult mResult;
    private Context mContext;
    private byte[] mData;

    /**
     * @param result the preview's scan result, or null for a manual capture
     */
    public ScanTakePictureRunnable(SMScanResult result, Context context) {
        mResult = result;
        mContext = context;
    }

    /**
     * Must be set before run; these bytes become the page's raw image file.
     */
    public void setData(byte[] data) {
        mData = data;
    }

    @Override
    public void run() {
        SMDocumentModel document = ScanManager.getInstance().getDocument();
        SMPageModel page = document.newPage();
        // The page is created first because its id names the file, as "raw-" plus the id.
        page.setRawImage(ImageUtil.storeByteArray(mData, "raw-" + page.getPageId()));
        if (mResult != null) {
            page.setScanResult(mResult);
        }
        Log.d(TAG, "run: new page " + page.getPageId());

        // Waits while the scan screen is shown
        ImageProcessingManager.getInstance().processDocument(document);
        // Reported only after the document has been handed to processing.
        PictureManager.getInstance().runnableDidFinish();
    }
}
