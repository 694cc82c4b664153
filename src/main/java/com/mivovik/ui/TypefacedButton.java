package com.mivovik.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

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
    TypefacedTextView.initCustomProperties(this, context, attrs);
  }
}
