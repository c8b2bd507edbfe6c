/*
 * Describes one part of a message: its number, whether it belongs to an alternative group, a type
 * code from the T_ constants, its content type, charset, file name and content ID. The
 * constructors differ only in how many of these they set, and the rest keep null or -1. isMimeType
 * tests the content type against an exact or trailing-wildcard pattern, and getCidPattern builds a
 * regex that finds a cid: reference to this part in text.
 */
package oliva.mail;

public class MessagePart {
  public int partNo = -1;
  public boolean alternative = false;
  public String contentType = null;
  public String charset = null;
  public String fileName = null;
  public String cid = null;
  public int type = -1;
  
  public static final int T_EMPTY = 0;
  public static final int T_TEXT = 1;
  public static final int T_BINARY = 2;
  public static final int T_RFC822 = 3;
  
  public MessagePart() {
  }

  public MessagePart(int partNo,
                     boolean alternative,
                     int type,
                     String contentType,
                     String charset) {
    this.partNo = partNo;
    this.alternative = alternative;
    this.type = type;
    this.contentType = contentType;
    this.charset = charset;
  }
  
  public MessagePart(int partNo,
                     boolean alternative,
                     int type,
                     String contentType,
                     String charset,
                     String fileName) {
    this.partNo = partNo;
    this.alternative = alternative;
    this.type = type;
    this.contentType = contentType;
    this.fileName = fileName;
    this.charset = charset;
  }
  
  public MessagePart(int partNo,
                     boolean alternative,
                     int type,
                     String contentType,
                     String charset,
                     String fileName,
                     String cid) {
    this.partNo = partNo;
    this.alternative = alternative;
    this.type = type;
    this.contentType = contentType;
    this.fileName = fileName;
    this.cid = cid;
    this.charset = charset;
  }
  
  public boolean isMimeType(String mimeType) {
    if (mimeType == null) {
      if (contentType == null) {
        return true;
      } else {
        return false;
      }
    }
    if (contentType == null) {
      return false;
    }
    String source = contentType.toLowerCase();
    String pattern = mimeType.toLowerCase();
    int asterikIdx = pattern.indexOf('*');
    int lastIdx = pattern.length()-1;
    if (asterikIdx != -1 && asterikIdx == lastIdx) {
      if (source.startsWith(pattern.substring(0, lastIdx))) {
        return true;
      } else {
        return false;
      }
    } else {
      if (source.equals(pattern)) {
        return true;
      } else {
        return false;
      }
    }
  }
  
  public String getCidPattern() {
    if (cid == null) {
      return null;
    }
    // Escapes regex metacharacters in the cid, then makes each < and > optional and repeatable.
    // Cid "<a.b>" yields [Cc][Ii][Dd][\s\t\n]*:[\s\t\n]*<*a\.b>*, which matches both "cid:a.b" and
    // "CID: <a.b>".
    return "[Cc][Ii][Dd][\\s\\t\\n]*:[\\s\\t\\n]*" +
      cid.replaceAll("([\\\\$^.|?*+()\\[\\]{}])", "\\\\$1").replaceAll("<", "<*").replaceAll(">", ">*").trim();
  }
}
