package us.galvonex.taylor.http;

import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpConnection;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpState;

/**
 * A specialized Post HTTP method that is capable of handling HTTP compression content encoding. Use the
 * {@link #execute(HttpState, HttpConnection)} method as usual to execute the method.
 */
public class PostMethod
extends org.apache.commons.httpclient.methods.PostMethod
implements HttpMethod
{
  /**
   * See {@link #getOriginalURI()}.
   */
  private String originalURI = null;
  /**
   * See {@link PostMethod#PostMethod}.
   */
  public PostMethod()
  {
    // The no-argument form leaves originalURI null until setOriginalURI is called.
    super();
  }
  /**
   * See {@link PostMethod#PostMethod(String)}.
   *
   * @param uri
   */
  public PostMethod(final String uri)
  {
    super(uri);
    this.originalURI = uri;
  }

  @Override
  public int execute(HttpState state, HttpConnection conn)
  throws HttpException, IOException
  {
    // Tells the server it may gzip the body; readResponseBody unwraps such responses.
    this.addRequestHeader("Accept-Encoding", "gzip");
    return super.execute(state, conn);
  }

  @Override
  public String getOriginalURI()
  {
    return this.originalURI;
  }

  @Override
  protected void readResponseBody(final HttpState state, final HttpConnection conn)
  throws IOException, HttpException
  {
    // The wrapping must come after the superclass has read the body, because the stream to wrap
    // exists only then.
    super.readResponseBody(state, conn);
    final Header h = this.getResponseHeader("Content-Encoding");
    // Only "gzip" in any letter case is unwrapped; any other encoding is passed through unchanged.
    if ((h != null) && h.getValue().equalsIgnoreCase("gzip"))
    {
      this.setResponseStream(new GZIPInputStream(this.getResponseStream()));
    }
  }

  @Override
  public void setOriginalURI(final String originalURI)
  {
    this.originalURI = originalURI;
  }
}
