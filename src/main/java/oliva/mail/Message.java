/*
 * Extends a message's header fields with the decoded parts of its body, kept in three lazily
 * created lists: part descriptors (messageParts), content-ID parts (cids) and part content
 * (messagePartsContent). The put methods append an element and return its position. The typed
 * getters use that position to fetch content as a nested Message, a String or a raw javax.mail
 * Part stream, so the caller must know which kind was stored at each index.
 */
package oliva.mail;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.Vector;

import javax.mail.Part;

public class Message extends MessageHeader {
  public int prev = -1;
  public int next = -1;
  
  public Vector cids = null;
  
  public Vector messageParts = null;
  
  public Vector messagePartsContent = null;
  
  /**
   * Initial capacity of each lazily created Vector.
   */
  private final int mMsgPartSize = 10;

  /**
   * Accepts any object. The getters below cast it back, so what is stored here decides which
   * getter works for that index.
   */
  public int putMessagePartContent(Object part) {
    if (messagePartsContent == null) {
      messagePartsContent = new Vector(mMsgPartSize);
    }
    messagePartsContent.add(part);
    // the index of the element just added, also when an equal one is stored already
    return messagePartsContent.size() - 1;
  }

  public int putMessagePart(MessagePart part) {
    if (messageParts == null) {
      messageParts = new Vector(mMsgPartSize);
    }
    messageParts.add(part);
    // indexOf finds the first equal element. MessagePart doesn't override equals, so this is the
    // new position unless the same object was added before.
    return messageParts.indexOf(part);
  }
  
  public int putCid(MessagePart cidPart) {
    if (cids == null) {
      cids = new Vector(mMsgPartSize);
    }
    cids.add(cidPart);
    return cids.indexOf(cidPart);
  }
  
  public Message getRfc822Part(int partno) throws Exception {
    // A bad index throws, a different stored type gives ClassCastException, and a message with no
    // content yet gives NullPointerException, since only putMessagePartContent creates the Vector.
    return (Message) messagePartsContent.get(partno);
  }
  
  public String getTextPart(int partno) throws Exception {
    return (String) messagePartsContent.get(partno);
  }
  
  public InputStream getBinaryPart(int partno) throws Exception {
    // The caller owns the returned stream and must close it.
    return ((Part) messagePartsContent.get(partno)).getInputStream();
  }

  public synchronized void getBinaryPart(int partno, OutputStream os) throws Exception {
    InputStream is = ((Part) messagePartsContent.get(partno)).getInputStream();
    try {
      int c;
      while ( (c=is.read()) != -1) os.write(c);
      os.flush();
    } finally {
      is.close();
    }
  }

  /**
   * Each byte becomes one char of the same value (0-255), so no charset decoding happens. The
   * input stream is closed, but the writer is only flushed.
   */
  public synchronized void getBinaryPart(int partno, Writer writer) throws Exception {
    InputStream is = ((Part) messagePartsContent.get(partno)).getInputStream();
    try {
      int c;
      while ( (c=is.read()) != -1) writer.write(c);
      writer.flush();
    } finally {
      is.close();
    }
  }

  public Message() {
  }
  
  public Message(MessageHeader hdr) {
    this.From = hdr.From;
    this.To = hdr.To;
    this.Cc = hdr.Cc;
    this.Bcc = hdr.Bcc;
    this.Subject = hdr.Subject;
    this.sentDate = hdr.sentDate;
    this.pgNo = hdr.pgNo;
    this.msgNo = hdr.msgNo;
    this.msgCount = hdr.msgCount;
    this.msgSize = hdr.msgSize;
    this.cp = hdr.cp;
    this.MessageID = hdr.MessageID;
    this.UID = hdr.UID;
    this.hasAtt = hdr.hasAtt;
    // The headers Enumeration is shared rather than copied, so reading it through one object
    // consumes it for the other.
    this.headers = hdr.headers;
    this.importance = hdr.importance;
  }
  
  public javax.mail.Message apiMessage = null;
}
