/*
 * Settings screen that wires a back icon, two rows that open the password-change screen, and a
 * logout button. The rows differ only by the "type" extra they pass to ChangePwdActivity: 1 for
 * the jy row and 0 for the login row. Logout first asks for confirmation in a dialog, then clears
 * user state and restarts at the login screen.
 */
package com.melmetra.sdd

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout

import com.melmetra.sdd.Service.UserService

class SettingActivity : SDDActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting)
        backView = findViewById(R.id.back)
        backView.setOnClickListener { finish() }
        jyLayout = findViewById(R.id.jy_layout)
        // Passes 1 so ChangePwdActivity can tell this row apart from the login row, which passes
        // 0.
        jyLayout.setOnClickListener { toChangePwd(1)}
        loginLayout = findViewById(R.id.login_layout)
        loginLayout.setOnClickListener { toChangePwd(0)}
        logoutButton = findViewById(R.id.done)
        logoutButton.setOnClickListener {
            AlertDialog.Builder(this)
                    .setTitle("提示")
                    .setMessage("你确定要退出登录吗?")
                    .setPositiveButton("确定"){_, _-> logout()}
                    .setNegativeButton("取消", null)
                    .show()
        }
    }

    fun logout() {
        UserService.logout()
        val intent = Intent(this, LoginActivity::class.java)
        // NEW_TASK together with CLEAR_TASK removes every existing activity in the task, so Back
        // from the login screen cannot return to logged-in screens.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    fun toChangePwd(type: Int) {
        val intent = Intent(this, ChangePwdActivity::class.java)
        intent.putExtra("type", type)
        startActivity(intent)
    }

    /**
     * Assigned in onCreate; reading any of these before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var backView : ImageView
    lateinit var jyLayout : RelativeLayout
    lateinit var loginLayout: RelativeLayout
    lateinit var logoutButton : Button
}
