/*
 * Builds the routing graph from a list of trails. During construction, each trail gets a node at
 * its head and its tail, reused through nodeMap when another trail end rounds to the same id. Each
 * trail then gets two directed vectors, head to tail and tail to head, each stored in its start
 * node. New nodes take their XY position from coordinateSystem.
 */
package com.cyvodor.cairn.traildb

import com.cyvodor.cairn.database.model.Trail
import com.cyvodor.cairn.util.TravelTimeEstimator
import com.mapbox.mapboxsdk.geometry.LatLng

class TrailWebSystem(
    val trails: List<Trail>,
    var travelTimeEstimator: TravelTimeEstimator,
    var coordinateSystem: CoordinateSystem
) {
    /**
     * Keys come from toId, so ends within about 1e-5 degrees merge into one node, and the first
     * elevation seen for that node wins.
     */
    var nodeMap: MutableMap<String, TrailWebNode> = mutableMapOf()    // cache of nodes by geo point
    var trailWebMap: MutableMap<Trail, TrailWeb> = mutableMapOf()

    fun getNodeFor(coord: LatLng, elevation: Int): TrailWebNode {
        val id = toId(coord)
        return nodeMap[id] ?: TrailWebNode(coordinateSystem.toPoint(coord), elevation, coord).apply { nodeMap[id] =  this }
    }

    // getHeadNode for trail
    //
    fun getHeadNode(trail: Trail): TrailWebNode {
        return getNodeFor(trail.headCoord, trail.headElev.toInt())
    }

    // getTailNode for trail
    //
    fun getTailNode(trail: Trail): TrailWebNode {
        return getNodeFor(trail.tailCoord, trail.tailElev.toInt())
    }

    // getFromNode for trail and direction
    //
    fun getFromNode(trail: Trail, direction: TVDirection): TrailWebNode {
        return if (direction == TVDirection.HeadToTail)
            getHeadNode(trail)
        else
            getTailNode(trail)
    }

    fun getToNode(trail: Trail, direction: TVDirection): TrailWebNode {
        return if (direction == TVDirection.HeadToTail)
            getTailNode(trail)
        else
            getHeadNode(trail)
    }

    /**
     * Runs after nodeMap is set, because Kotlin runs property initializers and init blocks in
     * source order.
     */
    init {
        for (trail in trails) {
            addTrailToNodeMap(trail)
        }
    }

    //
    // getTrailWeb
    //
    fun getTrailWeb(trail: Trail): TrailWeb {
        // A trail with no entry in trailWebMap gets a new TrailWeb with just that trail added.
        return trailWebMap[trail] ?: TrailWeb(this).apply {
            addTrail(trail)
        }
    }

    // addTrailToNodeMap
    //
    // Add trail to TrailMap, creating nodes, etc.
    //
    fun addTrailToNodeMap(trail: Trail) {
        val headNode = getHeadNode(trail)
        val tailNode = getTailNode(trail)

        headNode.addVector(BasicTrailVector(trail, TVDirection.HeadToTail, this))
        tailNode.addVector(BasicTrailVector(trail, TVDirection.TailToHead, this))
    }

    //
    // ========================
    // Statics/utils/companion
    //

    companion object {
        //
        // Convert a LatLng to an ID string
        //
        fun toId(coord: LatLng): String {
            // Multiplying by 10.0e4 (100000) keeps five decimals: latitude 45.123456 becomes
            // 4512346.
            val lat = Math.round(coord.latitude * 10.0e4)
            val lng = Math.round(coord.longitude * 10.0e4)
            return "$lat/$lng"
        }
    }
}
