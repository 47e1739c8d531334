/*
 * Relative layout that gets the shared ScanManager on construction. Through its three-argument
 * constructor it also keeps the scan result of the document's last page when that page has
 * finished processing, together with a plain View created for it.
 */
package ch.melvelia.document_scanner.ui.resizeView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import ch.melvelia.document_scanner.model.ModelBase;
import ch.melvelia.document_scanner.model.SMPageModel;
import ch.melvelia.document_scanner.model.ScanManager;
import ch.melvelia.document_scanner.scanner.SMScanResult;

public class EdgeLayout extends RelativeLayout
{

    View view;
    SMScanResult scanResult;
    ScanManager scanManager;

    public EdgeLayout(Context context)
    {
        super(context);
        this.scanManager = ScanManager.getInstance();
    }

    public EdgeLayout(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        this.scanManager = ScanManager.getInstance();
    }

    public EdgeLayout(Context context, AttributeSet attributeSet, int defStyleAttr)
    {
        super(context, attributeSet, defStyleAttr);
        this.scanManager = ScanManager.getInstance();

        // Only the three-argument constructor reads the last page, and only when there is one.
        if (this.scanManager.getDocument() != null && !this.scanManager.getDocument().getPages().isEmpty()) {
            // Last page by index: with three pages this is index 2.
            int currentPage = this.scanManager.getDocument().getPages().size() -1;
            SMPageModel page = this.scanManager.getDocument().getPages().get(currentPage);
            // A page still processing leaves view and scanResult null.
            if(page.getProcessingState() == ModelBase.ProcessState.FINISHED) {
                this.view = new View(this.getContext());
                this.scanResult = this.scanManager.getDocument().getPages().get(currentPage).getScanResult();
            }
        }

    }
}
