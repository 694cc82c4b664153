package com.mivovik.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Button;

import com.mivovik.R;
import com.mivovik.utils.Typefaces;

public class TypefacedButton extends Button {

  /**
   * This constructor has no attributes, so the custom font and background are never applied.
   */
  public TypefacedButton(Context context) {
    super(context);
  }

  public TypefacedButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initCustomProperties(context, attrs, defStyle);
  }

  public TypefacedButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    initCustomProperties(context, attrs, 0);
  }

  /**
   * Reads WopataStyle: a font name loaded through Typefaces, and a background. Each is applied
   * only when it is set.
   */
  private void initCustomProperties(Context context, AttributeSet attrs, int defStyle) {
    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.WopataStyle);
    // index 0: font name, index 1: background resource
    if (attributes.hasValue(0)) {
      String font = attributes.getString(0);
      setTypeface(Typefaces.get(context, font));
    }
    if (attributes.hasValue(1)) {
      int resID = attributes.getResourceId(1, -1);
      setBackgroundResource(resID);
    }
    // The TypedArray must be recycled after reading.
    attributes.recycle();
  }
}
