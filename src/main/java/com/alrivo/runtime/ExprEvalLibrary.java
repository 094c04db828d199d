/*
 * Subclasses supply row data by an int index, and doLike gives a null-tolerant pattern test.
 */
package com.alrivo.runtime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class ExprEvalLibrary {
  public abstract Object getRowData(int ds);

  public static boolean doLike(String javaString, Pattern likePattern) {
    if (javaString == null || likePattern == null)
      return false;
    Matcher m = likePattern.matcher(javaString);
    // matches() requires the whole string to fit, so the pattern "ab" fails on "abc".
    return m.matches();
  }
}
