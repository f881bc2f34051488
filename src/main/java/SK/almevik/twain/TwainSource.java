package SK.almevik.twain;

import java.awt.image.ImageConsumer;

import SK.almevik.morena.Source;

/**
 * A TWAIN data source (a scanner) as an image source. Instances are made by the javatwain library
 * and returned by TwainManager; every call goes to the device through that library.
 */

public class TwainSource
  extends Source
{
  public native void setVisible(boolean visible)
    throws TwainException;

  public native void setPixelType(int pixelType)
    throws TwainException;

  public native void setXResolution(int resolution)
    throws TwainException;

  public native void setYResolution(int resolution)
    throws TwainException;

  public native void setFeederEnabled(boolean enabled)
    throws TwainException;

  public native void setAutoFeed(boolean enabled)
    throws TwainException;

  public native void setDuplexEnabled(boolean enabled)
    throws TwainException;

  public native void setTransferCount(int count)
    throws TwainException;

  /**
   * Tells whether the device holds more images after the one transferred last.
   */
  public native boolean hasMoreImages()
    throws TwainException;

  /**
   * Starts the transfer of the next image from the device to the consumer.
   */
  @Override
  public native void startProduction(ImageConsumer consumer);

  @Override
  public native void addConsumer(ImageConsumer consumer);

  @Override
  public native boolean isConsumer(ImageConsumer consumer);

  @Override
  public native void removeConsumer(ImageConsumer consumer);

  @Override
  public native void requestTopDownLeftRightResend(ImageConsumer consumer);

  @Override
  public native String toString();
}
