/*
 * Keeps app-wide constants: font asset paths, a default version string and volume, two delay
 * values and a confirm distance.
 */
package com.mivovik.config;

import com.mivovik.models.Distance;

@SuppressWarnings("UnusedDeclaration")
public class ApplicationConfig {
  public static final String ARIAL_FONT = "fonts/Arial.ttf";
  public static final String MYRIAD_PRO_FONT_SEMIBOLD = "fonts/MyriadProSemiBold.ttf";
  public static final String MYRIAD_PRO_FONT_BOLD = "fonts/MyriadProBold.ttf";

  public static final String DEFAULT_APPLICATION_VERSION = "3.8.0.8";
  public static final int DEFAULT_VOLUME = 6;

  public static final int GENERIC_DELAY = 5000;
  public static final int GENERIC_DELAY_ERROR = 20000;

  /**
   * Computed once at class load from a 100 m Distance read back in metres.
   */
  public static final double MAX_CONFIRM_DISTANCE_VALUE =
      new Distance(100, Distance.Unit.M).valueForUnit(Distance.Unit.M);
}
