package us.galvonex.taylor.io;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;

import org.apache.commons.io.IOUtils;

/**
 * A file where the content is lazily loaded and exposed as lines. See {@link #getContentLines(String)} used to retrieve the file content
 * lines, which is lazily loaded and subsequently cached upon the first invocation.
 */
public class File
extends java.io.File
{
  /**
   * Used to allow this class to be serializable.
   */
  private static final long serialVersionUID = 5577482083516922609L;
  /**
   * See {@link #getContentLinesResizeCapacity()} and {@link #setContentLinesResizeCapacity(int)}.
   */
  private int contentLinesResizeCapacity = 100;
  /**
   * Lazily loaded file content lines.
   */
  private String[] contentLines = null;

  /**
   * See {@link java.io.File#File(java.io.File)}.
   *
   * @param file
   */
  public File(final java.io.File file)
  {
    // Only the path is copied; cached lines of the given file are not carried over.
    super(file.toString());
  }
  /**
   * See {@link java.io.File#File(java.io.File, String)}.
   *
   * @param parent
   * @param child
   */
  public File(final java.io.File parent, final String child)
  {
    super(parent, child);
  }
  /**
   * See {@link java.io.File#File(String)}.
   *
   * @param pathname
   */
  public File(final String pathname)
  {
    super(pathname);
  }
  /**
   * See {@link java.io.File#File(String, String)}.
   *
   * @param parent
   * @param child
   */
  public File(final String parent, final String child)
  {
    super(parent, child);
  }
  /**
   * See {@link java.io.File#File(java.net.URI)}.
   *
   * @param uri
   */
  public File(final URI uri)
  {
    super(uri);
  }

  /**
   * Lazily load and cache the content lines of this file and return them to the caller. The {@link #contentLinesResizeCapacity} property is
   * used to specify how the growing array used in the loading process will get resized.
   *
   * @param charsetName
   *          See {@link java.io.InputStreamReader#InputStreamReader(java.io.InputStream, String)}.
   * @return When this file points to a directory and not a file, null is returned. Otherwise an array of the file's content lines, which is
   *         never null. It may be empty.
   * @throws IOException
   *           On I/O error.
   */
  public String[] getContentLines(final String charsetName)
  throws IOException
  {
    final String[] ret;
    // Once loaded, the lines are returned without rereading, so later changes to the file are not
    // seen. A null result is not cached, so a non-file is checked again on each call.
    if (this.contentLines != null)
    {
      ret = this.contentLines;
    }
    else
    {
      // When the file doesn't actually point to a file, we can't do anything
      if (!this.isFile())
      {
        ret = null;
      }
      else
      {
        // count is the index of the last stored line; -1 means no line has been read.
        int count = -1, len;
        final FileInputStream stream = new FileInputStream(this);
        String[] lines;
        try
        {
          final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charsetName));
          lines = new String[this.contentLinesResizeCapacity];
          String line;
          while ((line = reader.readLine()) != null)
          {
            // The array grows by contentLinesResizeCapacity steps. With 100 and a 150-line file it
            // grows to 200 at the 101st line and is trimmed to 150 below.
            if (++count >= lines.length)
            {
              len = lines.length + this.contentLinesResizeCapacity;
              final String[] temp = new String[len];
              System.arraycopy(lines, 0, temp, 0, lines.length);
              lines = temp;
            }
            lines[count] = line;
          }
        }
        finally
        {
          // The stream is closed even when the charset is unsupported or reading throws; nothing is
          // cached then, so the next call tries again.
          IOUtils.closeQuietly(stream);
        }

        // Check if we have content lines
        if (count == -1)
        {
          // An empty file caches a zero-length array rather than null, so the next call returns it
          // from the cache without reading the file again.
          this.contentLines = new String[0];
        }
        else
        {
          len = count + 1;
          final String[] temp = new String[len];
          System.arraycopy(lines, 0, temp, 0, len);
          this.contentLines = temp;
        }

        ret = this.contentLines;
      }
    }
    return ret;
  }
  /**
   * See {@link #contentLinesResizeCapacity}.
   *
   * @return See {@link #contentLinesResizeCapacity}.
   */
  public int getContentLinesResizeCapacity()
  {
    return this.contentLinesResizeCapacity;
  }
  /**
   * See {@link #contentLinesResizeCapacity}.
   *
   * @param contentLinesResizeCapacity
   *          See {@link #contentLinesResizeCapacity}.
   */
  public void setContentLinesResizeCapacity(final int contentLinesResizeCapacity)
  {
    this.contentLinesResizeCapacity = contentLinesResizeCapacity;
  }
}
