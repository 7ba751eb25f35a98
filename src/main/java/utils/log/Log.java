package utils.log;

import org.slf4j.Logger;

/**
 * A logger handing on to slf4j; messages take {} placeholders.
 */
public class Log {
    private final Logger logger;

    Log(Logger logger) {
        this.logger = logger;
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }
}
