// Stand-in for LeanCloud storage's AVException: why a save failed.
package com.avos.avoscloud;

public class AVException extends Exception {
    public AVException(Throwable cause) {
        super(cause);
    }
}
