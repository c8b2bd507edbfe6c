/*
 * Builds base64 encoded header words and decodes header values holding encoded words of the form
 * =?charset?B or Q?payload?= into plain strings. decode picks a path by regex: text holding a
 * well-formed word goes to decodeQnB, which walks each word and hands its payload to decodeB or
 * decodeQ; a filename* value goes to decodeXimian; a word ending in = instead of ?= is repaired
 * first. A word's charset is replaced by the default code page when unsupported or ignored, unless
 * the caller forces one. getPartHeader applies this to a javax.mail Part header.
 */
package oliva.mail;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

import javax.mail.Part;

import oliva.common.OlivaUtils;

public class Coder {

  /**
   * Base64 alphabet; a character's index is its 6-bit value, and any other character, the = pad
   * included, gives -1 from indexOf.
   */
  private static final String strBase64 =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
  /**
   * Matches one encoded word with the letter in either case; the greedy .* lets one match run from
   * the first word to the last ?=.
   */
  private static final String   patternQnB      = "=\\?[\\w-]+\\?[QBqb]\\?.*\\?=";
  /**
   * Matches text ending in an encoded word whose closing ?= lost its ?, such as =?UTF-8?B?QQ==.
   */
  private static final String   badPatternQnB   = "=\\?[\\w-]+\\?[QBqb]\\?.*[^\\?]=$";

  /**
   * Matches a filename* parameter with an optional section such as filename*0* and an optional
   * charset'' prefix before the value.
   */
  private static final String patternXimian = "^filename\\*(\\d+\\*)?=([\\w-]+'')?.*$";
  private String mDefaultCodePage = null;
  /**
   * Charset names that checkCodePageIgnore swaps for the alternative code page, compared without
   * regard to case.
   */
  private String[] mIgnoredCodePages = {"ascii","usascii","us-ascii","iso8859-1","iso-8859-1"};

  public Coder(String defaultCodePage) {
    mDefaultCodePage = defaultCodePage;
  }

  public synchronized void setDefaultCodePage(String defaultCodePage) {
    mDefaultCodePage = defaultCodePage;
  }

  public synchronized String getDefaultCodePage() {
    return mDefaultCodePage;
  }


  /**
   * Encodes the bytes of source in codePage three at a time into four alphabet characters, writing
   * = for each missing byte of the last group, and wraps the text as =?codePage?B?...?=; for
   * example Ma in us-ascii, bytes 0x4D 0x61, gives indices 19, 22, 4 and a pad, so
   * =?us-ascii?B?TWE=?=.
   */
  public static String encodeBASE64(String source, String codePage) throws
      Exception {
    byte[] srcBytes = source.getBytes(codePage);
    String resStr = "";
    byte b1, b2 = 0;
    byte b3 = 0;

    for (int i = 0; i < srcBytes.length; i = i + 3) {
      b1 = srcBytes[i];
      b2 = 0;
      b3 = 0;
      if (i + 1 < srcBytes.length) {
        b2 = srcBytes[i + 1];
      }
      if (i + 2 < srcBytes.length) {
        b3 = srcBytes[i + 2];
      }

      byte r1 = (byte) ( (b1 >> 2) & 63);
      // The masks keep only the wanted bits, so sign extension of bytes at or above 0x80 does not
      // reach the index.
      byte r2 = (byte) (((b1 << 4) & 48) | ((b2 >> 4) & 15));

      byte r3 = (byte) (((b2 << 2) & 60) | ((b3 >> 6) & 3));
      byte r4 = (byte) (b3 & 63);

      resStr += strBase64.charAt(r1);
      resStr += strBase64.charAt(r2);
      if (i + 1 < srcBytes.length) {
        resStr += strBase64.charAt(r3);
      }
      else {
        resStr += '=';
      }
      if (i + 2 < srcBytes.length) {
        resStr += strBase64.charAt(r4);
      }
      else {
        resStr += '=';
      }
    }

    resStr = "=?" + codePage + "?B?" + resStr + "?=";
    return resStr;
  }

  /**
   * A null source, or one that is empty once unfolded, gives an empty string; text matching none
   * of the three forms comes back unfolded but otherwise unchanged. A non-null codePage overrides
   * every word's own charset.
   */
  public String decode(String source, String codePage) throws Exception {
    if (source == null) {
      return "";
    }
    // A line break followed by spaces or tabs is removed together with that whitespace, so folded
    // pieces join with no space between them.
    source = source.replaceAll("[\\r\\n]+[\\s\\t]+", "");
    if (source.equals("")) {
      return "";
    }
    if (Pattern.matches("^.*"+patternQnB+".*$", source)) {
      return decodeQnB(source, codePage);
    }
    //ximian
    if (Pattern.matches(patternXimian, source)) {
      return this.decodeXimian(source);
    }
    //end ximian
    if (Pattern.matches("^.*"+badPatternQnB, source)) {
      // Turns the final = into ?=, e.g. =?UTF-8?B?QQ== becomes =?UTF-8?B?QQ=?=, which decodeB then
      // reads as A.
      source=source.replaceFirst("=$","?=");
      return decodeQnB(source, codePage);
    }
    return source;
  }

