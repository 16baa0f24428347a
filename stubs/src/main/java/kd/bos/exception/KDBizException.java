/*
 * Stand-in for the host platform's business exception: the message of its error code, the first
 * Throwable argument as its cause.
 */
package kd.bos.exception;

import java.util.Arrays;

public class KDBizException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage(), args == null ? null : (Throwable) Arrays.stream(args)
                .filter(Throwable.class::isInstance).findFirst().orElse(null));
    }
}
