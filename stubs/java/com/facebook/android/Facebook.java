/*
 * Stand-in for the Facebook Android SDK 3.x: the legacy Facebook class, here only a type argument
 * (Registeration's AsyncTask parameter type); no member is used.
 */
package com.facebook.android;

/**
 * Empty here; the SDK class has authorize, request and dialog.
 */
public class Facebook {
}
