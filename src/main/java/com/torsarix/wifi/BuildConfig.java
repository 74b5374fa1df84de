package com.torsarix.wifi;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.torsarix.wifi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 340001;
  public static final String VERSION_NAME = "3.4.0";
  public static final String TIMESTAMP_URL = "http://cm.example/CM/managedNetworksVersion.txt";
  public static final String NETWORKS_INFO_URL = "http://cm.example/CM/managedNetworksInfo.xml";
  public static final String NETWORKS_CONFIGURATION_FILE_URL = "http://cm.example/CM/androidNetworksInfo.json";
  public static final String PAYMENT_URL = "https://payment.example/Payment/payment/PaymentProcessController/GooglePlay?operation=processPayment";
  public static final String EAMUSER_URL = "https://users.api.example/eamuser/v1";
  public static final String EAMBILLING_URL = "https://billing.api.example/eambilling/v1";
  public static final String EAMUSER_USER = "mobileappuser";
  public static final String EAMUSER_PASS = "PLACEHOLDER_PASSWORD";
  public static final String EAMBILLING_USER = "mobileappuser";
  public static final String EAMBILLING_PASS = "PLACEHOLDER_PASSWORD";
  public static final String NETWORKS_CONFIGURATION_FILE_URL_PRE = "https://www.dropbox.com/s/example/androidNetworksInfo.json?dl=1";
  public static final String EAMBILLING_PASS_PRE = "PLACEHOLDER_PASSWORD_PRE";
  public static final String EAMBILLING_URL_PRE = "https://billing-pre.api.example/eambilling/v1";
  public static final String EAMBILLING_USER_PRE = "mobileappuser";
  public static final String EAMUSER_PASS_PRE = "PLACEHOLDER_PASSWORD_PRE";
  public static final String EAMUSER_URL_PRE = "https://users-pre.api.example/eamuser/v1";
  public static final String EAMUSER_USER_PRE = "mobileappuser";
  public static final String NETWORKS_INFO_URL_PRE = "http://cm.example/CM/managedNetworksInfo.xml";
  public static final String PAYMENT_URL_PRE = "https://payment-pre.example/Payment/payment/PaymentProcessController/GooglePlay?operation=processPayment";
  public static final String TIMESTAMP_URL_PRE = "http://cm.example/CM/managedNetworksVersion.txt";
}
