package com.example.data.model

// Device, SIM, network and MDM status snapshot
data class DeviceStatus(
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
    val apiLevel: Int,
    val simStateDescription: String,
    val isSimReady: Boolean,
    val carrierName: String,
    val isNetworkAvailable: Boolean,
    val isMdmManaged: Boolean,
    val dpcPackageName: String?,
    val hasManagedConfigurations: Boolean,
    val mdmManagedStatus: String
)