  /**
   * Builds ATT plus the hash of the whole string, then the extension after the last dot with each
   * %XX read as hex, e.g. %70%64%66 gives pdf; other text, such as a plain pdf, is kept.
   */
  private static String decodeXimian(String parts) throws Exception {
      String resStr="";
      int startIdx=parts.lastIndexOf(".")+1;
      // With no dot lastIndexOf gives -1, so startIdx is 0 and the name is ATT plus the hash with
      // no extension.
      if (startIdx==0) {
        resStr="ATT"+Integer.toString(parts.hashCode());
        return resStr;
      }
      String ext=parts.substring(startIdx);
      String[] st=ext.split("%");
      resStr="ATT"+Integer.toString(parts.hashCode());
      resStr+=".";
      // The text before the first %; each later piece starts with the two hex digits of its %XX.
      resStr+=st[0];
      for (int i=1;i<st.length;i++) {
        resStr+=(char)java.lang.Integer.valueOf(st[i].substring(0,2),16).intValue()+st[i].substring(2);
      }

    return resStr;
  }
  
  /**
   * Validates codePage with checkCodePage, so null or unsupported names become
   * alternativeCodePage, then swaps any name in mIgnoredCodePages for the alternative too; e.g.
   * US-ASCII with UTF-8 as alternative gives UTF-8.
   */
  public String checkCodePageIgnore(String codePage,String alternativeCodePage) {
    codePage=checkCodePage(codePage,alternativeCodePage);
    if (mIgnoredCodePages!=null) {
      for (int i=0;i<mIgnoredCodePages.length;i++) {
        if (codePage.equalsIgnoreCase(mIgnoredCodePages[i])) {
          codePage=alternativeCodePage;
          break;
        }
      }
    }
    return codePage;
  }

  /**
   * Walks source left to right, copying plain text and appending the decoded payload of each
   * encoded word; decode calls it only when the text holds at least one word.
   */
  private String decodeQnB(String source, String codePage) throws Exception {
    StringBuffer result=new StringBuffer();
    while (true) {
      // Copies the text before the next =? until source starts with a complete word; searching
      // from index 2 skips a leading =? that begins none, so the loop always moves forward.
      while (!Pattern.matches("^"+patternQnB+".*$",source)) {
        int idx=0;
        if (source.startsWith("=?")) {
          idx=2;
        }
        int foundidx=source.indexOf("=?",idx);
        result.append(source.substring(0,foundidx));
        source=source.substring(foundidx);
      }

      int i = 1;
      i=i+1;
      // The charset runs from index 2, just after =?, up to the next ?.
      int index = source.indexOf("?",i);
      String charsetName = source.substring(i, index);

      // With no forced codePage the word's charset is checked and falls back to mDefaultCodePage
      // when unsupported or listed as ignored.
      if (codePage == null) {
        charsetName=checkCodePageIgnore(charsetName,mDefaultCodePage);
      }
      else {
        charsetName=codePage;
      }
      i=index+1;
      index = source.indexOf("?",i);
      String BorQ = source.substring(i, index).toUpperCase();
      i=index + 1;
      // The payload ends at the first ?= after the encoding letter.
      index = source.indexOf("?=",i);
      String srcStr = source.substring(i, index);
      if (BorQ.equals("B")) {
        result.append(decodeB(srcStr, charsetName));
      }
      else if (BorQ.equals("Q")) {
        result.append(decodeQ(srcStr, charsetName));
      }
      i=index+2;
      source=source.substring(i);
      if (source.length()==0) {
        break;
      }
      // Text followed by another encoded word goes round again, to be appended before that word.
      if (Pattern.matches("^.*"+patternQnB+".*$",source)) {
        continue;
      }
      else {
        // Trailing text that holds no other encoded word is kept as it is and ends the loop.
        result.append(source);
        break;
      }
    }

    return result.toString();
  }

  /**
   * Each =XX pair becomes one byte and _ a space; other characters are copied unchanged. The bytes
   * are decoded together in charsetName, e.g. =C4=8D gives \u010d in UTF-8.
   */
  private static String decodeQ(String source, String charsetName) throws
      Exception {
    ByteArrayOutputStream resbytes = new ByteArrayOutputStream();
    int i;
    for (i = 0; i < source.length(); i++) {
      String hex = null;
      char c = source.charAt(i);
      if (c == '=') {
        hex = source.substring(i + 1, i + 3);
        resbytes.write(java.lang.Integer.valueOf(hex, 16).intValue());
        i = i + 2;
      }
      else {
        // Literal characters become bytes in the same charset, so they share one byte array with
        // the =XX bytes and are decoded together with them.
        resbytes.write(String.valueOf(c == '_' ? ' ' : c).getBytes(charsetName));
      }
    }
    return new String(resbytes.toByteArray(), charsetName);
  }

