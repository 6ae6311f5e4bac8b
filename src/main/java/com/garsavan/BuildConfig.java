package com.garsavan;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.garsavan";
  public static final String BUILD_TYPE = "release";
  public static final String AXIOM_DEBUG_DATASET_DEV = "acme-dev-services";
  public static final String AXIOM_DEBUG_DATASET_PROD = "acme-prod-eu-services";
  public static final String AXIOM_DEBUG_TOKEN_DEV = "YOUR_AXIOM_DEV_TOKEN";
  public static final String AXIOM_DEBUG_TOKEN_PROD = "YOUR_AXIOM_PROD_TOKEN";
  public static final String AXIOM_DEBUG_URL = "https://eu-central-1.aws.edge.axiom.co";
  public static final String GARSAVAN_GATEWAY_URL_DEV = "https://api-global-gateway.dev.acme.example";
  public static final String GARSAVAN_GATEWAY_URL_PROD = "https://api-global-gateway.prod-eu.acme.example";
  public static final long SDK_BUILD_TIMESTAMP = 1789411538403L;
  public static final String SDK_VERSION_NAME = "2.5.3";
}
