package com.pribenex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.animation.AnimatedContentScope
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pribenex.auth.AuthManager
import com.pribenex.data.local.PribeNexDatabase
import com.pribenex.ui.login.LoginScreen
import com.pribenex.util.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginNavContent(
    scope: CoroutineScope,
    db: PribeNexDatabase,
    activity: MainActivity,
    navController: NavHostController,
    authLoading: MutableState<Boolean>,
    authError: MutableState<String?>,
    isLoggedIn: MutableState<Boolean>,
) {
    private val scope = scope
    private val db = db
    private val activity = activity
    private val navController = navController
    private val authLoading = authLoading
    private val authError = authError
    private val isLoggedIn = isLoggedIn

    @Composable
    fun AnimatedContentScope.Content(it: NavBackStackEntry) {

        // Built once and reused across recompositions until one of these keys changes; the state
        // holders are read only when the lambda runs, so they need no key.
        val onLogin: (String, String) -> Unit = remember(scope, db, activity, navController) {
            { username, phone ->
                scope.launch {
                    // Reset before the request so a stale error isn't shown while loading.
                    authLoading.value = true
                    authError.value = null
                    try {
                        val result = AuthManager.signInOrSignUp(username, phone)
                        if (result.ok) {
                            // Migration completes before any of the login callbacks or navigation
                            // below.
                            withContext(Dispatchers.IO) {
                                migrateLoginData(db, phone)
                            }
                            AppLog.i("MainActivity", "进入成功: ${AuthManager.username} → uid=${AuthManager.userId}")
                            activity.registerUserDirectory()
                            (activity.application as App).onUserLoggedIn(AuthManager.userId)
                            val app = activity.application as App
                            app.refreshAdminStatus()
                            isLoggedIn.value = true
                            navController.navigate("home") {
                                // Drops login from the back stack, so Back from home can't return
                                // to it.
                                popUpTo("login") { inclusive = true }
                            }
                        } else {
                            authError.value = result.error
                        }
                    } catch (e: Exception) {
                        AppLog.e("MainActivity", "进入异常", e)
                        // Uses a fixed fallback text when the exception carries no message.
                        authError.value = "操作失败：${e.message ?: "未知错误"}"
                    } finally {
                        // Runs after success, a rejected result or an exception alike.
                        authLoading.value = false
                    }
                }
            }
        }
        LoginScreen(
            onLogin,
            authLoading.value,
            authError.value,
        )
    }
}
