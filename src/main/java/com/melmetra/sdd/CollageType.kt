/*
 * Kinds of section pages that CollageActivity shows as tabs.
 */
package com.melmetra.sdd

enum class CollageType {
    Video,
    Audio,
    Guid
}
