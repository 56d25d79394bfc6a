/*
 * Mission list kinds, one per tab, in pager order.
 */
package com.melmetra.sdd

enum class MissionType{
    All,
    My,
    History
}
