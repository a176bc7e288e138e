package com.cms.inethotspot

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cms.inethotspot.ui.MainViewModel

// Login choice destination of the app's navigation graph.
internal class LoginChoiceRoute(
    private val navController: NavHostController,
    private val viewModel: MainViewModel
) {
    // Pass the shared navigation controller and view model to the login choice screen.
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // The screen receives the view model this route was built with, not one obtained from the
        // back stack entry.
        LoginChoiceScreen(navController, viewModel)
    }
}
