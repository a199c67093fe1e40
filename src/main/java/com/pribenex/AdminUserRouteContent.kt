/*
 * Shows the per-user admin screen for a navigation entry, taking the user id and name from the
 * entry's arguments; back pops the back stack.
 */
package com.pribenex

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pribenex.ui.admin.AdminUserScreen

class AdminUserRouteContent(
    private val controller: NavHostController
) {


    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry
    ) {
        // A missing argument bundle or key yields an empty string instead of null, so the screen
        // always gets non-null values.
        val userId = backStackEntry.arguments?.getString("userId") ?: ""
                        val name   = backStackEntry.arguments?.getString("name")   ?: ""
                        AdminUserScreen(userId = userId, userName = name, onBack = { controller.popBackStack() })
    }
}
