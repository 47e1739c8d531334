/*
 * An ordered list of page models with one current page, plus an id and a name; the methods that
 * change the list are synchronized on the object. Adding or removing a page saves the document
 * through ImageProcessingManager and broadcasts a Change through SMNotificationCenter, and moving
 * the current page broadcasts CURRENT_PAGE_CHANGED. Both constructors report the new document to
 * the factory's process listener once the fields are set. The default name comes from the factory
 * or from an SML10n prefix, which ties construction to both singletons being ready.
 */
package ch.melvelia.document_scanner.model;

import ch.melvelia.document_scanner.camera.ImageProcessingManager;
import ch.melvelia.document_scanner.factory.ISMScanProcessListener;
import ch.melvelia.document_scanner.factory.SMDocumentScannerFactory;
import ch.melvelia.document_scanner.factory.SML10n;
import ch.melvelia.document_scanner.factory.TranslationKeys;
import ch.melvelia.document_scanner.notification.SMNotificationCenter;
import ch.melvelia.document_scanner.ui.fragments.FragmentStateHandler;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class SMDocumentModel extends ModelBase implements Serializable {
    public static enum Change {PAGE_ADDED, PAGE_REMOVED, CURRENT_PAGE_CHANGED, NAME_CHANGED}
    private List<SMPageModel> mPages;
    private SMPageModel mCurrentPage = null;
    private String mName;
    private String documentId;

    /**
     * With no name set on the factory, the name is the SML10n prefix, a dot, the date as
     * four-digit year, two-digit month and two-digit day joined by dots, then _Scan.
     */
    public SMDocumentModel(){
        documentId = UUID.randomUUID().toString();
        mPages = new ArrayList<>();
        String name = SMDocumentScannerFactory.getSharedInstance().getDocumentName();
        if(name == null || name.equals("")){
            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd", Locale.GERMANY);
            String filePrefix = SML10n.getSharedInstance().getWord(TranslationKeys.SMLabelDocumentFileNamePrefix);
            mName = filePrefix + "." + dateFormat.format(date) + "_Scan";
        } else {
            mName = name;
        }
        notifiyNewDocument();
    }

    /**
     * Restores a saved document. pages must hold at least one page, and its first entry becomes
     * current. The list itself is kept rather than copied, so the caller's later changes to it
     * show up here.
     */
    public SMDocumentModel(String documentId, String name, List<SMPageModel> pages){
        this.documentId = documentId;
        this.mName = name;
        this.mPages = pages;
        mCurrentPage = mPages.get(0);
        notifiyNewDocument();
    }

    private void notifiyNewDocument() {
        ISMScanProcessListener scanProcessListener = SMDocumentScannerFactory.getSharedInstance().getScanProcessListener();
        if(scanProcessListener != null) {
            scanProcessListener.onNewDocument(this);
        }
    }

    public String getDocumentId() {
        return documentId;
    }

    /**
     * SMPageModel's constructor has already reported the page to the process listener; it is then
     * added and made current, so PAGE_ADDED is broadcast before CURRENT_PAGE_CHANGED.
     */
    public SMPageModel newPage(){
        SMPageModel pageModel = new SMPageModel(this.documentId);
        addPageAndSetCurrent(pageModel);

        return pageModel;
    }

    /**
     * Returns PROCESSING as soon as any page is still processing; a document with no pages reports
     * FINISHED.
     */
    public synchronized ProcessState getProcessingState(){
        for(SMPageModel pageM: mPages){
            if(pageM.getProcessingState()  == ProcessState.PROCESSING) return ProcessState.PROCESSING;
        }
        return ProcessState.FINISHED;
    }

    /**
     * Page ids are compared ignoring case. A duplicate is not added, nothing is saved or
     * broadcast, and false is returned.
     */
    protected synchronized boolean addPage(SMPageModel pageM){
        Boolean failed = false;

        for(SMPageModel pageN: mPages){
            if(pageM.getPageId().equalsIgnoreCase(pageN.getPageId())) {
                failed = true;
                break;
            }
        }

        if(!failed) {
            mPages.add(pageM);
            ImageProcessingManager.getInstance().saveDocumentModel(this.documentId);
            SMNotificationCenter.notify(Change.PAGE_ADDED);
        }
        return !failed;
    }

    protected synchronized void addPageAndSetCurrent(SMPageModel pageModel){
        addPage(pageModel);
        setCurrentPage(pageModel);
    }

    /**
     * After removal the previous page becomes current, or the new first page when the first was
     * removed, or none when no page is left; an index of -1 means the page was not in the list.
     */
    public synchronized void removePage(SMPageModel pageM){
        // The index is taken before removal because remove shifts later pages down. For example,
        // removing index 2 of A, B, C, D leaves A, B, D and makes B, at index 1, current.
        int oldIndex = mPages.indexOf(pageM);
        if(mPages.remove(pageM)) {
            // Files are deleted only once the page is known to have been in the list.
            pageM.cleanupFiles();

            if(oldIndex > 0){
                setCurrentPageIndex(oldIndex - 1);
            }else if(oldIndex == 0){
                setCurrentPageIndex(0);
                if(mPages.isEmpty()){
                    // The overview answers PAGE_REMOVED on an empty document with the scan screen.
                    mCurrentPage = null;
                }
            }else{
                FragmentStateHandler.getInstance().replaceFrag(FragmentStateHandler.FragmentType.SCAN);
            }

            // The save and PAGE_REMOVED come after the new current page is set, so receivers
            // already see it.
            ImageProcessingManager.getInstance().saveDocumentModel(this.documentId);
            SMNotificationCenter.notify(Change.PAGE_REMOVED);
        }
    }

    public void removeCurrentPage(){
        removePage(mCurrentPage);
    }

    public void removePageAtIndex(int index) {
        if(index > 0 && index < mPages.size()) {
            removePage(mPages.get(index));
        }
    }

    /**
     * Indices refer to the list after removal. With pages A, B, C, movePage(0, 2) takes A out,
     * leaving B, C, then inserts it at 2, giving B, C, A. Nothing is saved or broadcast, and an
     * index out of range throws from the list.
     */
    public synchronized void movePage(int oldIndex, int newIndex){
        SMPageModel page = mPages.remove(oldIndex);
        mPages.add(newIndex, page);
    }

    public String getName() {
        return mName;
    }

    /**
     * Every call broadcasts NAME_CHANGED, even when the name is unchanged.
     */
    public void setName(String mName) {
        this.mName = mName;
        SMNotificationCenter.getInstance().notifyDataChanged(Change.NAME_CHANGED);
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate it while pages are added or
     * removed, and changing it does not change the document.
     */
    public synchronized List<SMPageModel> getPages() {
        return new ArrayList<SMPageModel>(mPages);
    }

    /**
     * Compared by reference, so setting the page that is already current sends no notification;
     * null is accepted and clears the current page.
     */
    public void setCurrentPage(SMPageModel currentPage) {
        if(currentPage != mCurrentPage) {
            mCurrentPage = currentPage;
            SMNotificationCenter.notify(Change.CURRENT_PAGE_CHANGED);
        }
    }

    public SMPageModel getCurrentPage() {
        return mCurrentPage;
    }

    /**
     * Indices at or past the end are ignored, so removing the last remaining page leaves the
     * current page as it was until removePage clears it.
     */
    public void setCurrentPageIndex(int index) {
        if(index < mPages.size()) {
            setCurrentPage(mPages.get(index));
        }
    }

    /**
     * Returns -1 when there is no current page or it is no longer in the list.
     */
    public int getCurrentPageIndex() {
        return mPages.indexOf(mCurrentPage);
    }

    /**
     * Deletes every page's files but keeps the pages in the list and sends no notification;
     * ScanManager calls it before replacing the document.
     */
    public void cleanup(){
        for(SMPageModel pageModel: mPages) {
            pageModel.cleanupFiles();
        }
    }
}
