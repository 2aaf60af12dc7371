/* Stand-in for the integration server's adapter API: only the members the adapters call. */
package de.lanritro.integration.util.x4documents;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;

/** A document handed between the server and an adapter: its bytes, with their charset and mime type. */
public class X4Document {
  private final byte[] content;
  private final String charset;
  private final String mimeType;

  X4Document(byte[] content, String charset, String mimeType) {
    this.content = content;
    this.charset = charset;
    this.mimeType = mimeType;
  }

  public byte[] getAsByteArray() {
    return content;
  }

  public InputStream getAsInputStream() {
    return new ByteArrayInputStream(content);
  }

  public Document getAsDocument() throws DocumentException {
    return new SAXReader().read(getAsInputStream());
  }
}
