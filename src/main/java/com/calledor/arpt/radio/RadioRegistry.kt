/*
 * Lists every supported radio model and builds the matching Radio driver for a chosen one. Each
 * RadioDef pairs display names and a protocol string with optional BLE UUIDs, CI-V addresses and a
 * factory lambda. Callers look a model up by name, ask the capability helpers what it supports and
 * how to connect over BLE, then call create to get a driver. All capability checks compare
 * protocol strings, so the constants below must stay in step with the entries.
 */
package com.calledor.arpt.radio

import com.calledor.arpt.data.Settings

// 电台注册表 —— 新增电台型号的地方。
// 每个 RadioDef 持有品牌、协议显示名 protocol、蓝牙 Service/写/收 UUID，
// 以及 factory：给一个 Transport 和本 App 的 Settings，返回对应的 Radio。
// 列表按 sortKey（不分大小写）排序。
object RadioRegistry {

    /**
     * Kenwood entries set no BLE UUIDs, so hasBuiltinBle is false for them and bleHint returns the
     * external serial-module message.
     */
    const val PROTO_KENWOOD = "KENWOOD PC 命令集"
    /**
     * These use the Bluetooth base UUID form 0000xxxx-0000-1000-8000-00805f9b34fb with a 16-bit
     * short id in place of xxxx.
     */
    private const val BLE_FFE0 = "0000ffe0-0000-1000-8000-00805f9b34fb"
    private const val BLE_FFE1 = "0000ffe1-0000-1000-8000-00805f9b34fb"  // 同时用于写和收（有的电台）
    private const val BLE_FFE2 = "0000ffe2-0000-1000-8000-00805f9b34fb"
    private const val BLE_FFE3 = "0000ffe3-0000-1000-8000-00805f9b34fb"
    /**
     * FFF0 with write FFF2 and notify FFF1 is also the triple bleUuids returns for any model
     * without a built-in service UUID.
     */
    private const val BLE_FFF0 = "0000fff0-0000-1000-8000-00805f9b34fb"
    private const val BLE_FFF1 = "0000fff1-0000-1000-8000-00805f9b34fb"
    private const val BLE_FFF2 = "0000fff2-0000-1000-8000-00805f9b34fb"
    /**
     * hasAnnounce() only checks that a protocol string starts with "CalleDor". Renaming this
     * constant, or giving another protocol that prefix, changes which models support
     * announcements.
     */
    const val PROTO_CALLEDOR = "CalleDor Radio 开放协议 V1.0.8"
    /**
     * This string starts with "K", not "CalleDor", so hasAnnounce is false for the Quansheng
     * models even though the text mentions CalleDor.
     */
    const val PROTO_QUANSHENG = "K 系列串口协议（CalleDor/开源固件）"
    const val PROTO_GUOHE = "国赫串口协议"
    /**
     * hasCiv tests for exact equality with this string; the IC-705, ID-52 and UVL-15W entries use
     * it.
     */
    const val PROTO_CIV = "CI-V"

