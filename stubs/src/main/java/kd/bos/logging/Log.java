/* Stand-in for the platform (stubs/): writes {}-formatted lines to stderr. */
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String format, Object... args) {
        write("INFO", format, args);
    }

    public void error(String format, Object... args) {
        write("ERROR", format, args);
    }

    private void write(String level, String format, Object[] args) {
        StringBuilder line = new StringBuilder(level).append(' ').append(name).append(" - ");
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            line.append(format, from, at).append(arg);
            from = at + 2;
        }
        // Every level goes to stderr here, while the platform writes through its configured
        // logging.
        System.err.println(line.append(format.substring(from)));
    }
}
