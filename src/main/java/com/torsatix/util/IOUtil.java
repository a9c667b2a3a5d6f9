/*
 * Loads a named resource through this class's class loader, either as an open stream the caller
 * must close or read fully into a byte array. The array variant reuses the stream lookup, so a
 * missing resource raises IOException in both.
 */
package com.torsatix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * I/O helpers for the svnprops tool: loading resources from the classpath.
 */
public class IOUtil {

  public static final InputStream loadResourceFromClasspath(String name) throws IOException {
    InputStream in = IOUtil.class.getClassLoader().getResourceAsStream(name);
    // getResourceAsStream reports a missing resource as null, and turning that into an exception
    // means callers never receive null.
    if (in == null) {
      throw new IOException("resource not found on classpath: " + name);
    }
    return in;
  }

  public static final byte[] loadResourceFromClasspathAsByteArray(String name) throws IOException {
    InputStream in = loadResourceFromClasspath(name);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int count;
    while ((count = in.read(buffer)) != -1) {
      out.write(buffer, 0, count);
    }
    in.close();
    return out.toByteArray();
  }
}
