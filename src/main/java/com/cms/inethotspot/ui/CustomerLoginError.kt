/*
 * Turns a login exception into a model error message using its localized text.
 */
package com.cms.inethotspot.ui

internal suspend fun customerLoginError(model: MainViewModel, e: Exception) {
    model.errorMessage = "Error: ${e.localizedMessage}"
}
