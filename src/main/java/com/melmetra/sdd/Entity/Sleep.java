package com.melmetra.sdd.Entity;

/**
 * A night's sleep record kept by the server.
 */
public class Sleep {
    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }
}
