/*
 * Accepts an edit only when the resulting whole number lies within the constructor's bounds.
 */
package com.zenretia.garfieldstickertap.util;

import android.text.InputFilter;
import android.text.Spanned;

public class RangeInputFilter implements InputFilter {
  private int minValue, maxValue;
   
  public RangeInputFilter(String min, String max) {
    this.minValue = Integer.parseInt(min);
    this.maxValue = Integer.parseInt(max);
  }
  
  private boolean isInRange(int a, int b, int c) {
      // Inclusive and order-free: bounds 10 and 1 accept 5 just as bounds 1 and 10 do.
      return b > a ? c >= a && c <= b : c >= b && c <= a;
  }
  
  @Override
  public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
      
      // Rebuilds the text as it would read after the edit; returning null keeps the edit and ""
      // drops it. For example, "12" plus "3" gives 123, which is rejected for 1–100. An empty or
      // non-numeric result fails to parse and is rejected.
      try {
          // Remove the string out of destination that is to be replaced
          String newVal = dest.toString().substring(0, dstart) + dest.toString().substring(dend, dest.toString().length());
          // Add the new string in
          newVal = newVal.substring(0, dstart) + source.toString() + newVal.substring(dstart, newVal.length());
          int input = Integer.parseInt(newVal);
          if (isInRange(minValue, maxValue, input))
              return null;
      } catch (NumberFormatException nfe) { }        
      return "";
  }
}
