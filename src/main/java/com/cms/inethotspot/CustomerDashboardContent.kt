/*
 * Draws the top card of a customer dashboard with Jetpack Compose: a greeting and status chip, the
 * active-until date with optional due-soon and expired badges, an expiry notice, and a faint feed
 * icon in the corner. Every size, flag and color is fixed when the object is built, so the caller
 * supplies current values and then calls the instance like a composable function. Only the
 * due-date badge reads live values from the view model, during composition. Most text is white, so
 * the card relies on the caller's background for contrast.
 */
package com.cms.inethotspot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.RssFeed
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color.Companion.White
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cms.inethotspot.ui.MainViewModel
import com.cms.inethotspot.ui.PppSecret

/**
 * Holds the inputs for one render; isExpired and status are separate flags, so the card can show
 * an expired badge while the chip still reflects status.
 */
internal class CustomerDashboardContent(
    private val profilePadding: Dp,
    private val profileIconSize: Dp,
    private val compactScreen: Boolean,
    private val profileLabelSize: TextUnit,
    private val isExpired: Boolean,
    private val status: Boolean,
    private val colors: BankThemeColors,
    private val customer: PppSecret?,
    private val smallTextSize: TextUnit,
    private val expDate: String?,
    private val profileTitleSize: TextUnit,
    private val viewModel: MainViewModel,
) {
    /**
     * Declared as an operator so callers can write instance() inside a composable scope.
     */
    @Composable
    operator fun invoke() {
        // The Box stacks the column and the decorative icon, letting the icon be aligned to the
        // top-right corner independently of the column's layout.
        Box(modifier = Modifier.padding(profilePadding)) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // SpaceBetween pushes the status chip to the right edge while the greeting stays
                // left.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column {
                        // Falls back to a generic label when there is no customer, or when the
                        // name itself is null.
                        val name =
                            customer?.name ?: "Pengguna"
                        Text(
                            text = "Halo, $name",
                            color =
                                White
                                    .copy(alpha = 0.8f),
                            fontSize = smallTextSize,
                        )
                        Text(
                            text = "ID Pelanggan Aktif",
                            color = White,
                            fontSize = profileLabelSize,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    // The chip is tinted at 20% opacity: white when status is true, the theme
                    // error color when it is false.
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color =
                            (if (status) White else colors.error).copy(alpha = 0.2f),
                    ) {
                        activeStatusContent(status, colors)
                    }
                }

                // Gap below the header: 16dp on compact screens, 24dp otherwise.
                Spacer(Modifier.height(if (compactScreen) 16.dp else 24.dp))

                Text(
                    text = "MASA AKTIF HINGGA",
                    color = White.copy(alpha = 0.7f),
                    fontSize = profileLabelSize,
                    fontWeight = FontWeight.Bold,
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // Shows "..." as a placeholder when no expiry date was supplied.
                    Text(
                        text = expDate ?: "...",
                        color = White,
                        fontSize = profileTitleSize,
                        fontWeight = FontWeight.Black,
                    )

                    // Both values are read from the view model at composition time rather than
                    // passed into the constructor like the other inputs.
                    val daysUntilDue = viewModel.daysUntilDue
                    val dueStatus = viewModel.dueStatus

                    // Badge peringatan Jatuh Tempo (hanya "warning")
                    if (dueStatus == "warning" && daysUntilDue != null && daysUntilDue in 0..2) {
                        // Reached only when dueStatus is "warning" and daysUntilDue is 0, 1 or 2;
                        // a null, negative or larger count hides the badge even under warning
                        // status.
                        Spacer(Modifier.width(12.dp))
                        Surface(
                            shape = RoundedCornerShape(8.dp),
                            color = colors.warning,
                        ) {
                            Column(
                                modifier =
                                    Modifier.padding(
                                        horizontal = 8.dp,
                                        vertical = 4.dp,
                                    ),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // Within the allowed range, 0 gives "TEMPO", 1 gives "H-1" and 2
                                // falls to the else branch as "H-2"; the 1 branch yields the same
                                // text the else branch would.
                                Text(
                                    text =
                                        when (daysUntilDue) {
                                            0 -> "TEMPO"
                                            1 -> "H-1"
                                            else -> "H-$daysUntilDue"
                                        },
                                    color = White,
                                    fontSize = 8.sp,
                                    fontWeight = FontWeight.Black,
                                )
                                Text(
                                    text = "BAYAR",
                                    color = White,
                                    fontSize = 7.sp,
                                    fontWeight = FontWeight.Light,
                                )
                            }
                        }
                    }

                    // Badge EXPIRED
                    if (isExpired) {
                        // This badge is independent of the warning badge, so both can appear side
                        // by side, each preceded by its own 12dp gap.
                        Spacer(Modifier.width(12.dp))
                        Surface(
                            shape = RoundedCornerShape(8.dp),
                            color = White,
                        ) {
                            // Colors are inverted relative to the rest of the card, with
                            // error-colored text on a solid white surface so the badge stands out.
                            Text(
                                text = "EXPIRED",
                                color = colors.error,
                                fontSize = 8.sp,
                                fontWeight = FontWeight.Black,
                                modifier =
                                    Modifier.padding(
                                        horizontal = 8.dp,
                                        vertical = 2.dp,
                                    ),
                            )
                        }
                    }
                }

                // isExpired also adds a full-width notice below the date row, separate from the
                // badge beside the date.
                if (isExpired) {
                    Spacer(modifier = Modifier.height(12.dp))
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = White.copy(alpha = 0.2f),
                    ) {
                        Row(
                            modifier = Modifier.padding(8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // contentDescription is null because the icon is decorative; the text
                            // next to it carries the message.
                            Icon(
                                imageVector = Icons.Default.ErrorOutline,
                                contentDescription = null,
                                tint = White,
                                modifier = Modifier.size(14.dp),
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(
                                text = "Masa aktif habis! Silakan lakukan pembayaran untuk mengaktifkan kembali.",
                                color = White,
                                fontSize = 10.sp,
                                lineHeight = 12.sp,
                            )
                        }
                    }
                }

                // Trailing gap at the bottom of the column, before the Box padding.
                Spacer(Modifier.height(8.dp))
            }

            // Decorative watermark at 6% opacity, aligned top-right and then offset 12dp right and
            // 16dp up so it extends past the padded content area; contentDescription is null, so
            // accessibility services skip it.
            Icon(
                imageVector = Icons.Default.RssFeed,
                contentDescription = null,
                modifier =
                    Modifier
                        .size(profileIconSize)
                        .align(Alignment.TopEnd)
                        .offset(x = 12.dp, y = (-16).dp),
                tint = White.copy(alpha = 0.06f),
            )
        }
    }
}
