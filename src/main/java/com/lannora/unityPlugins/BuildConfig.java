package com.lannora.unityPlugins;

public final class BuildConfig {
  public final static boolean DEBUG = false;
  public final static String APPLICATION_ID = "com.lannora.unityPlugins";
  public final static String BUILD_TYPE = "release";
  public final static String FLAVOR = "TEST_Release";
  public final static int VERSION_CODE = 1;
  public final static String VERSION_NAME = "1.0";
  public final static boolean loadCrashlytics = false;
  public final static boolean loadDMOAnalyticsLibrary = false;
  public final static boolean loadComscoreLibrary = false;
  public final static boolean loadSwrveLibrary = false;
  public final static boolean leaveBreadCrumb = false;
  public final static String PUBLISHER_ID = "0000000";
  public final static String PUBLISHER_SECRET = "a00a00000aaa000000a000a0a00000aa";
  public final static String base64PublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAm6GP1PXHnGyn1gRHxPO94Ws/teidpXcfh4BiOxpw2PmigJNvzDkM6TLRoCFWATFDAGPV3GIWNItvurx2SoEJ8Qa8mblm/64uDBasLzJHBM1ffhOEo7j5Id4DqDaViwmuCo/XaP576+UdpedbZkMKeb8h5y5zJt3o2mT4V40K7YaWJxxM1geBmpqYiz34V4PMJqrItm4mxn9jLLWquFrJ1Dzrg4drT3Vz5jQARSZIhIDUfdEXP3lUOqfO2ApxGdg6kPuXTidFdSa4lxHZrkNVmr1tHizzhMLigEWyq42zYpmvmzyG070VJQcC29xc7uFGVtNVOFYKB6/OH5FIWjijuQIDAQAB";
}
