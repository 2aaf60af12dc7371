/*
 * Stand-in for the integration server's own locations: xstore:/path and x4db:/path are files
 * under <folder>/xstore/path and <folder>/x4db/path, where <folder> is the system property
 * "server.locations" (default: the folder "locations" in the working directory). Registered
 * through META-INF/services, so java.net.URL opens them wherever stubs/ is on the class path.
 */
package de.lanritro.integration.server;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.spi.URLStreamHandlerProvider;

public class LocalLocations extends URLStreamHandlerProvider {
  public static final String FOLDER_PROPERTY = "server.locations";

  public static File fileOf(String protocol, String path) {
    return new File(new File(System.getProperty(FOLDER_PROPERTY, "locations"), protocol), path);
  }

  @Override
  public URLStreamHandler createURLStreamHandler(String protocol) {
    if (!"xstore".equals(protocol) && !"x4db".equals(protocol)) {
      return null;
    }
    return new URLStreamHandler() {
      @Override
      protected URLConnection openConnection(URL url) throws IOException {
        return fileOf(protocol, url.getPath()).toURI().toURL().openConnection();
      }
    };
  }
}
