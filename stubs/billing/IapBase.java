package billing;

public abstract class IapBase {
  public interface IapCallback {
    void onProgressState(String productId, int stage);
    void onError(String productId, int status);
    void onProgress(String productId, float ratio);
    void onComplete(String path);
    void onOwned(String productId, boolean owned);
    void onError(String error);
  }
}
