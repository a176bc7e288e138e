/*
 * Lets the user pick one of the view model's two server configs, test the chosen one, enter a
 * PPPoE username and log in, all by calling MainViewModel and reading its state back. Each control
 * writes to the view model, and the screen redraws from its fields: the chosen server, the testing
 * and loading flags, the server status, the server-down flag and the error message. A successful
 * login shows up only as loggedInCustomer becoming non-null, which the effect at the top turns
 * into navigation to the dashboard.
 */
package com.cms.inethotspot

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.cms.inethotspot.ui.MainViewModel

// Login screen: server choice, server test, PPPoE username and the MASUK button.
@Composable
fun LoginChoiceScreen(navController: NavHostController, viewModel: MainViewModel) {
    val colors = bankColors()
    // Once a customer is logged in, the dashboard replaces this screen.
    LaunchedEffect(viewModel.loggedInCustomer) {
        // Pops the login route inclusively, so Back on the dashboard does not return here; because
        // the effect is keyed on loggedInCustomer it fires again on every new login and does
        // nothing when the value becomes null.
        if (viewModel.loggedInCustomer != null) navController.navigate("dashboard") { popUpTo("login") { inclusive = true } }
    }
    // verticalScroll comes after padding, so the 24 dp padding stays fixed while the content
    // inside it scrolls.
    Column(
        modifier = Modifier.fillMaxSize().background(colors.background).systemBarsPadding()
            .padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Image(painterResource(R.drawable.ic_colorful_logo), contentDescription = "Logo", modifier = Modifier.size(96.dp))
        Text(stringResource(R.string.app_name), color = colors.blue, fontSize = 24.sp, fontWeight = FontWeight.Black)

        Text("Pilih Server", color = colors.textSecondary, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Selection is not stored per chip: a chip counts as local when its config equals
            // localServer, it is selected when useLocalServer matches that, and a tap passes the
            // same boolean to selectServer.
            for (cfg in listOf(viewModel.dataServer, viewModel.localServer)) {
                val local = cfg == viewModel.localServer
                FilterChip(
                    selected = viewModel.useLocalServer == local,
                    onClick = { viewModel.selectServer(local) },
                    label = { Text(cfg.label) }
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Disabled while a test is running, so taps cannot start overlapping tests; a spinner
            // replaces the label during that time.
            OutlinedButton(onClick = { viewModel.testServer() }, enabled = !viewModel.isTestingServer) {
                if (viewModel.isTestingServer) CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                else Text("Tes Server")
            }
            // UNKNOWN shows nothing, so before the first test only the button is visible; the when
            // covers every ServerStatus value.
            when (viewModel.serverStatus) {
                MainViewModel.ServerStatus.OK -> Text("OK", color = colors.success, fontWeight = FontWeight.Bold)
                MainViewModel.ServerStatus.FAIL -> Text("FAIL", color = colors.error, fontWeight = FontWeight.Bold)
                MainViewModel.ServerStatus.UNKNOWN -> {}
            }
        }

        // The field is bound to viewModel.pppoeUser in both directions, so a value set on the view
        // model, as the tests do when they clear it, shows here too.
        OutlinedTextField(
            value = viewModel.pppoeUser,
            onValueChange = { viewModel.pppoeUser = it },
            label = { Text("Username PPPoE") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        // Disabled while isLoading is set, so one tap sends one login; disabledContainerColor
        // shows light blue instead of the theme's default disabled colour.
        Button(
            onClick = { viewModel.customerLogin() },
            enabled = !viewModel.isLoading,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            colors = ButtonDefaults.buttonColors(containerColor = colors.blue, disabledContainerColor = colors.lightBlue)
        ) { with(LoginButtonContent(viewModel)) { invoke() } }

        // Shown alongside errorMessage: after a failed connection the login test expects both this
        // banner and the error text.
        if (viewModel.isServerDown) {
            Text("Server sedang gangguan", color = colors.error, fontWeight = FontWeight.Bold)
        }
        viewModel.errorMessage?.let { Text(it, color = colors.error) }
        Spacer(Modifier.height(8.dp))
    }
}
