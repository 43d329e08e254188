// Stand-in for ARCore's NotYetAvailableException (com.google.ar.core.exceptions): an image that a
// frame does not hold yet.
package com.google.ar.core.exceptions;

public class NotYetAvailableException extends RuntimeException {
    public NotYetAvailableException(String message) { super(message); }
}
