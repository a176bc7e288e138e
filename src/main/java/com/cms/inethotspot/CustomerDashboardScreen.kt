/*
 * Renders the logged-in customer's dashboard from MainViewModel state and returns to the login
 * route once that customer is cleared. CustomerDashboardScreen reads the view model, picks sizes
 * from the screen width and hands everything to CustomerDashboardScreenContent, while the smaller
 * composables below draw a stat card, the price row and the title, text and buttons of the billing
 * and logout dialogs. Two MutableState flags owned by the screen open those dialogs, and the
 * button composables only flip them. Logout runs in a fixed order: hide the dialog, fade the
 * dashboard alpha to zero, clear the customer, and then the effect keyed on the customer navigates
 * away. Every pointer event on the Scaffold resets the view model's inactivity timer.
 */
package com.cms.inethotspot

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import com.cms.inethotspot.notifications.NotificationScheduler
import com.cms.inethotspot.ui.LoggedInCustomerClearer
import com.cms.inethotspot.ui.MainViewModel
import com.cms.inethotspot.ui.PppSecret
import java.text.NumberFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The app's one palette.
fun bankColors() = BankThemeColors(
    blue = Color(0xFF0D47A1),
    lightBlue = Color(0xFF5C8FD6),
    background = Color(0xFFF3F5F9),
    surface = Color.White,
    textPrimary = Color(0xFF1B1F24),
    textSecondary = Color(0xFF5F6773),
    border = Color(0xFFDDE2EA),
    success = Color(0xFF2E7D32),
    error = Color(0xFFC62828),
    warning = Color(0xFFEF6C00)
)

/**
 * Uses Indonesian digit grouping, so 150000 becomes "Rp 150.000", the exact text the billing test
 * clicks; a new NumberFormat is built on each call.
 */
private fun rupiah(price: Int) = "Rp " + NumberFormat.getNumberInstance(Locale.forLanguageTag("id-ID")).format(price)

// Back to the login screen, leaving no dashboard on the back stack.
private fun NavHostController.toLogin() = navigate("login") { popUpTo("dashboard") { inclusive = true }; launchSingleTop = true }

/**
 * Entry composable for the dashboard route. customer is read from the view model on each
 * recomposition, and because it keys the second LaunchedEffect, clearing it from anywhere (the
 * logout button or the inactivity check) restarts that effect and leaves the screen.
 */
@Composable
fun CustomerDashboardScreen(navController: NavHostController, viewModel: MainViewModel) {
    val colors = bankColors()
    // Widths under 360 dp switch every size passed below to its compact value, e.g. 16 dp instead
    // of 24 dp profile padding and a 96 dp instead of 128 dp profile icon.
    val compactScreen = LocalConfiguration.current.screenWidthDp < 360
    // Starts fully transparent, is faded in once on entry and faded out before logout; remember
    // keeps the same Animatable across recompositions, so a recomposition does not restart the
    // fade.
    val dashboardAlpha = remember { Animatable(0f) }
    // The dialog flags are held here, above the content, so the content and the button composables
    // below read and write the same state; remember keeps them only while this screen stays in the
    // composition.
    val showDetailDialog = remember { mutableStateOf(false) }
    val showLogoutConfirm = remember { mutableStateOf(false) }
    // The logout fade runs in this scope, so it is cancelled if the screen leaves the composition
    // before it ends.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val customer = viewModel.loggedInCustomer

    // Keyed on Unit, so the 500 ms fade-in runs only when the screen enters the composition, not
    // on later recompositions.
    LaunchedEffect(Unit) { dashboardAlpha.animateTo(1f, tween(500)) }
    // Cleared customer (logout or inactivity): back to the login screen.
    LaunchedEffect(customer) { if (customer == null) navController.toLogin() }
    // Due-date reminders, once per known expiry date.
    LaunchedEffect(viewModel.expirationDate) {
        // Runs again each time expirationDate changes, including from null to a value, and a null
        // date is passed to the scheduler as it is; customer is the value from this composition,
        // so the name may be null.
        NotificationScheduler.scheduleDueNotifications(context, viewModel.expirationDate, customer?.name)
    }

    Scaffold(
        // Any touch on the dashboard counts as activity; the event is left for the content.
        modifier = Modifier.pointerInput(Unit) {
            awaitPointerEventScope {
                // Listening on the Initial pass sees each event before the content does and never
                // consumes it, so buttons and scrolling still work; every event (down, move, up)
                // resets the timer.
                while (true) { awaitPointerEvent(PointerEventPass.Initial); viewModel.resetInactivityTimer() }
            }
        },
        containerColor = colors.background,
        topBar = {
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.End
            ) {
                // Tapping only opens the confirmation, and nothing is cleared until
                // LogoutConfirmButton; the icon reads the same alpha, so it fades in and out with
                // the dashboard.
                IconButton(onClick = { showLogoutConfirm.value = true }, modifier = Modifier.alpha(dashboardAlpha.value)) {
                    // The tests find this button by its content description rather than by text.
                    Icon(Icons.AutoMirrored.Filled.Logout, contentDescription = "Keluar", tint = colors.error)
                }
            }
        }
    ) { innerPadding ->
        CustomerDashboardScreenContent(
            innerPadding = innerPadding,
            dashboardAlpha = dashboardAlpha,
            customer = customer,
            colors = colors,
            viewModel = viewModel,
            profilePadding = if (compactScreen) 16.dp else 24.dp,
            profileIconSize = if (compactScreen) 96.dp else 128.dp,
            compactScreen = compactScreen,
            profileLabelSize = if (compactScreen) 10.sp else 12.sp,
            status = viewModel.customerActiveStatus,
            smallTextSize = if (compactScreen) 12.sp else 14.sp,
            expDate = viewModel.expirationDate ?: "...",
            profileTitleSize = if (compactScreen) 20.sp else 26.sp,
            tx = viewModel.txData,
            rx = viewModel.rxData,
            uptime = viewModel.uptime,
            showDetailDialog = showDetailDialog,
            price = viewModel.customerPrice,
            context = context,
            nextMonth = viewModel.nextMonthDate ?: "-",
            showLogoutConfirm = showLogoutConfirm,
            scope = scope,
            navController = navController
        )
    }
}

