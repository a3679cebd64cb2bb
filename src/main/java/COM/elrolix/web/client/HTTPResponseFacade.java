package COM.elrolix.web.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

/**
 * Read-only view over an HttpClient response. Every accessor except dump() copes with a missing
 * status line or entity.
 */
public class HTTPResponseFacade
{
  private final HttpResponse response;
  /**
   * Word boundaries let "x-gzip" match gzip, because the hyphen ends a word. Only the first coding
   * found is used, so "gzip, deflate" selects gzip.
   */
  private static final Pattern kRegex_ContentEncoding = Pattern.compile("\\b(gzip|deflate)\\b",Pattern.CASE_INSENSITIVE);
  
  public HTTPResponseFacade(final HttpResponse resp) { response = resp;}

  /**
   * Checks if the call returned an error status code and throws an exception accordingly
   * @throws HTTPStatusException
   */
  public void assertOK() throws HTTPStatusException
  {
    final StatusLine statusLine = response.getStatusLine();
    // Any status below 400, redirects included, returns without throwing.
    if(statusLine != null)
      if(statusLine.getStatusCode() < 400)
        return;
      else
        throw new HTTPStatusException(statusLine);
  }
  
  /**
   * Gets the status code returned by the server
   * @return the status code, or -1 if there is no status line
   */
  public int getStatus()
  {
    final StatusLine statusLine = response.getStatusLine();
    return (statusLine == null) ? -1 : statusLine.getStatusCode();    
  }
  
  /**
   * The message returned with the status response
   * @return status message, or null if there is no status line
   */
  public String getMessage()
  {
    final StatusLine statusLine = response.getStatusLine();
    return (statusLine == null) ? null : statusLine.getReasonPhrase();        
  }
  
  /**
   * Gets the content type of this response's stream
   * @return the content type
   */
  public String getContentType()
  {
    final HttpEntity ent = response.getEntity();
    
    if(ent != null)
    {
      final Header contentType = ent.getContentType();
    
      return (contentType != null) ? contentType.getValue() : null;
    }
    else return null;
  }
  
  /*
   * This method adds filters as necessary in case a C.E. header is set (GZIP/Deflate),
   * otherwise does nothing
   */
  private InputStream addContentEncodingFilter(final HttpEntity ent) throws IOException
  {
    final Header ceh = ent.getContentEncoding();
    InputStream in = ent.getContent();
    
    if(ceh != null)
    {
      String sValue;
      
      if((sValue = ceh.getValue()) != null)
      {
        final Matcher m = kRegex_ContentEncoding.matcher(sValue);
        // The first gzip or deflate token decides the decoder. Any other coding, or no header at
        // all, returns the raw entity stream.
        if(m.find())
        {
          final String encoding = m.group(1);
          // The deflate branch uses a default Inflater, which expects zlib-wrapped data rather
          // than a bare deflate stream.
          if("gzip".equalsIgnoreCase(encoding)) return (new GZIPInputStream(in));
          else
            if("deflate".equalsIgnoreCase(encoding)) return (new InflaterInputStream(in));
        }
      }
    }
    
    return in;    
  }

  /**
   * Opens the entity's stream and returns it to read
   * @return the entity stream
   * @throws IllegalStateException
   * @throws IOException
   */
  public InputStream openStream() throws IllegalStateException, IOException
  {     
    final HttpEntity ent = response.getEntity();
    
    // An absent entity is reported as a state error rather than an empty stream.
    if(ent != null)
      return addContentEncodingFilter(ent);
    else
      throw new IllegalStateException("Content is invalid, check status codes first");
  }
  
  /**
   * When you're done with the response (the stream), call this to tell the underlying InputStream
   * it is no longer needed
   * @throws IOException
   */
  public void finish() throws IOException
  {
    final HttpEntity ent = response.getEntity();
    // Drains the entity so the underlying connection can be released. Call this after reading what
    // openStream() returned.
    if(ent != null) ent.consumeContent();    
  }
  
  /**
   * Convenience method to dump this response into a servlet response
   * @param resp the servlet response to copy this to
   * @throws IOException
   */
  public void dump(HttpServletResponse resp) throws IOException
  {
    final StatusLine status = response.getStatusLine();
    final HttpEntity entity = response.getEntity();
    int nStatusCode;
    
    // Only error statuses are copied. A 2xx or 3xx upstream leaves the servlet's default status in
    // place.
    if((nStatusCode = status.getStatusCode()) >= 400)
      resp.setStatus(nStatusCode);
    
    if(entity != null)
    {
      Header ct = entity.getContentType();
      long len = entity.getContentLength();
      Header[] dispositions = response.getHeaders("Content-Disposition");
      // The Content-Encoding header is forwarded along with the bytes writeTo copies, and dump
      // never decodes those bytes.
      Header encoding = response.getFirstHeader("Content-Encoding");
      
      if(ct != null)
        resp.setContentType(ct.getValue());

      if(dispositions != null)
        for(Header h : dispositions)
          resp.addHeader(h.getName(), h.getValue());
      
      if(encoding != null)
        resp.addHeader(encoding.getName(), encoding.getValue());
      
      // A length of -1 (unknown), 0, or above int range is not set. For example, 3,000,000,000
      // would wrap negative in the int cast.
      if((len <= Integer.MAX_VALUE) && (len > 0)) resp.setContentLength((int) len);

      ServletOutputStream soo = null;
      
      try 
      {
        soo = resp.getOutputStream();
        entity.writeTo(soo);
      }
      finally { IOUtils.closeQuietly(soo); }
    }
    
    // Commits the servlet response even when there was no entity to copy.
    resp.flushBuffer();
  }
  
  /**
   * Gets a header value by name
   * @param sName the header name
   * @return the header value of the first header that matches the specified name (care with multivalued headers)
   * null if not found
   */
  public String getHeader(String sName)
  {
    Header h = response.getFirstHeader(sName);
    return (h != null) ? h.getValue() : null;
  }  
}
