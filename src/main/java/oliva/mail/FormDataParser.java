package oliva.mail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

import javax.servlet.ServletInputStream;
import javax.servlet.ServletRequest;

/**
 * <p>Title: FormDataParser</p>
 * <p>Description: uploading file form data Parser</p>
 */
public class FormDataParser {

  //Input Stream
  private int srSize=-1;
  private ServletInputStream sis=null;
  private String charsetName="iso8859-1";
  //Boundary
  private String boundary=null;
  /**
   * Closing delimiter: the boundary followed by --.
   */
  private String stopBoundary=null;
  //Buffers
  private int bufsize=1024;
  /**
   * Number of bytes held in buffer2, from 0 to 2.
   */
  private int buffer2size=0;
  /**
   * Bytes written for the current part, without the held line ending.
   */
  private int attsize=0;
  /**
   * Result of the last readLine; -1 marks the end of the body, after which hasMore returns false.
   */
  private int count=0;
  private byte[] buffer=new byte[bufsize];
  private byte[] buffer2=new byte[2];  // buffer for residue 2 last bytes
  //form parameter
  private String mParam=null;
  private String mValue=null;
  private String mAttFileName=null;
  private String mAttCtntType=null;
  private String mCtntType=null;

  /**
   * get parameter
   * @return String
   */
  public String getParam() {
    return mParam;
  }

  /**
   * get value
   * @return String
   */
  public String getValue() {
    return mValue;
  }

  /**
   * get attached file name
   * @return String
   */
  public String getAttFileName() {
    return mAttFileName;
  }

  /**
   * get attachment content type
   * @return String
   */
  public String getAttCtntType() {
    return mAttCtntType;
  }

  /**
   * get content type
   * @return String
   */
  public String getCtntType() {
    return mCtntType;
  }

  /**
   * Constructor
   * @param sr ServletRequest
   * @param charset String
   * @throws Exception
   */
  public FormDataParser(ServletRequest sr,String charset) throws Exception {
    // A limit of -1 means no size limit.
    this(sr,charset,-1);
  }

  /**
   * Constructor
   * @param sr ServletRequest
   * @param charset String
   * @param sizeLimit int
   * @throws ContentTooLong
   * @throws Exception
   */
  public FormDataParser(ServletRequest sr, String charset,int sizeLimit) throws
      Exception {
    sis=sr.getInputStream();
    // An unknown length is -1, so it passes any non-negative limit.
    srSize=sr.getContentLength();
    if (sizeLimit!=-1) {
      if (srSize>sizeLimit) {
        throw new ContentTooLong();
      }
    }
    charsetName=charset;
    // The first line of the body is taken as the boundary; parts are later found by searching
    // lines for it.
    count=sis.readLine(buffer,0,bufsize);
    if (count!=-1) {
      boundary = new String(buffer, 0, count,charsetName).trim();
      stopBoundary=boundary+"--";
    }
  }

  /**
   * has more
   * @return boolean
   * @throws Exception
   */
  public boolean hasMore() throws Exception {
    if (this.count==-1) return false;
    parseFormParameter();
    // A part without a name attribute ends the iteration.
    if (mParam==null) {
      return false;
    }
    // Plain fields are read whole here; for a file the caller must call write or read before the
    // next hasMore, or its content is parsed as header lines.
    if (this.mAttFileName.equals("")) {
      mValue=this.getText();
      // Drops the CRLF that precedes the next boundary.
      if (mValue.length()>=2)
        mValue=mValue.substring(0,mValue.length()-2);
    }
    return true;
  }

  /**
   * Parse Line
   * @param str String
   */
  private void parseHeader(String str) {
    Header clHeader = MailUtils.parseMimeHeader(null, str);
    if (clHeader==null) {
      return;
    }
    if (clHeader.name.equalsIgnoreCase("content-type")) {
      mAttCtntType=clHeader.value;
      if (mCtntType==null) {
        mCtntType=clHeader.getAttribute(clHeader.name);
      }
    }
    if (clHeader.name.equalsIgnoreCase("content-disposition")) {
      String value=clHeader.getAttribute("name");
      if (value!=null) {
        mParam=value;
      }
      value=clHeader.getAttribute("filename");
      if (value!=null) {
        // Keeps only the text after the last backslash, e.g. C:\docs\a.txt gives a.txt.
        mAttFileName=this.getFileName(value);
      }
    }
  }