  private static String decodeB(String source, String charsetName) throws
      Exception {
    // Strips trailing pads and rebuilds them from the length mod 4: a remainder of 1 drops the
    // stray character, since six bits make no byte, 2 adds == and 3 adds =; e.g. QQ becomes QQ==.
    source = source.replaceFirst("=+$", "");
    int diff = source.length() - (int) Math.floor(source.length() / 4) * 4;
    if (diff == 1) {
      source = source.substring(0, source.length() - 1);
    }
    else if (diff == 2) {
      source += "==";
    }
    else if (diff == 3) {
      source += "=";
    }
    if (source.equals("")) {
      return "";
    }

    String resStr = "";

    // Each four characters give three bytes, less one per trailing =, and srcLen counts the
    // characters before the pads; for QQ== resLen is 1 and srcLen is 2.
    int resLen = source.length() / 4 * 3;
    int srcLen = source.length();
    if (source.charAt(source.length() - 1) == '=') {
      resLen--;
      srcLen--;
    }
    if (source.charAt(source.length() - 2) == '=') {
      resLen--;
      srcLen--;
    }

    byte[] resBytes = new byte[resLen];
    char[] srcBytes = new char[source.length()];
    source.getChars(0, source.length(), srcBytes, 0);
    int counter = 0;
    for (int i = 0; i < source.length(); i += 4) {

      byte r1 = (byte) strBase64.indexOf(srcBytes[i]);
      byte r2 = (byte) strBase64.indexOf(srcBytes[i + 1]);
      byte r3 = (byte) strBase64.indexOf(srcBytes[i + 2]);
      byte r4 = (byte) strBase64.indexOf(srcBytes[i + 3]);

      // Pad positions gave -1 from indexOf, which would set every bit, so they are zeroed before
      // shifting.
      if (i + 2 >= srcLen) {
        r3 = 0;
      }
      if (i + 3 >= srcLen) {
        r4 = 0;
      }

      resBytes[counter] = (byte) ( ( (r1 << 2) & 0xFC) | ( (r2 >> 4) & 0x03));
      counter++;
      // Bytes that the pads say do not exist are skipped; for QQ== only the first, (16<<2)|(16>>4)
      // = 65, A, is written.
      if (counter < resLen) {
        resBytes[counter] = (byte) ( ( (r2 << 4) & 0xF0) | ( (r3 >> 2) & 0x0F));
      }
      counter++;
      if (counter < resLen) {
        resBytes[counter] = (byte) ( ( (r3 << 6) & 0xC0) | (r4 & 0x3F));
      }
      counter++;
    }

    resStr = new String(resBytes, charsetName);
    return resStr;
  }

  /**
   * Returns alternativeCodePage for null or for a name the JVM cannot decode, tested by decoding a
   * single byte; otherwise codePage unchanged.
   */
  public static String checkCodePage(String codePage,String alternativeCodePage) {
    if (codePage==null) {
      codePage=alternativeCodePage;
    } else {
      try {
        byte[] dot={0x2e};
        new String(dot,0,1,codePage);
      } catch (UnsupportedEncodingException e) {
        codePage=alternativeCodePage;
      }
    }
    return codePage;
  }

  /**
   * Like checkCodePage, but null, empty or unsupported names give null, which decode treats as no
   * forced charset.
   */
  public static String checkForceCodePage(String codePage) {
    if (codePage==null || codePage.equals("")) {
      return null;
    }
    try {
      byte[] dot={0x2e};
      new String(dot,0,1,codePage);
    } catch (UnsupportedEncodingException e) {
      return null;
    }
    return codePage;
  }

  /**
   * Characters us-ascii cannot encode become replacement bytes, so the round trip equals source
   * only when all characters are ASCII; such text is returned as is, other text is base64 encoded
   * in UTF-8 when forceUnicode is set, else in codePage.
   */
  public static String encodeBASE64ifNeeded(String source,String codePage,boolean forceUnicode) throws Exception {
    byte[] asciiBytes=source.getBytes("us-ascii");
    String asciiSource=new String(asciiBytes,"us-ascii");
    String result=null;
    if (source.equals(asciiSource)) {
      result=source;
    } else {
      if (forceUnicode) {
        result=Coder.encodeBASE64(source,"UTF-8");
      } else {
        result=Coder.encodeBASE64(source,codePage);
      }
    }
    return result;
  }

  /**
   * Concatenates every value of the named header with no separator, each first re-read as bytes in
   * codePage or the default and then decoded. A missing header gives an empty string, and any
   * exception replaces the whole result with its text.
   */
  public String getPartHeader(Part part, String header,String codePage) throws Exception {

    String [] hdrs = part.getHeader(header);
    if (hdrs == null) {
      return "";
    }

    StringBuffer result=new StringBuffer();
    try {
      for (int i=0;i<hdrs.length;i++) {
        result.append(decode(OlivaUtils.getStringInternals(hdrs[i],(codePage==null?this.mDefaultCodePage:codePage)),codePage));
      }
    } catch(Exception e) {
      e.printStackTrace();
      result=new StringBuffer(e.toString());
    }
    return result.toString();
  }

}
