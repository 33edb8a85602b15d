/*
 * Stand-in for the Foursquare native OAuth library's error of the same name.
 */
package com.ixtaren.android.nativeoauth;

public class FoursquareCancelException extends Exception {
}
