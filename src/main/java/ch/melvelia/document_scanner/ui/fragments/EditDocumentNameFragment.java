/*
 * Dialog for renaming the current document. The text field starts with the document's name, and a
 * filter rejects any inserted text that contains a blocked character. OK stores the text as the
 * new name unless it is empty, and Cancel closes the dialog without changes.
 */
package ch.melvelia.document_scanner.ui.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import ch.melvelia.document_scanner.R;
import ch.melvelia.document_scanner.factory.SML10n;
import ch.melvelia.document_scanner.factory.TranslationKeys;
import ch.melvelia.document_scanner.model.ScanManager;

public class EditDocumentNameFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        View v = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_name, null);
        final EditText userinput = v.findViewById(R.id.item_added);

        // Returning an empty string drops the whole inserted chunk when any of its characters is
        // blocked, so pasting "a/b" inserts nothing; returning null accepts the text unchanged.
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
                String blockCharacterSet = "/:*?\\<>|%";
                for (int i = start; i < end; i++) {
                    if (blockCharacterSet.contains(String.valueOf(source.charAt(i)))) {
                        Log.d("Filtering", "filter: " + blockCharacterSet);
                        return "";
                    }
                }
                return null;
            }
        };

        // setFilters replaces any filters the layout defined for this field.
        userinput.setFilters(new InputFilter[]{filter});

        // setText also runs the filter, so a current name that contains a blocked character
        // appears as an empty field.
        userinput.setText(ScanManager.getInstance().getDocument().getName());

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(v)
                .setTitle(SML10n.getSharedInstance().getWord(TranslationKeys.SMLabelDocumentRenamePrompt));

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                //save if there is something written into the editText
                String newName = userinput.getText().toString();
                Log.d(this.getClass().getSimpleName(), "onClick: " + newName);
                // Only an exactly empty text is rejected; a name of spaces is stored as typed.
                if (!newName.equals(""))
                    ScanManager.getInstance().getDocument().setName(newName);

            }
        })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel closes the dialog and leaves the document name unchanged.
                        dialog.cancel();
                    }
                });

        return builder.create();
    }

}
