/*
 * A TextView that applies a font and a background named in its layout attributes. It reads them
 * through a static helper that another view also calls.
 */
package com.mivovik.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mivovik.R;
import com.mivovik.utils.Typefaces;

/**
 * A TextView taking its font and background from WopataStyle, as TypefacedButton does.
 */
public class TypefacedTextView extends TextView {

  /**
   * This constructor has no attributes, so the custom font and background are never applied.
   */
  public TypefacedTextView(Context context) {
    super(context);
  }

  public TypefacedTextView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initCustomProperties(this, context, attrs);
  }

  public TypefacedTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initCustomProperties(this, context, attrs);
  }

  /**
   * Reads WopataStyle: a font name loaded through Typefaces, and a background. Each is applied
   * only when it is set. TypefacedButton reads it through here too.
   */
  static void initCustomProperties(TextView view, Context context, AttributeSet attrs) {
    // Only the WopataStyle attributes given in the layout or style are read here.
    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.WopataStyle);
    if (attributes.hasValue(R.styleable.WopataStyle_typeface)) {
      String font = attributes.getString(R.styleable.WopataStyle_typeface);
      // Typefaces.get turns the font name into a Typeface, using the same context.
      view.setTypeface(Typefaces.get(context, font));
    }
    if (attributes.hasValue(R.styleable.WopataStyle_resource)) {
      int resID = attributes.getResourceId(R.styleable.WopataStyle_resource, -1);
      view.setBackgroundResource(resID);
    }
    // recycle hands the array back to the framework, so every read has to come before it.
    attributes.recycle();
  }
}
