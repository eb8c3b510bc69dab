package http;

public class Headers {}
