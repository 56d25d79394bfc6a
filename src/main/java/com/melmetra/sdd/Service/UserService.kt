/*
 * Keeps process-wide user state: the stored user and GPS flag are read from LocalDao when the
 * companion is first used, and logout delegates to LocalDao.
 */
package com.melmetra.sdd.Service

import com.melmetra.sdd.App
import com.melmetra.sdd.Entity.User
import com.melmetra.sdd.Local.LocalDao

class UserService {
    companion object {
        var curUser: User? = LocalDao.getInstance(App.getContext()).loadUser()
        var haveGps: Boolean

        init {
            haveGps = LocalDao.getInstance(App.getContext()).checkGPS()
        }

        fun logout() {
            LocalDao.getInstance(App.getContext()).logOut()
        }
    }
}
