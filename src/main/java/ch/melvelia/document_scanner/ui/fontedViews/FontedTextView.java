/*
 * A TextView that only passes its context and attributes to the superclass and adds nothing.
 */
package ch.melvelia.document_scanner.ui.fontedViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Base TextView of the scanner's texts.
 */
public class FontedTextView extends TextView {

    public FontedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
