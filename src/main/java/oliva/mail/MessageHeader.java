/*
 * Plain holder for a message's summary fields, where empty strings, -1 and null mean not set.
 * isHighlyImportant compares the trimmed importance text with IMP_HIGH ignoring case, so " high "
 * counts.
 */
package oliva.mail;

import java.util.Date;
import java.util.Enumeration;

import oliva.common.OlivaUtils;

public class MessageHeader {
  public String From = "";
  public String To = "";
  public String Cc = "";
  public String Bcc = "";
  public String Subject = "";
  public Date sentDate = null;
  public int pgNo = -1;
  public int msgNo = -1;
  public int msgCount = -1;
  public int msgSize = -1;
  public String cp = null;
  public String MessageID = "";
  public String UID = "";
  public boolean hasAtt = false;
  public Enumeration headers = null;
  public String importance = null;
  public static final String IMP_LOW = "Low";
  public static final String IMP_NORMAL = "Normal";
  public static final String IMP_HIGH = "High";
  public boolean isHighlyImportant() {
    return OlivaUtils.nvl(importance).trim().equalsIgnoreCase(IMP_HIGH);
  }
}
