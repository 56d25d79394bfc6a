/*
 * Mutable data object for a task, holding an id and title, a coin price and coin and active
 * values, a sleep duration and a separate shown duration, a level, several integer status flags, a
 * validity period, timestamps and a task-user id. Every field is a boxed type, so any of them can
 * be null, and the no-argument constructor leaves all of them null. The full constructor assigns
 * all eighteen fields in declaration order. The getters and setters read and write the fields with
 * no validation or conversion. App keeps a shared static List of these objects.
 */
package com.melmetra.sdd.Entity;

import java.util.Date;

public class Task {
    private Integer id;
    private String title;
    private Double activeValue;
    private Integer priceCoin;
    private Double coinValue;
    private Integer sleepDuration; // 睡眠时间
    private Integer level;
    /**
     * The flags are stored as Integer, not boolean, and this class gives no meaning to particular
     * values, so callers must agree on the encoding and handle null.
     */
    private Integer isDisable;
    private Integer isTrial;
    private Integer isDone;
    private Integer isExpiration;
    private Integer isRunning;
    private Integer maxRunningCount;
    /**
     * Nothing in this class combines this with createAt. Any expiry check is the caller's job, and
     * isExpiration is stored independently.
     */
    private Integer validDay; // 有效期
    private Date createAt;
    private Date updateAt;
    private Integer taskUserId;
    /**
     * Kept apart from sleepDuration. Neither is derived from the other here, so both must be set
     * explicitly.
     */
    private Integer showSleepDuration;

    /**
     * Leaves every field null. Unboxing a null getter result, for example int d =
     * task.getSleepDuration(), throws NullPointerException.
     */
    public Task() {
    }

    /**
     * The parameters follow field order. Many neighbouring parameters share the type Integer, so
     * passing two of them in swapped positions still compiles.
     */
    public Task(Integer id, String title, Double activeValue, Integer priceCoin, Double coinValue, Integer sleepDuration, Integer level, Integer isDisable, Integer isTrial, Integer isDone, Integer isExpiration, Integer isRunning, Integer maxRunningCount, Integer validDay, Date createAt, Date updateAt, Integer taskUserId, Integer showSleepDuration) {
        this.id = id;
        this.title = title;
        this.activeValue = activeValue;
        this.priceCoin = priceCoin;
        this.coinValue = coinValue;
        this.sleepDuration = sleepDuration;
        this.level = level;
        this.isDisable = isDisable;
        this.isTrial = isTrial;
        this.isDone = isDone;
        this.isExpiration = isExpiration;
        this.isRunning = isRunning;
        this.maxRunningCount = maxRunningCount;
        this.validDay = validDay;
        this.createAt = createAt;
        this.updateAt = updateAt;
        this.taskUserId = taskUserId;
        this.showSleepDuration = showSleepDuration;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Double getActiveValue() {
        return activeValue;
    }

    public void setActiveValue(Double activeValue) {
        this.activeValue = activeValue;
    }

    public Integer getPriceCoin() {
        return priceCoin;
    }

    public void setPriceCoin(Integer priceCoin) {
        this.priceCoin = priceCoin;
    }

    public Double getCoinValue() {
        return coinValue;
    }

    public void setCoinValue(Double coinValue) {
        this.coinValue = coinValue;
    }

    public Integer getSleepDuration() {
        return sleepDuration;
    }

    public void setSleepDuration(Integer sleepDuration) {
        this.sleepDuration = sleepDuration;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Integer getIsDisable() {
        return isDisable;
    }

    public void setIsDisable(Integer isDisable) {
        this.isDisable = isDisable;
    }

    public Integer getIsTrial() {
        return isTrial;
    }

    public void setIsTrial(Integer isTrial) {
        this.isTrial = isTrial;
    }

    public Integer getMaxRunningCount() {
        return maxRunningCount;
    }

    public void setMaxRunningCount(Integer maxRunningCount) {
        this.maxRunningCount = maxRunningCount;
    }

    public Integer getValidDay() {
        return validDay;
    }

    public void setValidDay(Integer validDay) {
        this.validDay = validDay;
    }

    /**
     * Returns the stored Date object itself, so if a caller mutates it, this task's timestamp
     * changes too.
     */
    public Date getCreateAt() {
        return createAt;
    }

    public void setCreateAt(Date createAt) {
        this.createAt = createAt;
    }

    public Date getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(Date updateAt) {
        this.updateAt = updateAt;
    }

    public Integer getIsRunning() {
        return isRunning;
    }

    public void setIsRunning(Integer isRunning) {
        this.isRunning = isRunning;
    }

    public Integer getIsDone() {
        return isDone;
    }

    public void setIsDone(Integer isDone) {
        this.isDone = isDone;
    }

    public Integer getIsExpiration() {
        return isExpiration;
    }

    public void setIsExpiration(Integer isExpiration) {
        this.isExpiration = isExpiration;
    }

    public Integer getTaskUserId() {
        return taskUserId;
    }

    public void setTaskUserId(Integer taskUserId) {
        this.taskUserId = taskUserId;
    }

    public Integer getShowSleepDuration() {
        return showSleepDuration;
    }

    public void setShowSleepDuration(Integer showSleepDuration) {
        this.showSleepDuration = showSleepDuration;
    }

    /**
     * Leaves out isDone, isExpiration, isRunning and taskUserId, and prints showSleepDuration
     * before validDay. Null fields print as null. For example, id 3 with title Run starts as
     * Task{id=3, title='Run', activeValue=null.
     */
    @Override
    public String toString() {
        return "Task{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", activeValue=" + activeValue +
                ", priceCoin=" + priceCoin +
                ", coinValue=" + coinValue +
                ", sleepDuration=" + sleepDuration +
                ", level=" + level +
                ", isDisable=" + isDisable +
                ", isTrial=" + isTrial +
                ", maxRunningCount=" + maxRunningCount +
                ", showSleepDuration=" + showSleepDuration +
                ", validDay=" + validDay +
                ", createAt=" + createAt +
                ", updateAt=" + updateAt +
                '}';
    }
}
