/*
 * Loads the native javatwain library once, when the class is first initialized, and exposes its
 * TWAIN calls as static native methods. The static initializer runs in order: it loads the debug
 * or the regular library, optionally registers a shutdown hook, then loads the classpath license
 * and passes every registered license to the native initialize. If no license initializes, or the
 * initialize entry cannot be linked, class initialization fails with an Error, and this class
 * cannot be used afterward.
 */
package SK.almevik.twain;

import java.io.File;
import java.util.Enumeration;

/**
 * Static class that provides access to the Twain Manager.
 */

public class TwainManager
  implements TwainConstants
{
  static
  {
    boolean debug = false;

    try
    {
      // Only the exact string "true" selects the debug library. A SecurityException leaves debug
      // false, so the regular library is loaded instead.
      debug = System.getProperty("twain.debug", "false").equals("true");
    }

    catch (SecurityException e)
    {
    }

    if (debug)
     {
      System.loadLibrary("javatwain_debug");
    }

    else
    {
      String s = System.getProperty("java.home");
      System.out.println("java.home: " +s  );
      System.out.println("el library path antes de cambiarlo es: "+System.getProperty("java.library.path"));
      // Points the property at the JRE's lib\ext\scanner folder, using a Windows separator. It is
      // read back below to build the library's full path.
      System.setProperty("java.library.path", s + "\\lib\\ext\\scanner");
      System.out.println("el library path después de cambiarlo es: "+System.getProperty("java.library.path"));

      System.out.println("--- antes de cargar el javatwain ---");
      // The JVM reads java.library.path only at start, so the scanner folder is tried by its
      // full path before the search path the JVM started with.
      File library = new File(System.getProperty("java.library.path"), System.mapLibraryName("javatwain"));
      if (library.isFile())
        System.load(library.getAbsolutePath());
      else
        System.loadLibrary("javatwain");
      System.out.println("--- después de cargar el javatwain ---");
    }

    // hook

    {
      boolean useHook = true;

      try
      {
        // The hook defaults to on when the property is unset; any value other than "true" turns it
        // off.
        useHook = (System.getProperty("javatwain.shutdown.hook", "true").equals("true"));
          System.out.println("--- obtiene useHook: ---"+useHook);
      }

      catch (SecurityException e)
      {
      }

      try
      {
        if (useHook)
        {
        	System.out.println("--- Ejecuta runtime.getRuntime()");
          Runtime.getRuntime().addShutdownHook(new ShutdownHook());

        }
      }

      catch (SecurityException e)
      {
      }

      catch (NoSuchMethodError e)
      {
      }
    }

    {
      boolean initialized = false;
      // Registers the classpath license before the list is enumerated. If loading fails, nothing
      // is added, and unless another license was registered earlier, the loop finds none and the
      // Error below is thrown.
      new TwainLicense(TwainManager.class);
		
      try
      {
        System.out.println(" try y antes de TwainLicense.enumerate() ");
    	Enumeration en = TwainLicense.enumerate();
        System.out.println(" luego de TwainLicense.enumerate() ");
  
        // every registered license is passed to the native library
        while (en.hasMoreElements())
        {
          try
          {
        	System.out.println(" dentro del segundo try antes de buscar la license ");
            TwainLicense license = (TwainLicense)en.nextElement();
            System.out.println(" license.getText() "+ license.getText());	
            System.out.println(" isInitialized " + initialized);
            // A TwainException skips only this license, so one valid license among several is
            // enough. Licenses after a success are still passed in.
            TwainManager.initialize(VERSION, license.getText(), license.getSignature());
            System.out.println(" Inicializado ");
            initialized = true;
          }

          catch (TwainException e)
          {
            System.err.println("\n" + e.getMessage() + "\n");
          }
        }

        if (! initialized)
          throw new Error("No valid license found");
      }

      catch (UnsatisfiedLinkError e)
      {
        // Raised when the native initialize entry point cannot be linked in the loaded library.
        throw new Error("Invalid javatwain.dll version");
      }
    }
  }

  private static native void initialize(int version, byte[] text, byte[] signature)
    throws TwainException;

  private static Object sources;

  public static native int getState()
    throws TwainException;     

  public static native int getResultCode()
    throws TwainException;     

  public static native int getConditionCode()
    throws TwainException;     

  public static native int getIdentity();

  public static native boolean isAvailable()
    throws TwainException;

  public static native TwainSource selectSource(TwainSource source)
    throws TwainException;

  public static native TwainSource getDefaultSource()
    throws TwainException;

  public static native TwainSource[] listSources()
    throws TwainException;

  public static native void close()
    throws TwainException;

  /**
   * Registered only when useHook is true; run does nothing.
   */
  static class ShutdownHook
    extends Thread
  {
    @Override
    public void run() 
    {
    }
  }
}
