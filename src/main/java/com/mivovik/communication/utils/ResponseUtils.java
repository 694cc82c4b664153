/*
 * Builds a header "Name Response :" followed by one tab-indented "key: value" line per map entry,
 * in the map's iteration order.
 */
package com.mivovik.communication.utils;

import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
public class ResponseUtils {
  public static String formatResponseMap(String className, Map<String, Object> data) {
    String responseString;
    responseString = className + " Response : \n";
    for (String key : data.keySet()) {
      responseString += "\t" + key + ": " + data.get(key) + "\n";
    }
    return responseString;
  }
}
