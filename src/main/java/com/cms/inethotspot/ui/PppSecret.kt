package com.cms.inethotspot.ui

// PPP secret entry
data class PppSecret(
    val id: String?,
    val name: String,
    val profile: String,
    val comment: String? = null
)
