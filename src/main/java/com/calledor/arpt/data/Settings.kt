package com.calledor.arpt.data

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences store for the app's settings + last-known map state.
 */
class Settings(context: Context) {
    /**
     * The application context keeps this object from holding the caller's context. Changing the
     * file name starts from empty settings. Every setter uses apply(), so the new value reads back
     * at once but reaches disk later.
     */
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("arpt.settings.v1", Context.MODE_PRIVATE)

    // Radio settings
    var radioModel: String
        get() = prefs.getString("radioModel", "CalleDor Radio") ?: "CalleDor Radio"
        set(v) { prefs.edit().putString("radioModel", v).apply() }

    /**
     * Any string is accepted; only the TRANSPORT_* constants are defined here.
     */
    var transport: String // ble | spp | tcp | udp
        get() = prefs.getString("transport", TRANSPORT_BLE) ?: TRANSPORT_BLE
        set(v) { prefs.edit().putString("transport", v).apply() }

    var baudRate: Int
        get() = prefs.getInt("baudRate", 38400)
        set(v) { prefs.edit().putInt("baudRate", v).apply() }

    /**
     * The setter uppercases and keeps at most two characters, so "a4f" is saved as "A4"; it does
     * not check that they are hex.
     */
    var civAddress: String // hex without 0x, e.g. "A4"
        get() = prefs.getString("civAddress", "A4") ?: "A4"
        set(v) { prefs.edit().putString("civAddress", v.uppercase().take(2)).apply() }

    var civController: String // hex without 0x, e.g. "E0"
        get() = prefs.getString("civController", "E0") ?: "E0"
        set(v) { prefs.edit().putString("civController", v.uppercase().take(2)).apply() }

    // ---------------- BLE UUID overrides ----------------
    //
    // Standard 128-bit UUID form ("0000fff0-0000-1000-8000-00805f9b34fb").
    // Values are stored trimmed.
    var bleService: String
        get() = prefs.getString("bleService", DEFAULT_BLE_SERVICE) ?: DEFAULT_BLE_SERVICE
        set(v) { prefs.edit().putString("bleService", v.trim()).apply() }

    /**
     * Stored under "bleTx", not the property name; renaming the key would drop values already
     * saved.
     */
    var bleWrite: String
        get() = prefs.getString("bleTx", DEFAULT_BLE_WRITE) ?: DEFAULT_BLE_WRITE
        set(v) { prefs.edit().putString("bleTx", v.trim()).apply() }

    /**
     * Stored under "bleRx"; the same renaming rule applies.
     */
    var bleNotify: String
        get() = prefs.getString("bleRx", DEFAULT_BLE_NOTIFY) ?: DEFAULT_BLE_NOTIFY
        set(v) { prefs.edit().putString("bleRx", v.trim()).apply() }

    /**
     * Whether the BLE scan filters by the Service UUID (default true).
     */
    var bleFilterByService: Boolean
        get() = prefs.getBoolean("bleFilter", true)
        set(v) { prefs.edit().putBoolean("bleFilter", v).apply() }

    var lastBleMac: String
        get() = prefs.getString("lastBleMac", "") ?: ""
        set(v) { prefs.edit().putString("lastBleMac", v).apply() }
    var lastBleName: String
        get() = prefs.getString("lastBleName", "") ?: ""
        set(v) { prefs.edit().putString("lastBleName", v).apply() }

    // SPP (Classic BT serial) target
    var sppAddress: String
        get() = prefs.getString("sppAddress", "") ?: ""
        set(v) { prefs.edit().putString("sppAddress", v.trim().uppercase()).apply() }
    var sppName: String
        get() = prefs.getString("sppName", "") ?: ""
        set(v) { prefs.edit().putString("sppName", v).apply() }
    /** RFCOMM service UUID. Defaults to SPP 0x1101. */
    var sppUuid: String
        get() = prefs.getString("sppUuid", DEFAULT_SPP_UUID) ?: DEFAULT_SPP_UUID
        set(v) { prefs.edit().putString("sppUuid", v.trim()).apply() }
    /** Secure vs insecure RFCOMM socket selection (default true). */
    var sppSecure: Boolean
        get() = prefs.getBoolean("sppSecure", true)
        set(v) { prefs.edit().putBoolean("sppSecure", v).apply() }

    var lastSppMac: String
        get() = prefs.getString("lastSppMac", "") ?: ""
        set(v) { prefs.edit().putString("lastSppMac", v).apply() }
    var lastSppName: String
        get() = prefs.getString("lastSppName", "") ?: ""
        set(v) { prefs.edit().putString("lastSppName", v).apply() }

    /** Store the last-connected SPP target label + mac for quick reconnect. */
    fun rememberSpp(mac: String, name: String) {
        // Both values go in one edit, so they are applied together; these are the keys read by
        // lastSppMac and lastSppName.
        prefs.edit().putString("lastSppMac", mac).putString("lastSppName", name).apply()
    }

    // Network (TCP/UDP) target; a blank stored host falls back to the default.
    var tcpHost: String
        get() = prefs.getString("tcpHost", DEFAULT_NET_HOST)?.takeIf { it.isNotBlank() } ?: DEFAULT_NET_HOST
        set(v) { prefs.edit().putString("tcpHost", v.trim()).apply() }
    /**
     * Both hosts trim on write and read blank as DEFAULT_NET_HOST, so saving "   " restores the
     * default.
     */
    var tcpPort: Int
        get() = prefs.getInt("tcpPort", DEFAULT_NET_PORT)
        set(v) { prefs.edit().putInt("tcpPort", v).apply() }

