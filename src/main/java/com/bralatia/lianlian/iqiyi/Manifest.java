/*
 * Declares one permission-name constant, JPUSH_MESSAGE, inside a nested permission class.
 */
package com.bralatia.lianlian.iqiyi;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.alvito.permission.JPUSH_MESSAGE";
    }
}
