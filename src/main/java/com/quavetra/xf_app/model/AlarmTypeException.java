/*
 * Device creates this exception to print a stack trace for an unknown alarm type.
 */
package com.quavetra.xf_app.model;

public class AlarmTypeException extends Exception {
}
