/*
 * Hosts the app's two routes, starting at login, and gives both route wrappers the same
 * MainViewModel, so a login made on one screen is seen by the other.
 */
package com.cms.inethotspot

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.cms.inethotspot.ui.MainViewModel

// App navigation graph: one MainViewModel shared by the login screen and the dashboard.
@Composable
fun MainScreen() {
    val navController = rememberNavController()
    // Called outside NavHost, viewModel() is scoped to the owner that holds this composable rather
    // than to a back-stack entry, which is why both routes get the same instance.
    val viewModel: MainViewModel = viewModel()
    NavHost(navController = navController, startDestination = "login") {
        composable("login") { with(LoginChoiceRoute(navController, viewModel)) { invoke(it) } }
        composable("dashboard") { with(CustomerDashboardRoute(navController, viewModel)) { invoke(it) } }
    }
}
