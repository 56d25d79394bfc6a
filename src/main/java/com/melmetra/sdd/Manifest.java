/*
 * Exposes one custom permission name as a constant under Manifest.permission.
 */
package com.melmetra.sdd;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.melmetra.sdd.permission.JPUSH_MESSAGE";

    }
}
