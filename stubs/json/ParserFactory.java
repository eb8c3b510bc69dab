// Replacement for the JSON library's factory of parsers.
package json;

import java.io.IOException;
import java.io.InputStream;

public abstract class ParserFactory {
  public abstract TokenReader createParser(InputStream in) throws IOException;
}
