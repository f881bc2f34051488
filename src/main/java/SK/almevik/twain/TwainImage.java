package SK.almevik.twain;

import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

/**
 * The image a TwainSource scans, as an ImageProducer for Toolkit.createImage. Every call is handed
 * on to the source.
 */

public class TwainImage
  implements ImageProducer
{
  public TwainImage(TwainSource source)
  {
    this.source = source;
  }

  @Override
  public void addConsumer(ImageConsumer consumer)
  {
    source.addConsumer(consumer);
  }

  @Override
  public boolean isConsumer(ImageConsumer consumer)
  {
    return (source.isConsumer(consumer));
  }

  @Override
  public void removeConsumer(ImageConsumer consumer)
  {
    source.removeConsumer(consumer);
  }

  @Override
  public void startProduction(ImageConsumer consumer)
  {
    source.startProduction(consumer);
  }

  @Override
  public void requestTopDownLeftRightResend(ImageConsumer consumer)
  {
    source.requestTopDownLeftRightResend(consumer);
  }

  private TwainSource source;
}
