/*
 * Lists the four screens the app can show; none carries data.
 */
package com.example.ui

enum class AppScreen {
    LOGIN,
    BENEFICIARY_HOME,
    ADMIN_PANEL,
    DEVICE_CLEANUP
}
