/*
 * Public fields describing a message listing: the messages, total count, page count, page number
 * and size, the sort code in use, available folder names and the current folder, which starts as
 * INBOX. The SORT_ constants give ascending and descending codes for each field, from 0 to 15.
 */
package oliva.mail;

import java.util.Vector;

public class List {
  public Vector messages=null;
  public int msgCount=0;
  public int pgCount=0;
  public int pgNo=0;
  public int pgSize=0;
  public int sorted=0;
  public String[] folders=null;
  public String folder="INBOX";
  public static final int SORT_NONE=0;
  /**
   * SORT_NONE and SORT_NO_ASC share the value 0, so a sorted value of 0 stands for both.
   */
  public static final int SORT_NO_ASC=0;
  public static final int SORT_NO_DESC=1;
  public static final int SORT_ADDR_FROM_ASC=2;
  public static final int SORT_ADDR_FROM_DESC=3;
  public static final int SORT_ADDR_TO_ASC=4;
  public static final int SORT_ADDR_TO_DESC=5;
  public static final int SORT_ADDR_CC_ASC=6;
  public static final int SORT_ADDR_CC_DESC=7;
  public static final int SORT_SUBJECT_ASC=8;
  public static final int SORT_SUBJECT_DESC=9;
  public static final int SORT_DATE_SENT_ASC = 10;
  public static final int SORT_DATE_SENT_DESC = 11;
  public static final int SORT_DATE_RECEIVE_ASC = 12;
  public static final int SORT_DATE_RECEIVE_DESC = 13;
  public static final int SORT_SIZE_ASC=14;
  public static final int SORT_SIZE_DESC=15;
}
