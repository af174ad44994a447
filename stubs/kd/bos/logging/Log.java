// Stand-in for the platform: a logger that writes to stderr.
package kd.bos.logging;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    private void write(String level, Object msg, Throwable t) {
        System.err.println(level + " " + name + ": " + msg);
        if (t != null) {
            t.printStackTrace();
        }
    }

    public void error(Object msg) {
        if (msg instanceof Throwable) {
            write("ERROR", msg, (Throwable) msg);
        } else {
            write("ERROR", msg, null);
        }
    }

    public void error(String msg, Throwable t) {
        write("ERROR", msg, t);
    }

    public void warn(Object msg) {
        write("WARN", msg, null);
    }

    public void info(Object msg) {
        write("INFO", msg, null);
    }

    public void debug(Object msg) {
        if (Boolean.getBoolean("kd.debug")) {
            write("DEBUG", msg, null);
        }
    }
}
