/*
 * Button that passes its inflated attributes to TypefacedTextView.initCustomProperties, so it
 * reads the same custom properties as that text view; the code-only constructor skips this step.
 */
package com.mivovik.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class TypefacedButton extends Button {

  public TypefacedButton(Context context) {
    super(context);
  }

  public TypefacedButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypefacedTextView.initCustomProperties(this, context, attrs);
  }

  public TypefacedButton(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypefacedTextView.initCustomProperties(this, context, attrs);
  }
}
