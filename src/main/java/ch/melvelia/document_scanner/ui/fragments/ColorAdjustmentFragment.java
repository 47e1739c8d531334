/*
 * Dialog for choosing the colour filter of the current page. onCreateDialog maps the page's
 * current ColorAdjust to a list index to preselect. Each tap is recorded in selectedItem, and OK
 * maps that index back to a ColorAdjust, stores it on the current page and reprocesses the whole
 * document. Cancel changes nothing.
 */
package ch.melvelia.document_scanner.ui.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ch.melvelia.document_scanner.camera.ImageProcessingManager;
import ch.melvelia.document_scanner.factory.SML10n;
import ch.melvelia.document_scanner.factory.TranslationKeys;
import ch.melvelia.document_scanner.model.SMPageModel;
import ch.melvelia.document_scanner.model.ScanManager;

public class ColorAdjustmentFragment extends DialogFragment {

    /**
     * Index into the choice list, shared by the preselection, the list listener and the OK
     * handler.
     */
    int selectedItem = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The order of this array fixes the indices used by both switches: 0 colour (ORIG), 1
        // black and white, 2 grey, 3 magic colour.
        String[] items = new String[]{
                SML10n.getSharedInstance().getWord(TranslationKeys.SMLabelFilterColor),
                SML10n.getSharedInstance().getWord(TranslationKeys.SMLabelFilterBlackWhite),
                SML10n.getSharedInstance().getWord(TranslationKeys.SMLabelFilterGrayscale),
                SML10n.getSharedInstance().getWord(TranslationKeys.SMLabelFilterMagicColor)
        };



        // Any filter not listed here, ORIG included, preselects index 0.
        switch (ScanManager.getInstance().getDocument().getCurrentPage().getColorAdjust()) {
            case BLACK_WHITE: {
                selectedItem = 1;
                break;
            }
            case GREY: {
                selectedItem = 2;
                break;
            }
            case MAGIC_COLOR: {
                selectedItem = 3;
                break;
            }
            case PARCHMENT_COLOR: {
                selectedItem = 4;
                break;
            }
            default: {
                selectedItem = 0;
                break;
            }
        }



        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(SML10n.getSharedInstance().getWord(TranslationKeys.SMLabelPreviewEditColor))
                .setSingleChoiceItems(items, selectedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Tapping an entry only records it; nothing is applied until OK is
                        // pressed.
                        selectedItem = which;

                    }
                });

        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // For example, tapping the third entry sets which to 2, and OK then stores GREY.
                switch (selectedItem) {
                    case 1: {
                        ScanManager.getInstance().getDocument().getCurrentPage().setColorAdjust(SMPageModel.ColorAdjust.BLACK_WHITE);
                        break;
                    }
                    case 2: {
                        ScanManager.getInstance().getDocument().getCurrentPage().setColorAdjust(SMPageModel.ColorAdjust.GREY);
                        break;
                    }
                    case 3: {
                        ScanManager.getInstance().getDocument().getCurrentPage().setColorAdjust(SMPageModel.ColorAdjust.MAGIC_COLOR);
                        break;
                    }
                    case 4: {
                        ScanManager.getInstance().getDocument().getCurrentPage().setColorAdjust(SMPageModel.ColorAdjust.PARCHMENT_COLOR);
                        break;
                    }
                    default: {
                        // Index 0, and any index without its own case, resets the page to ORIG.
                        ScanManager.getInstance().getDocument().getCurrentPage().setColorAdjust(SMPageModel.ColorAdjust.ORIG);
                        break;
                    }
                }

                // The new filter is stored first, so the processing run started here already sees
                // it.
                ImageProcessingManager.getInstance().processDocument(ScanManager.getInstance().getDocument());

            }
        });

        // Cancel does nothing extra; the choice made with the list is simply dropped as the dialog
        // closes.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });


        return builder.create();


    }
}
