package com.pribenex

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.pribenex.auth.UserManager
import com.pribenex.ui.home.HomeScreen
import com.pribenex.ui.home.HomeUiState
import com.pribenex.ui.home.HomeViewModel

internal class HomeDestinationContent(
    private val homeViewModel: HomeViewModel?,
    private val navController: NavHostController,
    private val homeState: State<HomeUiState?>,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Reading the value here recomposes the screen whenever the state changes.
        val state = homeState.value
        // Until both the view model and a state exist, this destination draws nothing.
        if (homeViewModel != null && state != null) {
            // Moments opens once the record is stored; a failed save stays here with its message.
            LaunchedEffect(homeViewModel) {
                homeViewModel.savedEvent.collect {
                    // Replace the home entry with the moments screen
                    navController.navigate("moments") {
                        // Inclusive also pops "home" itself, so pressing back from moments cannot
                        // return to the form just submitted.
                        popUpTo("home") {
                            inclusive = true
                        }
                        // A second saved event while moments is already on top reuses that entry
                        // instead of stacking copies.
                        launchSingleTop = true
                    }
                }
            }
            HomeScreen(state = state, onAmountChanged = homeViewModel::onAmountChanged, onDateChanged = homeViewModel::onDateChanged, onCategoryChanged = homeViewModel::onCategoryChanged, onAddCustomCategory = { name, group -> homeViewModel.addCustomCategory(name, group) }, onCityChanged = homeViewModel::onCityChanged, onNoteChanged = homeViewModel::onNoteChanged, onTripChanged = homeViewModel::onTripChanged, onAddPhoto = homeViewModel::addPhoto, onRemovePhoto = homeViewModel::removePhoto, onSave = homeViewModel::submit, onClearMessage = homeViewModel::clearMessage, onOpenSettings = {
                navController.navigate("settings")
            }, username = UserManager.currentUsername)
        }
    }
}
