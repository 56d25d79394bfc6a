/*
 * Holds only the moment of one sign-in; DateUtils.isNow can test that moment against today.
 */
package com.melmetra.sdd.Entity;

import java.util.Date;

/**
 * One daily sign-in.
 */
public class Signin {
    private Date time;

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }
}
