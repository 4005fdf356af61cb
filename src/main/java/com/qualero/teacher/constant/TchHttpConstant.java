/*
 * Holds the server endpoint and request parameter key names shared by teacher-side HTTP calls.
 */
package com.qualero.teacher.constant;

public class TchHttpConstant {
    public static final String URL = "http://203.0.113.1/app/teacher/teacher.app";

    public static final String SERVICE = "s";
    public static final String TOKEN = "token";
    public static final String JSON = "j";
}
