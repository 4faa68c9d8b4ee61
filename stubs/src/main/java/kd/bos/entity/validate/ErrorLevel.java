package kd.bos.entity.validate;

/** Stand-in for the platform's ErrorLevel. */
public enum ErrorLevel {
    Warning, Error, FatalError
}
