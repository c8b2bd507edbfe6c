/*
 * Static helpers for displaying mail and handling MIME data. They turn address lists into HTML,
 * rewrite mailto: prefixes, neutralise document-level HTML tags, normalise line breaks, and map
 * MIME types to file extensions and back through the shared mimeTypes table. parseMimeHeader
 * splits a header line into a name, a raw value and per-parameter properties, and getContentType
 * reduces a Part's content type to its bare lowercase form. getMessageBytes and
 * getMessageInputStream buffer a whole javax.mail message in memory, and getMessagesComparator
 * builds a comparator over MessageHeader objects for sorting message lists by one chosen field.
 */
package oliva.mail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.mail.Part;
import javax.mail.internet.InternetAddress;

public class MailUtils {
  
  /**
   * Private so that the class, which holds only static members, can't be instantiated.
   */
  private MailUtils() {}
  
  /**
   * Builds a comma-separated HTML rendering of an RFC 822 address list. Each address can be
   * wrapped in a link whose href starts with hyperLink. A null list gives an empty string. A list
   * the parser rejects comes back as plain text, with quotes and backticks removed and angle
   * brackets escaped.
   */
  public static String getHtmlAddressList(String addressList, String hyperLink) throws Exception {
    if (addressList == null) {
      return "";
    }
    InternetAddress[] ia = null;
    try {
      // Lenient parsing (strict = false) accepts lists that don't follow the RFC syntax exactly,
      // so the fallback below runs only when the parser throws.
      ia = InternetAddress.parse(addressList, false);
    } catch (Exception e) {
      return addressList.replaceAll("\"|'|`", "").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
    }
    if (ia == null) {
      return addressList;
    }
    String result = "";
    for (int i = 0; i < ia.length; i++) {
      String personal = ia[i].getPersonal();
      if (personal != null) {
        // The display name loses its quotes and backticks and has its angle brackets escaped
        // before it goes into both the visible text and the href.
        personal = personal.replaceAll("\"|'|`", "").replaceAll("<", "&lt;").replaceAll(">", "&gt;");
      } else {
        personal = "";
      }
      // The address itself is escaped in full by escapeHtml, and a null address becomes an empty
      // string.
      String address = escapeHtml(ia[i].getAddress());
      if (personal.length() == 0) {
        if (hyperLink != null) {
          result += "<a href=\"" + hyperLink + address + "\">" + address + "</a>, ";
        } else {
          result += address + ", ";
        }
      } else {
        if (hyperLink != null) {
          result += personal + " &lt;<a href=\"" + hyperLink + personal +
              " <" + address + ">\">" + address + "</a>&gt;, ";
        } else {
          result += personal + " &lt;" + address + "&gt;, ";
        }
      }
    }
    // Drops the trailing ", " left by the last entry; an empty parse result leaves result empty
    // and skips this step.
    if (result.length() > 2) {
      result = result.substring(0, result.length() - 2);
    }
    return result;
  }
  
