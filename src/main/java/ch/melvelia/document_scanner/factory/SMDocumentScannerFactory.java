/*
 * Process-wide singleton that configures the scanner and relays its outcomes to the host app.
 * Callers set a Context, listeners, quality, two tuning values and UI and scan settings. The
 * intent builders open the scanner activities with that Context. The send methods read the current
 * document from ScanManager and forward it to whichever listeners are registered. startNewDocument
 * and resumeDocument decide which document ScanManager holds, the save path defaults to a docscan
 * folder under the public Pictures directory, and the delete helpers empty that folder. setContext
 * must run before the intents or SML10n are used.
 */
package ch.melvelia.document_scanner.factory;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import ch.melvelia.document_scanner.model.SMDocumentModel;
import ch.melvelia.document_scanner.model.ScanManager;
import ch.melvelia.document_scanner.model.ScanSettings;
import ch.melvelia.document_scanner.model.UISettings;
import ch.melvelia.document_scanner.ui.SMDocumentScannerActivity;
import ch.melvelia.document_scanner.ui.SMQRCodeScannerActivity;
import ch.melvelia.document_scanner.ui.fragments.EditDocumentNameFragment;

import java.io.File;

public class SMDocumentScannerFactory {

    private static SMDocumentScannerFactory mInstance = null;
    public static boolean debugMode = false;

    public enum ScanQuality { LOW, MEDIUM, HIGH, BEST }

    private ScanQuality mQuality = ScanQuality.BEST;
    private ISMOnScanResultListener mListener;
    private ISMScanProcessListener scanProcessListener;
    private Context mContext;
    private String mSavePath;
    private double lineInset = 0.99;
    private double trashHold = 0.1;
    /**
     * Handed to ScanManager by startNewDocument; when true, the files of the previous document's
     * pages are deleted before the new document is created.
     */
    private boolean deleteOldDocumentAtStartup = true;
    /**
     * Set true by resumeDocument and cleared only through setResumeDocument, so it stays true
     * across later startNewDocument calls until reset.
     */
    private boolean resumeDocument = false;
    private boolean showSecondaryQRButton = false;
    /**
     * Read by each SMDocumentModel built with the no-argument constructor, so a change affects
     * only documents created afterwards; null or empty selects the generated name.
     */
    private String documentName;

    public UISettings uiSettings = new UISettings();
    public ScanSettings scanSettings = new ScanSettings();
    /**
     * Created once with the singleton, so the same fragment object is handed out on every call
     * until the setter replaces it.
     */
    public DialogFragment customScanDialogFragment = new EditDocumentNameFragment();

    /**
     * True will delete all files of the old document as soon as a new document is started
     */
    public void setDeleteOldDocumentAtStartup(boolean deleteOldDocumentAtStartup) {
        this.deleteOldDocumentAtStartup = deleteOldDocumentAtStartup;
    }

    /**
     * Private so instances come only from getSharedInstance; the default save directory is
     * therefore resolved once, here.
     */
    private SMDocumentScannerFactory(){
        setDefaultDir();
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances; the instance then lives
     * for the whole process.
     */
    public synchronized static SMDocumentScannerFactory  getSharedInstance() {
        if (mInstance == null) {
            mInstance = new SMDocumentScannerFactory();
        }
        return mInstance;
    }

    /**
     * Built from mContext, so setContext must have been called first.
     */
    public Intent getDocumentScannerIntent() {
        return new Intent(mContext, SMDocumentScannerActivity.class);
    }

    public Intent getQRCodeScannerIntent() {
        return new Intent(mContext, SMQRCodeScannerActivity.class);
    }

    /**
     * mkdirs returns false both when the folder already exists and when it cannot be created, so
     * the path is stored in either case and nothing is thrown.
     */
    private void setDefaultDir(){
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "docscan");
        if (!mediaStorageDir.mkdirs()) {
            Log.d("", "");
        }
        mSavePath = mediaStorageDir.getAbsolutePath();
    }

    /**
     * Requires ScanManager to hold a document. The result listener gets the document only when it
     * has at least one page, and null otherwise. The process listener is told finished or
     * cancelled on the same test, and the cancel call still receives the empty document. Either
     * listener may be absent.
     */
    public void sendCurrentResult(){
        if (mListener != null) {
            if (ScanManager.getInstance().getDocument().getPages().size() > 0) {
                mListener.finishedScanningDocument(ScanManager.getInstance().getDocument());
            } else {
                mListener.finishedScanningDocument(null);
            }
        }
        if(scanProcessListener != null) {
            if (ScanManager.getInstance().getDocument().getPages().size() > 0) {
                scanProcessListener.onFinishScanningDocument(ScanManager.getInstance().getDocument());
            } else {
                scanProcessListener.onCancelScanningDocument(ScanManager.getInstance().getDocument());
            }
        }
    }