    /**
     * Built once when the object is first used, so the order written here does not matter. Each
     * factory also receives its own RadioDef, which lets one driver class serve several models
     * that differ only in fields such as address (0xA4 versus 0xA6/0xB4).
     */
    val defs: List<RadioDef> = listOf(
        RadioDef(
            id = "calledor-radio", name = "CalleDor Radio", vendor = "CalleDor 开放协议", protocol = PROTO_CALLEDOR,
            bleService = BLE_FFF0, bleWrite = BLE_FFF2, bleNotify = BLE_FFF1,
            factory = { t, s, d -> CalledorRadio(t, s, d) },
        ),
        RadioDef(
            id = "quansheng-uvk1", name = "QUANSHENG UV-K1", vendor = "QUANSHENG 泉盛", protocol = PROTO_QUANSHENG,
            bleService = BLE_FFF0, bleWrite = BLE_FFF2, bleNotify = BLE_FFF1, bleName = "QUANSHENG UV-K1",
            factory = { t, s, d -> QuanshengRadio(t, s, d) },
        ),
        RadioDef(
            id = "quansheng-uvk5", name = "QUANSHENG UV-K5", vendor = "QUANSHENG 泉盛", protocol = PROTO_QUANSHENG,
            bleService = BLE_FFF0, bleWrite = BLE_FFF2, bleNotify = BLE_FFF1, bleName = "QUANSHENG UV-K5",
            factory = { t, s, d -> QuanshengRadio(t, s, d) },
        ),
        RadioDef(
            id = "quansheng-uvk6", name = "QUANSHENG UV-K6", vendor = "QUANSHENG 泉盛", protocol = PROTO_QUANSHENG,
            bleService = BLE_FFF0, bleWrite = BLE_FFF2, bleNotify = BLE_FFF1, bleName = "QUANSHENG UV-K6",
            factory = { t, s, d -> QuanshengRadio(t, s, d) },
        ),
        RadioDef(
            id = "rytera-6900dmr", name = "Rytera 6900DMR", vendor = "Rytera", protocol = PROTO_CALLEDOR,
            bleService = BLE_FFE1, bleWrite = BLE_FFE3, bleNotify = BLE_FFE2,
            factory = { t, s, d -> CalledorRadio(t, s, d) },
        ),
        RadioDef(
            id = "lanchonlh-hguv88", name = "LANCHONLH HG-UV88", vendor = "LANCHONLH 联畅", protocol = PROTO_CALLEDOR,
            bleService = BLE_FFF0, bleWrite = BLE_FFF2, bleNotify = BLE_FFF1,
            factory = { t, s, d -> CalledorRadio(t, s, d) },
        ),
        RadioDef(
            id = "icom-ic705", name = "ICOM IC-705", vendor = "ICOM", protocol = PROTO_CIV,
            address = 0xA4,
            factory = { t, s, d -> CivRadio(t, s, d) },
        ),
        RadioDef(
            id = "icom-id52", name = "ICOM ID-52", vendor = "ICOM", protocol = PROTO_CIV,
            address = 0xA6, altAddress = 0xB4,
            factory = { t, s, d -> CivRadio(t, s, d) },
        ),
        RadioDef(
            id = "tyt-uvl15w", name = "TYT UVL-15W", vendor = "TYT", protocol = PROTO_CIV,
            address = 0xA4,
            bleService = "00000001-ba2a-46c9-ae49-01b0961f68bb",  // 当作串口透传用：写=0002、收=0003
            bleWrite = "00000002-ba2a-46c9-ae49-01b0961f68bb",
            bleNotify = "00000003-ba2a-46c9-ae49-01b0961f68bb",
            factory = { t, s, d -> CivRadio(t, s, d) },
        ),
        RadioDef(
            id = "kenwood-th-d74", name = "KENWOOD TH-D74", vendor = "KENWOOD", protocol = PROTO_KENWOOD,
            factory = { t, s, d -> KenwoodRadio(t, s, d) },
        ),
        RadioDef(
            id = "kenwood-th-d75", name = "KENWOOD TH-D75", vendor = "KENWOOD", protocol = PROTO_KENWOOD,
            factory = { t, s, d -> KenwoodRadio(t, s, d) },
        ),
        RadioDef(
            id = "guohe-pmr171", name = "GUOHE PMR-171", vendor = "GUOHE 国赫", protocol = PROTO_GUOHE,
            bleService = BLE_FFE0, bleWrite = BLE_FFE1, bleNotify = BLE_FFE1,
            factory = { t, s, d -> GuoheRadio(t, s, d) },
        ),
        RadioDef(
            id = "guohe-q900", name = "GUOHE Q900", vendor = "GUOHE 国赫", protocol = PROTO_GUOHE,
            bleService = BLE_FFE0, bleWrite = BLE_FFE1, bleNotify = BLE_FFE1,
            factory = { t, s, d -> GuoheRadio(t, s, d) },
        ),
    ).sortedBy { it.sortKey.uppercase() }

    /**
     * The match is exact and case-sensitive, and the first match in sorted order wins. An unknown
     * name gives null, which every helper below accepts.
     */
    fun byName(name: String): RadioDef? = defs.firstOrNull { it.name == name }
    /**
     * Returned in the same sortKey order as defs.
     */
    fun names(): List<String> = defs.map { it.name }

    /** 该型号是否走 CI-V 协议。 */
    fun hasCiv(def: RadioDef?): Boolean = def?.protocol == PROTO_CIV
    /** 该型号的协议是否属于 CalleDor 系（支持播报）。 */
    fun hasAnnounce(def: RadioDef?): Boolean = def?.protocol?.startsWith("CalleDor") == true

    /** 该型号是否配置了内置蓝牙 Service UUID。 */
    fun hasBuiltinBle(def: RadioDef?): Boolean = !def?.bleService.isNullOrBlank()

    /**
     * 连蓝牙要用的 Service/写/收 UUID：有内置 UUID 直接用，没填的写/收退回 FFF2/FFF1；
     * 未配置时退回 FFF0/FFF2/FFF1。
     */
    fun bleUuids(def: RadioDef?): Triple<String, String, String> =
        if (def != null && hasBuiltinBle(def))
            /**
             * A blank service counts as not configured, and hasBuiltinBle has already ruled out
             * null. For GUOHE PMR-171 this yields (FFE0, FFE1, FFE1). TYT UVL-15W gets its own
             * three custom UUIDs. A Kenwood entry, or null, falls to the else branch.
             */
            Triple(def.bleService!!, def.bleWrite ?: BLE_FFF2, def.bleNotify ?: BLE_FFF1)
        else Triple(BLE_FFF0, BLE_FFF2, BLE_FFF1)

    /** 该型号不支持内置蓝牙时给用户的提示（其余情况为空）。 */
    fun bleHint(def: RadioDef?): String = if (def == null || hasBuiltinBle(def)) "" else
        "本机型不支持用电台自带蓝牙直连（它的蓝牙不是串口通道）。请外挂一个「蓝牙-串口透传模块」" +
        "插在电台 DATA 口上，再连那个模块；或用 SPP/TCP 连。"

    /** 用该型号的 factory 建出电台。 */
    fun create(def: RadioDef, transport: Transport, settings: Settings): Radio =
        def.factory(transport, settings, def)
}
