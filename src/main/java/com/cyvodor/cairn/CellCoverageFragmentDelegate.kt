/*
 * Callback for a host that reacts when the coverage panel's filter link is tapped.
 */
package com.cyvodor.cairn

interface CellCoverageFragmentDelegate {
    fun cellCoverageFragmentDidClickFilter(cellCoverageFragment: CellCoverageFragment)
}
