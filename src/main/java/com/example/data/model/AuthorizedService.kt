package com.example.data.model

/**
 * webUrl and packageName may both be null; isInstalled defaults to true.
 */
data class AuthorizedService(
    val id: String,
    val name: String,
    val category: ServiceCategory,
    val description: String,
    val iconKey: String,
    val webUrl: String? = null,
    val packageName: String? = null,
    val isInstalled: Boolean = true,
    val isSystemOrManagedApp: Boolean = false,
    val externalBrowserNotice: String? = null
)