    var udpHost: String
        get() = prefs.getString("udpHost", DEFAULT_NET_HOST)?.takeIf { it.isNotBlank() } ?: DEFAULT_NET_HOST
        set(v) { prefs.edit().putString("udpHost", v.trim()).apply() }
    var udpPort: Int
        get() = prefs.getInt("udpPort", DEFAULT_NET_PORT)
        set(v) { prefs.edit().putInt("udpPort", v).apply() }

    // Announce
    var announceName: Boolean
        get() = prefs.getBoolean("announceName", true)
        set(v) { prefs.edit().putBoolean("announceName", v).apply() }
    var announceEncoding: String
        get() = prefs.getString("announceEncoding", "gbk") ?: "gbk"
        set(v) { prefs.edit().putString("announceEncoding", v).apply() }

    // Continuous roaming
    var autoRoam: Boolean
        get() = prefs.getBoolean("autoRoam", false)
        set(v) { prefs.edit().putBoolean("autoRoam", v).apply() }

    /**
     * GPS acquisition mode: `true` (default) for high accuracy,
     * `false` for a lower-power mode.
     */
    var highAccuracy: Boolean
        get() = prefs.getBoolean("highAccuracy", true)
        set(v) { prefs.edit().putBoolean("highAccuracy", v).apply() }

    /**
     * Tianditu user multi-key input, stored trimmed under `tiandituKey`.
     * Keys are separated by whitespace, comma, Chinese comma, semicolon
     * or Chinese semicolon.
     */
    var userTiandituKeysRaw: String
        get() = prefs.getString("tiandituKey", "") ?: ""
        set(v) { prefs.edit().putString("tiandituKey", v.trim()).apply() }

    /**
     * Parsed again on every read, so it always reflects the current raw value.
     */
    val userTiandituKeys: List<String>
        get() = splitTiandituKeys(userTiandituKeysRaw)

    /**
     * Reads only the first parsed key, but the setter replaces the whole raw list, so setting
     * "x,y" reads back as "x".
     */
    var userTiandituKey: String
        get() = userTiandituKeys.firstOrNull().orEmpty()
        set(v) { userTiandituKeysRaw = v }

    val builtinTiandituKeys: List<String>
        get() = BUILTIN_TIANDITU_KEYS

    /**
     * Non-persisted key set at runtime; takes precedence when not blank.
     */
    @Volatile
    var activeTiandituKey: String = ""

    /**
     * Tianditu key in effect.
     * Fallback order is active key -> first user key -> built-in default.
     */
    val tiandituKey: String
        get() = activeTiandituKey.ifBlank {
            // The fallback uses the single BUILTIN_TIANDITU_KEY constant, never the other entries
            // of BUILTIN_TIANDITU_KEYS.
            userTiandituKey.ifBlank { BUILTIN_TIANDITU_KEY }
        }

    // Server push: admin key + data tag.
    var adminKey: String
        get() = prefs.getString("adminKey", "") ?: ""
        set(v) { prefs.edit().putString("adminKey", v).apply() }
    var serverDataTag: String
        get() = prefs.getString("serverDataTag", "") ?: ""
        set(v) { prefs.edit().putString("serverDataTag", v).apply() }

    // Remember map view across launches
    var lastLat: Float
        get() = prefs.getFloat("lastLat", Float.NaN)
        set(v) { prefs.edit().putFloat("lastLat", v).apply() }
    /**
     * Like lastLat, this reads NaN until a position is saved, so check isNaN before moving the
     * map.
     */
    var lastLng: Float
        get() = prefs.getFloat("lastLng", Float.NaN)
        set(v) { prefs.edit().putFloat("lastLng", v).apply() }
    var lastZoom: Float
        get() = prefs.getFloat("lastZoom", 5.0f)
        set(v) { prefs.edit().putFloat("lastZoom", v).apply() }

    companion object {
        const val TRANSPORT_BLE = "ble"
        const val TRANSPORT_SPP = "spp"
        const val TRANSPORT_TCP = "tcp"
        const val TRANSPORT_UDP = "udp"

        // user-tunable BLE UUIDs
        const val DEFAULT_BLE_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb"
        const val DEFAULT_BLE_WRITE   = "0000fff2-0000-1000-8000-00805f9b34fb"
        const val DEFAULT_BLE_NOTIFY  = "0000fff1-0000-1000-8000-00805f9b34fb"
        // classic SPP / RFCOMM serial profile
        const val DEFAULT_SPP_UUID    = "00001101-0000-1000-8000-00805f9b34fb"
        // network target defaults
        const val DEFAULT_NET_HOST    = "192.168.4.1"
        const val DEFAULT_NET_PORT    = 4532

        // Built-in default key, used when no active or user key is set.
        const val BUILTIN_TIANDITU_KEY = "YOUR_TIANDITU_KEY_1"
        val BUILTIN_TIANDITU_KEYS = listOf(
            "YOUR_TIANDITU_KEY_1",
            "YOUR_TIANDITU_KEY_2",
            "YOUR_TIANDITU_KEY_3",
            "YOUR_TIANDITU_KEY_4",
            "YOUR_TIANDITU_KEY_5",
        )

        /**
         * Blank input gives an empty list. Splits on runs of whitespace, ASCII or full-width
         * commas and semicolons, trims, drops empty pieces and removes duplicates while keeping
         * first-seen order, e.g. "a, b；a  c" gives [a, b, c].
         */
        fun splitTiandituKeys(raw: String): List<String> {
            if (raw.isBlank()) return emptyList()
            return raw.split(Regex("[\\s,，;；]+"))
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .toCollection(LinkedHashSet())
                .toList()
        }
    }
}
