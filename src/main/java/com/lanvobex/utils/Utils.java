package com.lanvobex.utils;

import common.NumUtils;
import common.TextDefaults;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;

public final class Utils {

  private Utils() {}

  public static void appendDurationMs(StringBuilder sb, int ms, boolean emptyIfZero) {
    // Rounds to the nearest second before formatting, so 1499 ms gives 1 s and 1500 ms gives 2 s.
    ms = (ms + 500/*round*/)/1000;
    appendTime(sb, ms, emptyIfZero);
  }

  /**
   * Formats as m:ss below one hour and h:mm:ss from one hour up, e.g. 75 gives "1:15" and 3725
   * gives "1:02:05". A negative value always gives NO_DURATION, and zero does only when dashIfZero
   * is set.
   */
  public static void appendTime(StringBuilder sb, int totalSeconds, boolean dashIfZero) {
    if(totalSeconds < 0 || totalSeconds == 0 && dashIfZero) {
      sb.append(TextDefaults.NO_DURATION);
      return;
    }

    int s = totalSeconds%60;

    // Minutes are not zero-padded in this branch, so 59:59 is the widest short form.
    if(totalSeconds < 3600) {
      sb.append(totalSeconds/60);
      sb.append(':');
    } else {
      int h = totalSeconds/3600;
      int m = (totalSeconds/60)%60;
      sb.append(h);
      sb.append(':');
      if(m < 10) {
        sb.append('0');
      }
      sb.append(m);
      sb.append(':');
    }
    if(s < 10) {
      sb.append('0');
    }
    sb.append(s);
  }

  /** Returns 0 for NaN or infinite values
    */
  public static float finiteOrZero(float v) {
    // Positive and negative infinity both exceed Float.MAX_VALUE once made positive, so both
    // become 0.
    if(!(Math.abs(v) <= Float.MAX_VALUE)) { // NaN, Infinity, - Infinity
      v = 0;
    }
    return v;
  }

  /**
   * Maps v onto two linear segments through (min, 0), (breakPointV, breakPointY) and (max, 1). For
   * example, with min 0, max 10, break 5 and Y 0.8, v = 2.5 gives 0.4 and v = 7.5 gives 0.9. The
   * result is not clamped, and max must differ from min.
   */
  public static double remapPiecewise(double v, double min, double max, double breakPointV, double breakPointY) {
    double res;
    if(breakPointV >= max || breakPointV <= min || breakPointY == 0) { // This curve is no different from a flat line, so just use it
      res = (v - min)/(max - min);
    } else if(v >= breakPointV) {
      // y = y1 + (x - x1) * (y2 - y1) / (x2 - x1);
      // - решение для нашего случая по двум точкам (v, y(v)), (breakPointV, breakPointY), (max, 1)
      res = breakPointY + (1.0 - breakPointY) * ((v - breakPointV) / (max - breakPointV));
    } else {
      res = breakPointY * ((v - min) / (breakPointV - min));
    }
    return res;
  }

  /** Inversed remapPiecewise */
  public static double remapPiecewiseInverse(double y, double min, double max, double breakPointV, double breakPointY) {
    double v;
    if(breakPointV >= max || breakPointV <= min || breakPointY == 0) { // This curve is no different from a flat line, so just use it
      v = y*(max - min) + min;
    } else if(y >= breakPointY) {
      v = (max - breakPointV) * ((y - breakPointY) / (1. - breakPointY))+ breakPointV;
    } else {
      v = (breakPointV - min) * (y / breakPointY) + min;
    }
    return v;
  }

  public static float remapPiecewiseFloat(float v, float min, float max, float breakPointV, float breakPointY) {
    float res;
    if(breakPointV >= max || breakPointV <= min || breakPointY == 0) { // This curve is no different from a flat line, so just use it
      res = (v - min)/(max - min);
    } else if(v >= breakPointV) {
      // y = y1 + (x - x1) * (y2 - y1) / (x2 - x1);
      // - решение для нашего случая по двум точкам (v, y(v)), (breakPointV, breakPointY), (max, 1)
      res = NumUtils.diffMulAdd(1.f, breakPointY, (v - breakPointV) / (max - breakPointV), breakPointY);
    } else {
      res = breakPointY * ((v - min) / (breakPointV - min));
    }
    return res;
  }

