/*
 * Stand-in for the Facebook Android SDK 3.x: TokenCachingStrategy, only the parameter type of
 * Session.restoreSession (this app passes null; the stand-in keeps its own token cache).
 */
package com.facebook;

/**
 * Empty here; the SDK declares abstract load, save and clear.
 */
public abstract class TokenCachingStrategy {
}
