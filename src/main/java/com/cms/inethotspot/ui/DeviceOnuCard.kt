/*
 * Renders an ONU device card for a MainViewModel. It reads the device, loading flag and error from
 * the view model and shows, in that order of priority, a spinner, the device details with
 * controls, or an error panel. Changing the SSID or password goes through two dialogs before
 * setDeviceWifi is called: ChangeParamDialog to edit the value, then ConfirmChangeDialog to review
 * it. Reboot uses its own confirmation dialog before rebootDevice. Each action's callback writes
 * into three state holders at the top of DeviceOnuCard, and those drive one shared result dialog.
 */
package com.cms.inethotspot.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.cms.inethotspot.bankColors

/**
 * The result state is held at this level rather than inside the device branch, so the result
 * dialog below stays up even when the when below switches branches because loading or device
 * changes.
 */
@Composable
fun DeviceOnuCard(viewModel: MainViewModel, pppoeUsername: String) {
    // Each view model property is read through a remembered derivedStateOf. Because the by
    // delegate makes device and error delegated locals, Kotlin cannot smart-cast them, which is
    // why the !! appears further down.
    val device by remember { derivedStateOf { viewModel.deviceOnu } }
    val loading by remember { derivedStateOf { viewModel.isLoadingDevice } }
    val error by remember { derivedStateOf { viewModel.deviceError } }
    val showResultDialog = remember { mutableStateOf(false) }
    val resultMessage = remember { mutableStateOf("") }
    val resultSuccess = remember { mutableStateOf(false) }

    val colors = bankColors()
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Order matters here. Loading wins over a present device, so a reload hides the device
        // controls and drops any dialog state remembered inside that branch. With no device and a
        // null or blank error, no branch matches and the column stays empty.
        when {
            loading -> Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = colors.surface,
                border = BorderStroke(1.dp, colors.border)
            ) {
                Row(modifier = Modifier.padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp))
                    Spacer(modifier = Modifier.width(8.dp))
                    Text("Memuat perangkat ONU...", color = colors.textSecondary)
                }
            }
            device != null -> {
                // This is non-null because of the branch condition; !! is only needed because a
                // delegated local cannot be smart-cast.
                val onu = device!!
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = colors.surface,
                    border = BorderStroke(1.dp, colors.border)
                ) {
                Column(modifier = Modifier.padding(8.dp)) {
                // This flag disables every action button below while the view model reports an
                // action in progress, so a second SSID, password or reboot request cannot be
                // started from this card meanwhile.
                val actionLoading by remember { derivedStateOf { viewModel.isActionInProgress } }

                // State untuk dialog konfirmasi reboot
                val showConfirmReboot = remember { mutableStateOf(false) }

                // Header: Device name + RX mini
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("PERANGKAT ONU", color = colors.textSecondary, style = MaterialTheme.typography.labelLarge)
                        // Falls back to deviceId when the model is null.
                        Text(onu.model ?: onu.deviceId, color = colors.textPrimary, style = MaterialTheme.typography.titleMedium)
                    }
                    // rxPower is shown in dBm exactly as given; a null value shows "RX: -".
                    Text(if (onu.rxPower != null) "RX: ${onu.rxPower} dBm" else "RX: -", color = colors.textSecondary, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(modifier = Modifier.height(6.dp))

                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("SSID", color = colors.textSecondary, style = MaterialTheme.typography.labelSmall)
                        Text(onu.ssid ?: "-", color = colors.textPrimary, style = MaterialTheme.typography.bodyMedium)
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Kata sandi", color = colors.textSecondary, style = MaterialTheme.typography.labelSmall)
                        Text(onu.wifiPassword ?: "-", color = colors.textPrimary, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                Spacer(modifier = Modifier.height(4.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    Text("Perangkat tersambung (WiFi):", color = colors.textSecondary, style = MaterialTheme.typography.labelSmall)
                    Spacer(modifier = Modifier.width(8.dp))
                    // A null connectedClients renders as "- perangkat".
                    Text("${onu.connectedClients ?: "-"} perangkat", color = colors.textPrimary, style = MaterialTheme.typography.bodySmall)
                }
                Spacer(modifier = Modifier.height(8.dp))

                // Controls: SSID/Password
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // State & dialogs for changing SSID/Password
                    var showChangeSsid by remember { mutableStateOf(false) }
                    // pendingSsid holds the value typed in ChangeParamDialog between the edit step
                    // and the confirm step, so both the confirmation text and the request use it
                    // instead of onu.ssid.
                    var pendingSsid by remember { mutableStateOf("") }
                    var showConfirmSsid by remember { mutableStateOf(false) }

                    var showChangePass by remember { mutableStateOf(false) }
                    var pendingPass by remember { mutableStateOf("") }
                    var showConfirmPass by remember { mutableStateOf(false) }

                    // Change SSID
                    if (showChangeSsid) {
                        // This is step one, editing. Simpan stores the value, closes this dialog
                        // and opens the confirmation in the same click, so at most one of the two
                        // dialogs is shown.
                        ChangeParamDialog(
                            title = "Ubah SSID",
                            initial = onu.ssid ?: "",
                            onConfirm = { newSsid ->
                                pendingSsid = newSsid
                                showChangeSsid = false
                                showConfirmSsid = true
                            },
                            onDismiss = { showChangeSsid = false }
                        )
                    }
                    if (showConfirmSsid) {
                        // This is step two. paramPath is only displayed by ConfirmChangeDialog;
                        // the request itself goes through setDeviceWifi, which takes both fields,
                        // so changing the SSID resends the current password, or an empty string
                        // when the device reported none.
                        ConfirmChangeDialog(
                            title = "Konfirmasi Ubah SSID",
                            deviceId = onu.deviceId,
                            paramPath = "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.SSID",
                            newValue = pendingSsid,
                            onConfirm = {
                                viewModel.setDeviceWifi(onu.deviceId, pendingSsid, onu.wifiPassword ?: "") { ok, msg ->
                                    resultSuccess.value = ok
                                    // A message from the view model wins. Otherwise the text
                                    // follows ok: for example, ok true with msg null gives "SSID
                                    // berhasil diubah", and ok false with msg null gives "Gagal
                                    // mengubah SSID".
                                    resultMessage.value = msg ?: if (ok) "SSID berhasil diubah" else "Gagal mengubah SSID"
                                    showResultDialog.value = true
                                }
                                showConfirmSsid = false
                            },
                            onDismiss = { showConfirmSsid = false }
                        )
                    }
                    Button(onClick = { showChangeSsid = true }, modifier = Modifier.weight(1f), enabled = !actionLoading) { Text("SSID") }

                    // Change Password
                    if (showChangePass) {
                        ChangeParamDialog(
                            title = "Ubah Kata Sandi",
                            initial = onu.wifiPassword ?: "",
                            onConfirm = { newPass ->
                                pendingPass = newPass
                                showChangePass = false
                                showConfirmPass = true
                            },
                            onDismiss = { showChangePass = false }
                        )
                    }
                    if (showConfirmPass) {
                        // This mirrors the SSID flow: the new password is sent together with the
                        // current SSID, or with an empty string when the device reported no SSID.
                        ConfirmChangeDialog(
                            title = "Konfirmasi Ubah Kata Sandi",
                            deviceId = onu.deviceId,
                            paramPath = "InternetGatewayDevice.LANDevice.1.WLANConfiguration.1.PreSharedKey.1.PreSharedKey",
                            newValue = pendingPass,
                            onConfirm = {
                                viewModel.setDeviceWifi(onu.deviceId, onu.ssid ?: "", pendingPass) { ok, msg ->
                                    resultSuccess.value = ok
                                    // The same fallback rule as the SSID result applies, with the
                                    // password texts.
                                    resultMessage.value = msg ?: if (ok) "Kata sandi berhasil diubah" else "Gagal mengubah kata sandi"
                                    showResultDialog.value = true
                                }
                                showConfirmPass = false
                            },
                            onDismiss = { showConfirmPass = false }
                        )
                    }
                    Button(onClick = { showChangePass = true }, modifier = Modifier.weight(1f), enabled = !actionLoading) { Text("Sandi") }
                }

                Spacer(modifier = Modifier.height(6.dp))

                // Reboot action with confirmation
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // The reboot button only opens the confirmation; the request is sent from the
                    // dialog's own Reboot button.
                    Button(
                        onClick = { showConfirmReboot.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !actionLoading,
                        colors = ButtonDefaults.buttonColors(containerColor = colors.error, contentColor = Color.White)
                    ) { Text("Reboot ONU") }
                }

                // Dialog konfirmasi reboot
                if (showConfirmReboot.value) {
                    // This dialog is closed only from the reboot callback, not on tap. It stays
                    // open until the result arrives, with Reboot disabled meanwhile.
                    AlertDialog(
                        onDismissRequest = { showConfirmReboot.value = false },
                        confirmButton = {
                            Button(onClick = {
                                viewModel.rebootDevice(onu.deviceId) { ok, msg ->
                                    resultSuccess.value = ok
                                    // With a null msg, the text falls back to "Reboot dikirim" or
                                    // "Gagal reboot" depending on ok.
                                    resultMessage.value = msg ?: if (ok) "Reboot dikirim" else "Gagal reboot"
                                    showResultDialog.value = true
                                    // The result is set before the confirmation is closed, so the
                                    // result dialog takes over as the confirmation goes away.
                                    showConfirmReboot.value = false
                                }
                            }, enabled = !actionLoading) { Text("Reboot") }
                        },
                        dismissButton = {
                            TextButton(onClick = { showConfirmReboot.value = false }) { Text("Batal") }
                        },
                        title = { Text("Konfirmasi Reboot ONU") },
                        text = { Text("Apakah kamu yakin ingin melakukan reboot pada ONU ${onu.deviceId}?") }
                    )
                }
                }
                }
            }
            // This is reached only when not loading and no device is present; a null or blank
            // error leaves this branch unmatched too.
            !error.isNullOrBlank() -> Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = colors.surface,
                border = BorderStroke(1.dp, colors.border)
            ) {
                Column(modifier = Modifier.padding(8.dp)) {
                    Text("Perangkat tidak ditemukan")
                    Spacer(modifier = Modifier.height(4.dp))
                    // The !! is backed by the isNullOrBlank check in the branch condition above.
                    Text(error!!)
                }
            }
        }
    }

    // Dialog hasil aksi
    if (showResultDialog.value) {
        // This dialog is rendered outside the Column, so it can appear over whichever branch is
        // showing. Its title follows resultSuccess and its body shows resultMessage.
        AlertDialog(
            onDismissRequest = { showResultDialog.value = false },
            confirmButton = { Button(onClick = { showResultDialog.value = false }) { Text("OK") } },
            title = { Text(if (resultSuccess.value) "Sukses" else "Gagal") },
            text = { Text(resultMessage.value) }
        )
    }
}

