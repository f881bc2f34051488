/*
 * Reads a license text and a Base64 signature from the classpath and keeps each successfully
 * loaded instance in a static list, which TwainManager walks to initialize the native library. The
 * constructor registers the instance only after both resources are read and decoded. Any
 * exception, including the NullPointerException from a missing resource, is printed, and the
 * instance stays unregistered with its fields still null.
 */
package SK.almevik.twain;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import java.util.Base64;

/**
 * License text and signature used to initialize the javatwain library.
 * Every constructed instance is registered and can be enumerated.
 */

public final class TwainLicense
{
  /**
   * Loads the resources <code>/javatwain.license.properties</code> and
   * <code>/javatwain.license.signature</code> (Base64 encoded) through the
   * given class and registers this instance.
   */

  public TwainLicense(Class klass)
  {
    try
    {
      System.out.println("linea 21: ");
      InputStream in = klass.getResourceAsStream("/javatwain.license.properties");
      System.out.println("linea 23: ");
      ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
      byte buffer[] = new byte[1024];
      int n;

      System.out.println("Antes del while: ");
      // Copies the whole resource in chunks of up to 1024 bytes; read returns -1 at end of stream,
      // which ends the loop.
      while ((n = in .read(buffer)) > 0)
        out.write(buffer, 0, n);

      in.close();
      out.flush();
      text = out.toByteArray();
      System.out.println("linea 33");
      in = klass.getResourceAsStream("/javatwain.license.signature");
      out = new ByteArrayOutputStream(1024);
      System.out.println("linea 36: ");
      while ((n = in.read(buffer)) > 0)
        out.write(buffer, 0, n);

      in.close();
      out.flush();
      System.out.println("linea 41: ");
      // The MIME decoder ignores line breaks and other characters outside the Base64 alphabet, so
      // a signature wrapped over several lines still decodes.
      signature = Base64.getMimeDecoder().decode(out.toByteArray());
      System.out.println("linea 43: ");

      synchronized (TwainLicense.class)
      {
        instances.addElement(this);
      }
    }

    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public byte[] getText()
  {
    return (text);
  }

  public byte[] getSignature()
  {
    return (signature);
  }

  public static Enumeration enumerate()
  {
    return (instances.elements());
  }

  /**
   * Shared by all instances and returned through enumerate(), so licenses registered later can
   * appear in an enumeration taken earlier.
   */
  private static Vector instances = new Vector();
  private byte[] text;
  private byte[] signature;
}
