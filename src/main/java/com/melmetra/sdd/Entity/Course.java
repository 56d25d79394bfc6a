package com.melmetra.sdd.Entity;

/**
 * A course of the business college.
 */
public class Course {
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
