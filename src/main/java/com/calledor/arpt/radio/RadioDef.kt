package com.calledor.arpt.radio

import com.calledor.arpt.data.Settings

/** One entry of the model registry. */
data class RadioDef(
    val id: String,
    val name: String,
    val vendor: String,
    val protocol: String,
    val address: Int = 0,
    val altAddress: Int = 0,
    /** BLE service/characteristic UUIDs; null when not set. */
    val bleService: String? = null,
    val bleWrite: String? = null,
    val bleNotify: String? = null,
    val bleName: String? = null,
    val sortKey: String = name,
    val factory: (Transport, Settings, RadioDef) -> Radio,
)
