// Stand-in for the platform's validation error level.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning,
    Error,
    FatalError
}
