// Replacement for the JSON library's Gson-backed factory: the reading is done by Gson.
package jsonimpl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import json.ParserFactory;
import json.TokenReader;
import json.TokenType;

public class DefaultJsonFactory extends ParserFactory {
  private static final Gson GSON =
      new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();

  @Override
  public TokenReader createParser(InputStream in) {
    return new Reader(new JsonReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
  }

  private static class Reader extends TokenReader {
    private final JsonReader in;
    private TokenType token;
    private String text;
    // The current token starts an object or array that is not entered yet, so parseAs can read it whole.
    private boolean pending;

    Reader(JsonReader in) { this.in = in; }

    @Override
    public TokenType getCurrentToken() { return token; }

    @Override
    public TokenType nextToken() throws IOException {
      if (pending) {
        if (token == TokenType.START_OBJECT) {
          in.beginObject();
        } else {
          in.beginArray();
        }
        pending = false;
      }
      JsonToken next = in.peek();
      text = null;
      switch (next) {
        case BEGIN_OBJECT: case BEGIN_ARRAY: pending = true; break;
        case END_OBJECT: in.endObject(); break;
        case END_ARRAY: in.endArray(); break;
        case NAME: text = in.nextName(); break;
        case BOOLEAN: text = String.valueOf(in.nextBoolean()); break;
        case NULL: in.nextNull(); break;
        case END_DOCUMENT: return token = null;
        default: text = in.nextString();
      }
      return token = TokenType.values()[next.ordinal()];
    }

    @Override
    public void skipToKey(String key) throws IOException {
      if (token == TokenType.START_OBJECT) {
        nextToken();
      }
      while (token == TokenType.FIELD_NAME) {
        String name = text;
        nextToken();
        if (name.equals(key)) {
          return;
        }
        if (pending) {
          in.skipValue();
          pending = false;
        }
        nextToken();
      }
    }

    @Override
    public String getText() { return text; }

    @Override
    public <T> T parseAs(Class<T> type) throws IOException {
      pending = false;
      try {
        return GSON.fromJson(in, type);
      } catch (JsonParseException e) {
        throw new IOException(e);
      }
    }

    @Override
    public void close() throws IOException { in.close(); }
  }
}
