package com.mivovik.communication.utils;

import com.mivovik.communication.core.WopataHttpRequest;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({"ForLoopReplaceableByForEach", "UnusedDeclaration"})
public class RequestBodyCreator {

  private Map<String,String> mBody;
  private WopataHttpRequest.Type mType;

  public RequestBodyCreator(WopataHttpRequest.Type requestType) {
    mBody = new HashMap<String, String>();
    mType = requestType;
  }

  //region Actions

  public RequestBodyCreator add(String key, String value) {
    mBody.put(key, value);
    return this;
  }

  // Each entry goes through add(key, value), so an incoming key replaces any value already stored
  // under it.
  public RequestBodyCreator add(Map<String, String> values) {
    String[] keys = values.keySet().toArray(new String[values.size()]);
    int size = keys.length;
    for (int i = 0; i < size; i++) {
      add(keys[i], values.get(keys[i]));
    }
    return this;
  }

  public RequestBodyCreator remove(String key) {
    String value = mBody.get(key);
    if (value != null) {
      mBody.remove(key);
    }
    return this;
  }

  // Joins entries as key=value pairs with "&", each value URL-encoded (a null one as "null"), in
  // HashMap order. For GET with a=1 and b=2 this gives "?a=1&b=2" or "?b=2&a=1"; a value "a&b"
  // goes as "a%26b". An empty GET body is just "?", and any other empty body is "".
  public String create() {
    String body = new String();

    if(mType== WopataHttpRequest.Type.GET)
    {
      body+="?";
    }

    String[] keys = mBody.keySet().toArray(new String[mBody.size()]);
    int size = keys.length;
    for (int i = 0; i < size; i++) {
      String key = keys[i];
      String value = mBody.get(key);

      if (i != 0) {
        body += "&";
      }
      body += key + "=" + URLEncoder.encode(String.valueOf(value));
    }
    return body;
  }
  //endregion
}
