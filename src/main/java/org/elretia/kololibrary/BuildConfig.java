package org.elretia.kololibrary;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.elretia.koloworld";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "KoloWorldAllVersions";
  public static final int VERSION_CODE = 246;
  public static final String VERSION_NAME = "1.24.2";
  // Fields from product flavor: KoloWorldAllVersions
  public static final String FLAVOR_minsdk = "allVersions";
  public static final String FLAVOR_product_line = "KoloWorld";
}
