package com.cyvodor.cairn

/**
 * Default camera action that intentionally does nothing.
 */
internal object MoveMapNoOp: () -> Unit {

    override fun invoke() {
        /**
         * Do nothing by default
         */
    }
}
