package SK.almevik.twain;

/**
 * Thrown by the javatwain library when a TWAIN call fails; the message tells why.
 */

public class TwainException
  extends Exception
{
  public TwainException(String message)
  {
    super(message);
  }
}
