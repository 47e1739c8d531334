/*
 * Cordova plugin that lets JavaScript start a document scan, clear the scan folder and set scan
 * quality through the shared SMDocumentScannerFactory. execute checks for a camera before any
 * action, then dispatches by action name. startScan stores the callback and launches the scanner
 * activity; the factory later calls finishedScanningDocument on this listener, which answers that
 * stored callback with one JSON object per page. Scanning and clearing both use the tmp folder
 * under the app's files directory.
 */
package ch.melvelia.scantastic;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;

import ch.melvelia.document_scanner.factory.ISMOnScanResultListener;
import ch.melvelia.document_scanner.factory.SMDocumentScannerFactory;
import ch.melvelia.document_scanner.model.SMDocumentModel;
import ch.melvelia.document_scanner.model.SMPageModel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScantasticCordova extends CordovaPlugin implements ISMOnScanResultListener
{

    /**
     * Callback of the last startScan; the listener methods reply through it, so a second startScan
     * before the first finishes replaces it.
     */
    private CallbackContext currentScanCommand;

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {

        // The camera check comes before every action, so clearTmp and setScanQuality also fail
        // with this error on a device without a camera.
        if (!this.isCameraAvailable()) {
            callbackContext.error("${NoCameraAvailableError}");
            return false;
        }

        if (action.equals("startScan")) {
            this.startScan(callbackContext);
            // true tells Cordova the action was accepted; the result arrives later through
            // finishedScanningDocument.
            return true;
        }

        if (action.equals("clearTmp")) {
            // The scans folder, also before the first startScan set it
            this.useScansFolder();
            SMDocumentScannerFactory.getSharedInstance().deleteAllPhotos();
            callbackContext.success();
        } else if(action.equals("setScanQuality"))
        {
            this.setScanQuality(args, callbackContext);
        }
        return false;
    }


    private void setScanQuality (JSONArray args, CallbackContext callbackContext)
    {
        try {
            int quality = args.getInt(0);

            // 0 to 3 map to LOW, MEDIUM, HIGH and BEST; any other number is rejected and the
            // quality stays as it was.
            switch(quality) {
                case 0:
                    SMDocumentScannerFactory.getSharedInstance().setQuality(SMDocumentScannerFactory.ScanQuality.LOW);
                    break;
                case 1:
                    SMDocumentScannerFactory.getSharedInstance().setQuality(SMDocumentScannerFactory.ScanQuality.MEDIUM);
                    break;
                case 2:
                    SMDocumentScannerFactory.getSharedInstance().setQuality(SMDocumentScannerFactory.ScanQuality.HIGH);
                    break;
                case 3:
                    SMDocumentScannerFactory.getSharedInstance().setQuality(SMDocumentScannerFactory.ScanQuality.BEST);
                    break;
                default:
                    callbackContext.error("scan quality has to be between 0 and 3 inclusive");
                    return;
            }
        } catch (JSONException e) {
            // A missing or non-integer first argument ends here with an error.
            callbackContext.error("json error quality");
            return;
        }

        callbackContext.success();
    }
    
    private void startScan (CallbackContext callbackContext) {
        // The callback is stored first so it is there when the scanner reports back.
        this.currentScanCommand = callbackContext;
        // Context, save path, listener and a new document are all set on the factory before its
        // intent is built and started.
        SMDocumentScannerFactory.getSharedInstance().setContext(this.webView.getContext());

        this.useScansFolder();
        SMDocumentScannerFactory.getSharedInstance().setOnScanResultListener(this);
        SMDocumentScannerFactory.getSharedInstance().setDeleteOldDocumentAtStartup(false);

        SMDocumentScannerFactory.getSharedInstance().startNewDocument();

        Intent documentScannerIntent = SMDocumentScannerFactory.getSharedInstance().getDocumentScannerIntent();
        this.cordova.getActivity().startActivity(documentScannerIntent);
    }

    private void useScansFolder() {
        // The path is the app's private files directory plus /tmp.
        SMDocumentScannerFactory.getSharedInstance().setSavePath(this.cordova.getActivity().getFilesDir() + "/tmp");
    }

    /**
     * Checks if any of the camera is available or not
     *
     * @return true if any camera is available else returns false
     */
    private boolean isCameraAvailable() {
        boolean isAvailable = false;
        try{
            PackageManager packageManager = cordova.getActivity().getPackageManager();
            CameraManager cameraManager = (CameraManager) cordova.getActivity().getSystemService(Context.CAMERA_SERVICE);
            String[] cameraIds = cameraManager.getCameraIdList();
            // Both the package feature flag and a non-empty camera2 ID list are needed; a
            // CameraAccessException leaves the result false.
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) && cameraIds.length > 0) {
                isAvailable = true;
            }
        }catch (CameraAccessException e){}
        return isAvailable;
    }


    /**
     * called when the user has successfully returned from the document
     * scanner
     * @param documentModel the scanned document
     */
    @Override
    public void finishedScanningDocument (SMDocumentModel documentModel) {
        JSONArray jsonArray = new JSONArray();

        // A null document still succeeds, with an empty array.
        if (documentModel == null) {

            this.currentScanCommand.success(jsonArray);
            return;
        }

        for (SMPageModel page : documentModel.getPages()) {
            // Each page is reported by its cropped image as a file URI.
            String scanUrl = page.getCroppedImage().toURI().toString();
            JSONObject jsonPage = new JSONObject();
            try {
                jsonPage.put("url", scanUrl);
                jsonPage.put("title", documentModel.getName());
                // Text after the last slash, so a URI ending in /tmp/page.jpg gives page.jpg;
                // without a slash lastIndexOf gives -1 and the whole URI is used.
                jsonPage.put("fileName", scanUrl.substring(scanUrl.lastIndexOf('/')+1));

                jsonArray.put(jsonPage);
            } catch (JSONException ex) {
                // A JSON failure reports an error and drops the pages collected so far.
                currentScanCommand.error(ex.toString());
                return;
            }
        }

        this.currentScanCommand.success(jsonArray);
    }

    /**
     * called when a barcode was scanned
     * @param value scanned text
     */
    @Override
    public void finishedScanningQRCode (String value) {
        // not needed for ScanTastic
    }

    /**
     * called when second button in barcode scanner was pressed
     */
    @Override
    public void secondaryQRButtonPressed () {
        // not needed for ScanTastic
    }
}