/**
 * Shows ONLINE for true and OFFLINE for false in white bold 10 sp with its own padding but no
 * background, so it is readable only inside a coloured container supplied by the caller.
 */
@Composable
fun activeStatusContent(status: Boolean, colors: BankThemeColors) {
    Text(
        text = if (status) "ONLINE" else "OFFLINE",
        color = Color.White,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp)
    )
}

/**
 * Bordered 16 dp card with a small tinted title row above a bold value; color tints the title icon
 * fully and the corner icon at 12% alpha. Because modifier has a default but comes before
 * titleIcon, a positional call must pass a modifier, while calls with named arguments can skip it.
 */
@Composable
fun BankStatCard(
    colors: BankThemeColors,
    title: String,
    value: String,
    icon: ImageVector,
    color: Color,
    modifier: Modifier = Modifier,
    titleIcon: ImageVector
) {
    Surface(modifier = modifier, shape = RoundedCornerShape(16.dp), color = colors.surface, border = BorderStroke(1.dp, colors.border)) {
        // The corner icon is placed before the Column inside the Box, so the text is drawn over
        // it.
        Box(modifier = Modifier.padding(10.dp)) {
            // Faint icon behind the value.
            Icon(icon, contentDescription = null, tint = color.copy(alpha = 0.12f), modifier = Modifier.size(32.dp).align(Alignment.TopEnd))
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(titleIcon, contentDescription = null, tint = color, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(4.dp))
                    Text(title, color = colors.textSecondary, fontSize = 11.sp)
                }
                Text(value, color = colors.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Puts the monthly amount on the left and a "Detail" label on the right, pushed apart by
 * SpaceBetween; the row has no click handler of its own, so opening the detail dialog depends on
 * the container it is placed in.
 */
@Composable
fun PriceCardContent(colors: BankThemeColors, price: Int) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column {
            Text("Tagihan Bulanan", color = colors.textSecondary, fontSize = 12.sp)
            Text(rupiah(price), color = colors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.Black)
        }
        Text("Detail", color = colors.blue, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun DetailDialogTitle(colors: BankThemeColors) {
    Text("Detail Tagihan", color = colors.textPrimary, fontWeight = FontWeight.Bold)
}

/**
 * customer is non-null, so the dialog can only be shown while a customer is logged in; the total
 * comes from rupiah like the price card, so both show the same string, e.g. "Total: Rp 150.000".
 */
@Composable
fun DetailDialogText(colors: BankThemeColors, customer: PppSecret, nextMonth: String, price: Int) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Pelanggan: ${customer.name}", color = colors.textPrimary)
        Text("Tagihan berikutnya: $nextMonth", color = colors.textPrimary)
        Text("Total: ${rupiah(price)}", color = colors.textPrimary, fontWeight = FontWeight.Bold)
    }
}

/**
 * Closing only resets the shared flag; the dialog goes away when the caller stops showing it on
 * the next recomposition.
 */
@Composable
fun DetailDialogDismissButton(showDetailDialog: MutableState<Boolean>, colors: BankThemeColors) {
    TextButton(onClick = { showDetailDialog.value = false }) { Text("Tutup", color = colors.textSecondary) }
}

/**
 * Acts the same as the dismiss button: OK only closes the dialog.
 */
@Composable
fun DetailDialogConfirmButton(context: Context, colors: BankThemeColors, showDetailDialog: MutableState<Boolean>) {
    Button(
        onClick = { showDetailDialog.value = false },
        colors = ButtonDefaults.buttonColors(containerColor = colors.blue)
    ) { Text("OK") }
}

@Composable
fun LogoutTitle(colors: BankThemeColors) {
    Text("Konfirmasi Keluar", color = colors.textPrimary, fontWeight = FontWeight.Bold)
}

@Composable
fun LogoutText() {
    Text("Apakah Anda yakin ingin keluar dari akun ini?")
}

/**
 * Cancel only hides the confirmation, so the customer and the dashboard stay as they were.
 */
@Composable
fun LogoutDismissButton(showLogoutConfirm: MutableState<Boolean>) {
    TextButton(onClick = { showLogoutConfirm.value = false }) { Text("Batal") }
}

/**
 * Hides the dialog at once, then in the screen's scope fades the dashboard to zero over 400 ms and
 * only afterwards clears the logged-in customer, so the screen is invisible before it is left.
 */
@Composable
fun LogoutConfirmButton(
    scope: CoroutineScope,
    dashboardAlpha: Animatable<Float, AnimationVector1D>,
    viewModel: MainViewModel,
    navController: NavHostController,
    colors: BankThemeColors,
    showLogoutConfirm: MutableState<Boolean>
) {
    Button(
        onClick = {
            showLogoutConfirm.value = false
            scope.launch {
                // animateTo suspends until the fade ends; if the scope is cancelled first, the
                // clearing below never runs.
                dashboardAlpha.animateTo(0f, tween(400))
                // The dashboard's effect on the cleared customer goes back to the login screen.
                LoggedInCustomerClearer(viewModel)()
            }
        },
        colors = ButtonDefaults.buttonColors(containerColor = colors.error)
    ) { Text("Ya, Keluar") }
}
