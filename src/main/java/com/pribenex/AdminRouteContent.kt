/*
 * Renders the admin screen as a navigation destination. Back pops the back stack, and choosing a
 * user navigates to the per-user admin route built from that user's id and name.
 */
package com.pribenex

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pribenex.ui.admin.AdminScreen
import com.pribenex.ui.navigation.Routes

class AdminRouteContent(
    private val controller: NavHostController
) {


    @Composable
    operator fun invoke(
        scope: AnimatedContentScope,
        entry: NavBackStackEntry
    ) {
        AdminScreen(
                            onBack = { controller.popBackStack() },
                            onOpenUser = { uid, name -> controller.navigate(Routes.adminUser(uid, name)) }
                        )
    }
}
