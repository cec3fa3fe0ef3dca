package com.ea.eadp.foundation;

@SuppressWarnings("all")
public final class BuildConfig  {
public static final boolean DEBUG = Boolean.parseBoolean("true");
public static final String LIBRARY_PACKAGE_NAME = "com.ea.eadp.foundation";
public static final String BUILD_TYPE = "android-arm64-clang-opt";
}
