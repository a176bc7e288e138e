package com.cms.inethotspot

import androidx.compose.ui.graphics.Color

/**
 * Core theme colors.
 */
data class BankThemeColors(
    val blue: Color,
    val lightBlue: Color,
    val background: Color,
    val surface: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val border: Color,
    val success: Color,
    val error: Color,
    val warning: Color
)
