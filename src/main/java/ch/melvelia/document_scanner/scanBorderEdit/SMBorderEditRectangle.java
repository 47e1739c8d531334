package ch.melvelia.document_scanner.scanBorderEdit;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import ch.melvelia.document_scanner.scanner.MelveliaDocumentScanner;

import java.util.ArrayList;
import java.util.List;

/**
 * SMBorderEditRectangle is responsible to Hold the 4 Edge Points of the Rectangle.
 * It also to manage the EdgePoints, to make sure that they stay within the Bounds of the Rectangle.
 */
public class SMBorderEditRectangle {

    private static final String TAG = BorderEditSurfaceView.class.getSimpleName();

    private SMEdgePointsHolder sharedHolder;
    public List<SMBorderEditSide> rectangleSides = new ArrayList<>(); /* List of the 4 Sides, of the Rectangle*/
    private Rect bounds; /* Limits of the part where an Edge can drag to */
    private SMBorderEditSide mActiveSide; /* The side that gets draged */
    private int mActiveIndex; /* The Index of edgePoint witch gets draged */

    /**
     * Initializes the SMBorderEditRectangle, with the EdgePoints that were detected by our Document Scanner. Shared with it.
     * @param topLeft Point 1/4
     * @param topRight Point 2/4
     * @param bottomRight Point 3/4
     * @param bottomLeft Point 4/4
     */
    public SMBorderEditRectangle(PointF topLeft, PointF topRight, PointF bottomRight, PointF bottomLeft) {

        // The holder is a process-wide singleton, so every SMBorderEditRectangle reads and writes
        // the same four points; a new rectangle overwrites the points of any earlier one.
        sharedHolder = SMEdgePointsHolder.getInstance();

        try{
            sharedHolder.setPointAtIndex(topLeft,0);
            sharedHolder.setPointAtIndex(topRight,1);
            sharedHolder.setPointAtIndex(bottomRight,2);
            sharedHolder.setPointAtIndex(bottomLeft,3);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Sides are index pairs into the shared holder in ring order 0-1-2-3-0, so each point
        // belongs to exactly two adjacent sides and the points must stay in that order for the
        // sides to form a closed outline.
        rectangleSides.add(new SMBorderEditSide(0,1)); /* This Index-s are used, to get the 2 EdgePoints of each side. */
        rectangleSides.add(new SMBorderEditSide(1,2));
        rectangleSides.add(new SMBorderEditSide(2,3));
        rectangleSides.add(new SMBorderEditSide(3,0));

        // The detected points may already cross, for example when they arrive in a bowtie order;
        // this reorders them before the first draw.
        checkForIntersection();
    }

    /**
     * Gets the neighbour side of the given one. With the help of existing Point, also given.
     * Since the a point belongs to 2 Sides (his and the neigbour) we can identify which one is the right one, by checking where the given point is exluded.
     * @param point existing on the intersection of the 2 Sides
     * @param side the given SMBorderEditSide
     * @return neighbour Side
     */
    private SMBorderEditSide getNeighbour(PointF point, SMBorderEditSide side) {
        // Picks the end of the side that is not the shared point, so the neighbour is the other
        // side touching the point and not this side itself.
        PointF withoutThisPoint = side.getEdge1();

        // PointF.equals compares coordinates, so two points of the side at the same position give
        // the same result here.
        if (point.equals(withoutThisPoint)) {
            withoutThisPoint = side.getEdge2();
        }

        for (SMBorderEditSide s : rectangleSides){
            if(s.containsPoint(point) && !s.containsPoint(withoutThisPoint)) {
                return s;
            }
        }
        // Only reached when no other side shares the point, such as when points coincide;
        // draggSide then fails on the null neighbour and the exception is caught by
        // touchPointMovedTo.
        return null;
    }

    /* Returns a copy of the edgePoint closest to the given point */
    public PointF getNearestEdgeToPoint(PointF point){
        int indexOfNearestPoint = sharedHolder.getIndexOfNearestPoint(point);
        // A new PointF is returned so callers cannot move the stored corner by mutating the
        // result.
        return new PointF(sharedHolder.getPointAtIndex(indexOfNearestPoint).x,sharedHolder.getPointAtIndex(indexOfNearestPoint).y);
    }

    /**
     * From the position of the finger where the UserTouch has started, we identify witch Object should be draged.
     * If the Point were closer to an EdgePoint we choose the Point to be draged.
     * Otherwise if it were closer to a Side we choose that. Added a factor of 1.25 to the distance, in order to have a bigger valid area.
     * After that we save the Index of the Point or the Side to witch is closer to the UserTouch.
     * @param point The position of the UserTouch
     */
    public void touchBeganWithPoint(PointF point){
        Log.d(TAG, "touchBeganWithPoint: "+point.toString());

        int indexPointNear = sharedHolder.getIndexOfNearestPoint(point);
        SMBorderEditSide nearestSide = getNearestSide(point);
        double distanceToPoint = distanceBetweenPoints(point,sharedHolder.getPointAtIndex(indexPointNear));
        // Sides are measured by their midpoint, not by perpendicular distance, so a touch near a
        // long side but far from its middle can still select a corner.
        double distanceToSide = distanceBetweenPoints(point, nearestSide.getMidPoint());

        // The 1.25 factor favours corners: with a corner 20 away and a side midpoint 18 away, 20 <
        // 22.5 still selects the corner.
        if (distanceToPoint < (distanceToSide*1.25)) {
            mActiveSide = null;
            mActiveIndex = indexPointNear;
        } else {
            mActiveSide = nearestSide;
            // An index of -1 means no corner is active; touchPointMovedTo checks for the range 0
            // to 3.
            mActiveIndex = -1;
        }
    }

    /**
     * After UserTouch has begun we should have a obj witch is active.
     * Dependingon witch kind of obj it is (EdgePoint/Side) different behaviour is programmed.
     * @param point The current position of the UserTouch
     */
    public void touchPointMovedTo(PointF point) {

        if (mActiveIndex >= 0 && mActiveIndex < 4) { /* If the active Item is an EdgePoint */

            try {
                if (bounds == null) {
                    sharedHolder.setPointAtIndex(point, mActiveIndex);
                    checkForIntersection();
                    return;
                }

                // A point outside the bounds is ignored rather than clamped, so the corner stops
                // at the last position that was inside.
                if (bounds.contains((int) point.x, (int) point.y)) {
                    sharedHolder.setPointAtIndex(point, mActiveIndex);
                    checkForIntersection();
                }
            } catch (Exception e){
                e.printStackTrace();
            }

        } else  if (mActiveSide != null) { /* If the active Item is an Side */

            try {
                draggSide(mActiveSide, point);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // This also runs when draggSide threw, which is harmless because the points were not
            // changed then.
            checkForIntersection();
        }
    }

    /**
     * Should be called at the end of the touch. Unmarks every dragged Item.
     */
    public void touchEnded(){
        mActiveIndex = -1;
        mActiveSide = null;
        Log.d(TAG, "touchEnded: With Bounds: "+bounds);
    }

    /**
     * To check for interseections witch we should prevent, we check every side with every other side for intersection.
     * As soon as it finds one of we call fixIntersection
     */
    private void checkForIntersection() {
        for (int s1 = 0; s1 < rectangleSides.size(); s1++) {
            for (int s2 = s1+1; s2 < rectangleSides.size(); s2++) {
                if (doLineSegmentsIntersect(rectangleSides.get(s1), rectangleSides.get(s2))) {

                    // One crossing is enough, since fixIntersection rebuilds all four points from
                    // the hull at once.
                    fixIntersection();
                    return;
                }
            }
        }
    }

    /**
     * If a intersection has been discovered, we will try to fix it.
     *
     * If our shape has 4 corners, it will be a convex one. And so easy to make out frames of it.
     * If this shape is not the current edit we should be able to set the Points.
     * If it is the current edit we should not, and would lead to a bug.
     *
     * If there shape is not convex, the function MelveliaDocumentScanner.getInstance().convexHullForRectangle(sharedHolder.getAllEdgePoints())
     * will return less or more then 4 corners, witch would lead to a crash or unexpected behaviour.
     * To prevent this, we check the lengths of coreners before the Points getting set.
     */
    private void fixIntersection() {
        // The hull is built from copies, so it can be written back into the holder without
        // aliasing the stored points.
        ArrayList<PointF> allEdgePoints = MelveliaDocumentScanner.getInstance().convexHullForRectangle(sharedHolder.getAllEdgePoints());

        // A degenerate shape, for example three collinear or coinciding points, gives a hull with
        // fewer than four points; the crossed shape is then left as it is.
        if (allEdgePoints.size() == 4) { /* Guard: convex Hull correct. Prevent Crash */

            try {

                // The active corner position is saved before the points are reordered, because
                // after the hull rewrite the old index can point to a different corner.
                PointF activeTouchPoint = new PointF();
                PointF activeTouchSide = new PointF();
                int index = -1;

                if (mActiveIndex != -1) {
                    index = mActiveIndex;
                    activeTouchPoint = new PointF(sharedHolder.getPointAtIndex(mActiveIndex).x, sharedHolder.getPointAtIndex(mActiveIndex).y);
                }

                if (mActiveSide != null) {
                    activeTouchSide = mActiveSide.getMidPoint();
                }

                sharedHolder.setPointAtIndex(allEdgePoints.get(0), 0);
                sharedHolder.setPointAtIndex(allEdgePoints.get(1), 1);
                sharedHolder.setPointAtIndex(allEdgePoints.get(2), 2);
                sharedHolder.setPointAtIndex(allEdgePoints.get(3), 3);

                if (index != -1) {
                    // The corner the finger holds is found again by position, so the drag keeps
                    // following the same point.
                    mActiveIndex = sharedHolder.getIndexOfNearestPoint(activeTouchPoint);/* index is not viable aymore, so get a new one */
                }
                if (mActiveSide != null) {
                    // Side objects keep their index pairs while the points under them change, so
                    // the side nearest the old midpoint is chosen again.
                    mActiveSide = getNearestSide(activeTouchSide);
                }
                if (index == -1 && mActiveSide == null) {
                    Log.d(TAG, "fixIntersection: nothing is active");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }/* Else if the convex hull is not correct (less or more then 4 Points), the edgePoints that were selected will not be applyed. */
    }

    /**
     * Looks for the closest side to the given Point
     * @param point position of the UserInput
     * @return Side[0,3] witch is closest to the Point
     */
    private SMBorderEditSide getNearestSide(PointF point) {

        // With an empty side list this returns null; the constructor always adds four sides.
        float shortestDistance = Float.MAX_VALUE;
        SMBorderEditSide nearestSide = null;

        for (SMBorderEditSide side : rectangleSides) {

            double currentDistance = distanceBetweenPoints(point, side.getMidPoint());
            if (currentDistance < shortestDistance) {
                shortestDistance = (float) currentDistance;
                nearestSide = side;
            }
        }
        return nearestSide;
    }

    /**
     * Pythagorean theorem. Calculates the distance betwen 2 PointF-s
     * @param p1 First PointF
     * @param p2 Second PointF
     * @return The Distance between the 2 Points
     */
    private double distanceBetweenPoints(PointF p1, PointF p2) {
        return Math.sqrt(((p1.x - p2.x) * (p1.x - p2.x)) + ((p1.y - p2.y) * (p1.y - p2.y)));
    }

    /**
     * Dragg opperation will make the Side follow the UserTouch.
     * A line through the UserTouch, parallel to the given side, is built from the direction vectors
     * between the midPoint of the side and its two edgePoints.
     * With the help of getNeighbour() the two neighbouring sides are found, and their intersections with that line
     * (calculated by intersectionFromLinesDebug()) become the new edgePoints of the given side.
     * If bounds are set, an edgePoint is only moved when its new position lies within them.
     * @param side That should be draged
     * @param point UserInpt (Position where to move)
     * @throws Exception If we give a invalid arguments
     */
    public void draggSide(SMBorderEditSide side, PointF point) throws Exception {
        SMBorderEditSide n1 = getNeighbour(side.getEdge1(),side);
        SMBorderEditSide n2 = getNeighbour(side.getEdge2(),side);

        PointF v1 = directionVector(side.getMidPoint(),side.getEdge1());
        PointF v2 = directionVector(side.getMidPoint(),side.getEdge2());

        // Using the half-vectors toward both ends gives two points on a line through the touch
        // parallel to the side; their distance apart equals half the side length, and any non-zero
        // distance would do.
        PointF p1 = pointOnLine(point, v1, 0.5f);
        PointF p2 = pointOnLine(point, v2, 0.5f);

        // The new corners are where this parallel line crosses the neighbouring sides, so the
        // neighbours keep their direction and only change length. Parallel neighbours throw here.
        PointF i1 = intersectionFromLinesDebug(n1.getEdge1(),n1.getEdge2(), p1, p2);
        PointF i2 = intersectionFromLinesDebug(n2.getEdge1(),n2.getEdge2(), p1, p2);

        if(bounds == null){
            side.setEdge1(i1);
            side.setEdge2(i2);
        } else {
            // Each end is checked on its own, so one end can move while the other stays, which can
            // tilt the side.
            if(bounds.contains((int)i1.x, (int)i1.y)) {
                side.setEdge1(i1);
            }
            if(bounds.contains((int)i2.x, (int)i2.y)) {
                side.setEdge2(i2);
            }
        }
    }

    /**
     * Will set the bounds of the SMBorderEditRectangle.
     * If bounds have not been initialised before we set it to the given rect and limit the positions of edgePoints to its width and height.
     * If bounds have already been set, and the screen where rotated we should have to scale/transform the points. So that we have a similar appearence to befor.
     * @param rect The Reactangle of the Bounds with witch the SMBorderEditRectangle will be initialised with
     */
    public void setBounds(Rect rect){

        // The first call only clamps points to width and height; values below zero are left as
        // they are.
        if(this.bounds == null){

            this.bounds = rect;

            /*transform if necessary*/
            for (int i=0; i < sharedHolder.getAllEdgePoints().size(); i++){
                PointF currentPoint = sharedHolder.getPointAtIndex(i);
                float fixedX = Math.min(currentPoint.x,rect.width());
                float fixedY = Math.min(currentPoint.y,rect.height());
                PointF p = new PointF(fixedX, fixedY);

                try {
                    sharedHolder.setPointAtIndex(p,i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else {

            for (int i=0; i < sharedHolder.getAllEdgePoints().size(); i++){
                PointF currentPoint = sharedHolder.getPointAtIndex(i);

                // Later calls rescale in proportion: x 200 in a 400-wide bound becomes 300 in a
                // 600-wide one. A zero-sized old bound would give an infinite or NaN factor.
                float factorX = currentPoint.x / this.bounds.width();
                float factorY = currentPoint.y / this.bounds.height();

                PointF p = new PointF(factorX*rect.width(), factorY * rect.height());

                try {
                    sharedHolder.setPointAtIndex(p,i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The old bounds are replaced only after the loop, because the scale factors divide by
            // them.
            this.bounds = rect;
        }
    }

    /**
     * Moves from a point along a vector.
     * @param pRef Point that lies on the line
     * @param v the vector of the line start on pRef
     * @param l scale factor of the vector
     * @return PointF that would exactly lies on, when putting the vector l-times
     */
    private PointF pointOnLine(PointF pRef,PointF v,float l){
        float pX = pRef.x + (v.x * l);
        float pY = pRef.y + (v.y * l);

        return new PointF(pX,pY);
    }

    /**
     * Just simply subtracts p from q to get us te vector form p to q
     * @param p PointF where the vector should start
     * @param q PointF where the vector should end
     * @return the vector
     */
    private PointF directionVector(PointF p, PointF q) {
        return new PointF(q.x-p.x,q.y-p.y);
    }

    /**
     * Calculates the intersection of two lines, each given by two points, with the determinant formula.
     *
     * This function works for both line Segments and full line but it will check for parallel lines.
     * If the 2 line are parallel, this function throws an exception.
     * @param p1 one of the points on line 1
     * @param p2 seccond point of line 1
     * @param p3 one of the points on line 2
     * @param p4 seccond point of line 2
     * @return a PointF that lies on the intersection between the two lines
     * @throws Exception thrown when lines are parallele, cos they do not have an intersection
     */
    private PointF intersectionFromLinesDebug(PointF p1, PointF p2, PointF p3, PointF p4) throws Exception {

        float den = ((p1.x - p2.x) * (p3.y - p4.y)) - ((p1.y - p2.y) * (p3.x - p4.x));

        // Float.MIN_NORMAL as a threshold catches only a determinant that is practically zero;
        // nearly parallel lines still produce very distant points.
        if (Math.abs(den) < Float.MIN_NORMAL) {
            throw new Exception("Parallel lines to not have an intersection." + TAG + "Stack Trace: " + Thread.currentThread().getStackTrace());
        }

        float xIntersection = ((((p1.x*p2.y)-(p1.y*p2.x))*(p3.x-p4.x)) - ((p1.x - p2.x)*((p3.x*p4.y)-(p3.y*p4.x))))/ den;
        float yIntersection = ((((p1.x*p2.y)-(p1.y*p2.x))*(p3.y-p4.y)) - ((p1.y - p2.y)*((p3.x*p4.y)-(p3.y*p4.x))))/ den;

        return new PointF(xIntersection,yIntersection);
    }

    /**
     * Not usable, always throws an exception. Use intersectionFromLinesDebug instead.
     */
    private PointF intersectionFromLines(PointF p1, PointF p2, PointF p3, PointF p4) throws Exception {
        throw new Exception("Dont call this function it doesn`t work properly.");
    }

    /**
     * This function checks if 2 rectangle Sides Intersect with each other. This should not be the case, and results to a bugged shape.
     * @param l1 rectanlge side 1
     * @param l2 rectangle side 2
     * @return boolean if the rectangle Sides Intersect or not.
     */
    private boolean doLineSegmentsIntersect(SMBorderEditSide l1, SMBorderEditSide l2) {

        PointF p1 = l1.getEdge1();
        PointF p2 = l1.getEdge2();
        PointF p3 = l2.getEdge1();
        PointF p4 = l2.getEdge2();

        float den = ((p2.x - p1.x) * (p4.y - p3.y)) - ((p2.y - p1.y) * (p4.x - p3.x));

        // Parallel or collinear sides are reported as not crossing, even when they overlap.
        if (Math.abs(den) < Float.MIN_NORMAL) {
            return false;
        }

        float ua = (((p3.x - p1.x) * (p4.y - p3.y)) - ((p3.y - p1.y) * (p4.x - p3.x))) / den;
        float ub = (((p3.x - p1.x) * (p2.y - p1.y)) - ((p3.y - p1.y) * (p2.x - p1.x))) / den;

        // ua and ub give positions along each segment from 0 to 1; leaving out the outer 1 % on
        // each end keeps neighbouring sides, which always meet at a shared corner, from counting
        // as crossing.
        return !(ua < 0.01 || ua > 0.99 || ub < 0.01 || ub > 0.99);
    }

    /**
     * Returns copies of the current edgePoints.
     */
    public ArrayList<PointF> getEdgePoints() {
        // The holder returns a new list of new PointF objects, so changing them does not move the
        // corners.
        return sharedHolder.getAllEdgePoints();
    }
}
