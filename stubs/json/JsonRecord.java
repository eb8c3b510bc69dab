package json;

public class JsonRecord {}
