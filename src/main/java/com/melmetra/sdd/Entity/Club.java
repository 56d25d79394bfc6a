/*
 * Value object for one club: its name, avatar, brief, creator, member count, dream value and
 * creation time, exposed through getter and setter pairs with no logic. Every numeric field is a
 * boxed Integer, so an unset value is null rather than zero, and unboxing it into arithmetic
 * throws.
 */
package com.melmetra.sdd.Entity;

import java.io.Serializable;
import java.util.Date;

/**
 * A club (group) of users; passed to ClubDetailActivity in an intent, hence Serializable.
 */
public class Club implements Serializable {
    private Integer id;
    private String name;
    private String avatar;
    private String brief;
    /**
     * The creator is referenced by numeric user id, matching the Integer id of User.
     */
    private Integer creatorId;
    private Integer peopleNumber;
    private Integer dreamValue;
    /**
     * DateUtils.format turns a null createAt into an empty string rather than throwing.
     */
    private Date createAt;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getBrief() {
        return brief;
    }

    public void setBrief(String brief) {
        this.brief = brief;
    }

    public Integer getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(Integer creatorId) {
        this.creatorId = creatorId;
    }

    public Integer getPeopleNumber() {
        return peopleNumber;
    }

    public void setPeopleNumber(Integer peopleNumber) {
        this.peopleNumber = peopleNumber;
    }

    public Integer getDreamValue() {
        return dreamValue;
    }

    public void setDreamValue(Integer dreamValue) {
        this.dreamValue = dreamValue;
    }

    public Date getCreateAt() {
        return createAt;
    }

    public void setCreateAt(Date createAt) {
        this.createAt = createAt;
    }
}
