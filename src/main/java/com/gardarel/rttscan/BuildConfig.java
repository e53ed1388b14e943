package com.gardarel.rttscan;

/** 
 * Automatically generated file. DO NOT MODIFY.
 */
public final class BuildConfig {
      
    public static final String APPLICATION_ID = "com.gardarel.rttscan";
      
    public static final int VERSION_CODE = 230818;
      
    public static final String VERSION_NAME = "23.08.18";

    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String BUILD_TYPE = "debug";    
}
