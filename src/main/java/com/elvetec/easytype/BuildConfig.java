package com.elvetec.easytype;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elvetec.easytype";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 71;
  public static final String VERSION_NAME = "1.8.26";
  public static final String BUILD_TIME = "2026-11-14 15:23";
  // Supabase project (placeholders; the run command and tests reach the stand-in through SharedHttpClient)
  public static final String SUPABASE_URL = "https://your-project.supabase.co";
  public static final String SUPABASE_ANON_KEY = "YOUR_SUPABASE_ANON_KEY";
}
