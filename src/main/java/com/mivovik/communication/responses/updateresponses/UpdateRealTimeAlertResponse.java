/*
 * Holds one real-time alert as Gson fills it from JSON, each field bound to the key named in its
 * @SerializedName, so field names differ from wire keys (alertId goes to id, speedLimit to speed).
 * toString copies fields into a map and passes it to ResponseUtils.formatResponseMap for a
 * labelled multi-line dump.
 */
package com.mivovik.communication.responses.updateresponses;

import com.google.gson.annotations.SerializedName;
import com.mivovik.communication.responses.surroundresponses.AlertPointResponse;
import com.mivovik.communication.responses.surroundresponses.SmartDriverResponse;
import com.mivovik.communication.utils.ResponseUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class UpdateRealTimeAlertResponse implements Serializable {

  @SerializedName("alertId")
  public int id;

  @SerializedName("idType")
  public int type;

  @SerializedName("speedLimit")
  public int speed;

  @SerializedName("unit")
  public int unit;

  @SerializedName("alertShp")
  public String shape;

  @SerializedName("declaredDate")
  public long declaredAt;

  @SerializedName("declaredSd")
  public SmartDriverResponse declaredBy;

  @SerializedName("nbConf")
  public int confirmationCount;

  @SerializedName("nextDistance")
  public int nextDistance;

  @SerializedName("action")
  public String action;

  @SerializedName("geometry")
  public ArrayList<AlertPointResponse> points;

  //region Overrides
  @Override
  public String toString() {
    // The dump leaves out unit, nextDistance and action, writes absent nested values as the text
    // "null", and follows HashMap order, so line order can vary.
    Map<String, Object> data = new HashMap<String, Object>();
    data.put("id", id);
    data.put("type", type);
    data.put("speed", speed);
    data.put("shape", shape);
    data.put("declaredAt", declaredAt);
    data.put("declaredBy", declaredBy != null ? declaredBy.toString() : "null");
    data.put("confirmationCount", confirmationCount);
    data.put("points", points != null ? points.toString() : "null");
    return ResponseUtils.formatResponseMap(this.getClass().getSimpleName(), data);
  }
  //endregion
}
