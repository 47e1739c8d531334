/*
 * Makes a smooth scroll end with the target item centred in the list, not just brought into view.
 * smoothScrollToPosition starts CenterSmoothScroller. That scroller's distance rule lines up the
 * item's centre with the list's centre. It asks the outer layout manager which way to scroll while
 * the target is not yet laid out.
 */
package ch.melvelia.document_scanner.dragComponents;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CenterLayoutManager extends LinearLayoutManager {

    public CenterLayoutManager(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public CenterLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public CenterLayoutManager(Context context) {
        super(context);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView,
                                       RecyclerView.State state, int position) {

        RecyclerView.SmoothScroller smoothScroller = new CenterSmoothScroller(recyclerView.getContext());
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }

    private class CenterSmoothScroller extends LinearSmoothScroller {

        CenterSmoothScroller(Context context) {
            super(context);
        }

        /**
         * Ignores snapPreference and returns the list centre minus the item centre, using integer
         * halves. Example: box 0..1000 has centre 500 and view 700..900 has centre 800, giving 500
         * - 800 = -300 to bring the item to the middle.
         */
        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd,
                                    int snapPreference) {
            return (boxStart + (boxEnd - boxStart) / 2) - (viewStart +
                    (viewEnd - viewStart) / 2);
        }

        /**
         * Delegates to LinearLayoutManager so the direction follows this manager's orientation and
         * reverseLayout setting.
         */
        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            return CenterLayoutManager.this
                    .computeScrollVectorForPosition(targetPosition);
        }
    }
}
