package com.cms.inethotspot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cms.inethotspot.ui.MainViewModel

// Content of the login button on the login choice screen.
internal class LoginButtonContent(
    private val viewModel: MainViewModel
) {
    /**
     * Declared on RowScope, so it can only be called inside a row's content, such as a button's
     * content slot.
     */
    @Composable
    fun RowScope.invoke() {
        // Show a spinner while the view model reports loading.
        if (viewModel.isLoading) {
            // The white spinner matches the label colour.
            CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White, strokeWidth = 2.dp)
        // Otherwise show the login text.
        } else {
            // Drawn only when not loading, so the label and spinner never appear together.
            Text("MASUK", color = Color.White, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.sp)
        }
    }
}