  /**
   * Parse Attachment parameter
   * @throws Exception
   */
  private void parseFormParameter() throws Exception {
    mParam=null;
    mAttFileName=null;
    mAttCtntType=null;
    mCtntType=null;
    mValue=null;
    attsize=0;
    buffer2size=0;
    boolean firsLine=false;
    String headerLine="";
    while (true) {
      count=sis.readLine(buffer,0,bufsize);
      if (count==-1) break;
      String str = new String(buffer, 0,count,this.charsetName);
      // A blank line ends the headers; the content follows.
      if (str.trim().equals("")) {
        break;
      }
      // The closing delimiter also contains the boundary, so it must be tested first.
      if (str.indexOf(stopBoundary)!=-1) {
        count=-1;
        break;
      }
      if (str.indexOf(boundary)!=-1) {
        break;
      }
      // A line starting with space or tab continues the previous header and is joined to it; one
      // before any header is dropped.
      if ((str.charAt(0)==' ') || (str.charAt(0)=='\t')) {
        if (!firsLine) continue;
      } else {
        if (firsLine) {
          parseHeader(headerLine);
          headerLine="";
        }
        firsLine=true;
      }
      headerLine+=str.trim();
    }
    parseHeader(headerLine);
    // Defaults for a part with no Content-Type.
    if (mAttCtntType==null) {
      mAttCtntType="text/plain";
      mCtntType="text/plain";
    }
    // Empty rather than null marks a plain field, which hasMore relies on.
    if (mAttFileName==null) {
      this.mAttFileName="";
    }
  }

  /**
   * get parameter string
   * @return String
   * @throws Exception
   */
  private String getText() throws Exception {
    // Bytes are gathered and decoded once, so a character split between two reads stays whole.
    ByteArrayOutputStream result=new ByteArrayOutputStream();
    while (true) {
      count=sis.readLine(buffer,0,bufsize);
      if (count==-1) return result.toString(this.charsetName);
      String str = new String(buffer, 0,count,this.charsetName);
      if (str.indexOf(stopBoundary)!=-1) {
        count=-1;
        return result.toString(this.charsetName);
      }
      if (str.indexOf(boundary)!=-1) {
        return result.toString(this.charsetName);
      }
      result.write(buffer,0,count);
    }
  }


  /**
   * Write by lines
   * @param os OutputStream
   * @return int
   * @throws Exception
   */
  private int writeLine(OutputStream os) throws Exception{
    // Copies one line to os but holds back its last two bytes in buffer2, so the CRLF before the
    // boundary is never written.
    count=sis.readLine(buffer,0,bufsize);
    if (count==-1) return -1;
      String str = new String(buffer, 0,count,this.charsetName);
    if (str.indexOf(stopBoundary)!=-1) {
      count=-1;
      return -1;
    }
    if (str.indexOf(boundary)!=-1) {
      return -1;
    }
    int push=2;
    if (count<push) push=count;
    // Releases held bytes so that at most two stay held; e.g. two held and a 1-byte line gives pop
    // 1, writing the older byte and moving the other down.
    int pop=buffer2size+push-2;
    if (pop<0) pop=0;
    os.write(buffer2,0,pop);
    attsize+=pop;
    if (pop==1) {
      buffer2[0]=buffer2[1];
    }
    buffer2size-=pop;
    os.write(buffer,0,count-push);
    attsize+=(count-push);
    for (int i=0;i<push;i++) {
      buffer2[i+buffer2size]=buffer[count-push+i];
    }
    buffer2size+=push;
    return count-push;
  }

  /**
   * Main write method
   * @param os OutputStream
   * @return int
   * @throws Exception
   */
  public int write(OutputStream os) throws Exception {
    // Consumes the rest of the current part and returns its size without the final line ending.
    while (this.writeLine(os)!=-1) {
    }
    return attsize;
  }

  /**
   * Read byte array
   * @return byte[]
   * @throws Exception
   */
  public byte[] read() throws Exception {
    ByteArrayOutputStream os= new ByteArrayOutputStream();
    this.write(os);
    return os.toByteArray();
  }

  /**
   * get content length
   * @return int
   */
  public int getContentLength() {
    return this.srSize;
  }

  /**
   * getFileName
   * @param path String
   * @return String
   */
  private String getFileName(String path) {
    String filename = path;
    if (filename == null) {
      return null;
    }
    StringTokenizer fnst = new StringTokenizer(path, "\\");
    while (fnst.hasMoreTokens()) {
      filename = fnst.nextToken();
    }
    return filename;
  }


}