  /** CIELAB companding function f(t) */
  public static double labTransform(double t) {
    // The cube root is replaced by a straight line below the CIELAB threshold, where its slope
    // grows without bound near 0.
    if(t > 0.008856)
      return Math.pow(t, 1./3.);
    else
      return (t*903.3 + 16.)/116.;
  }

  /**
   * The magnitude is clamped to 0..1 and the sign kept, so dy = -0.25 with height 400 and k = 1
   * gives -sqrt(100) = -10.
   */
  public static double signedSqrtScale(double dy, double viewportHeight, double k) {
    double signum = Math.signum(dy);
    dy = Math.max(0, Math.min(1, Math.abs(dy)));
    return Math.sqrt(viewportHeight*dy)*k*signum;
  }

  public static int lerpRounded(float y, int vMin, int vMax) {
    return Math.round((vMax - vMin) *y) + vMin;
  }

  public static float lerp(float t, float min, float max) {
    return NumUtils.diffMulAdd(max, min, t, min);
  }

  /** The int between from (t 0) and to (t 1), rounded. */
  public static int lerp(int from, int to, float t) {
    return lerpRounded(t, from, to);
  }

  public static float interpolate(float t, float min, float max) {
    return NumUtils.diffMulAdd(max, min, t, min);
  }

  public static double inverseLerp(double v, double vMin, double vMax) {
    return (v - vMin)/(vMax - vMin);
  }

  public static float inverseLerpFloat(float v, float vMin, float vMax) {
    return (v - vMin)/(vMax - vMin);
  }

  public static double lerpDouble(double t, double vMin, double vMax) {
    return (vMax - vMin) * t + vMin;
  }

  /**
   * Matches the text after the last dot against the entries and returns the index of the first
   * match, or -1. Uppercase ASCII in s is folded, but the entries are compared as given, so only
   * lowercase entries can match. For example, "a.MP3" with {"flac", "mp3"} gives 1.
   */
  public static int indexOfSuffixMatch(final String s, final String[] suffixStrings) {
    if(s == null || s.length() == 0) {
      return -1;
    }
    final int len = s.length();
    int sufPos =  s.lastIndexOf('.');
    if(sufPos == -1 || sufPos == len - 1) {
      return -1;
    }
    sufPos++; // Skip the dot

    // TODO reduce search space to --> suffixes of the same length

    final int count = suffixStrings.length;
    for(int n = 0; n < count; n++) {
      final String suffix = suffixStrings[n];
      if(suffix == null) {
        continue;
      }
      final int suffixLen = suffix.length();
      // This length check also keeps charAt inside s in the loop below.
      if(sufPos + suffixLen != len) {
        continue;
      }
      boolean same = true;
      for(int i = 0; i < suffixLen; i++) {
        char sc = suffix.charAt(i);
        char tc = s.charAt(sufPos + i);
        if('A' <= tc && tc <= 'Z') {
          // Adding 32 maps 'A'..'Z' to 'a'..'z'; other characters are compared unchanged.
          tc = (char) (tc + 32);
        }
        if(tc != sc) {
          same = false;
          break;
        }
      }
      if(same) {
        return n;
      }
    }
    return -1;
  }

