package com.welredex.nagios;

/**
 * A class to indicate a build mode.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
}