  /**
   * Escapes the five HTML-significant characters plus the backtick; null yields an empty string.
   */
  private static String escapeHtml(String s) {
    if (s == null) {
      return "";
    }
    // The ampersand is replaced first so that the entities produced by the later replacements
    // aren't escaped again; doing it last would turn &lt; into &amp;lt;.
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;").replace("`", "&#96;");
  }
  
  /**
   * Matches the word mailto in any letter case followed by a colon, together with any whitespace
   * before, between and after, so the whole prefix is consumed.
   */
  private static final String _mailto =
      "[\\s\\t]*[Mm][Aa][Ii][Ll][Tt][Oo][\\s\\t]*:[\\s\\t]*";
  /**
   * Replaces every mailto: prefix matched by _mailto; for example, "href= MAILTO : a@b" with
   * replacement "x" becomes "href=xa@b". The replacement passes through String.replaceAll, so a $
   * or backslash in it is read as a group reference or an escape.
   */
  public static String replaceMailto(String source, String replacement) throws Exception {
    return source.replaceAll(_mailto, replacement);
  }
  
  /**
   * Each row is {standard type, x- prefixed variant, file extension}. getExtension matches either
   * of the first two columns and getMimeType matches the third. An extension can appear in several
   * rows (jpg, rtf, xwd, mime), and the earliest row wins, so "jpg" maps back to image/jpeg and
   * "rtf" to application/rtf.
   */
  public static final String[][] mimeTypes = {
    {"application/acad","application/x-acad","dwg"},
    {"application/andrew-inset","application/x-andrew-inset","ez"},
    {"application/bcpio","application/x-bcpio","bcpio"},
    {"application/cdlink","application/x-cdlink","vcd"},
    {"application/chess-pgn","application/x-chess-pgn","pgn"},
    {"application/clariscad","application/x-clariscad","ccad"},
    {"application/cpio","application/x-cpio","cpio"},
    {"application/csh","application/x-csh","csh"},
    {"application/director","application/x-director","dcr"},
    {"application/drafting","application/x-drafting","drw"},
    {"application/dsptype","application/x-dsptype","tsp"},
    {"application/dvi","application/x-dvi","dvi"},
    {"application/dxf","application/x-dxf","dxf"},
    {"application/freelance","application/x-freelance","pre"},
    {"application/futuresplash","application/x-futuresplash","spl"},
    {"application/gtar","application/x-gtar","gtar"},
    {"application/gzip","application/x-gzip","gz"},
    {"application/hdf","application/x-hdf","hdf"},
    {"application/i-deas","application/x-i-deas","unv"},
    {"application/ipix","application/x-ipix","ipx"},
    {"application/ipscript","application/x-ipscript","ips"},
    {"application/javascript","application/x-javascript","js"},
    {"application/koan","application/x-koan","skd"},
    {"application/latex","application/x-latex","latex"},
    {"application/lisp","application/x-lisp","lsp"},
    {"application/lotusscreencam","application/x-lotusscreencam","scm"},
    {"application/mac-binhex40","application/x-mac-binhex40","hqx"},
    {"application/mac-compactpro","application/x-mac-compactpro","cpt"},
    {"application/mspowerpoint","application/x-mspowerpoint","ppt"},
    {"application/msword","application/x-msword","doc"},
    {"application/netcdf","application/x-netcdf","cdf"},
    {"application/octet-stream","application/x-octet-stream","bin"},
    {"application/oda","application/x-oda","oda"},
    {"application/pdf","application/x-pdf","pdf"},
    {"application/postscript","application/x-postscript","ps"},
    {"application/pro_eng","application/x-pro_eng","prt"},
    {"application/rtf","application/x-rtf","rtf"},
    {"application/set","application/x-set","set"},
    {"application/sh","application/x-sh","sh"},
    {"application/shar","application/x-shar","shar"},
    {"application/shockwave-flash","application/x-shockwave-flash","swf"},
    {"application/sla","application/x-sla","stl"},
    {"application/smil","application/x-smil","smil"},
    {"application/solids","application/x-solids","sol"},
    {"application/step","application/x-step","step"},
    {"application/stuffit","application/x-stuffit","sit"},
    {"application/sv4crc","application/x-sv4crc","sv4crc"},
    {"application/sv4cpio","application/x-sv4cpio","sv4cpio"},
    {"application/tar","application/x-tar","tar"},
    {"application/tcl","application/x-tcl","tcl"},
    {"application/tex","application/x-tex","tex"},
    {"application/texinfo","application/x-texinfo","texinfo"},
    {"application/troff","application/x-troff","tr"},
    {"application/troff-man","application/x-troff-man","man"},
    {"application/troff-me","application/x-troff-me","me"},
    {"application/troff-ms","application/x-troff-ms","ms"},
    {"application/ustar","application/x-ustar","ustar"},
    {"application/vda","application/x-vda","vda"},
    {"application/vnd.mif","application/x-vnd.mif","mif"},
    {"application/vnd.vivo","application/x-vnd.vivo","vivo"},
    {"application/vnd.ms-excel","application/x-vnd.ms-excel","xls"},
    {"application/wais-source","application/x-wais-source","src"},
    {"application/zip","application/x-zip","zip"},
    {"audio/aiff","audio/x-aiff","aif"},
    {"audio/basic","audio/x-basic","au"},
    {"audio/midi","audio/x-midi","mid"},
    {"audio/pn-realaudio","audio/x-pn-realaudio","ram"},
    {"audio/pn-realaudio-plugin","audio/x-pn-realaudio-plugin","rpm"},
    {"audio/realaudio","audio/x-realaudio","ra"},
    {"audio/tsp-audio","audio/x-tsp-audio","tsi"},
    {"audio/wav","audio/x-wav","wav"},
    {"chemical/pdb","chemical/x-pdb","pdb"},
    {"image/cmu-raster","image/x-cmu-raster","ras"},
    {"image/gif","image/x-gif","gif"},
    {"image/ief","image/x-ief","ief"},
    {"image/jpeg","image/x-jpeg","jpg"},
    {"image/jpg","image/x-jpg","jpg"},
    {"image/png","image/x-png","png"},
    {"image/portable-anymap","image/x-portable-anymap","pnm"},
    {"image/portable-bitmap","image/x-portable-bitmap","pbm"},
    {"image/portable-graymap","image/x-portable-graymap","pgm"},
    {"image/portable-pixmap","image/x-portable-pixmap","ppm"},
    {"image/rgb","image/x-rgb","rgb"},
    {"image/tiff","image/x-tiff","tiff"},
    {"image/xwd","image/x-xwd","xwd"},
    {"image/xwindowdump","image/x-xwindowdump","xwd"},
    {"message/rfc822","message/x-rfc822","mime"},
    {"model/iges","model/x-iges","iges"},
    {"model/mesh","model/x-mesh","mesh"},
    {"model/vrml","model/x-vrml","vrml"},
    {"text/css","text/x-css","css"},
    {"text/html","text/x-html","html"},
    {"text/plain","text/x-plain","txt"},
    {"text/richtext","text/x-richtext","rtx"},
    {"text/rtf","text/x-rtf","rtf"},
    {"text/setext","text/x-setext","etx"},
    {"text/sgml","text/x-sgml","sgml"},
    {"text/xml","text/x-xml","xml"},
    {"text/tab-separated-values","text/x-tab-separated-values","tsv"},
    {"video/fli","video/x-fli","fli"},
    {"video/mpeg","video/x-mpeg","mpeg"},
    {"video/msvideo","video/x-msvideo","avi"},
    {"video/quicktime","video/x-quicktime","mov"},
    {"video/sgi-movie","video/x-sgi-movie","movie"},
    {"www/mime","www/x-mime","mime"},
    {"x-conference/cooltalk","x-conference/x-cooltalk","ice"},
  };
  
  /**
   * Looks up the lowercased type in both type columns of mimeTypes, so "IMAGE/X-PNG" gives "png"
   * and "image/jpg" gives "jpg". Parameters aren't stripped, so pass a bare type such as
   * getContentType returns; null gives null.
   */
  public static String getExtension(String mimeType) {
    if (mimeType == null) {
      return null;
    }
    mimeType = mimeType.toLowerCase();
    for (int i = 0; i < mimeTypes.length; i++) {
      if (mimeType.equals(mimeTypes[i][0]) || mimeType.equals(mimeTypes[i][1])) {
        return mimeTypes[i][2];
      }
    }
    // With no table match, the subtype serves as the extension. "application/x-foo" gives "foo"
    // (the text after the first "/x-"), "audio/ogg" gives "ogg", and a value without a slash comes
    // back lowercased but otherwise unchanged.
    int slashIdx = mimeType.indexOf("/x-");
    if (slashIdx != -1) {
      mimeType = mimeType.substring(slashIdx+3);
    } else {
      slashIdx = mimeType.indexOf("/");
      if (slashIdx != -1) {
        mimeType = mimeType.substring(slashIdx+1);
      }
    }
    return mimeType;
  }
  
  /**
   * Reverses getExtension: one leading dot is dropped and the rest lowercased, so ".PDF" and "pdf"
   * both give "application/pdf". Only the third column is compared, and the first-column type is
   * returned.
   */
  public static String getMimeType(String extension) {
    if (extension == null) {
      return null;
    }
    if (extension.startsWith(".")) {
      extension = extension.substring(1);
    }
    extension = extension.toLowerCase();
    for (int i = 0; i < mimeTypes.length; i++) {
      if (mimeTypes[i][2].equals(extension)) {
        return mimeTypes[i][0];
      }
    }
    // Returned for any extension not in the table; null input still gives null.
    return "binary/octet-stream";
  }

  /**
   * Rewrites document-level tags so that an HTML mail body can sit inside another page. html,
   * head, body and meta become x-html, x-head, x-body and x-meta, in any letter case and with
   * whitespace inside the brackets, and a style block becomes an HTML comment so its rules aren't
   * applied. Each opening pattern swallows trailing whitespace and inserts one space, so "<BODY
   * bgcolor=x>" becomes "<x-body bgcolor=x>" and "<body>" becomes "<x-body >".
   */
  public static String escapeHtmlTags(String doc) throws Exception {
    //<x-html>
    doc = doc.replaceAll(
      "<[\\s\\t\\n]*[Hh][Tt][Mm][Ll][\\s\\t\\n]*",
      "<x-html ");
    // Closing tags need their own patterns, because the opening patterns don't match "</html>":
    // the "/" isn't whitespace. The two replacements therefore never act on the same text.
    doc = doc.replaceAll(
      "<[\\s\\t\\n]*/[\\s\\t\\n]*[Hh][Tt][Mm][Ll][\\s\\t\\n]*>",
      "</x-html>");
    //<x-head>
    doc = doc.replaceAll(
      "<[\\s\\t\\n]*[Hh][Ee][Aa][Dd][\\s\\t\\n]*",
      "<x-head ");
    doc = doc.replaceAll(
      "<[\\s\\t\\n]*/[\\s\\t\\n]*[Hh][Ee][Aa][Dd][\\s\\t\\n]*>",
      "</x-head>");
    //<x-body>
    doc = doc.replaceAll(
      "<[\\s\\t\\n]*[Bb][Oo][Dd][Yy][\\s\\t\\n]*",
      "<x-body ");
    doc = doc.replaceAll(
      "<[\\s\\t\\n]*/[\\s\\t\\n]*[Bb][Oo][Dd][Yy][\\s\\t\\n]*>",
      "</x-body>");
    //<x-meta>
    doc = doc.replaceAll(
      "<[\\s\\t\\n]*[Mm][Ee][Tt][Aa][\\s\\t\\n]*",
      "<x-meta ");
    doc = doc.replaceAll(
      "<[\\s\\t\\n]*/[\\s\\t\\n]*[Mm][Ee][Tt][Aa][\\s\\t\\n]*>",
      "</x-meta>");
    //<x-style>
    doc = doc.replaceAll(
      "<[\\s\\t\\n]*[Ss][Tt][Yy][Ll][Ee][\\s\\t\\n]*",
      "<!-- x-style ");
    // Together with the opening rewrite, "<style type=text/css>p{}</style>" becomes "<!-- x-style
    // type=text/css>p{}</x-style -->", which leaves the stylesheet text inside a comment.
    doc = doc.replaceAll(
      "<[\\s\\t\\n]*/[\\s\\t\\n]*[Ss][Tt][Yy][Ll][Ee][\\s\\t\\n]*>",
      "</x-style -->");
    return doc;
  }
  
  /**
   * Replaces each line break with replacement, trying CR LF first so that the pair counts as one
   * break: "a\r\nb\rc" with "<br>" gives "a<br>b<br>c". The replacement is a regex replacement
   * string, so $ and backslash are special in it.
   */
  public static String replaceODOA(String source, String replacement) {
    return source.replaceAll("(\\x0D\\x0A)|\\x0D|\\x0A", replacement);
  }

  /**
   * Splits a line such as Content-Type: text/plain; charset="utf-8"; format=flowed into a Header.
   * Its name is content-type, its value is everything after the colon, trimmed, and its properties
   * hold content-type=text/plain, charset=utf-8 and format=flowed. A null or empty line gives
   * null.
   */
  public static Header parseMimeHeader(String hdr, String headerLine) {
    if (headerLine == null || headerLine.equals("")) {
      return null;
    }
    Header clHeader = new Header();
    int colonIdx = headerLine.indexOf(':');
    if (colonIdx == -1) {
      // Without a colon, the name comes from hdr (trimmed and lowercased) or is "unknown". Because
      // colonIdx is -1, the whole line then becomes the value and is tokenised.
      if (hdr != null) clHeader.name = hdr.trim().toLowerCase();
      else clHeader.name = "unknown";
    } else {
      clHeader.name = headerLine.substring(0, colonIdx).trim().toLowerCase();
    }
    clHeader.value = headerLine.substring(colonIdx+1).trim();
    Properties props = new Properties();
    // Seeds the header's own key with the full value. The first bare token below overwrites it, so
    // the key keeps the full value only when every token has an equals sign.
    props.put(clHeader.name, clHeader.value);
    boolean basicValueSet = false;
    // Splits on every semicolon. A token without "=" is either the basic value (the first such
    // token) or a flag stored under its own lowercased text, so "Content-Disposition: attachment;
    // inline" gives content-disposition=attachment and inline=inline. Blank tokens are skipped.
    StringTokenizer st = new StringTokenizer(headerLine.substring(colonIdx+1), ";");
    while (st.hasMoreTokens()) {
      String avp = st.nextToken().trim();
      int equalIdx = avp.indexOf('=');
      if (equalIdx == -1) {
        if (!avp.equals("")) {
          if (!basicValueSet) {
            props.put(clHeader.name, avp);
            basicValueSet = true;
          } else {
            props.put(avp.toLowerCase(), avp.toLowerCase());
          }
        }
      } else {
        // Attribute names are lowercased but values keep their case; a repeated attribute keeps
        // its last value.
        String attr = avp.substring(0, equalIdx).trim().toLowerCase();
        String val = avp.substring(equalIdx+1).trim();
        // Removes one leading and one trailing double quote where present; inner quotes stay.
        val = val.replaceFirst("^\"", "").replaceFirst("\"$", "");
        props.put(attr, val);        
      }
    }
    clHeader.setProperties(props);
    return clHeader;
  }  
  
  public static byte[] getMessageBytes(javax.mail.Message message) throws Exception {
    // getSize() is -1 for a message whose size isn't known, such as one being composed
    ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(message.getSize(), 0));
    // writeTo serialises the message, headers and body, in RFC 822 form into the buffer, so the
    // whole message is held in memory.
    message.writeTo(baos);
    baos.flush();
    baos.close();
    return baos.toByteArray();
  }
  
  /**
   * Wraps a complete in-memory copy, so reading the returned stream doesn't touch the message
   * again.
   */
  public static InputStream getMessageInputStream(javax.mail.Message message) throws Exception {
    return new ByteArrayInputStream(getMessageBytes(message));
  }
  
  /**
   * Drops any parameters after the first semicolon, then trims and lowercases: "Text/HTML;
   * charset=UTF-8" gives "text/html".
   */
  public static synchronized String getContentType(Part part) throws Exception {
    String contentType = part.getContentType();
    int endIdx = contentType.indexOf(';');
    if (endIdx != -1) {
      contentType = contentType.substring(0, endIdx);
    }
    contentType = contentType.trim().toLowerCase();
    return contentType;
  }
  
  // sort order
  //   0   by msg no asc
  //   1   by msg no desc
  //   2   by from asc
  //   3   by from desc
  //   4   by to asc
  //   5   by to desc
  //   6   by cc asc
  //   7   by cc desc
  //   8   by subject asc
  //   9   by subject desc
  //  10   by date asc
  //  11   by date desc
  //  14   by msgSize asc
  //  15   by msgSize desc
  public static Comparator getMessagesComparator(final int sort) {
    // Casts both arguments to MessageHeader, so the sorted list may hold only MessageHeader
    // objects or subclasses such as Message. Descending orders negate the ascending result, and
    // string fields compare ignoring case.
    return new Comparator() {
      public int compare(Object left, Object right) {
        MessageHeader o1 = (MessageHeader) left;
        MessageHeader o2 = (MessageHeader) right;
        try {
          switch (sort) {
            case List.SORT_NO_ASC:
              return o1.msgNo - o2.msgNo;
            case List.SORT_NO_DESC:
              return -(o1.msgNo - o2.msgNo);
            case List.SORT_ADDR_FROM_ASC:
              return o1.From.compareToIgnoreCase(o2.From);
            case List.SORT_ADDR_FROM_DESC:
              return -o1.From.compareToIgnoreCase(o2.From);
            case List.SORT_ADDR_TO_ASC:
              return o1.To.compareToIgnoreCase(o2.To);
            case List.SORT_ADDR_TO_DESC:
              return -o1.To.compareToIgnoreCase(o2.To);
            case List.SORT_ADDR_CC_ASC:
              return o1.Cc.compareToIgnoreCase(o2.Cc);
            case List.SORT_ADDR_CC_DESC:
              return -o1.Cc.compareToIgnoreCase(o2.Cc);
            case List.SORT_SUBJECT_ASC:
              return o1.Subject.compareToIgnoreCase(o2.Subject);
            case List.SORT_SUBJECT_DESC:
              return -o1.Subject.compareToIgnoreCase(o2.Subject);
            case List.SORT_DATE_SENT_ASC:
              return o1.sentDate.compareTo(o2.sentDate);
            case List.SORT_DATE_SENT_DESC:
              return -o1.sentDate.compareTo(o2.sentDate);
            case List.SORT_SIZE_ASC:
              return o1.msgSize - o2.msgSize;
            case List.SORT_SIZE_DESC:
              return -(o1.msgSize - o2.msgSize);
          }
        } catch (Exception e) {
          // Any failure, such as a NullPointerException when sentDate or a string field is null,
          // is printed, and the pair is treated as equal.
          e.printStackTrace();
        }
        // Also reached for a sort code that matches no case, in which case every pair compares
        // equal and a stable sort leaves the order unchanged.
        return 0;
      }
    };
  }
  
}
