package ch.melvelia.document_scanner.camera;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.util.TimingLogger;

import ch.melvelia.document_scanner.model.ScanManager;
import ch.melvelia.document_scanner.notification.SMNotificationCenter;
import ch.melvelia.document_scanner.scanner.SMScanResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The PictureManager is responsible for taking pictures
 * It communicates with the CameraManager who tells the manager if he can take a picture.
 */
public class PictureManager implements Camera.PictureCallback, RunnableListener {

    private static String TAG = "Image PictureManager";
    /**
     * Lazily created by getInstance(); the constructor is private so this is the only instance.
     */
    private static PictureManager _instance;

    private TimingLogger timings;
    private byte[] mBuffer;

    /**
     * Sliding window of the most recent sampled scan results, never longer than
     * pastScanResultsQueueLength.
     */
    private ArrayList<SMScanResult> pastScanResults = new ArrayList<>();
    private int pastScanResultsQueueLength = 5;
    /**
     * Maximum per-coordinate difference, exclusive, between consecutive results for them to count
     * as similar.
     */
    private int similarityThreshold = 30;
    private int counter;

    private long timeSinceLastDocument;

    public enum CameraEvents {
        TAKE_PICTURE, PICTURE_TAKEN
    }

    private PictureManager() {
    }

    public static synchronized PictureManager getInstance() {
        if (_instance == null)
            _instance = new PictureManager();
        return _instance;
    }

    public void creatBuffer(int size) {
        mBuffer = new byte[size];
    }

    public byte[] getBuffer() {
        return mBuffer;
    }

    public void releaseBuffer() {
        CameraManager.getInstance().addCameraBuffer(mBuffer);
    }

    /* Executor service for the runnables */
    List<Future<?>> futures = new ArrayList<>();
    /**
     * A single worker thread, so scan and picture runnables run one at a time in submission order.
     */
    private ExecutorService pool = Executors.newFixedThreadPool(1);
    /**
     * Pending picture requests waiting for camera data; takePicture only adds one when this list
     * is empty.
     */
    private ArrayList<ScanTakePictureRunnable> takePictureRequest = new ArrayList<>();

    /**
     * Method is called by CameraManager if a new preview frame is send
     * This method starts the detection process
     *
     * @param context context is needed to generate MetaData
     */
    public void onPreviewFrame(Context context) {
        // Each frame gets its own runnable carrying the current timeSinceLastDocument value.
        ScanRunnable runnable = new ScanRunnable(context);
        runnable.setTimeSinceLastDocument(timeSinceLastDocument);
        this.pool.execute(runnable);
    }

    /**
     * This method takes a scanResult and counts it up.
     * If auto-snap is enabled it triggers the avoid noise logic and if image is useful triggers the takePicture Method.
     *
     * @param result  scanResult
     * @param context context to generate Meta Data
     * @return true if a picture was triggered otherwise false
     */
    public synchronized boolean takePictureForScanResult(SMScanResult result, Context context) {
        Log.d("PictureManager", "Counter for results: " + this.counter);
        // Only every third result is sampled, so with a window of five a snap needs at least
        // fifteen results after a reset.
        this.counter++;
        if (ScanManager.getInstance().getAutoSnapEnabled() && this.counter % 3 == 0) {
            addScanResultToPastScanResults(result);
            Log.d("PictureManager", "Counter for scanResult: " + this.counter);
            // The gap between two shots is asked for only once the results agree, so it holds
            // back the shot and not the sampling. A shot the camera refuses triggers nothing.
            if (arePastScanResultsSimilar() && ScanManager.getInstance().isMultiScanReady() && takePicture(result, context)) {
                pastScanResults.clear();
                Log.d("PictureManager", "Counter for scanResult over limit");
                // Resetting the counter restarts the every-third sampling from the snap.
                counter=0;
                return true;
            }
        }
        return false;
    }

    /**
     * This method adds the current scan result to a list where the past scan results are saved
     *
     * @param result the current scanResult
     */
    private void addScanResultToPastScanResults(SMScanResult result) {
        // Once the window holds five results the oldest is dropped before adding, keeping the size
        // at five.
        if (pastScanResults.isEmpty() || pastScanResults.size() < pastScanResultsQueueLength) {
            pastScanResults.add(result);
        } else {
            pastScanResults.remove(0);
            pastScanResults.add(result);
        }
    }

    /**
     * This method checks if the past n scan results are similar, if so the camera can take a picture
     *
     * @return true if the scan results are similar
     */
    private boolean arePastScanResultsSimilar() {
        boolean isSimilar = true;
        // A partially filled window never counts as similar, so a snap waits until the window is
        // full.
        if (pastScanResults.size() == pastScanResultsQueueLength) {
            // Compares each neighbouring pair; with five results that is four comparisons,
            // stopping at the first mismatch.
            for (int i = 0; i < pastScanResults.size() - 1; i++) {
                if (isSimilar) {
                    isSimilar = areScanResultsSimilar(pastScanResults.get(i), pastScanResults.get(i + 1));
                } else {
                    break;
                }
            }
        } else {
            isSimilar = false;
        }
        Log.d("PictureManager", "arePastScanResultsSimilar: " + isSimilar);
        return isSimilar;
    }

