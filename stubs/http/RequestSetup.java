package http;

public interface RequestSetup {
  void initialize(Request request);
}
