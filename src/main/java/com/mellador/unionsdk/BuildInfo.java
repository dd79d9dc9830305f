/*
 * Fixed build facts for the package: application id, a release build type with debugging off, an
 * empty flavor, and a version code and name.
 */
package com.mellador.unionsdk;

public final class BuildInfo {

  public static final String APPLICATION_ID = "com.mellador.unionsdk";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "3.0.2";
}
