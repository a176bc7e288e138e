package com.cms.inethotspot.ui

private suspend fun customerLoginError(model: MainViewModel, e: Exception) {
    model.errorMessage = "Error: ${e.localizedMessage}"
}
