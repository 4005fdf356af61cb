/*
 * Declares an empty utility class with no members or behaviour.
 */
package com.qualero.util;

public class StringUtil {
}
