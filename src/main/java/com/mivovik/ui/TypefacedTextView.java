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
    initCustomProperties(context, attrs, defStyle);
  }

  public TypefacedTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initCustomProperties(context, attrs, 0);
  }

  /**
   * Reads WopataStyle: a font name loaded through Typefaces, and a background. Each is applied
   * only when it is set.
   */
  private void initCustomProperties(Context context, AttributeSet attrs, int defStyle) {
    TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.WopataStyle);
    if (attributes.hasValue(R.styleable.WopataStyle_typeface)) {
      String font = attributes.getString(R.styleable.WopataStyle_typeface);
      setTypeface(Typefaces.get(context, font));
    }
    if (attributes.hasValue(R.styleable.WopataStyle_resource)) {
      int resID = attributes.getResourceId(R.styleable.WopataStyle_resource, -1);
      setBackgroundResource(resID);
    }
    attributes.recycle();
  }
}
