/*
 * One scanned page: its raw image, raw thumbnail, cropped image and thumbnail files, the detected
 * or hand-set corner points, and the rotation and color choices applied to it. Three dirty flags
 * record which outputs are stale. Editing the corners marks the border flag, and rotation and
 * color changes mark their own flags. Storing a new cropped image or thumbnail clears the matching
 * flags. Each file setter broadcasts a PageChange carrying the document id. A fresh page starts
 * PROCESSING with every flag set, a restored one FINISHED and clean, and both report themselves to
 * the factory's process listener.
 */
package ch.melvelia.document_scanner.model;

import android.graphics.PointF;

import ch.melvelia.document_scanner.factory.ISMScanProcessListener;
import ch.melvelia.document_scanner.factory.SMDocumentScannerFactory;
import ch.melvelia.document_scanner.notification.SMNotificationCenter;
import ch.melvelia.document_scanner.scanner.SMScanResult;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.UUID;

public class SMPageModel extends ModelBase implements Serializable {
    public enum ColorAdjust { ORIG, GREY, BLACK_WHITE, MAGIC_COLOR, PARCHMENT_COLOR}

    public enum Rotation {
        ORIG(0), RIGHT(1), TOP_DOWN(2), LEFT(3);
        private int mRotationFlag;

        Rotation(int rotationFlag) {
            this.mRotationFlag = rotationFlag;
        }

        /**
         * Returns the quarter-turn flag, 0 to 3 in declaration order, which rotateRight and
         * rotateLeft step up or down by one.
         */
        public int getRotationFlagJNIVal(){
            return this.mRotationFlag;
        }

        public static Rotation rotationFor(int i){
            // Adding 4 lets a step left from ORIG wrap: 0 - 1 = -1 becomes 3, which is LEFT. A
            // step right from LEFT gives 4 + 4 = 8, which is 0, ORIG. Below -4 the remainder stays
            // negative and the switch falls through to ORIG.
            int normalizedRot = (i + 4) % 4;

            switch (normalizedRot){
                case 0:
                    return ORIG;
                case 1:
                    return RIGHT;
                case 2:
                    return TOP_DOWN;
                case 3:
                    return LEFT;
            }
            return ORIG;
        }
    }

    private String mPageId;
    private String mDocumentId;
    private File mThumbNail;
    private File mCroppedImage;
    private File mRawImage;
    private File mRawThumbNail;
    private SMScanResult mScanResult;
    private ProcessState mProcessingState = ProcessState.PROCESSING;
    private Rotation mRotation = Rotation.ORIG;
    private ColorAdjust mColorAdjust = ColorAdjust.ORIG;

    /**
     * All three start true, so a new page counts as needing every output; the restoring
     * constructor clears them.
     */
    private boolean mColorDirty = true;
    private boolean mRotationDirty = true;
    private boolean mBorderDirty = true;

    /**
     * New page with a random id and no files yet; it reports itself to the process listener before
     * any caller can add it to a document.
     */
    public SMPageModel(String documentId){
        mPageId = UUID.randomUUID().toString();
        this.mDocumentId = documentId;
        notifyNewPage();
    }

    public SMPageModel(String pageId, File thumbNail, File croppedImage, File rawImage, File rawThumbNail, SMScanResult scanResult, Rotation rotation, ColorAdjust colorAdjust, String documentId) {
        this.mPageId = pageId;
        this.mThumbNail = thumbNail;
        this.mCroppedImage = croppedImage;
        this.mRawImage = rawImage;
        this.mRawThumbNail = rawThumbNail;
        this.mScanResult = scanResult;
        this.mProcessingState = ProcessState.FINISHED;
        this.mRotation = rotation;
        this.mColorAdjust = colorAdjust;
        this.mDocumentId = documentId;
        this.mColorDirty = false;
        this.mRotationDirty = false;
        this.mBorderDirty = false;

        notifyNewPage();
    }

    private void notifyNewPage() {
        ISMScanProcessListener scanProcessListener = SMDocumentScannerFactory.getSharedInstance().getScanProcessListener();
        if(scanProcessListener != null) {
            scanProcessListener.onPageCreated(this);
        }
    }

    public String getPageId() {
        return mPageId;
    }

    public String getDocumentId() {
        return mDocumentId;
    }

    public void setRawImage(File rawImage) {
        this.mRawImage = rawImage;
        SMNotificationCenter.notify(new PageChange(PageChange.Change.RAW_FILE_SAVED, mDocumentId));
    }

