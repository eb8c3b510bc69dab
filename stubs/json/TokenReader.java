// Replacement for the JSON library's pull parser.
package json;

import java.io.Closeable;
import java.io.IOException;

public abstract class TokenReader implements Closeable {
  /** The token last read, or null before the first and after the last. */
  public abstract TokenType getCurrentToken();
  public abstract TokenType nextToken() throws IOException;
  /** Within the current object, moves to the value of key (or to the object's end when it has none). */
  public abstract void skipToKey(String key) throws IOException;
  public abstract String getText() throws IOException;
  /** Reads the current value (the whole document before the first token) as type. */
  public abstract <T> T parseAs(Class<T> type) throws IOException;
}
