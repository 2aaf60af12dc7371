/* Stand-in for the integration server's adapter API: only the members the adapters call. */
package de.lanritro.integration.util.x4documents;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;

public final class X4DocumentFactory {
  private X4DocumentFactory() {
  }

  public static X4Document createX4Document(Document document) {
    return new X4Document(document.asXML().getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8.name(),
        "text/xml");
  }

  public static X4Document createX4Document(byte[] content, String charset, String mimeType) {
    return new X4Document(content, charset, mimeType);
  }

  public static X4Document createX4Document(String content, String charset, String mimeType) {
    Charset encoding = charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset);
    return new X4Document(content.getBytes(encoding), encoding.name(), mimeType);
  }

  /** Reads the stream whole at once, so the caller may close it right after this call. */
  public static X4Document createX4Document(InputStream content, String charset, String mimeType) {
    try {
      return new X4Document(content.readAllBytes(), charset, mimeType);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
