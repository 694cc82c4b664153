/*
 * Holds static switches and values for logging, development modes, fake location, sound,
 * subscription, analytics and the default speed unit.
 */
package com.mivovik.config;

import com.mivovik.R;
import com.mivovik.location.FakeLocationType;
import com.mivovik.models.Speed;

@SuppressWarnings("UnusedDeclaration")
public class DebugConfig {
  /* ENV/VERBOSE */
  public static final String LOG_TAG = "Wikango";
  /**
   * These flags are all false, and being static final booleans they are compile-time constants.
   */
  public static final boolean PRE_PROD_ENABLED = false;
  public static final boolean EXCEPTION_CATCH = false;
  public static final boolean LOG_ENABLED = false;
  public static final boolean DEV_ENABLED = false;
  public static final boolean PROFILER_ENABLED = false;
  public static final boolean TEST = false;

  /* FAKE LOCATION */
  public static final boolean FAKE_LOCATION_ENABLED = false;
  public static final FakeLocationType FAKE_LOCATION_TYPE = FakeLocationType.JSONFile;
  public static final boolean SOUND_ENABLED = true;
  public static final boolean FAKE_SUBSCRIPTION_ENABLED = false;
  public static final int FAKE_JSON_ROAD_INTERVAL = 800;
  /**
   * A raw resource id from the generated R class, not a file path, so the road file must exist
   * under the app's raw resources.
   */
  public static final int FAKE_JSON_ROAD = R.raw.bordeaux_lille;

  public static final boolean ANALYTICS_ENABLED = true;
  public static final String ANALYTICS_KEY = "YOUR_ANALYTICS_KEY";

  /* DEFAULTS */
  public static final Speed.Unit DEFAULT_UNIT = Speed.Unit.KMH;
}
