package us.galvonex.taylor.http;

/**
 * See {@link org.apache.commons.httpclient.methods.HeadMethod}.
 */
public class HeadMethod
extends org.apache.commons.httpclient.methods.HeadMethod
implements HttpMethod
{
  /**
   * See {@link #getOriginalURI()}.
   */
  private String originalURI = null;
  /**
   * See {@link HeadMethod#HeadMethod()}.
   */
  public HeadMethod()
  {
    // originalURI stays null here; only the String constructor or setOriginalURI records it.
    super();
  }
  /**
   * See {@link HeadMethod#HeadMethod(String)}.
   *
   * @param uri
   */
  public HeadMethod(final String uri)
  {
    super(uri);
    this.originalURI = uri;
  }

  @Override
  public String getOriginalURI()
  {
    return this.originalURI;
  }

  @Override
  public void setOriginalURI(final String originalURI)
  {
    this.originalURI = originalURI;
  }
}
