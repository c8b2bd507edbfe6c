/*
 * Static string helpers: lenient boolean parsing, null-to-empty conversion, re-decoding a string's
 * chars as raw bytes, locale-aware date formatting and a readable byte-size label.
 */
package oliva.common;

import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OlivaUtils {

  private OlivaUtils() {
  }

  public static boolean parseBoolean(String boolString,boolean defaultValue) {
    boolean result=defaultValue;
    // Only "true" or "false", in any case, change the result; null, empty or other text returns
    // defaultValue.
    if (boolString==null) boolString="";
    if (boolString.equalsIgnoreCase("true")) result=true;
    if (boolString.equalsIgnoreCase("false")) result=false;
    return result;
  }


  public static String nvl(String value) {
    if (value==null) return "";
    return value;
  }

  public static String getStringInternals(String str, String codePage) throws Exception {
    char[] cHdr = str.toCharArray();
    byte bHdr[] = new byte[cHdr.length];
    // Each char keeps only its low 8 bits, so a string whose chars carry raw bytes 0-255 becomes
    // those bytes again before decoding in codePage; higher chars lose their top bits.
    for (int i = 0; i < cHdr.length; i++) {
      bHdr[i] = (byte) cHdr[i];
    }
    return new String(bHdr, codePage);
  }

  public static String getDateString(Date date,String lang,String format) {
    if (date==null) return "";
    if (format==null) {
      format="EEE, MMM d, yyyy hh:mm aaa";
    }
    // lang is taken as the language code of the Locale, which sets day and month names.
    Locale locale=new Locale(lang);
    SimpleDateFormat sdf=new SimpleDateFormat(format,locale);
    StringBuffer sb=new StringBuffer();
    sdf.format(date,sb,new FieldPosition(0));
    return sb.toString();
  }

  public static String getSizeString(long size) {
    String resStr = "";
    double dsize = size;
    long lsize = 0;
    String unit = "b";
    if (size < 1024) {
      return String.valueOf(size) + " "+ unit;
    }
    if (size < 1024 * 1024) {
      dsize = dsize / 1024;
      unit = "Kb";
    }
    else if (size < 1024 * 1024 * 1024) {
      dsize = dsize / 1024d / 1024d;
      unit = "Mb";
    }
    else if (size < 1024L * 1024 * 1024 * 1024) {
      dsize = dsize / 1024d / 1024d / 1024d;
      unit = "Gb";
    }
    else if (size < 1024L * 1024 * 1024 * 1024 * 1024) {
      dsize = dsize / 1024d / 1024d / 1024d / 1024d;
      unit = "Tb";
    }
    else {
      // Sizes of 1024^5 bytes and above fall through to the raw count with unit b.
      return String.valueOf(size)+" "+unit;
    }
    // One decimal is kept by truncating, not rounding: 1536 bytes gives 15 tenths, so 1.5 Kb, and
    // 1100 bytes gives 1.074 Kb, 10 tenths, so 1.0 Kb.
    lsize = (long) (dsize * 10);
    dsize = lsize;
    dsize = dsize / 10;
    resStr = String.valueOf(dsize) + " " + unit;
    return resStr;
  }


}
