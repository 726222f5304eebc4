// Stand-in for the platform's KDException: a runtime error with an error code.
package kd.bos.exception;

public class KDException extends RuntimeException {
    private final ErrorCode errorCode;

    public KDException(String message) {
        this(new ErrorCode("", message));
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause(args));
        this.errorCode = errorCode;
    }

    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(format(errorCode, args), cause);
        this.errorCode = errorCode;
    }

    private static String format(ErrorCode code, Object[] args) {
        String msg = code == null ? null : code.getMessage();
        if (msg != null && args != null && args.length > 0 && !(args.length == 1 && args[0] instanceof Throwable)) {
            try {
                return String.format(msg, args);
            } catch (RuntimeException e) {
                return msg;
            }
        }
        return msg;
    }

    private static Throwable cause(Object[] args) {
        return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
    }
}
