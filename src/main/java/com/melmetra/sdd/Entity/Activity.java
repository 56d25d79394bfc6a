/*
 * Plain data holder for one competition: eight private fields, each read and written through its
 * own getter and setter pair, with no checks or derived values. Every field is a reference type,
 * so any of them stays null until it is set.
 */
package com.melmetra.sdd.Entity;

import java.io.Serializable;
import java.util.Date;

/**
 * A competition; passed to MatchDetailActivity in an intent, hence Serializable.
 */
public class Activity implements Serializable {
    /**
     * The id is kept as text, unlike Club whose id is an Integer.
     */
    private String id;
    private String title;
    private String role;
    /**
     * Boxed, so null means no count was given, which is distinct from zero.
     */
    private Integer userNum;
    /**
     * The four dates are independent fields, and this class does not enforce any order between
     * sign-up start, start, end and draw.
     */
    private Date signStart;
    private Date startDate;
    private Date endDate;
    private Date drawTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public Integer getUserNum() {
        return userNum;
    }

    public void setUserNum(Integer userNum) {
        this.userNum = userNum;
    }

    public Date getSignStart() {
        return signStart;
    }

    public void setSignStart(Date signStart) {
        this.signStart = signStart;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getDrawTime() {
        return drawTime;
    }

    public void setDrawTime(Date drawTime) {
        this.drawTime = drawTime;
    }
}
