package com.melmetra.sdd.Entity;

/**
 * A user's membership of a club.
 */
public class GroupUser {
    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
