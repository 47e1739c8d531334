/*
 * Writes a HeaderModel onto the header's back button, title, underline and save button views.
 * modelChanged replaces the held model and redraws every view from it, so a partial update needs
 * the whole model to be filled in. Hidden views use INVISIBLE, not GONE, so the header layout
 * keeps its spacing.
 */
package ch.melvelia.document_scanner.ui.header;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class HeaderManager {
    private ImageView backButtonImageView;
    private TextView headerTextView;
    private ImageView saveButton;
    private ImageView underlineView;
    private HeaderModel headerModel;


    public HeaderManager(ImageView backButtonImageView,
                         TextView headerTextView,
                         ImageView underlineView,
                         ImageView saveButton,
                         HeaderModel headerModel) {

        this.backButtonImageView = backButtonImageView;
        this.headerTextView = headerTextView;
        this.saveButton = saveButton;
        this.underlineView = underlineView;
        this.headerModel = headerModel;
    }

    /**
     * The model passed in replaces the one from the constructor, so later updates read only the
     * newest model.
     */
    public void modelChanged(HeaderModel headerModel) {
        this.headerModel = headerModel;
        update();
    }

    private void setListener() {
        saveButton.setOnClickListener(headerModel.getClickListener());
    }

    private void update() {
        headerTextView.setText(headerModel.getTitle());

        if (headerModel.isShowUnderline()) {
            this.underlineView.setVisibility(View.VISIBLE);
        } else {
            this.underlineView.setVisibility(View.INVISIBLE);
        }

        // A disabled save button loses its click listener and is drawn at 30% opacity, while an
        // enabled one gets the model's listener at full opacity.
        if (headerModel.isShowSave()) {
            saveButton.setVisibility(View.VISIBLE);
            saveButton.setImageResource(headerModel.getSaveButtonImageResourceId());
            saveButton.setEnabled(headerModel.isSaveEnabled());
            if (headerModel.isSaveEnabled()) {
                saveButton.setOnClickListener(headerModel.getClickListener());
                saveButton.setAlpha(1f);
            } else {
                saveButton.setOnClickListener(null);
                saveButton.setAlpha(.3f);
            }
        } else {
            // Hiding the save button also removes its listener.
            saveButton.setVisibility(View.INVISIBLE);
            saveButton.setOnClickListener(null);

        }
        if (headerModel.isShowBack()) {
            backButtonImageView.setVisibility(View.VISIBLE);
            backButtonImageView.setImageResource(headerModel.getBackButtonImageResourceId());
            // The back button gets the same listener as the save button, and that listener tells
            // the two apart by view id.
            backButtonImageView.setOnClickListener(headerModel.getClickListener());
        } else {
            backButtonImageView.setVisibility(View.INVISIBLE);
        }
    }
}
