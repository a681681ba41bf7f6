package com.example.data.model

// Device, SIM, network and MDM status snapshot
data class DeviceStatus(
    val manufacturer: String,
    val model: String,
    val osVersion: String,
    val apiLevel: Int,
    val simState: String,
    val isSimReady: Boolean,
    val carrierName: String,
    val isNetworkAvailable: Boolean,
    val isManaged: Boolean,
    val mdmHostApp: String?,
    val hasManagedConfigurations: Boolean,
    val mdmInfoMessage: String
)
