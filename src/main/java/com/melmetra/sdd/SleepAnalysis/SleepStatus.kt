/*
 * Detector states; WillWakeUp and WillSleep are unconfirmed steps between WakeUp and Sleeping.
 */
package com.melmetra.sdd.SleepAnalysis

enum class SleepStatus {
    UnKnown,
    WillWakeUp,
    WakeUp,
    WillSleep,
    Sleeping
}
