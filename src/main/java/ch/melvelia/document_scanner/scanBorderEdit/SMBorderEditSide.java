/*
 * One edge of the editable border, stored as a pair of corner indexes. The points themselves live
 * in the SMEdgePointsHolder singleton. Sides that share an index therefore share a corner, so
 * moving one side's end also moves the neighbouring side.
 */
package ch.melvelia.document_scanner.scanBorderEdit;

import android.graphics.PointF;

/**
 * One side of the edit rectangle: two indexes into the shared SMEdgePointsHolder.
 */
public class SMBorderEditSide {
    private final int mIndex1;
    private final int mIndex2;

    public SMBorderEditSide(int index1, int index2) {
        mIndex1 = index1;
        mIndex2 = index2;
    }

    public PointF getEdge1() {
        return SMEdgePointsHolder.getInstance().getPointAtIndex(mIndex1);
    }

    public PointF getEdge2() {
        return SMEdgePointsHolder.getInstance().getPointAtIndex(mIndex2);
    }

    public void setEdge1(PointF point) throws Exception {
        SMEdgePointsHolder.getInstance().setPointAtIndex(point, mIndex1);
    }

    public void setEdge2(PointF point) throws Exception {
        SMEdgePointsHolder.getInstance().setPointAtIndex(point, mIndex2);
    }

    public PointF getMidPoint() {
        PointF e1 = getEdge1();
        PointF e2 = getEdge2();
        // For example, ends (0,0) and (4,2) give the midpoint (2,1).
        return new PointF((e1.x + e2.x) / 2, (e1.y + e2.y) / 2);
    }

    /**
     * Direction from the first to the second end, in degrees.
     */
    public double getAngle() {
        PointF e1 = getEdge1();
        PointF e2 = getEdge2();
        // atan2 takes y first; (0,0) to (1,1) gives 45, and every result lies from -180 to 180.
        return Math.toDegrees(Math.atan2(e2.y - e1.y, e2.x - e1.x));
    }

    public boolean containsPoint(PointF point) {
        return getEdge1().equals(point) || getEdge2().equals(point);
    }
}
