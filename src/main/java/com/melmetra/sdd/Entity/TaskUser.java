/*
 * Links a user to a task through its own record id, the task's id, and four Integer state flags,
 * each with plain accessors.
 */
package com.melmetra.sdd.Entity;

/**
 * A task taken by the user, with its state flags (1 = yes).
 */
public class TaskUser {
    private Integer id;
    /**
     * taskId points to the task itself, while id identifies this user-task record.
     */
    private Integer taskId;
    /**
     * The flags are boxed Integers, not booleans, so a check compares with 1; a null or any other
     * value reads as not set.
     */
    private Integer isDone;
    private Integer isRunning;
    private Integer isExpiration;
    private Integer isTrial;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getTaskId() {
        return taskId;
    }

    public void setTaskId(Integer taskId) {
        this.taskId = taskId;
    }

    public Integer getIsDone() {
        return isDone;
    }

    public void setIsDone(Integer isDone) {
        this.isDone = isDone;
    }

    public Integer getIsRunning() {
        return isRunning;
    }

    public void setIsRunning(Integer isRunning) {
        this.isRunning = isRunning;
    }

    public Integer getIsExpiration() {
        return isExpiration;
    }

    public void setIsExpiration(Integer isExpiration) {
        this.isExpiration = isExpiration;
    }

    public Integer getIsTrial() {
        return isTrial;
    }

    public void setIsTrial(Integer isTrial) {
        this.isTrial = isTrial;
    }
}
