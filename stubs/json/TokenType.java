// Replacement for the JSON library's token kinds.
package json;

/** In the order of Gson's JsonToken, which jsonimpl maps by position (its END_DOCUMENT is no token). */
public enum TokenType {
  START_ARRAY, END_ARRAY, START_OBJECT, END_OBJECT, FIELD_NAME, VALUE_STRING, VALUE_NUMBER, VALUE_BOOLEAN, VALUE_NULL
}
