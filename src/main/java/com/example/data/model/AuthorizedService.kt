package com.example.data.model

/**
 * url and packageName may both be null; isInstalled defaults to true.
 */
data class AuthorizedService(
    val id: String,
    val name: String,
    val category: ServiceCategory,
    val description: String,
    val iconName: String,
    val url: String? = null,
    val packageName: String? = null,
    val isInstalled: Boolean = true,
    val isSystemOrManagedApp: Boolean = false,
    val redirectionMessage: String? = null
)
