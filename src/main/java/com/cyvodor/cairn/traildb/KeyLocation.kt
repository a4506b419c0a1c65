package com.cyvodor.cairn.traildb

import com.cyvodor.cairn.database.model.Waypoint
import com.cyvodor.cairn.util.TravelTimeEstimator

/**
 * Represents a boundary in the trail graph, where a hop may or may not continue from nodes of a given node type.
 * nodeSet: waypoint lookup used to find the type of a node
 * type: a node type
 * includeType: whether hops include nodes of that type (or if hops should exclude them)
 * includeVisibility: which visibility to search for in waypoint data
 */
class KeyLocation(
        val nodeSet: NodeSet,
        val type: String,
        val includeType: Boolean,
        val includeVisibility: Int) : ALocationBase() {

    /**
     * No neighbours, so a KeyLocation that is expanded adds nothing to the open set.
     */
    override val neighbours: Set<ALocationBase>
        get() = setOf()

    /**
     * A constant, no matter what goal is passed.
     */
    override fun getMinimumEstimatedTraversalCost(
            goal: ALocationBase,
            travelTimeEstimator: TravelTimeEstimator,
            reversed: Boolean): Double {
        // KeyLocation should never be the goal
        return 1.0
    }

    /**
     * A very large cost, so any hop priced this way loses to almost any real route.
     */
    override fun getTraversalCost(
            neighbour: ALocationBase,
            travelTimeEstimator: TravelTimeEstimator,
            reversed: Boolean): Double {
        // KeyLocation should never be the goal
        return 1e9
    }

    override fun toString(): String {
        return "KeyLoc[" + type + ", " + includeType + "]"
    }

    /**
     * Only type is hashed, which stays consistent with equals because type is one of the fields
     * equals compares.
     */
    override fun hashCode(): Int {
        return type.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other?.javaClass != javaClass) {
            return false
        }
        other as KeyLocation
        return type == other.type &&
                includeType == other.includeType &&
                includeVisibility == other.includeVisibility
    }

    /**
     * False when no waypoint sits at the node's key or its visibility does not match. Otherwise
     * the result is whether the node's type equals this type, flipped when includeType is false.
     */
    fun matches(other: TrailWebNode): Boolean {
        val waypoint: Waypoint? = nodeSet.getWaypoint(other.coordinate)
        val nodeType =
                if (waypoint?.matchesVisibility(includeVisibility) ?: false)
                    waypoint?.type
                else ""
        if (nodeType == "") return false
        return (type == nodeSet.getType(other.coordinate)) == includeType
    }
}
