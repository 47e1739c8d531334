package ch.melvelia.document_scanner.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ch.melvelia.document_scanner.factory.SMDocumentScannerFactory;
import ch.melvelia.document_scanner.factory.SML10n;
import ch.melvelia.document_scanner.factory.TranslationKeys;
import ch.melvelia.document_scanner.model.ScanManager;

/**
 * Confirmation dialog before deleting either the current page or the whole document; which one is
 * kept in the fragment arguments so it survives re-creation.
 */
public class DeleteWarningFragment extends DialogFragment {

    private static final String KEY_DELETE_ALL = "deleteall";

    /**
     * This should be used to create a warning that a delete process (All pages or on page) is going
     * to happen. This is a modal fragment, its a new dialog on top of the current one.
     *
     * @param deleteAllPages true if all pages should be deleted, false otherwise
     * @return a modal dialog to inform the user.
     */
    public static DeleteWarningFragment getDeleteWanringFragment(boolean deleteAllPages) {

        Bundle args = new Bundle();
        args.putBoolean(KEY_DELETE_ALL, deleteAllPages);


        DeleteWarningFragment deleteWarningFragment = new DeleteWarningFragment();

        deleteWarningFragment.setArguments(args);

        return deleteWarningFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (isDeleteAll()) {
            builder.setTitle(SML10n.getSharedInstance().getWord(TranslationKeys.SMLabelScanCancelAlertText));
        } else {
            builder.setTitle(SML10n.getSharedInstance().getWord(TranslationKeys.SMLabelPreviewDeleteAlertText));
        }


        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                // The arguments are read again when OK is pressed rather than cached.
                if (isDeleteAll()) {
                    deleteAllPages();
                } else {
                    deleteCurrentPage();
                }


            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });


        return builder.create();

    }

    /**
     * Delete the current page of the document
     */
    private void deleteCurrentPage() {
        ScanManager.getInstance().getDocument().removeCurrentPage();
    }

    /**
     * Discard the document by starting a new one, report the cancellation and close the activity
     */
    private void deleteAllPages() {

        // Replaces the current document with a new one, reports the cancellation, and then closes
        // the hosting activity.
        ScanManager.getInstance().startNewDocument(true);

        //report the canceled action
        SMDocumentScannerFactory.getSharedInstance().sendCanceledAction();

        getActivity().finish();

    }

    private boolean isDeleteAll() {

        boolean returnValue = false;

        // Without arguments, the dialog defaults to deleting only the current page.
        if (getArguments() != null) {
            returnValue = getArguments().getBoolean(KEY_DELETE_ALL, false);
        }
        return returnValue;
    }
}
