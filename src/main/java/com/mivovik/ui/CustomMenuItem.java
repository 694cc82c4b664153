/*
 * A plain holder with a getter and setter per field. The constructor sets nothing, so an unset
 * caption is null and unset ids are 0.
 */
package com.mivovik.ui;

/**
 * One entry of a CustomMenu: a caption under an image, and the id handed back on selection.
 */
public class CustomMenuItem {

  private String mCaption;
  private int mImageResourceId;
  private int mId;

  public String getCaption() {
    return mCaption;
  }

  public void setCaption(String caption) {
    mCaption = caption;
  }

  public int getImageResourceId() {
    return mImageResourceId;
  }

  public void setImageResourceId(int imageResourceId) {
    mImageResourceId = imageResourceId;
  }

  public int getId() {
    return mId;
  }

  public void setId(int id) {
    mId = id;
  }
}
