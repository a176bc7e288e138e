package com.cms.inethotspot.ui

class LoggedInCustomerClearer(private val viewModel: MainViewModel) {
    operator
    suspend fun invoke() {
        // Only loggedInCustomer is cleared; other viewModel state stays as it was.
        viewModel.loggedInCustomer = null
    }
}
