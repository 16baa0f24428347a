/*
 * Stand-in for the host platform's levels of a validation error.
 */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, FatalError
}
