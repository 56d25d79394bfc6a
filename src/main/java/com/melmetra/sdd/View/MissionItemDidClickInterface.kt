/*
 * Callback through which a MissionItem passes its own row and its task id when its button is
 * pressed outside start mode.
 */
package com.melmetra.sdd.View

interface MissionItemDidClickInterface {
    fun missionItemClick(missionItem: MissionItem, taskId: Int)
}
