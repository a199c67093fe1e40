/*
 * Read-only facade over AuthManager: login state, user id and username are read from it on every
 * access and logout is forwarded to it, while init and login do nothing.
 */
package com.pribenex.auth

import android.content.Context

/**
 * 用户管理器（兼容层）。
 *
 * 真正的身份存放在 [AuthManager]；所有读取都直接委托给 AuthManager。
 */
object UserManager {

    fun init(context: Context) {
        // 无需初始化。
    }

    val isLoggedIn: Boolean get() = AuthManager.hasSession

    val currentUserId: String get() = AuthManager.userId

    val currentUsername: String get() = AuthManager.username

    /** 无操作；登录状态由 AuthManager 持有。 */
    fun login(userId: String, username: String) {
    }

    fun logout() {
        AuthManager.logout()
    }
}