    /**
     * This method checks if the position of the edges have changed significantly from one picture frame to the next frame
     *
     * @param result the current scan result
     * @param result2 the past scan result
     * @return true if the edges are in the similarity threshold
     */
    private boolean areScanResultsSimilar(SMScanResult result, SMScanResult result2) {
        // All eight corner coordinates must move less than the threshold; a difference of exactly
        // 30 fails.
        return (Math.abs(result.getTopLeft().x - result2.getTopLeft().x) < similarityThreshold
                && Math.abs(result.getTopLeft().y - result2.getTopLeft().y) < similarityThreshold
                && Math.abs(result.getTopRight().x - result2.getTopRight().x) < similarityThreshold
                && Math.abs(result.getTopRight().y - result2.getTopRight().y) < similarityThreshold
                && Math.abs(result.getBottomLeft().x - result2.getBottomLeft().x) < similarityThreshold
                && Math.abs(result.getBottomLeft().y - result2.getBottomLeft().y) < similarityThreshold
                && Math.abs(result.getBottomRight().x - result2.getBottomRight().x) < similarityThreshold
                && Math.abs(result.getBottomRight().y - result2.getBottomRight().y) < similarityThreshold);
    }

    private boolean takePicture(SMScanResult result, Context context) {
        // Both guards must hold: the camera flag allows a shot and no earlier request is still
        // waiting for data.
        if (CameraManager.safeToTakePicture && takePictureRequest.size() <= 0) {
            // Cleared before the camera call so a second trigger cannot start another shot in
            // between.
            CameraManager.safeToTakePicture = false;
            Log.d(TAG, "takePicture: Take Picture");
            timings = new TimingLogger("Runnable", "takePicture");

            // Notify listeners about takePicture
            SMNotificationCenter.getInstance().notifyDataChanged(CameraEvents.TAKE_PICTURE);
            timings.addSplit("notify TAKE_PICTURE");

            // Queue the request until the picture data arrives
            this.takePictureRequest.add(new ScanTakePictureRunnable(result, context));
            timings.addSplit("takePicture add(Runnable)");

            CameraManager.getInstance().takePicture(this);
            timings.addSplit("cam.takePicture");
            return true;
        } else {
            Log.d(TAG, "takePicture: Picture taking still in process. Not going to take another (!safeToTakePicture)");
            return false;
        }
    }

    /**
     * Method to take a picture manual if the auto snap is dissabled
     *
     * @param context current context
     */
    public synchronized void takePictureManual(Context context) {
        // A null scan result is passed to the runnable when the picture is taken by hand.
        takePicture(null, context);
    }

    /**
     * Method that is called after the CameraObject.takePicture successfully returns from his call
     * this method relies on that the picture is taken with the CameraObject.takePicture
     * if you are using a other camera you must call this manually
     *
     * @param data   image data from the camera
     * @param camera camera object
     */
    @Override
    public synchronized void onPictureTaken(byte[] data, Camera camera) {
        Log.d(TAG, "onPictureTaken: Picture Taken");

        // log time
        if (timings != null)
            timings.addSplit("onPictureTaken");

        // take the oldest pending request and hand it the image data
        ScanTakePictureRunnable r = this.takePictureRequest.remove(0);
        r.setData(data);

        // log time
        if (timings != null)
            timings.addSplit("takePicture setData");

        // notify user and dismiss result
        SMNotificationCenter.getInstance().notifyDataChanged(CameraEvents.PICTURE_TAKEN);
        // Sends this manager itself so listeners can react to the pending state changing.
        SMNotificationCenter.getInstance().notifyDataChanged(this);

        // Submit it to the executor service
        Future future = this.pool.submit(r);
        // Kept so isStable can report whether submitted picture work has finished.
        this.futures.add(future);

        if (timings != null) {
            timings.addSplit("execute(takePicture)");
            timings.dumpToLog();
        }
        Log.v(TAG, "TakePictureRunnable.run() <-- Check Distanze to following");
    }

    @Override
    public void runnableDidFinish() {
        // Listeners are notified only once no request or future is still pending.
        if (isStable()) {
            SMNotificationCenter.getInstance().notifyDataChanged(this);
        }
    }

    /**
     * this method will be called from ScanRunnable when ever an new Frame was scanned
     *
     * @param result  the scan result
     * @param context context to create MetaData
     */
    public void onScannResult(SMScanResult result, Context context) {
        // The buffer is returned to the camera unless a picture was triggered for a successful
        // result.
        if (!result.isSuccess() || !takePictureForScanResult(result, context))
            releaseBuffer();
        SMNotificationCenter.getInstance().notifyDataChanged(result);
    }

    /**
     * this method return true if the PictureManager has no futures taken or a
     * take_picture_request waiting
     *
     * @return true if nothing is pending
     */
    public synchronized boolean isStable() {
        boolean areFuturesReady = true;
        for (Future<?> future : futures) {
            // Done futures are only cleared when every one has finished, so unfinished work is
            // never lost from the list.
            areFuturesReady &= future.isDone();
        }
        if (areFuturesReady) {
            futures.clear();
        }
        // Stable means no picture waiting for camera data and all submitted work finished.
        return this.takePictureRequest.isEmpty() && areFuturesReady;
    }

    public long getTimeSinceLastDocument() {
        return timeSinceLastDocument;
    }

    public void setTimeSinceLastDocument(long timeSinceLastDocument) {
        this.timeSinceLastDocument = timeSinceLastDocument;
    }
}
