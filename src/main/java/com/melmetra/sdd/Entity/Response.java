/*
 * Generic reply envelope. Callers check isSuccessful before using value, and T fixes the type of
 * value for each call. Because successful is a primitive boolean, a reply that lacks the field
 * reads as false.
 */
package com.melmetra.sdd.Entity;

/**
 * The server's reply envelope: {"successful": bool, "message": text, "value": the call's value}.
 */
public class Response<T> {
    private boolean successful;
    private String message;
    private T value;

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }
}
