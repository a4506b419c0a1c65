package com.cyvodor.cairn.pathfinding

import com.cyvodor.cairn.util.TravelTimeEstimator
import java.util.LinkedList
import java.util.PriorityQueue

object PathFinding {
    /**
     * A-Star based pathfinding
     *
     * @param start The ALocation the path begins at
     * @param goal The ALocation the path ends at
     * @param travelTimeEstimator Object that can estimate the travel times for given connections in the graph.
     * @param reversed Whether the trail should be treated as reversed.
     *
     * @return A path from start to goal, if possible, otherwise null.
     */
    fun <T : ALocation<T>> doAStar(start: T,
                                   goal: T,
                                   travelTimeEstimator: TravelTimeEstimator,
                                   reversed: Boolean): List<T>? {
        // The set of nodes already evaluated.
        val closedSet = HashSet<T>()

        // For each node, which node it can most efficiently be reached from.
        // If a node can be reached from many nodes, cameFrom will eventually contain the
        // most efficient previous step.
        val cameFrom = HashMap<T, T>()

        // The path from start to goal, built once the goal is reached.
        val results = LinkedList<T>()

        // For each node, the cost of getting from the start node to that node.
        // The cost of going from start to start is zero.
        val gScore = HashMap<T, Double>()
        // Nodes without a gScore entry read as 0.0, so every node that is offered must first have
        // its gScore set.
        gScore[start] = 0.0

        // For each node, the total cost of getting from the start node to the goal
        // by passing by that node. That value is partly known, partly heuristic.
        val fScore = HashMap<T, Double>()
        // For the first node, that value is completely heuristic.

        fun fScoreGet(n: T): Double = fScore.get(n) ?: 0.0
        val comparator = object : Comparator<T> {
            override fun compare(n1: T, n2: T): Int = fScoreGet(n1).compareTo(fScoreGet(n2))
        }
        // The comparator reads fScore at comparison time, so a node's fScore must never change
        // while it sits in the queue; that is why it is removed and re-offered below.
        val openSet = PriorityQueue<T>(11, comparator)
        // The set of currently discovered nodes still to be evaluated.
        // Initially, only the start node is known.

        fScore[start] = start.getMinimumEstimatedTraversalCost(goal, travelTimeEstimator, reversed)
        openSet.offer(start)

        while (!openSet.isEmpty()) {
            // the node in openSet having the lowest fScore[] value
            val current = openSet.poll()
            // The goal test runs on polled nodes rather than on discovered ones, so the first
            // match has the lowest fScore; with a heuristic that never overestimates, that path is
            // the cheapest.
            if (goal.mathcesTo(current)) {
                var cur: T? = current
                // Walks cameFrom back to start, which has no entry, so the loop stops there and
                // the list comes out in start-to-goal order.
                while (cur != null) {
                    results.add(0, cur)
                    cur = cameFrom[cur]
                }
                return results
            }

            if (current != null) {
                closedSet.add(current)
                val neighbors = current.neighbours
                for (neighbor in neighbors) {
                    if (closedSet.contains(neighbor)) {
                        continue
                    }
                    val gScoreCur = gScore.get(current) ?: 0.0
                    val tentativeGScore = gScoreCur +
                            current.getTraversalCost(neighbor, travelTimeEstimator, reversed)
                    val inOpenSet = openSet.contains(neighbor)
                    // A neighbour already queued is only updated when the new route is strictly
                    // cheaper; ties keep the earlier parent.
                    if (inOpenSet && tentativeGScore >= (gScore.get(neighbor) ?: 0.0)) {
                        continue
                    }
                    // This path is the best so far.
                    cameFrom[neighbor] = current
                    gScore[neighbor] = tentativeGScore
                    fScore[neighbor] = tentativeGScore + neighbor.getMinimumEstimatedTraversalCost(
                            goal, travelTimeEstimator, reversed)
                    // PriorityQueue does not re-sort on key changes, so the stale entry is removed
                    // before the new fScore takes effect.
                    if (inOpenSet) {
                        openSet.remove(neighbor)
                    }
                    openSet.offer(neighbor)
                }
            }
        }
        // None of the candidate locations in the open set match the goal; must have cut off the search.
        return null
    }
}
