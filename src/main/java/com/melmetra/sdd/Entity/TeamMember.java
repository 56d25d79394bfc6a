/*
 * Read-only holder of a count, a User list and a Team list. With no constructor or setters, the
 * fields stay at 0 and null unless set reflectively.
 */
package com.melmetra.sdd.Entity;

import java.util.List;

public class TeamMember {
    private int count;
    private List<User> users;
    private List<Team> teams;

    public List<User> getUsers() {
        return users;
    }

    public List<Team> getTeams() {
        return teams;
    }

    public int getCount() {
        return count;
    }
}
