// Stand-in for LeanCloud storage's SaveCallback: told on the main thread that a save ended (null) or failed.
package com.avos.avoscloud;

public abstract class SaveCallback {
    public abstract void done(AVException e);
}
