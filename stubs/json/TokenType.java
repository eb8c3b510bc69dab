package json;

public enum TokenType { START_OBJECT, VALUE_STRING }
