/*
 * Holds the state of the shared header: title, which controls are shown, whether save is enabled,
 * both icons and one click listener for them. By default the back button is shown and save and the
 * underline are hidden. Setters only change fields. A change reaches the views only when the model
 * is posted to SMNotificationCenter, through commit or a direct notifyDataChanged call, and
 * HeaderManager then redraws from it.
 */
package ch.melvelia.document_scanner.ui.header;

import android.content.Context;
import android.view.View;

import ch.melvelia.document_scanner.R;
import ch.melvelia.document_scanner.factory.SML10n;
import ch.melvelia.document_scanner.factory.TranslationKeys;
import ch.melvelia.document_scanner.model.ScanManager;
import ch.melvelia.document_scanner.notification.SMNotificationCenter;

public class HeaderModel {
    /**
     * A single listener is used for both the back and the save button.
     */
    private View.OnClickListener clickListener;
    private String title;
    private boolean showSave = false;
    private boolean showBack = true;
    private boolean showUnderline = false;
    /**
     * Enabled by default, so a header that shows save lets it be tapped unless this is set to
     * false.
     */
    private boolean saveEnabled = true;
    private int backButtonImageResourceId = R.drawable.ic_arrow_back_black_24dp;
    private int saveButtonImageResourceId = R.drawable.ic_done_black_24dp;


    public void commit() {
        // Posts this model as the changed subject, and listeners such as the one driving
        // HeaderManager redraw from it.
        SMNotificationCenter.getInstance().notifyDataChanged(this);
    }


    public int getBackButtonImageResourceId() {
        return backButtonImageResourceId;
    }

    public void setBackButtonImageResourceId(int backButtonImageResourceId) {
        this.backButtonImageResourceId = backButtonImageResourceId;
    }

    public int getSaveButtonImageResourceId() {
        return saveButtonImageResourceId;
    }

    public void setSaveButtonImageResourceId(int saveButtonImageResourceId) {
        this.saveButtonImageResourceId = saveButtonImageResourceId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setShowSave(boolean showSave) {
        this.showSave = showSave;
    }

    public void refreshPageCount(Context context) {
        int pageCount = ScanManager.getInstance().getDocument().getPages().size();
        // The title is the page label followed by the page count plus one, so with 2 pages it
        // reads the label and then "3".
        setTitle(SML10n.getSharedInstance().getWord(TranslationKeys.SMLabelPage) + " " + (pageCount + 1));
    }

    public void registerClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public String getTitle() {
        return title;
    }

    public boolean isShowSave() {
        return showSave;
    }

    public boolean isShowBack() {
        return showBack;
    }

    public void setShowBack(boolean showBackButton) {
        this.showBack = showBackButton;
    }
    public boolean isShowUnderline() {
        return showUnderline;
    }

    public void setShowUnderline(boolean showUnderline) {
        this.showUnderline = showUnderline;
    }

    public boolean isSaveEnabled() {
        return saveEnabled;
    }

    public void setSaveEnabled(boolean saveEnabled) {
        this.saveEnabled = saveEnabled;
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }
}
