package com.cyvodor.cairn.pathfinding

import com.cyvodor.cairn.util.TravelTimeEstimator

/**
 * An abstract interface normally implemented for a single node in the graph,
 * although this could also be more general, like an entire area targeted for a breadth-first search.
 */
interface ALocation<T> {
    /**
     * The set of neighbouring locations connected to this one.
     */
    val neighbours: Set<T>

    /**
     * Traversal cost estimate assumed to be lower than the real traversal cost possible for the object.
     */
    fun getMinimumEstimatedTraversalCost(goal: T,
                                         travelTimeEstimator: TravelTimeEstimator,
                                         reversed: Boolean): Double

    /**
     * Costs associated with traversing the given hop.
     */
    fun getTraversalCost(neighbour: T,
                         travelTimeEstimator: TravelTimeEstimator,
                         reversed: Boolean): Double

    /**
     * Test whether this location matches the other one.
     */
    fun mathcesTo(other: ALocation<T>?): Boolean
}
