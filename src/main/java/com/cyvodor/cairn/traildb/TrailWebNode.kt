/*
 * Vertex of the trail routing graph: each node keeps the outgoing TrailVectors it starts, keyed by
 * the node they reach, and exposes those keys as its neighbours. Edge costs come from the stored
 * vector's timeToTraverse after the caller's TravelTimeEstimator is set on it. The search
 * heuristic uses straight-line XY distance plus the two elevations. Equality and hashing use point
 * and elevation only, so they decide which nodes count as the same key in destinations and in the
 * shared debug id map.
 */
package com.cyvodor.cairn.traildb

import com.cyvodor.cairn.util.TravelTimeEstimator
import com.mapbox.mapboxsdk.geometry.LatLng

// TrailWebNode: a node in the TrailWeb; a vertex in the routing graph
//
// Each TrailWebNode represents a point where trails join.
//
// There is an assumption here that two TrailWebNodes will not have the
// same XYPoint.
//
class TrailWebNode(val point: XYPoint, val elevation: Int, val coordinate: LatLng) : ALocationBase() {

    companion object {
        /**
         * Shared by every node and never cleared; equal nodes get the same id, and ids count up
         * from 1 in order of first lookup.
         */
        var debugIdMap = mutableMapOf<TrailWebNode, String>()
        var nextDebugId = 1

        fun getDbgId(node: TrailWebNode): String {
            if (debugIdMap[node] == null) {
                debugIdMap[node] = nextDebugId.toString()
                ++nextDebugId
            }
            return debugIdMap[node] ?: "null node"
        }
    }

    var destinations: MutableMap<TrailWebNode, TrailVector> = mutableMapOf()
    var myDbgName: String = ""          // debug aid

    /**
     * Only outgoing edges are listed, because vectors are stored only in their source node.
     */
    override val neighbours: Set<ALocationBase> get() {
        return destinations.keys
    }

    // optimistic estimate of cost to reach any destination from here
    // e.g. goal is not necessarily adjacent to me
    override fun getMinimumEstimatedTraversalCost(
        goal: ALocationBase,
        travelTimeEstimator: TravelTimeEstimator,
        reversed: Boolean
    ): Double {
        if (goal is TrailWebNode) {
            val straightLineDest = point.distanceTo(goal.point)
            return if (reversed)
                // When reversed, the elevations are passed goal-first, so the climb is estimated
                // from the goal back to this node.
                travelTimeEstimator.timeToTravel(straightLineDest, goal.elevation.toDouble(), elevation.toDouble())
            else
                travelTimeEstimator.timeToTravel(straightLineDest, elevation.toDouble(), goal.elevation.toDouble())
        }

        if (goal is KeyLocation) {
            // Delegates to the KeyLocation with this node as its goal, keeping the same direction
            // flag.
            return goal.getMinimumEstimatedTraversalCost(this, travelTimeEstimator, reversed)
        }

        return 1.0
    }

    /**
     * A neighbour with no stored vector costs 1e7, which is far above any normal trail time, so
     * the search avoids it.
     */
    fun costToTravelTo(neighbour: ALocationBase, travelTimeEstimator: TravelTimeEstimator): Double {
        return if (destinations.containsKey(neighbour)) {
            destinations[neighbour]?.let {
                // This changes the estimator on the stored vector itself, so the last caller's
                // estimator stays on it.
                it.travelTimeEstimator = travelTimeEstimator
                it.timeToTraverse().toDouble()
            } ?: 1e7
        } else
            1e7
    }

    override fun getTraversalCost(
        neighbour: ALocationBase,
        travelTimeEstimator: TravelTimeEstimator,
        reversed: Boolean
    ): Double {
        // A reversed search needs the edge from the neighbour to this node, and only the neighbour
        // holds that vector.
        if (reversed && neighbour is TrailWebNode)
            return neighbour.costToTravelTo(this, travelTimeEstimator)
        return costToTravelTo(neighbour, travelTimeEstimator)
    }


    override fun toString(): String {
        return "N" + getDbgId(this) + "[$coordinate]"
    }

    // Internal: references are only held in source node
    //
    fun addVector(vector: TrailVector) {
        val toNode = vector.toNode

        val existingVector = destinations[toNode]
        if (existingVector != null) {
            // When two different vectors join the same pair of nodes, the faster one is kept: for
            // example, a 300 s vector replaces a stored 500 s one.
            if (existingVector == vector) {
                print("Warning: TrailWebNode.addVector: duplicate vector")
            } else {
                print("Warning: TrailWebNode.addVector: different vectors with same origin and destination")
                if (vector.timeToTraverse() < existingVector.timeToTraverse())
                    destinations[toNode] = vector
            }
        } else {
            destinations[toNode] = vector
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TrailWebNode) return false

        // The coordinate is not compared, so nodes built from different LatLngs at the same point
        // and elevation are equal.
        return this.point == other.point && this.elevation == other.elevation
    }

    override fun hashCode(): Int {
        var result = 17
        // Truncating x and y to Int keeps equal points hashing alike; points in the same
        // whole-metre cell share a hash.
        result = 31 * result + point.x.toInt()
        result = 31 * result + point.y.toInt()
        result = 31 * result + elevation
        return result
    }
}
