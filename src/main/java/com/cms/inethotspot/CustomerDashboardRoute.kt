package com.cms.inethotspot

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.cms.inethotspot.ui.MainViewModel

// Customer dashboard destination of the app's navigation graph.
internal class CustomerDashboardRoute(
    private val navController: NavHostController,
    private val viewModel: MainViewModel
) {
    // Pass the shared navigation controller and view model to the dashboard screen.
    @Composable
    operator fun AnimatedContentScope.invoke(it: NavBackStackEntry) {
        // As an AnimatedContentScope extension, this is callable only inside animated navigation
        // content, where the dashboard's enter and exit transitions apply.
        CustomerDashboardScreen(navController, viewModel)
    }
}
