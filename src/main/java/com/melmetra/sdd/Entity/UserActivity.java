package com.melmetra.sdd.Entity;

/**
 * The user's sign-up to a competition.
 */
public class UserActivity {
    private String activityId;

    public String getActivityId() {
        return activityId;
    }

    public void setActivityId(String activityId) {
        this.activityId = activityId;
    }
}
