/*
 * Mutable record keyed by a user id with a parent id, invite and term counts, a team level, three
 * team activity totals and timestamps. The int and double fields default to 0 and 0.0 when never
 * set, so a zero parent id or count cannot be told apart from one that was never assigned; the
 * Date fields start as null. The getters and setters pass values through unchanged. TeamMember
 * carries a list of these alongside a list of users.
 */
package com.melmetra.sdd.Entity;

import java.util.Date;

public class Team {
    private int userId;
    /**
     * Only a stored number; this class holds no reference to another Team object.
     */
    private int parentId;
    private int inviteCount;
    private int termCount;
    private int activeInviteCount;
    private int teamLevel;
    /**
     * Three independent totals stored as double; this class computes none of them from the others
     * or from the counts.
     */
    private double teamActive;
    private double teamHeroActive;
    private double teamLeagueActive;
    private Date createAt;
    private Date updateAt;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public int getInviteCount() {
        return inviteCount;
    }

    public void setInviteCount(int inviteCount) {
        this.inviteCount = inviteCount;
    }

    public int getTermCount() {
        return termCount;
    }

    public void setTermCount(int termCount) {
        this.termCount = termCount;
    }

    public int getActiveInviteCount() {
        return activeInviteCount;
    }

    public void setActiveInviteCount(int activeInviteCount) {
        this.activeInviteCount = activeInviteCount;
    }

    public int getTeamLevel() {
        return teamLevel;
    }

    public void setTeamLevel(int teamLevel) {
        this.teamLevel = teamLevel;
    }

    public double getTeamActive() {
        return teamActive;
    }

    public void setTeamActive(double teamActive) {
        this.teamActive = teamActive;
    }

    public double getTeamHeroActive() {
        return teamHeroActive;
    }

    public void setTeamHeroActive(double teamHeroActive) {
        this.teamHeroActive = teamHeroActive;
    }

    public double getTeamLeagueActive() {
        return teamLeagueActive;
    }

    public void setTeamLeagueActive(double teamLeagueActive) {
        this.teamLeagueActive = teamLeagueActive;
    }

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
}
