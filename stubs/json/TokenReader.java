package json;

import java.io.IOException;

public abstract class TokenReader {
  public abstract TokenType getCurrentToken();
  public abstract TokenType nextToken() throws IOException;
  public abstract void skipToKey(String key) throws IOException;
  public abstract String getText() throws IOException;
  public abstract <T> T parseAs(Class<T> type) throws IOException;
  public abstract void close() throws IOException;
}