    /**
     * Only the result listener is told; the process listener has no QR callback here.
     */
    public void sendQRCodeResult(String resultString){
        if (mListener != null) {
            mListener.finishedScanningQRCode(resultString);
        }
    }

    public void sendSecondaryButtonClicked(){
        if (mListener != null) {
            mListener.secondaryQRButtonPressed();
        }
    }

    /**
     * The result listener sees a cancel as a null document, the same as finishing with no pages,
     * while the process listener gets the current document.
     */
    public void sendCanceledAction(){
        if (mListener != null) {
            mListener.finishedScanningDocument(null);
        }
        if(scanProcessListener != null) {
            scanProcessListener.onCancelScanningDocument(ScanManager.getInstance().getDocument());
        }
    }

    /**
     * The new SMDocumentModel reads documentName and the process listener from this factory while
     * it is built, so set those before calling.
     */
    public void startNewDocument(){
        ScanManager.getInstance().startNewDocument(deleteOldDocumentAtStartup);
    }

    /**
     * Unlike startNewDocument, the previous document's files are left in place and no CREATE
     * notification is sent.
     */
    public void resumeDocument(SMDocumentModel doc){
        ScanManager.getInstance().setDocument(doc);
        this.resumeDocument = true;
    }

    public boolean isResumeDocument(){
        return this.resumeDocument;
    }

    public void setResumeDocument(boolean resumeDocument) {
        this.resumeDocument = resumeDocument;
    }

    /**
     * Leave blank to automatically generate the name from the prefix and the current date
     */
    public String getDocumentName() {
        return documentName;
    }

    /**
     * Leave blank to automatically generate the name from the prefix and the current date
     */
    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    /**
     * SML10n resolves its strings through this Context as soon as it is first built, so set it
     * before anything touches SML10n, including creating a document with a generated name.
     */
    public void setContext(Context mContext) {
        this.mContext = mContext;
    }

    public Context getContext(){
        return this.mContext;
    }

    public ScanQuality getQuality() {
        return mQuality;
    }

    public double getLineInset(){
        return lineInset;
    }

    public void setLineInset(double inset){
        this.lineInset = inset;
    }

    public double getTrashHold() { return trashHold; }

    public void setTrashHold(double trash){
        this.trashHold = trash;
    }

    public void setQuality(ScanQuality mQuality) {
        this.mQuality = mQuality;
    }

    public void setShowSecondaryQRButton(boolean showSecondaryButton){
        this.showSecondaryQRButton = showSecondaryButton;
    }

    public boolean getShowSecondaryQRButton(){
        return this.showSecondaryQRButton;
    }

    public ISMOnScanResultListener getOnScanResultListener() {
        return mListener;
    }

    public void setOnScanResultListener(ISMOnScanResultListener mListener) {
        this.mListener = mListener;
    }

    public ISMScanProcessListener getScanProcessListener() {
        return scanProcessListener;
    }

    public void setScanProcessListener(ISMScanProcessListener scanProcessListener) {
        this.scanProcessListener = scanProcessListener;
    }

    public String getSavePath() {
        return mSavePath;
    }

    /**
     * deleteAllPhotos works on whatever path is current at call time.
     */
    public void setSavePath(String mSavePath) {
        this.mSavePath = mSavePath;
    }

    public UISettings getUiSettings() {
        return uiSettings;
    }

    public void setUiSettings(UISettings uiSettings) {
        this.uiSettings = uiSettings;
    }

    public ScanSettings getScanSettings() {
        return scanSettings;
    }

    public void setScanSettings(ScanSettings scanSettings) {
        this.scanSettings = scanSettings;
    }

    public DialogFragment getCustomScanDialogFragment() {
        return customScanDialogFragment;
    }

    public void setCustomScanDialogFragment(DialogFragment customScanDialogFragment) {
        this.customScanDialogFragment = customScanDialogFragment;
    }

    /**
     * Empties the save folder but keeps the folder itself.
     */
    public void deleteAllPhotos() {
        deleteWithoutRoot(new File(getSavePath()));
    }

    /**
     * One try wraps the whole loop, so the first exception ends it and leaves later entries in
     * place. That includes the exception from iterating a null listing when root cannot be listed.
     */
    public void deleteWithoutRoot(File root) {
        File[] files = root.listFiles();
        try {
            for (File file : files) {
                this.deleteRecursive(file);
            }
        } catch (Exception ex){
            Log.d("Delete", ex.getMessage());
        }
    }

    /**
     * Children go first because File.delete removes only empty directories; a failed delete is
     * logged, not thrown, and the caller's loop carries on.
     */
    public void deleteRecursive(File fileOrDirectory) {
        Log.d("Delete", "deleteRecursive: with File" + fileOrDirectory.toString());


        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            for (File child : files) {
                deleteRecursive(child);
            }
        }

        if (!fileOrDirectory.delete()) {
            Log.w("Delete", "Could not delete " + fileOrDirectory.getName());
        }
    }
}
