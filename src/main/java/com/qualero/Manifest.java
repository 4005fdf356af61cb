/*
 * Holds one custom permission name as a nested string constant.
 */
package com.qualero;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.qualero.permission.JPUSH_MESSAGE";
    }
}
