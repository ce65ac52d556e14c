package com.evdenor.jira.fieldsecurity.filter.processor;

import com.gargoylesoftware.htmlunit.BrowserVersion;
import com.gargoylesoftware.htmlunit.Page;
import com.gargoylesoftware.htmlunit.StringWebResponse;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.WebResponse;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.jfree.util.Log;
import org.w3c.dom.DocumentType;

/**
 * Base class for processors that use some jQuery manipulations on page.<br />
 * Requires jquery library in lib directory
 * 
 */
public abstract class JQueryResponseFilterBase extends ResponseContentFilterBase {
  
  private static Logger log = Logger.getLogger(JQueryResponseFilterBase.class);
  
  /**
   * Loaded once, then shared by every processor instance.
   */
  static String jQuery = null;

  /**
   * Returns jquery library js
   * 
   * @return
   * @throws IOException
   */
  protected String getJQuery() throws IOException {
    // TODO: Implementing the 'Null Object Pattern' should be a great improvement:
    if (jQuery == null) {
      InputStream stream = JQueryResponseFilterBase.class.getResourceAsStream("/META-INF/resources/webjars/jquery/1.7.2/jquery.min.js");
      try {
        StringBuilder sb = new StringBuilder();
        // Lines are re-joined with "\n", so the script keeps its original line breaks.
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
        String line; 
        while((line = reader.readLine()) != null) {
          sb.append(line).append("\n");
        }
        Log.debug(sb.toString());
        jQuery = sb.toString();
      }
      finally {
        stream.close();
      }
    }
    return jQuery;
  }

  /**
   * Returns the doctype of page encoded in the supplied document. If no doctype was specified in
   * the document, an empty string is returned.
   * 
   * @param page
   *          HtmlPage
   * 
   * @return doctype or empty string.
   */
  protected String getDoctype(final HtmlPage page) {
    final DocumentType dt = page.getDoctype();
    if (dt != null) {
      // For example: <!DOCTYPE html PUBLIC "pub" "sys">. Both transform methods prepend this to
      // their output.
      return String.format("<!DOCTYPE %s PUBLIC \"%s\" \"%s\">", dt.getName(), dt.getPublicId(), dt.getSystemId());
    }
    return "";
  }
  
  /**
   * Creates htmlPage from string content using url as url and encoding as encoding
   * @param content
   * @param encoding
   * @param url
   * @return
   * @throws MalformedURLException
   * @throws IOException
   */
  protected HtmlPage createHtmlPage(final String content, final String encoding, String url)
      throws MalformedURLException, IOException {
    // The cast depends on createPage forcing the content type to "text/html".
    HtmlPage page = (HtmlPage)createPage(content, encoding, url, "text/html");
    page.executeJavaScript(getJQuery());
    return page;
  }

  /**
   * Builds the page from the given content without fetching anything. The URL only serves as the
   * base for resolving relative links.
   */
  private Page createPage(final String content, final String encoding, String url, final String contentType)
      throws MalformedURLException, IOException {
    WebClient wc = getWebClient();
    URL urlObj;
    try {
      urlObj = new URL(url);
    } catch (MalformedURLException e) {
      log.warn(e.getMessage() + ":" + url, e);
      // A bad URL does not stop filtering; the page is built against a placeholder URL instead.
      urlObj = new URL("http://tmp.placeholder.example");
    }

    // The overridden content type decides which Page type HtmlUnit creates.
    WebResponse wr = new StringWebResponse(content, encoding, urlObj) {
      private static final long serialVersionUID = 842347570330464887L;

      @Override
      public String getContentType() {
        return contentType;
      }
    };
    // Decodes the content with the same encoding it was produced in.
    wr.getWebRequest().setCharset(encoding);
    Page page = wc.loadWebResponseInto(wr, wc.getCurrentWindow().getTopWindow());
    // Turned on only after loading, so the page's own scripts do not run during the load. The
    // injected jQuery and filter commands can still be run afterwards.
    wc.setJavaScriptEnabled(true);
    return page;
  }

  /**
   * Creates new WebClient with few settings
   * 
   * @return
   */
  private WebClient getWebClient() {
    WebClient wc = new WebClient(BrowserVersion.FIREFOX_3_6);
    wc.setJavaScriptEnabled(false); // to be sure it's off
    wc.setCssEnabled(false); // to be sure it's off
    // A failing status code does not throw; the content is processed regardless.
    wc.setThrowExceptionOnFailingStatusCode(false);
    return wc;
  }
  
  public enum TransformMethod {AS_XML, IDENTITY};
  
  private static TransformMethod transformMethod = TransformMethod.IDENTITY;
  
  static {
    // The value must exactly match an enum constant, either "AS_XML" or "IDENTITY". Any other
    // value makes valueOf throw during class initialization.
    String prop = System.getProperty("com.evdenor.jfs.transform.method", 
      TransformMethod.IDENTITY.toString());
    transformMethod = TransformMethod.valueOf(prop);
  };
  
  /**
   * Transforms HtmlPage to String with the configured transform method
   * @param page
   * @return
   */
  protected String getPageContent(final HtmlPage page) {
    String content;
    try {
      long time = System.currentTimeMillis();
      switch (transformMethod) {
        case AS_XML:
          content = transformAsXml(page);
          break;
        case IDENTITY:
          // If identity serialization fails for any reason, including an Error, the page is
          // serialized as XML instead.
          try {
            content = transformIdentity(page);
          } catch(Throwable t) {
            log.warn("Exception using IDENTITY method, falling back to AS_XML", t);
            content = transformAsXml(page);
          }
          break;
        default:     
          log.warn("Unknown TransformMethod " + transformMethod + "; using " + TransformMethod.IDENTITY);
          content = transformIdentity(page);
        
      }
      log.debug("Transform took " + (System.currentTimeMillis() - time) + "; method is " + transformMethod);
    
    }
    catch (Exception e) {
      log.error(e.getMessage(), e); 
      content = e.getMessage();
    }
    return content;
  }
  
  private String transformAsXml(final HtmlPage page) {
    return getDoctype(page) + page.asXml();
  }
  
  private String transformIdentity(final HtmlPage page) throws TransformerException, UnsupportedEncodingException {
    Transformer transformer = TransformerCache.getIdentityHtmlTransformer();
    ByteArrayOutputStream stream = new ByteArrayOutputStream();
    transformer.transform(new DOMSource(page), new StreamResult(stream));
    return getDoctype(page) + stream.toString(page.getPageEncoding());
  }
  
}
