/*
 * Holds one feedback item's title and status code, with plain accessors.
 */
package com.melmetra.sdd.Entity;

/**
 * A feedback the user sent; status 1 waiting, 2 answered.
 */
public class FeedBack {
    private String title;
    /**
     * The status is boxed, so it may be null, which matches neither 1 nor 2.
     */
    private Integer status;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
}
