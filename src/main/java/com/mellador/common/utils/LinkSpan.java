/*
 * A clickable text span that sets its text color, background and underline on each redraw. Callers
 * change the selected flag through the Selectable methods, and updateDrawState reads that flag to
 * decide whether to paint bgColor.
 */
package com.mellador.common.utils;

import android.text.TextPaint;
import android.text.style.ClickableSpan;

public abstract class LinkSpan extends ClickableSpan implements Selectable
{
   public final int textColor;
   private final boolean useCustomColor;
   private final int bgColor;
   private final boolean underline;
   private boolean selected;

   public LinkSpan(int bgColor)
   {
      this(bgColor, 0, false, false);
   }

   public LinkSpan(int bgColor, int textColor, boolean underline)
   {
      this(bgColor, textColor, true, underline);
   }

   /**
    * useCustomColor picks textColor over the paint's link color. The one-argument constructor
    * passes false, so its textColor of 0 is never drawn.
    */
   LinkSpan(int bgColor, int textColor, boolean useCustomColor, boolean underline)
   {
      this.bgColor = bgColor;
      this.textColor = textColor;
      this.useCustomColor = useCustomColor;
      this.underline = underline;
   }

   @Override
   public void updateDrawState(TextPaint ds)
   {
      if (useCustomColor)
      {
         ds.setColor(textColor);
      }
      else
      {
         ds.setColor(ds.linkColor);
      }
      if (selected)
      {
         ds.bgColor = bgColor;
      }
      else
      {
         // Resetting to 0 removes the highlight once deselected, because the paint may still carry
         // an earlier background.
         ds.bgColor = 0;
      }
      // Underline is only ever turned on here; when false, the paint's current underline setting
      // is left as is.
      if (underline)
      {
         ds.setUnderlineText(true);
      }
   }

   @Override
   public void setSelected(boolean select)
   {
      selected = select;
   }

   @Override
   public boolean isSelected()
   {
      return selected;
   }
}
