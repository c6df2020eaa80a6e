/* Stand-in for the platform's distributed job engine (stubs/): jobs run in process. */
package kd.bos.algox;

public class AlgoX {
    public static JobSession createSession(String name) {
        return new JobSession();
    }
}
