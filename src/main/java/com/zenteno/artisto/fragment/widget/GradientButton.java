/*
 * Paints a button's text with a vertical linear gradient that spans the button's full height,
 * running from the endColor resource at the top to startColor at the bottom.
 */
package com.zenteno.artisto.fragment.widget;

import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.Button;

import com.smaper.artisto.R;

public class GradientButton extends Button {

  public GradientButton(final Context context) {
    super(context, null, -1);
  }

  public GradientButton(final Context context, final AttributeSet attrs) {
    super(context, attrs, -1);
  }

  public GradientButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @Override protected void onLayout(final boolean changed, final int left, final int top,
      final int right, final int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    // Rebuilt only when the bounds change, because the gradient's end point is tied to the current
    // height; CLAMP holds the edge colors beyond it.
    if (changed) {
      getPaint().setShader(
          new LinearGradient(0.0f, 0.0f, 0.0f, getHeight(),
              getContext().getResources().getColor(R.color.endColor),
              getContext().getResources().getColor(R.color.startColor), Shader.TileMode.CLAMP));
    }
  }
}
