/*
 * Invoking this clears the view model's logged-in customer by setting it to null.
 */
package com.cms.inethotspot.ui

class LoggedInCustomerClearer(private val viewModel: MainViewModel) {
    suspend operator fun invoke() {
        viewModel.loggedInCustomer = null
    }
}
