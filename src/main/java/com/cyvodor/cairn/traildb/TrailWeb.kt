/*
 * Groups trails that share nodes into one connected web and answers route queries over it with an
 * A* search. Query points are first snapped to the nearest trail segment through a lazily built
 * TrailSet. asNode then turns them into nodes, which may wire partial vectors into the system's
 * shared nodes. The node path that comes back is converted into the TrailVectors that link each
 * consecutive pair. Membership is recorded in the system's trailWebMap, which addTrail and addNode
 * use to claim every trail reachable from the first one.
 */
package com.cyvodor.cairn.traildb

import com.cyvodor.cairn.database.model.Trail
import com.cyvodor.cairn.pathfinding.PathFinding
import com.cyvodor.cairn.util.TravelTimeEstimator

class TrailWeb(val system: TrailWebSystem) {
    var trails: MutableList<Trail> = ArrayList()
    var myTrailSet: TrailSet? = null

    /**
     * Built from trails on first access and then cached; trails added afterwards are left out
     * unless myTrailSet is cleared.
     */
    val trailSet: TrailSet
        get() {
            val tsTemp = myTrailSet
            if (tsTemp != null) {
                return tsTemp
            }
            val ts = TrailSet(trails, system.coordinateSystem)
            myTrailSet = ts
            return ts
        }

    fun getNearestSegment(point: XYPoint, maxDistanceOffTrail: Double): SegmentPoint? {
        val ts = trailSet
        return ts.getNearestSegment(point, maxDistanceOffTrail)
    }

    /**
     * Returns null when no segment lies within maxDistanceOffTrail of toPoint.
     */
    fun getRoute(fromSegment: SegmentPoint, toPoint: XYPoint, maxDistanceOffTrail: Double, travelTimeEstimator: TravelTimeEstimator): KnownPath? {
        val toSegment = getNearestSegment(toPoint, maxDistanceOffTrail)
        return if (toSegment != null) {
            getRoute(fromSegment, toSegment, travelTimeEstimator)
        } else {
            null
        }
    }

    fun getRoute(fromPoint: XYPoint, toSegment: SegmentPoint, maxDistanceOffTrail: Double, travelTimeEstimator: TravelTimeEstimator): KnownPath? {
        val fromSegment = getNearestSegment(fromPoint, maxDistanceOffTrail)
        return if (fromSegment != null) {
            getRoute(fromSegment, toSegment, travelTimeEstimator)
        } else {
            null
        }
    }

    fun asNode(segmentPoint: SegmentPoint): TrailWebNode {
        val ret = system.getNodeFor(segmentPoint.coord, segmentPoint.elevation)
        // A point partway along a trail has no edges of its own. It gets vectors toward both trail
        // ends, and the trail's head and tail nodes get vectors back to it.
        if (!segmentPoint.atNode) {
            val mid = segmentPoint as TrailSegmentPoint
            ret.addVector(PartialTrailVectorFromMid(mid, TVDirection.HeadToTail, system))
            ret.addVector(PartialTrailVectorFromMid(mid, TVDirection.TailToHead, system))

            system.getHeadNode(mid.trail).addVector(PartialTrailVectorToMid(mid, TVDirection.HeadToTail, system))
            system.getTailNode(mid.trail).addVector(PartialTrailVectorToMid(mid, TVDirection.TailToHead, system))
        }

        return ret
    }


    fun getRoute(fromSegment: SegmentPoint, findType: String, visibility: Int, includeType: Boolean, nodeSet: NodeSet, reverseStats: Boolean, travelTimeEstimator: TravelTimeEstimator): KnownPath? {

        val fromNode = asNode(fromSegment)
        val l = KeyLocation(nodeSet, findType, includeType, visibility)
        val path = PathFinding.doAStar(fromNode, l, travelTimeEstimator, reverseStats)
        if (path == null) {
            return null
        }
        val ret = ArrayList<TrailVector>()
        // Walks the path from its end, so for nodes A, B, C the vectors come out as C to B, then B
        // to A.
        if (reverseStats) {
            for (i in 0 until path.size - 1) {
                val currentNode = path[(path.size - 1) - i] as TrailWebNode
                val nextNode = path[(path.size - 2) - i] as TrailWebNode
                // Pairs with no destination entry are skipped rather than failing.
                ret.addIfNotNull(currentNode.destinations[nextNode])
            }
        } else {
            for (i in 0 until path.size - 1) {
                val currentNode = path[i] as TrailWebNode
                val nextNode = path[i + 1] as TrailWebNode
                ret.addIfNotNull(currentNode.destinations[nextNode])
            }
        }

        // Also reached when the path holds a single node.
        if (ret.isEmpty()) {
            System.out.print("ERROR: No vectors!?! " + fromSegment.atNode +
                    " of type " + findType)
            return null
        }
        return KnownPath(ret)
    }

    fun getRoute(fromSegment: SegmentPoint, toSegment: SegmentPoint, travelTimeEstimator: TravelTimeEstimator): KnownPath? {
        val fromNode = asNode(fromSegment)
        val toNode = asNode(toSegment)
        // Without this, two points on the same trail could only connect by way of that trail's end
        // nodes.
        if (!fromSegment.atNode && !toSegment.atNode && fromSegment.trail == toSegment.trail) {
            // if same trail, we could shortcut from one middle to another
            val tp0 = fromSegment as TrailSegmentPoint
            val tp1 = toSegment as TrailSegmentPoint
            fromNode.addVector(PartialTrailVectorMidToMid.create(tp0, tp1, system, travelTimeEstimator));
            toNode.addVector(PartialTrailVectorMidToMid.create(tp1, tp0, system, travelTimeEstimator));
        }
        val path = PathFinding.doAStar(fromNode, toNode, travelTimeEstimator, false);
        if (path == null) {
            return null;
        }
        val ret = ArrayList<TrailVector>()
        for (i in 0 until path.size - 1) {
            val currentNode = path[i] as TrailWebNode
            val nextNode = path[i + 1] as TrailWebNode
            ret.addIfNotNull(currentNode.destinations[nextNode])
        }
        if (ret.size == 0) {
            System.out.print("ERROR: No vectors!?! from " + fromSegment.atNode +
                    " to " + toSegment.atNode)
            return null
        }
        return KnownPath(ret)
    }

    fun containsTrail(trail: Trail): Boolean {
        // Identity check: true only when this very web claimed the trail.
        return system.trailWebMap[trail] === this
    }

    fun addNode(node: TrailWebNode) {
        for (vector in node.destinations.values) {
            val trail = vector.trail
            if (system.trailWebMap[trail] == null) { // is it free?
                addTrail(trail)
            }
        }
    }

    fun addTrail(trail: Trail) {
        if (system.trailWebMap[trail] != null) { // is it free?
            System.out.print("Error: adding trail already in a web")
            return
        }
        trails.add(trail)
        // The trail is claimed before its end nodes are visited. That stops the mutual recursion
        // with addNode at trails already taken, and the web grows to every trail reachable through
        // shared nodes.
        system.trailWebMap[trail] = this
        addNode(system.getHeadNode(trail))
        addNode(system.getTailNode(trail))
    }

}