  /**
   * Decodes only numeric entities such as "&#65;" and "&#x41;". Named entities like "&amp;" are
   * copied as text. Output is never longer than input, so an output buffer of input length is
   * enough.
   */
  public static String decodeHtmlEntities(String s) {
    int endPos = s.indexOf('&');
    if(endPos == -1) {
      return s;
    }
    final char[] inChars = s.toCharArray();
    final char[] outChars = new char[inChars.length];
    // Text before the first '&' cannot hold an entity and is copied unchanged.
    System.arraycopy(inChars, 0, outChars, 0, endPos);
    int outPos = endPos;

    int pos = endPos;
    final int len = inChars.length;
    while(pos < len) {
      char c = inChars[pos];
      if(c != '&') {
        pos++;
        outChars[outPos++] = c;
        continue;
      }
      // Start of entity
      boolean standardEntity = true;
      boolean numericEntity = true;

      int testPos = pos + 1;
      if(testPos < len && inChars[testPos] == '#') {
        testPos++;
      } else {
        // Need to check alpha numerless
        numericEntity = false;
      }
      boolean hex = false;
      if(testPos < inChars.length) {
        char nbC = inChars[testPos];
        if(nbC == 'x' || nbC == 'X') { // TODO optimize allowed <..&#..;>
          hex = true;
          testPos++;
        }
      }

      while(testPos < inChars.length) {
        final char theC = inChars[testPos];
        final boolean isDigit = Character.isDigit(theC);
        // A numeric entity stops at the first non-digit, or non-hex digit in hex form; any entity
        // stops at a character that is neither a letter nor a digit.
        if(numericEntity && (!hex && !isDigit || hex && !isDigit && !(theC >= 'a' && theC <= 'f')&& !(theC >= 'A' && theC <= 'F'))
            || !isDigit && !Character.isLetter(theC)) {
          break;
        }

        testPos++;
      }

      // Only a run terminated by ';' is decoded.
      if(testPos < inChars.length && inChars[testPos] == ';') {
        // Hurray!

        boolean parsed = false;

        int sPos = pos + 2;
        if(sPos < len && s.charAt(pos + 1) == '#') {
          long codePoint = 0;
          // An empty or oversized digit run throws NumberFormatException and is left as text.
          try {
            char c1 = s.charAt(sPos);
            if(hex) {
              String encoded = new String(inChars, pos + 3, testPos - pos - 3);
              codePoint = Long.parseLong(encoded, 16);
            } else if(Character.isDigit(c1)) {
              String encoded = new String(inChars, sPos, testPos - pos - 2);
              codePoint = Long.parseLong(encoded);
            }
            // Zero and values outside the 16-bit char range are not decoded, so "&#0;" stays as
            // written.
            if(codePoint > 0 && codePoint < 0x10000) {
              outChars[outPos++] = (char) codePoint;
              parsed = true;
            }
          } catch(NumberFormatException ignored) {
            // Ignore, assume it isn't
          }
        }
        if(!parsed) {
          standardEntity = false;
        }

        // Stepping past ';' makes an undecoded entity be copied with its ';'.
        if(testPos < inChars.length && inChars[testPos] == ';') {
          testPos++;
        }

      } else {
        standardEntity = false;
      }
      if(!standardEntity) {
        // Copy the unparsed entity text as is
        int len2 = testPos - pos;
        // An unterminated run is copied up to where scanning stopped, and the next loop pass
        // starts at that character.
        System.arraycopy(inChars, pos, outChars, outPos, len2);
        outPos += len2;
      }
      pos = testPos;
    }

    return new String(outChars, 0, outPos);
  }

  public static String formatSecondsTenths(int ms) {
    // Zero and negative values give "-".
    if (ms <= 0) return "-";
    int seconds = ms/1000, secondsTenths = ms%1000;
    // Tenths are truncated and a zero tenth is dropped, so 1050 gives "1" and 1250 gives "1.2".
    if(secondsTenths < 100) {
      return String.valueOf(seconds);
    }
    StringBuilder buf = new StringBuilder();
    buf.append(seconds);
    buf.append('.');
    buf.append(secondsTenths/100);
    return buf.toString();
  }

  public static String formatPercent(float k01) {
    // Adding .5 before the cast rounds half up for non-negative input, so 0.125 gives "13".
    return Integer.toString((int) (k01*100f + .5f));
  }

  public static float clampFloat(float v, float min, float max) {
    if(v < min) {
      return min;
    } else if(v > max) {
      return max;
    }
    return v;
  }

  public static int clampInt(int v, int min, int max) {
    // With min > max, this returns min.
    if(v <= min) {
      return min;
    } else if(v >= max) {
      return max;
    }
    return v;
  }

  /**
   * A close failure is logged and not rethrown, and null is ignored.
   */
  public static void closeQuietly(final Closeable closeable) {
    if(closeable != null) {
      try {
        closeable.close();
      } catch(IOException e) {
        Log.e("Utils", "", e);
      }
    }
  }
}
