package SK.almevik.morena;

import java.awt.image.ImageProducer;

/**
 * An image source device, such as a scanner, exposed as an ImageProducer.
 */

public abstract class Source
  implements ImageProducer
{
  /**
   * Returns a textual representation of the Source
   */

  @Override
  public abstract String toString();

}
