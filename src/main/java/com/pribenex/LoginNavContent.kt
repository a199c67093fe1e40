/*
 * Builds the login destination's content by handing LoginScreen a callback that signs the user in
 * or up, then prepares local data and app state before moving to home. Three shared MutableState
 * holders carry the outcome: authLoading and authError feed back into LoginScreen, and isLoggedIn
 * is set only after a successful sign-in. Each tap launches one coroutine on the given scope,
 * which runs the sign-in call, the IO-dispatched sync, user registration and navigation in that
 * order.
 */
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
    private val scope: CoroutineScope,
    private val db: PribeNexDatabase,
    private val activity: MainActivity,
    private val navController: NavHostController,
    private val authLoading: MutableState<Boolean>,
    private val authError: MutableState<String?>,
    private val isLoggedIn: MutableState<Boolean>,
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {

        // The remember keys rebuild the lambda only when scope, db, activity or navController
        // change. The state holders are read when the lambda runs, so they are not keys.
        val onLogin: (String, String) -> Unit = remember(scope, db, activity, navController) {
            { username, phone ->
                scope.launch {
                    // Loading is raised and any earlier error is cleared before the attempt. The
                    // finally block always lowers loading again, whether sign-in succeeds, fails
                    // or throws.
                    authLoading.value = true
                    authError.value = null
                    try {
                        val result = AuthManager.signInOrSignUp(username, phone)
                        if (result.ok) {
                            // The steps after this block wait for syncLoginData to finish on
                            // Dispatchers.IO.
                            withContext(Dispatchers.IO) {
                                syncLoginData(db, phone)
                            }
                            AppLog.i("MainActivity", "进入成功: ${AuthManager.username} → uid=${AuthManager.userId}")
                            activity.registerUserDirectory()
                            val app = activity.application as App
                            app.onUserLoggedIn(AuthManager.userId)
                            app.refreshAdminStatus()
                            isLoggedIn.value = true
                            // An inclusive popUpTo("login") removes the login entry, so pressing
                            // back from home does not return here.
                            navController.navigate("home") {
                                popUpTo("login") { inclusive = true }
                            }
                        } else {
                            // A failed result shows its error and keeps the user on this screen
                            // without navigating.
                            authError.value = result.error
                        }
                    } catch (e: Exception) {
                        // This also catches exceptions from the sync or registration steps after a
                        // successful sign-in. A null message falls back to fixed text.
                        AppLog.e("MainActivity", "进入异常", e)
                        authError.value = "操作失败：${e.message ?: "未知错误"}"
                    } finally {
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
