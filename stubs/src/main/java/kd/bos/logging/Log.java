// Stand-in for the host platform's logger (kd.bos): writes to stderr.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void write(String level, String msg, Object... args) {
        String text = msg;
        for (Object a : args) {
            if (a instanceof Throwable) {
                continue;
            }
            text = text.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(a)));
        }
        System.err.println(level + " " + name + " - " + text);
        for (Object a : args) {
            if (a instanceof Throwable) {
                System.err.println("  " + a);
            }
        }
    }

    /**
     * Always true here; the host follows its level.
     */
    public boolean isInfoEnabled() {
        return true;
    }

    public void info(String msg, Object... args) {
        write("INFO", msg, args);
    }

    public void error(String msg, Object... args) {
        write("ERROR", msg, args);
    }

    /**
     * No stack trace here, unlike the host's logger.
     */
    public void error(Throwable e) {
        write("ERROR", String.valueOf(e), e);
    }
}
