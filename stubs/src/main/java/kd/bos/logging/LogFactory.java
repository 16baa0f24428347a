/*
 * Stand-in for the host platform's log factory: writes to stderr, filling {} placeholders in order.
 */
package kd.bos.logging;

/**
 * Every level goes straight to stderr in this stub, prefixed with the level and the class's simple
 * name, rather than to the platform's configured log output.
 */
public final class LogFactory {

    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        String name = type.getSimpleName();
        return new Log() {
            @Override
            public void info(String message) {
                System.err.println("INFO " + name + " " + message);
            }

            @Override
            public void info(String message, Object... args) {
                StringBuilder text = new StringBuilder();
                int from = 0;
                for (Object arg : args) {
                    int at = message.indexOf("{}", from);
                    if (at < 0) {
                        break;
                    }
                    text.append(message, from, at).append(arg);
                    from = at + 2;
                }
                info(text.append(message.substring(from)).toString());
            }

            @Override
            public void error(String message) {
                System.err.println("ERROR " + name + " " + message);
            }

            @Override
            public void error(String message, Throwable e) {
                error(message + " " + e);
            }

            @Override
            public void error(Throwable e) {
                error(String.valueOf(e));
            }
        };
    }
}
