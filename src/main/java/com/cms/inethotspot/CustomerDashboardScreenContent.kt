/*
 * Lays out the logged-in customer's dashboard as one scrolling column, which fades as a whole with
 * dashboardAlpha. The column holds a profile card, three usage stat cards, an ONU device card when
 * the local server is used, and a tappable price card; two dialogs are drawn after it. The caller
 * owns the two MutableState flags that show the dialogs: the price card sets the detail flag to
 * true, and each dialog's dismiss request sets its own flag back to false. A LaunchedEffect keyed
 * on the logged-in customer and the server mode asks the view model for ONU details.
 */
package com.cms.inethotspot

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.cms.inethotspot.ui.DeviceOnuCard
import com.cms.inethotspot.ui.MainViewModel
import com.cms.inethotspot.ui.PppSecret
import kotlinx.coroutines.CoroutineScope

/**
 * Nearly every value arrives already sized, formatted or computed by the caller; this function
 * derives only the expiry flag and the list of ONU lookup candidates.
 */
@Composable
internal fun CustomerDashboardScreenContent(
    innerPadding: PaddingValues,
    dashboardAlpha: Animatable<Float, AnimationVector1D>,
    customer: PppSecret?,
    colors: BankThemeColors,
    viewModel: MainViewModel,
    profilePadding: Dp,
    profileIconSize: Dp,
    compactScreen: Boolean,
    profileLabelSize: TextUnit,
    status: Boolean,
    smallTextSize: TextUnit,
    expDate: String,
    profileTitleSize: TextUnit,
    tx: String,
    rx: String,
    uptime: String,
    showDetailDialog: MutableState<Boolean>,
    price: Int,
    context: Context,
    nextMonth: String,
    showLogoutConfirm: MutableState<Boolean>,
    scope: CoroutineScope,
    navController: NavHostController
) {
    // innerPadding comes first so the scaffold insets sit outside the horizontal margin. Reading
    // dashboardAlpha.value here makes the column recompose on each animation frame, so the whole
    // dashboard fades in or out together.
    Column(
        modifier = Modifier
            .padding(innerPadding)
            .fillMaxSize()
            .padding(horizontal = 12.dp)
            .verticalScroll(rememberScrollState())
            .alpha(dashboardAlpha.value),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(16.dp))

        // This is a case-insensitive substring test. A profile such as "paket-expired" gives true,
        // and a profile without those letters gives false.
        val isExpired = viewModel.customerProfile.contains("EXPIRE", ignoreCase = true)
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            color = colors.blue,
            shadowElevation = 4.dp
        ) {
            // CustomerDashboardContent returns a composable, and the trailing () runs it inside
            // this blue Surface.
            CustomerDashboardContent(
                profilePadding = profilePadding,
                profileIconSize = profileIconSize,
                compactScreen = compactScreen,
                profileLabelSize = profileLabelSize,
                isExpired = isExpired,
                status = status,
                colors = colors,
                customer = customer,
                smallTextSize = smallTextSize,
                expDate = expDate,
                profileTitleSize = profileTitleSize,
                viewModel = viewModel
            )()
        }

        Spacer(Modifier.height(12.dp))

        Text(
            text = "Statistik Penggunaan",
            color = colors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(Modifier.height(8.dp))

        // Each card has weight(1f), so the three cards split the row width equally, with 6.dp gaps
        // between them.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            BankStatCard(
                colors = colors, title = "Download", value = tx,
                icon = Icons.Default.ArrowDownward, color = colors.blue,
                modifier = Modifier.weight(1f), titleIcon = Icons.Default.ArrowDownward
            )
            BankStatCard(
                colors = colors, title = "Upload", value = rx,
                icon = Icons.Default.ArrowUpward, color = Color(0xFFF9A825),
                modifier = Modifier.weight(1f), titleIcon = Icons.Default.ArrowUpward
            )
            BankStatCard(
                colors = colors, title = "Uptime", value = uptime,
                icon = Icons.Default.Schedule, color = colors.success,
                modifier = Modifier.weight(1f), titleIcon = Icons.Default.Schedule
            )
        }

        // Reload the ONU details whenever the customer or the server mode changes
        val loggedInCustomer = viewModel.loggedInCustomer
        // The effect runs again, and its previous run is cancelled, whenever either key changes,
        // such as after a login or when switching between local and remote server.
        LaunchedEffect(loggedInCustomer, viewModel.useLocalServer) {
            // The customer is read from the view model again rather than from the captured key. If
            // no one is logged in, no lookup happens.
            val current = viewModel.loggedInCustomer ?: return@LaunchedEffect
            // The order sets the lookup priority, and blank fields are dropped. For example, a
            // blank onuSerial with a non-blank remoteAddress gives a list that starts with the
            // address, followed by caller and name if they are not blank.
            val candidates = listOf(
                current.onuSerial,
                current.remoteAddress,
                current.caller,
                current.name
            ).filter { it.isNotBlank() }
            // If every field is blank, neither fetch function is called.
            if (candidates.isEmpty()) return@LaunchedEffect
            if (viewModel.useLocalServer) {
                viewModel.fetchONUDetailLocal(candidates)
            } else {
                viewModel.fetchONUDetail(candidates)
            }
        }

        Spacer(Modifier.height(8.dp))

        // The ONU card appears only in local-server mode, which matches the branch that calls
        // fetchONUDetailLocal above.
        if (viewModel.loggedInCustomer != null && viewModel.useLocalServer) {
            // If name gives null, pppoeUser is used as the identifier passed to the card.
            val customerId = viewModel.loggedInCustomer?.name ?: viewModel.pppoeUser
            DeviceOnuCard(viewModel, customerId)
            Spacer(Modifier.height(12.dp))
        }

        Spacer(Modifier.height(24.dp))

        Text(
            text = "Layanan & Tagihan",
            color = colors.textPrimary,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )

        Spacer(Modifier.height(12.dp))

        // Tapping the price card sets only the flag; the dialog below is drawn on the next
        // composition.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            color = colors.surface,
            onClick = { showDetailDialog.value = true }
        ) {
            PriceCardContent(colors = colors, price = price)
        }

        Spacer(Modifier.height(32.dp))
    }

    // Both conditions must hold. When customer is null, the flag can stay true without any dialog
    // appearing.
    if (showDetailDialog.value && customer != null) {
        // The confirm and dismiss buttons get the same flag, so each one can close the dialog
        // itself.
        AlertDialog(
            onDismissRequest = { showDetailDialog.value = false },
            confirmButton = { DetailDialogConfirmButton(context = context, colors = colors, showDetailDialog = showDetailDialog) },
            dismissButton = { DetailDialogDismissButton(showDetailDialog, colors) },
            title = { DetailDialogTitle(colors) },
            text = { DetailDialogText(colors, customer, nextMonth, price) },
            shape = RoundedCornerShape(24.dp),
            containerColor = colors.surface
        )
    }

    // This dialog needs only its flag, which is set elsewhere. Its confirm button receives the
    // scope, the fade animation, the view model and the navController to carry out the logout.
    if (showLogoutConfirm.value) {
        AlertDialog(
            onDismissRequest = { showLogoutConfirm.value = false },
            confirmButton = {
                LogoutConfirmButton(
                    scope = scope,
                    dashboardAlpha = dashboardAlpha,
                    viewModel = viewModel,
                    navController = navController,
                    colors = colors,
                    showLogoutConfirm = showLogoutConfirm
                )
            },
            dismissButton = { LogoutDismissButton(showLogoutConfirm) },
            title = { LogoutTitle(colors) },
            text = { LogoutText() },
            shape = RoundedCornerShape(16.dp),
            containerColor = colors.surface
        )
    }
}
