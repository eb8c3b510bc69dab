// Replacement for the JSON library's generic JSON object: its keys and values, written back as JSON text.
package json;

import com.google.gson.Gson;

import java.util.LinkedHashMap;

public class JsonRecord extends LinkedHashMap<String, Object> {
  @Override
  public String toString() { return new Gson().toJson(this); }
}
