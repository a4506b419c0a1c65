package com.cyvodor.cairn

/**
 * The prefix is inserted into the drawable name after "wp_"; null means no prefix.
 */
enum class WaypointIconStyle(val prefix: String?) {
    /// Used for icons in annotations, etc
    NORMAL(null),
    /**
     * Used for list rows instead of map markers.
     */
    CROPPED("cropped"),
    ///Used for the currently-selected waypoint.
    SELECTED("selected"),
    ///Used for the cairn destination waypoint.
    CAIRN_DEST("dest")
}