/**
 * This is a read-only review step. It shows the device id, the parameter path and the new value,
 * and leaves all work, including hiding itself, to the caller's onConfirm and onDismiss.
 */
@Composable
fun ConfirmChangeDialog(
    title: String,
    deviceId: String,
    paramPath: String,
    newValue: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = onConfirm) { Text("Konfirmasi") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } },
        title = { Text(title) },
        text = {
            Column {
                Text("Device ID: $deviceId")
                Spacer(modifier = Modifier.height(6.dp))
                Text("Parameter: $paramPath")
                Spacer(modifier = Modifier.height(6.dp))
                Text("Nilai baru: $newValue")
            }
        }
    )
}

/**
 * This is the editing step. It keeps the typed text in its own state and hands it to onConfirm on
 * Simpan without trimming or checking it, so an empty string passes straight through to the
 * caller.
 */
@Composable
fun ChangeParamDialog(
    title: String,
    initial: String,
    onConfirm: (String) -> Unit,
    onDismiss: () -> Unit
) {
    // initial is read only when this dialog enters composition. Callers remove the dialog from
    // composition when it is hidden, so each time it reopens it starts from the device's current
    // value rather than the last text typed.
    var value by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = { onConfirm(value) }) { Text("Simpan") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } },
        title = { Text(title) },
        text = {
            Column {
                OutlinedTextField(
                    value = value,
                    onValueChange = { value = it },
                    singleLine = true
                )
            }
        }
    )
}
