package jsonimpl;

import java.io.InputStream;

import json.ParserFactory;
import json.TokenReader;

public class DefaultJsonFactory extends ParserFactory {
  @Override
  public TokenReader createParser(InputStream in) { return null; }
}
