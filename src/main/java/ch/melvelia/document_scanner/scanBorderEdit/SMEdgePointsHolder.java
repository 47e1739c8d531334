/*
 * Holds one shared, lazily created list of four corner points, each starting at (0,0). Callers
 * replace corners by index and read them either as the stored objects or as a copied list.
 * getIndexOfNearestPoint maps a position to the index of the closest corner.
 */
package ch.melvelia.document_scanner.scanBorderEdit;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class SMEdgePointsHolder {
    private static SMEdgePointsHolder instance;

    private List<PointF> edgePoints;

    private SMEdgePointsHolder() {

        edgePoints = new ArrayList<>();
        edgePoints.add(new PointF());
        edgePoints.add(new PointF());
        edgePoints.add(new PointF());
        edgePoints.add(new PointF());

    }

    public synchronized static SMEdgePointsHolder getInstance() {
        if (instance == null) {
            instance = new SMEdgePointsHolder();
        }
        return instance;
    }

    public synchronized ArrayList<PointF> getAllEdgePoints(){

        ArrayList<PointF> points = new ArrayList<>();

        for(PointF p : edgePoints){
            // Copies are returned so callers can change the list without moving the stored
            // corners.
            points.add(new PointF(p.x,p.y));
        }
        
        return points;
    }

    public int getIndexOfNearestPoint(PointF point){

        PointF nearestPoint = new PointF();
        float lastLengthToNearest = Float.MAX_VALUE;

        for(PointF edgePoint : edgePoints){

            // Squared distance is enough for comparing, so the square root is skipped; for
            // example, (3,4) against (0,0) gives 25.
            float newLengthOfMousePoint = (point.x - edgePoint.x) * (point.x - edgePoint.x) + (point.y - edgePoint.y) * (point.y - edgePoint.y);
            if(newLengthOfMousePoint < lastLengthToNearest){
                nearestPoint = edgePoint;
                lastLengthToNearest = newLengthOfMousePoint;
            }
        }
        // indexOf matches by coordinates, so when two corners coincide the lower index wins.
        return edgePoints.indexOf(nearestPoint);
    }
    public synchronized int getIndexOfPoint(PointF point){ return edgePoints.indexOf(point); }

    /**
     * The stored object is the given one, not a copy, so later changes by the caller move the
     * corner; an index outside 0 to 3 is refused.
     */
    public synchronized void setPointAtIndex(PointF point, int index) throws Exception {
        if(index>3 || index<0){

            throw new Exception("Invalid index");

        } else {
            edgePoints.set(index,point);
        }
    }

    public synchronized PointF getPointAtIndex(int index){
        // Returns the stored object itself, so changing it moves that corner.
        return  edgePoints.get(index);
    }
}
