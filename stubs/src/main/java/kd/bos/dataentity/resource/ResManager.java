/* Stand-in for the platform (stubs/): resource texts; the default text given is the text. */
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... params) {
        return text;
    }
}
