package transport;

public class DefaultTransport {}
