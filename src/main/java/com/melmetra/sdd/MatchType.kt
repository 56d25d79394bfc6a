package com.melmetra.sdd

/**
 * The order matches the titles and types arrays in MyMatchActivity.
 */
enum class MatchType {
    Wait,
    Will,
    History
}
