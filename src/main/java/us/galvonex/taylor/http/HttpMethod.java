package us.galvonex.taylor.http;

/**
 * Marker interface that indicates that an implementing HTTP transfer method can indeed retrieve the original URI of the
 * request, pre any redirection handling or some other manipulation.
 */
public interface HttpMethod
extends org.apache.commons.httpclient.HttpMethod
{

  /**
   * Get the original URI of this request, before any redirection handling.
   *
   * @return The original request URI.
   */
  public String getOriginalURI();
  /**
   * Set the original URI of this request, before any redirection handling.
   *
   * @param uri
   *          The original request URI.
   */
  public void setOriginalURI(String uri);
}
