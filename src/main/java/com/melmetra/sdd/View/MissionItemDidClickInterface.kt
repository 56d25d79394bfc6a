package com.melmetra.sdd.View

/**
 * Callback for a row's action button in exchange mode.
 */
interface MissionItemDidClickInterface {
    /**
     * MissionItem passes the task id here, whatever the parameter is called.
     */
    fun missionItemClick(v: MissionItem, type: Int)
}
