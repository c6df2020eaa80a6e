/* Stand-in for the platform (stubs/): told how a committed job ended. */
package kd.bos.algox;

public interface JobCallback {
    void onSuccess();

    void onFailed(Throwable cause);
}
