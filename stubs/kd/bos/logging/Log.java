// Stand-in for the host platform: a logger, over slf4j.
package kd.bos.logging;

import org.slf4j.Logger;

public class Log {

    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String message, Object... args) {
        logger.info(message, args);
    }

    public void error(String message) {
        logger.error(message);
    }

    public void error(Throwable error) {
        logger.error(error.getMessage(), error);
    }
}
