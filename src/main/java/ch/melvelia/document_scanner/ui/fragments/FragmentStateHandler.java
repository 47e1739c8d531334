/*
 * Keeps one shared navigator that swaps screen fragments in the fragmentHolder container, opens
 * dialogs and tracks which screen type is shown. replaceFrag builds a fresh fragment for a type,
 * commits a replace transaction, records the type and then broadcasts FRAGMENT_CHANGED through the
 * notification center. onBackPressed combines the recorded type, the factory's resume-document
 * flag and the current document's page count to pick the next screen, show a warning dialog, or
 * hand the back press to the caller. setFragmentManager has to run before any fragment or dialog
 * is shown, because both paths use the stored manager.
 */
package ch.melvelia.document_scanner.ui.fragments;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;

import ch.melvelia.document_scanner.R;
import ch.melvelia.document_scanner.factory.SMDocumentScannerFactory;
import ch.melvelia.document_scanner.model.ScanManager;
import ch.melvelia.document_scanner.notification.SMNotifiableFragment;
import ch.melvelia.document_scanner.notification.SMNotificationCenter;

public class FragmentStateHandler {

    /**
     * Created on the first getInstance call and reused after that; the constructor is private, so
     * getInstance is the only way to get an instance.
     */
    private static FragmentStateHandler instance = null;
    private FragmentManager manager;
    /**
     * Starts as SCAN before any replaceFrag call, and changes only after a transaction has been
     * committed.
     */
    private FragmentType mCurrentFragmentType = FragmentType.SCAN;

    public static FragmentStateHandler getInstance() {
        if (instance == null) {
            instance = new FragmentStateHandler();
        }
        return instance;
    }

    private FragmentStateHandler() {
    }

    /**
     * Has to be called before replaceFrag or showDialog, since both use this field directly.
     */
    public void setFragmentManager(FragmentManager manager) {
        this.manager = manager;
    }

    /**
     * PAGE_ZOOM has no case here, so passing it leaves frag null and nothing is replaced, recorded
     * or notified. Every call creates a new fragment instance instead of reusing one.
     */
    public void replaceFrag(FragmentType type) {
        SMNotifiableFragment frag = null;
        switch (type) {
            case SCAN:
                frag = new ScanFragment();
                break;
            case SCAN_OVERVIEW:
                frag = new ScanOverviewFragment();
                break;
            case BORDER_EDIT:
                frag = new BorderEditFragment();
                break;
        }
        if (frag != null) {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.replace(R.id.fragmentHolder, frag, null);
            transaction.commit();
            mCurrentFragmentType = type;
            // Sent after the type is recorded, so listeners that call getCurrentFragment already
            // see the new type.
            SMNotificationCenter.notify(Change.FRAGMENT_CHANGED);
        }
    }

    /**
     * COLOR_ADJUSTER and any value not listed fall to the default branch and get a
     * ColorAdjustmentFragment. Every dialog is shown under the same "dialog" tag.
     */
    public void showDialog(DialogType dialogType) {
        DialogFragment dialog;
        switch (dialogType) {
            case DELETE_ALL_WARNING:
                dialog = DeleteWarningFragment.getDeleteWanringFragment(true);
                break;
            case DELETE_CURRENT_WARNING:
                dialog = DeleteWarningFragment.getDeleteWanringFragment(false);
                break;
            case EDIT_DOCUMENT_NAME:
                dialog = new EditDocumentNameFragment();
                break;
            case CUSTOM_DIALOG_FRAGMENT:
                dialog = SMDocumentScannerFactory.getSharedInstance().getCustomScanDialogFragment();
                break;
            case COLOR_ADJUSTER:
            default:
                dialog = new ColorAdjustmentFragment();
                break;
        }
        dialog.show(manager, "dialog");
    }

    public FragmentType getCurrentFragment() {
        return mCurrentFragmentType;
    }

    /**
     * Returns true when the back press was handled here and false when the caller should run its
     * own back behaviour. Example: on SCAN with no resumed document and two captured pages, the
     * delete-all warning opens and true is returned; with zero pages or no document, false is
     * returned.
     */
    public boolean onBackPressed() {

        if (getCurrentFragment() == FragmentType.SCAN) {
            if (SMDocumentScannerFactory.getSharedInstance().isResumeDocument()) {
                replaceFrag(FragmentType.SCAN_OVERVIEW);
            } else {
                //ask before deleting captured pictures
                if (ScanManager.getInstance().getDocument() != null && ScanManager.getInstance().getDocument().getPages().size() > 0) {
                    showDialog(DialogType.DELETE_ALL_WARNING);

                } else {
                    return false;
                }
            }
        } else if (getCurrentFragment() == FragmentType.SCAN_OVERVIEW) {
            // For a resumed document, going back from the overview clears the flag and passes the
            // back press on instead of returning to the camera.
            if (SMDocumentScannerFactory.getSharedInstance().isResumeDocument()) {
                SMDocumentScannerFactory.getSharedInstance().setResumeDocument(false);
                return false;
            } else {
                replaceFrag(FragmentType.SCAN);
            }
        } else if (getCurrentFragment() == FragmentType.BORDER_EDIT) {
            replaceFrag(FragmentType.SCAN_OVERVIEW);
        } else if (getCurrentFragment() == FragmentType.PAGE_ZOOM) {
            replaceFrag(FragmentType.SCAN_OVERVIEW);
        } else {
            return false;
        }
        return true;
    }


    public enum FragmentType {
        SCAN, SCAN_OVERVIEW, BORDER_EDIT, PAGE_ZOOM
    }

    public enum DialogType {
        COLOR_ADJUSTER, DELETE_ALL_WARNING, DELETE_CURRENT_WARNING, EDIT_DOCUMENT_NAME, CUSTOM_DIALOG_FRAGMENT
    }

    public enum Change {
        FRAGMENT_CHANGED
    }

}
