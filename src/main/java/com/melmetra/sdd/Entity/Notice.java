package com.melmetra.sdd.Entity;

import java.io.Serializable;

/**
 * A notice as shown in the list and in ProtocolActivity; passed in an intent, hence Serializable.
 */
public class Notice implements Serializable {
    private String title;
    private String content;

    public Notice(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
