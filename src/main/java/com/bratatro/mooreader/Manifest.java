package com.bratatro.mooreader;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
  public static final class permission {
    /**
     * Prefixed with the application id. It must match the permission declared in the manifest.
     */
    public static final String C2D_MESSAGE="com.bratatro.mooreader.permission.C2D_MESSAGE";
  }
}
