/*
 * Holds server timeouts, surround timing, retry count, base URLs, endpoint names and a per-country
 * database zone table. serverUrl gives the API base, taken from the mivovik.server system property
 * when it is set and from PROD_SERVER_URL otherwise. Each other URL method returns only a relative
 * endpoint name with no host.
 */
package com.mivovik.config;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
public class ServerConfig {
  public static final String SESSION_AUTO_ACTIVATION_CODE = "9999";

  public static final int CONNECTION_TIMEOUT = 20000;
  public static final int SOCKET_TIMEOUT = 20000;
  public static final int SURROUND_INTERVAL = 30000;
  public static final int SURROUND_DELAY = 500;
  public static final int MAX_SERVER_RETRY = 3;
  public static final int APPLICATION_ID = 0;

  public static final String PROD_ACCOUNT_AND_MAIL_REGISTRATION_SERVER_URL = "https://accounts.app.example:4343/services/prod/6.1/";
  public static final String PROD_SERVER_URL = "https://api.app.example/6.1/";
  /**
   * System property that, when set (for example to "http://127.0.0.1:8642/"), replaces both base
   * URLs, the back office one included.
   */
  public static final String SERVER_URL_PROPERTY = "mivovik.server";

  public static final String PROD_CHECK_URL = "check.php";
  public static final String PROD_UPDATE_URL = "update.php";
  public static final String PROD_ADS_URL = "pub.php";
  public static final String PROD_RTA_URL = "rta.php";
  public static final String PROD_STATS_URL = "stats.php";
  public static final String PROD_BILLING_URL = "billing.php";
  public static final String PROD_GET_PRODUCTS_URL = "products.php";

  /**
   * Three constants name the same endpoint, so loginAccountUrl, updateCarUrl and createAccountUrl
   * return equal strings.
   */
  public static final String PROD_LOGIN_ACCOUNT_URL = "account.asp";
  public static final String PROD_UPDATE_CAR_URL = "account.asp";
  public static final String PROD_CREATE_ACCOUNT_URL = "account.asp";

  public static final String PROD_SURROUND_URL = "surround.php";

  //region URL
  public static String serverUrl() {
    // The property is read on every call, so setting it at run time changes the base returned by
    // later calls.
    return System.getProperty(SERVER_URL_PROPERTY, PROD_SERVER_URL);
  }

  public static String adsUrl() {
    return PROD_ADS_URL;
  }

  public static String billingUrl() {
    return PROD_BILLING_URL;
  }

  public static String checkUrl() {
    return PROD_CHECK_URL;
  }

  public static String statsUrl() {
    return PROD_STATS_URL;
  }

  public static String surroundUrl() {
    return PROD_SURROUND_URL;
  }

  public static String rtaUrl() {
    return PROD_RTA_URL;
  }

  public static String updateUrl() {
    return PROD_UPDATE_URL;
  }

  public static String loginAccountUrl() {
    return PROD_LOGIN_ACCOUNT_URL;
  }

  public static String updateCarUrl() {
    return PROD_UPDATE_CAR_URL;
  }

  public static String productsUrl() {
    return PROD_GET_PRODUCTS_URL;
  }

  public static String createAccountUrl() {
    return PROD_CREATE_ACCOUNT_URL;
  }
  //endregion

  public static final Map<String, Long> DB_ZONE_TO_LOAD = new HashMap<String, Long>() {{
    // The l suffix makes each literal a long, so it autoboxes to Long; nine zones share one value
    // while us, au and cn carry 0.
    put("fr", 1363617641l);
    put("be", 1363617641l);
    put("de", 1363617641l);
    put("es", 1363617641l);
    put("it", 1363617641l);
    put("nl", 1363617641l);
    put("se", 1363617641l);
    put("en", 1363617641l);
    put("pt", 1363617641l);
    put("us", 0l);
    put("au", 0l);
    put("cn", 0l);
  }};

  public static final int DB_CHUNK_COUNT = 8;
}