    public File getRawImage() {
        return mRawImage;
    }

    public void setRawThumbNail(File rawThumbNail) {
        this.mRawThumbNail = rawThumbNail;
        SMNotificationCenter.notify(new PageChange(PageChange.Change.RAW_THUMBNAIL_SAVED, mDocumentId));
    }

    public File getRawThumbNail() {
        return mRawThumbNail;
    }

    /**
     * Clears only the border flag; a pending rotation or color change stays dirty until
     * setThumbNail runs.
     */
    public void setCroppedImage(File croppedImage) {
        this.mCroppedImage = croppedImage;
        this.mBorderDirty = false;
        SMNotificationCenter.notify(new PageChange(PageChange.Change.CROPPED_GENERATED, mDocumentId));
    }

    public File getCroppedImage() { return mCroppedImage; }

    /**
     * Clears the color and rotation flags and leaves the border flag to setCroppedImage, so a page
     * is clean only after both have been stored since its last edit.
     */
    public void setThumbNail(File thumbNail) {
        this.mThumbNail = thumbNail;
        this.mColorDirty = false;
        this.mRotationDirty = false;
        SMNotificationCenter.notify(new PageChange(PageChange.Change.THUMBNAIL_GENERATED, mDocumentId));
    }

    public File getThumbNail() {
        return mThumbNail;
    }

    /**
     * True only after setProcessingState(FINISHED), or when the page was built by the restoring
     * constructor.
     */
    public boolean isFinished() {
        return this.mProcessingState == ProcessState.FINISHED;
    }

    public SMScanResult getScanResult() {
        return mScanResult;
    }

    /**
     * Replaces the corner result without touching the border flag, unlike setCroppingRectangle.
     */
    public void setScanResult(SMScanResult scanResult) {
        this.mScanResult = scanResult;
    }

    public ColorAdjust getColorAdjust() {
        return mColorAdjust;
    }

    /**
     * Setting the same adjustment again leaves the color flag as it was.
     */
    public void setColorAdjust(ColorAdjust colorAdjust) {
        if(this.mColorAdjust != colorAdjust) {
            this.mColorAdjust = colorAdjust;
            mColorDirty  = true;
        }
    }

    public Rotation getRotation() {
        return mRotation;
    }

    public void rotateRight(){
        setRotation(Rotation.rotationFor(mRotation.getRotationFlagJNIVal() + 1));
    }

    public void rotateLeft(){
        setRotation(Rotation.rotationFor(mRotation.getRotationFlagJNIVal() - 1));
    }

    /**
     * Marks rotation dirty even when the value is unchanged, unlike setColorAdjust.
     */
    public void setRotation(Rotation mRotation) {
        this.mRotation = mRotation;
        this.mRotationDirty  = true;
    }

    /**
     * Without an earlier result, a MANUAL_DEFINED one is created around the points; otherwise only
     * setPoints is called on the existing one. Either way the border is marked dirty.
     */
    public void setCroppingRectangle(List<PointF> rect){
        if(this.mScanResult == null){
            this.mScanResult = new SMScanResult(SMScanResult.ImageTestResult.MANUAL_DEFINED, rect);
        }else {
            this.mScanResult.setPoints(rect);
        }
        this.mBorderDirty = true;
    }

    /**
     * Deletes each stored file that is set. The delete results are ignored, and the fields still
     * point at the removed paths.
     */
    public void cleanupFiles(){
        if(this.mRawImage != null) {
            this.mRawImage.delete();
        }
        if(this.mCroppedImage != null) {
            this.mCroppedImage.delete();
        }
        if(this.mThumbNail != null) {
            this.mThumbNail.delete();
        }
        if(this.mRawThumbNail != null) {
            this.mRawThumbNail.delete();
        }
    }

    /**
     * True while any output is stale; the separate getters say which one.
     */
    public boolean isDirty(){
        return mBorderDirty || mRotationDirty || mColorDirty;
    }

    public boolean isBorderDirty() {
        return mBorderDirty;
    }

    public boolean isColorDirty() {
        return mColorDirty;
    }

    public boolean isRotationDirty() {
        return mRotationDirty;
    }

    public ProcessState getProcessingState(){
        return  mProcessingState;
    }

    /**
     * Plain setter with no notification; the document's getProcessingState reads this value.
     */
    public void setProcessingState(ProcessState state){
        this.mProcessingState = state;
    }
}
