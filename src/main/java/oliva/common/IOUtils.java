/*
 * Static file and stream helpers that move bytes in 16 KB chunks, through a ByteBuffer or a byte
 * array, until the source reports end of stream with -1. copyFile and writeFile write each chunk
 * to a file channel. readFile and getStringFromIS gather the bytes in memory and return them as
 * one string in the given code page. The private constructor means the class is never
 * instantiated.
 */
package oliva.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;

public class IOUtils {

  private IOUtils() {
  }

  /**
   * Copies fin to fout chunk by chunk; an existing fout is overwritten, since FileOutputStream
   * opens it without append.
   */
  public static void copyFile(File fin, File fout) throws Exception
      {
    FileInputStream fis = new FileInputStream(fin);
    FileOutputStream fos = new FileOutputStream(fout);

    FileChannel fcin = fis.getChannel();
    FileChannel fcout = fos.getChannel();

    ByteBuffer buffer = ByteBuffer.allocate(16 * 1024);

    int r = 0;

    while (true) {
      // clear() resets position and limit, so each read fills the buffer from the start.
      buffer.clear();

      r = fcin.read(buffer);

      if (r == -1) {
        break;
      }
      // flip() limits the buffer to the bytes just read, so write copies no stale data left from
      // an earlier, longer chunk.
      buffer.flip();

      fcout.write(buffer);
    }

    fcout.close();
    fcin.close();
  }

  /**
   * Reads the whole file into one string, decoding all its bytes in codePage.
   */
  public static String readFile(File file, String codePage) throws Exception {
    FileInputStream fis = new FileInputStream(file);
    FileChannel fcin = fis.getChannel();

    ByteBuffer buffer = ByteBuffer.allocate(16 * 1024);

    int r = 0;
    ByteArrayOutputStream result = new ByteArrayOutputStream();

    while (true) {
      buffer.clear();

      r = fcin.read(buffer);

      if (r == -1) {
        break;
      }
      buffer.flip();

      // The bytes read sit at array offsets 0 to r-1 because clear() put the position back to 0.
      result.write(buffer.array(), 0, r);
    }
    fcin.close();
    // Decoded once, so a character split between two chunks stays whole.
    return result.toString(codePage);
  }

  public static void writeFile(InputStream is, File file) throws Exception {
    FileOutputStream fos = new FileOutputStream(file);
    FileChannel fc = fos.getChannel();

    ReadableByteChannel rbc = Channels.newChannel(is);
    ByteBuffer buffer = ByteBuffer.allocate(16 * 1024);

    int r = 0;
    while (true) {
      buffer.clear();

      r = rbc.read(buffer);

      if (r == -1) {
        break;
      }
      buffer.flip();

      fc.write(buffer);
    }

    // Only the file channel is closed; is stays open, and closing it is left to the caller.
    fc.close();
  }

  public static String getStringFromIS(InputStream is, int buffsize, String codePage) throws
      Exception {
    // -1 selects a 128 KB read array; any other value is used as the array size as given.
    if (buffsize==-1) buffsize = 128*1024;
    byte[] buffer = new byte[buffsize];
    int col = 0;
    ByteArrayOutputStream result = new ByteArrayOutputStream();
    while ( (col = is.read(buffer)) != -1) {
      result.write(buffer, 0, col);
    }
    return result.toString(codePage);
  }


}
