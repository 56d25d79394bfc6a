/*
 * Enumerates the two notification kinds, individual and official.
 */
package com.melmetra.sdd

enum class NotificactionType {
    Individial, Official
}
