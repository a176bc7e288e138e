package com.cms.inethotspot.ui

// PPP secret entry
data class PppSecret(
    val id: String?,
    val name: String,
    val profile: String,
    val comment: String? = null,
    val onuSerial: String = "",
    val remoteAddress: String = "",
    val caller: String = ""
)
