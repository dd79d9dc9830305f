/*
 * Two-method contract for setting and reading a selected state.
 */
package com.mellador.common.utils;

/**
 * A span or view that can be drawn as selected.
 */
public interface Selectable
{
   void setSelected(boolean select);

   boolean isSelected();
}
