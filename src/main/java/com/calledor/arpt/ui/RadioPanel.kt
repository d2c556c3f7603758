/*
 * Builds the radio settings screen: a scrolling card with model and transport spinners, a
 * parameter area that depends on the transport, CI-V address and name-announcement controls, and
 * buttons that call back into MainActivity. Values are loaded from Settings into the widgets when
 * the panel is built and again in refreshAll. Spinner and switch changes are written to Settings
 * at once, while text fields are written only by commitParamsToSettings. The suppress flag stops
 * the spinner listeners from acting while the code itself sets selections. Changing the model or
 * transport, saving changed parameters, or resetting calls engine.holdAutoConnect and rebuilds the
 * parameter area, and applyConnState locks editing while a radio is connected.
 */
package com.calledor.arpt.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.calledor.arpt.core.I18n
import com.calledor.arpt.data.Settings
import com.calledor.arpt.radio.RadioManager
import com.calledor.arpt.radio.RadioRegistry
import java.util.Locale

/** 电台手机屏：型号 / 连接方式 / 参数录入 / 连接 / 识别 / 写入。 */
class RadioPanel(private val activity: MainActivity, private val settings: Settings) {

    /**
     * The scroll view built in init, which holds every widget of the panel; the activity shows
     * this view.
     */
    val root: View

    private lateinit var modelSpinner: Spinner
    private lateinit var transportSpinner: Spinner
    private lateinit var paramsBox: LinearLayout
    private lateinit var lockHint: TextView
    private lateinit var statusText: TextView
    private lateinit var connectBtn: Button
    private lateinit var disconnectBtn: Button
    private lateinit var identifyBtn: Button
    private lateinit var programBtn: Button
    private lateinit var saveBtn: Button

    // 输入框（持久引用，避免切换连接方式时重建丢失内容）
    private lateinit var civLabel: TextView
    /**
     * The hint "A4" matches the value that commitParamsToSettings and resetToDefaults fall back to
     * when the CI-V field is blank.
     */
    private val civInput = Ui.input(activity, "A4")
    private val bleService = Ui.input(activity, "BLE 服务 UUID")
    private val bleWrite = Ui.input(activity, "BLE 写特征 UUID")
    private val bleNotify = Ui.input(activity, "BLE 读/通知特征 UUID")
    /**
     * The two switches and the SPP button are created near the end of init, outside the card. Only
     * rebuildParams places them on screen, and only for the transport that uses them.
     */
    private lateinit var bleFilter: Switch
    private lateinit var sppButton: Button
    private val sppUuid = Ui.input(activity, "SPP 服务 UUID")
    private lateinit var sppSecure: Switch
    private val tcpHost = Ui.input(activity, "TCP 地址（串口服务器 / 桥接板 IP，默认 192.168.4.1）")
    private val tcpPort = Ui.input(activity, "TCP 端口（默认 4532）", numeric = true)
    private val udpHost = Ui.input(activity, "UDP 地址（默认 192.168.4.1）")
    private val udpPort = Ui.input(activity, "UDP 端口（默认 4532）", numeric = true)
    private lateinit var announceSwitch: Switch
    private lateinit var encodingSpinner: Spinner
    private lateinit var encodingBox: LinearLayout

    /**
     * Positions match transportLabels and the transport spinner's positions. Settings stores only
     * the value string, so a position maps straight to its value and back.
     */
    private val transportValues = listOf("ble", "spp", "tcp", "udp")
    private val transportLabels = listOf("蓝牙 BLE", "蓝牙 SPP", "TCP 网络", "UDP 网络")

    /** true = 程序性赋值，抑制 Spinner 回调 */
    private var suppress = false

    /** 跟型号自动带出的 BLE 三件套，默认折叠 */
    private var bleExpanded = false
    /**
     * Called when the BLE section is built and again on each header tap, so the arrow always
     * matches bleExpanded.
     */
    private fun bleHeaderText() = if (bleExpanded) "▾ BLE 三件套（点击收起）"
                                  else "▸ BLE 三件套（跟着型号自动带出，点击展开）"

    /**
     * Builds the view tree first, then fills values under suppress, then attaches spinner
     * listeners, and finally lays out the parameters and locks them to match the current
     * connection state.
     */
    init {
        val ctx = activity
        root = Ui.scroll(ctx, LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(Ui.card(ctx).apply {
                addView(Ui.title(ctx, "电台参数"))

                // Stays hidden until applyParamLock(true) shows it while a radio is connected.
                lockHint = Ui.hint(ctx, "已连接 · 参数已锁定，断开后可修改").apply {
                    visibility = View.GONE
                    setTextColor(0xFF5B6676.toInt())
                }
                addView(lockHint)

                addView(Ui.label(ctx, "电台型号"))
                modelSpinner = Spinner(ctx).apply {
                    // Entries are the translated names in RadioRegistry.names() order, so the
                    // model listener can map a position back to the untranslated name.
                    adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_item,
                        RadioRegistry.names().map { I18n.t(it) }
                    ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
                }
                addView(modelSpinner)

                addView(Ui.label(ctx, "连接方式"))
                transportSpinner = Spinner(ctx).apply {
                    adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_item,
                        transportLabels.map { I18n.t(it) }
                    ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
                }
                addView(transportSpinner)

                paramsBox = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
                addView(paramsBox)

                // CI-V 地址（仅带 CI-V 的型号显示）
                civInput.setText(settings.civAddress)
                // Kept as a field so refreshVisibility can hide the label together with civInput.
                civLabel = Ui.label(ctx, "ICOM CI-V 地址（HEX，例如 A6 / B4）")
                addView(civLabel)
                addView(civInput)

                // 名称公告（仅支持公告的型号显示）
                addView(Ui.divider(ctx))
                addView(Ui.label(ctx, "名称公告（写频时把中继台名送到电台屏上，仅 CalleDor 家族）"))
                // The callback saves the choice at once. It shows the encoding box only when the
                // switch is on and the current model supports announcements, which is the same
                // rule refreshVisibility applies.
                announceSwitch = Ui.switchRow(ctx, "同步中继台名称到电台", settings.announceName) {
                    settings.announceName = it
                    encodingBox.visibility = if (it && RadioRegistry.hasAnnounce(
                            RadioRegistry.byName(settings.radioModel))) View.VISIBLE else View.GONE
                }
                addView(announceSwitch)
                // Position 0 of the encoding spinner stands for "gbk" and position 1 for "utf8".
                encodingBox = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    addView(Ui.label(ctx, "名称编码（电台屏上中文乱码时换另一种）"))
                    encodingSpinner = Spinner(ctx).apply {
                        adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_item,
                            listOf("GBK（默认）", "UTF-8").map { I18n.t(it) }
                        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
                    }
                    addView(encodingSpinner)
                }
                addView(encodingBox)

                // 状态 + 操作按钮
                addView(Ui.divider(ctx))
                statusText = Ui.body(ctx, "未连接").apply { setTextColor(0xFF5B6676.toInt()); textSize = 13f }
                addView(statusText)
                addView(Ui.row(ctx).apply {
                    setPadding(0, Ui.dp(ctx, 8f), 0, 0)
                    // Each button only delegates to the activity. Their enabled state is set later
                    // by applyConnState and applyParamLock.
                    connectBtn = Ui.button(ctx, "连接电台", primary = true).apply {
                        setOnClickListener { activity.connectRadio() }
                    }
                    disconnectBtn = Ui.button(ctx, "断开").apply { setOnClickListener { activity.disconnectRadio() } }
                    saveBtn = Ui.button(ctx, "保存参数").apply { setOnClickListener { save() } }
                    addView(saveBtn); addView(connectBtn); addView(disconnectBtn)
                })
                addView(Ui.row(ctx).apply {
                    setPadding(0, Ui.dp(ctx, 6f), 0, 0)
                    identifyBtn = Ui.button(ctx, "识别电台").apply { setOnClickListener { activity.identifyRadio() } }
                    programBtn = Ui.button(ctx, "写入最近中继台").apply { setOnClickListener { activity.programNearest(true) } }
                    addView(identifyBtn); addView(programBtn)
                })
            })
        })

        // 填充初值（程序性赋值，抑制回调）
        suppress = true
        // indexOf gives -1 for a saved model the registry doesn't list, so coerceAtLeast(0) shows
        // the first entry. settings.radioModel keeps the unknown name until the user picks a
        // model.
        modelSpinner.setSelection(RadioRegistry.names().indexOf(settings.radioModel).coerceAtLeast(0))
        transportSpinner.setSelection(transportValues.indexOf(settings.transport).coerceAtLeast(0))
        // Any stored encoding other than "utf8" shows GBK.
        encodingSpinner.setSelection(if (settings.announceEncoding == "utf8") 1 else 0)
        bleService.setText(settings.bleService)
        bleWrite.setText(settings.bleWrite)
        bleNotify.setText(settings.bleNotify)
        // These switch callbacks write to settings directly and do not check suppress.
        bleFilter = Ui.switchRow(ctx, "按 BLE 服务 UUID 过滤", settings.bleFilterByService) {
            settings.bleFilterByService = it
        }
        sppUuid.setText(settings.sppUuid)
        sppSecure = Ui.switchRow(ctx, "加密链路（个别模块只认明文时关掉）", settings.sppSecure) {
            settings.sppSecure = it
        }
        sppButton = Ui.button(ctx, "选择已配对设备").apply { setOnClickListener { activity.pickSppDevice() } }
        tcpHost.setText(settings.tcpHost)
        tcpPort.setText(settings.tcpPort.toString())
        udpHost.setText(settings.udpHost)
        udpPort.setText(settings.udpPort.toString())
        suppress = false

        // Spinner 监听要在填值后挂，避免初值触发回调
        modelSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, pos: Int, id: Long) {
                if (suppress) return
                val names = RadioRegistry.names()
                // An out-of-range position keeps the current model, so the comparison below finds
                // no change.
                val newModel = names.getOrElse(pos) { settings.radioModel }
                if (newModel != settings.radioModel) onModelChanged(newModel)
            }
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) = Unit
        }
        transportSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, pos: Int, id: Long) {
                if (suppress) return
                // Writes the new transport, pauses auto-connect with the chosen label as the
                // reason, then swaps the widgets shown in paramsBox.
                val newTransport = transportValues.getOrElse(pos) { settings.transport }
                if (newTransport != settings.transport) {
                    settings.transport = newTransport
                    // 暂停自动连接
                    activity.engine.holdAutoConnect("连接方式已切换为「${transportLabels[pos]}」")
                    rebuildParams()
                }
            }
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) = Unit
        }
        encodingSpinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: android.widget.AdapterView<*>?, v: View?, pos: Int, id: Long) {
                if (suppress) return
                // The choice is saved at once; every position other than 1 stores "gbk".
                settings.announceEncoding = if (pos == 1) "utf8" else "gbk"
            }
            override fun onNothingSelected(p: android.widget.AdapterView<*>?) = Unit
        }

        // applyConnState reads the manager's current state, so a panel built while a radio is
        // already connected starts out locked.
        rebuildParams()
        refreshVisibility()
        applyConnState(activity.engine.manager.state)
    }

    /** 把页面和持久输入框全部按最新 settings 重置 */
    fun refreshAll() {
        suppress = true
        modelSpinner.setSelection(RadioRegistry.names().indexOf(settings.radioModel).coerceAtLeast(0))
        transportSpinner.setSelection(transportValues.indexOf(settings.transport).coerceAtLeast(0))
        civInput.setText(settings.civAddress)
        bleService.setText(settings.bleService)
        bleWrite.setText(settings.bleWrite)
        bleNotify.setText(settings.bleNotify)
        tcpHost.setText(settings.tcpHost)
        tcpPort.setText(settings.tcpPort.toString())
        udpHost.setText(settings.udpHost)
        udpPort.setText(settings.udpPort.toString())
        sppUuid.setText(settings.sppUuid)
        encodingSpinner.setSelection(if (settings.announceEncoding == "utf8") 1 else 0)
        announceSwitch.isChecked = settings.announceName
        suppress = false
        rebuildParams()
        refreshVisibility()
    }

    /** 手机屏状态 ↔ 按钮 + 参数锁定。已连接时参数不可改 */
    fun applyConnState(state: RadioManager.State) {
        val connected = state == RadioManager.State.CONNECTED
        val connecting = state == RadioManager.State.CONNECTING
        Ui.setPrimary(connectBtn, !connected && !connecting)
        Ui.setEnabled(connectBtn, !connected && !connecting)
        connectBtn.text = if (connecting) "连接中…" else "连接电台"
        Ui.setEnabled(disconnectBtn, connected)
        Ui.setEnabled(identifyBtn, connected)
        Ui.setEnabled(programBtn, connected)
        applyParamLock(connected)
    }

    /**
     * Calls setEnabled on every input, including widgets not currently attached to paramsBox.
     * Because the references are kept, a transport shown later keeps the same lock state.
     */
    private fun applyParamLock(locked: Boolean) {
        val en = !locked
        Ui.setEnabled(modelSpinner, en)
        Ui.setEnabled(transportSpinner, en)
        Ui.setEnabled(civInput, en)
        Ui.setEnabled(bleService, en); Ui.setEnabled(bleWrite, en); Ui.setEnabled(bleNotify, en); Ui.setEnabled(bleFilter, en)
        Ui.setEnabled(sppButton, en); Ui.setEnabled(sppUuid, en); Ui.setEnabled(sppSecure, en)
        Ui.setEnabled(tcpHost, en); Ui.setEnabled(tcpPort, en)
        Ui.setEnabled(udpHost, en); Ui.setEnabled(udpPort, en)
        Ui.setEnabled(announceSwitch, en); Ui.setEnabled(encodingSpinner, en)
        Ui.setEnabled(saveBtn, en)
        lockHint.visibility = if (locked) View.VISIBLE else View.GONE
    }

    /** 选型号 → 自动填该型号的默认 UUID + CI-V 地址 */
    private fun onModelChanged(name: String) {
        settings.radioModel = name
        val def = RadioRegistry.byName(name)
        val (svc, wr, nf) = RadioRegistry.bleUuids(def)
        settings.bleService = svc; settings.bleWrite = wr; settings.bleNotify = nf
        bleService.setText(svc); bleWrite.setText(wr); bleNotify.setText(nf)
        // The CI-V address changes only for a CI-V model with a nonzero address; otherwise the
        // previous address stays.
        if (def != null && RadioRegistry.hasCiv(def) && def.address != 0) {
            // Formats the address as two uppercase hex digits, for example 0xA6 gives "A6" and 0x5
            // gives "05". Locale.US keeps the digits ASCII.
            val hex = String.format(Locale.US, "%02X", def.address)
            settings.civAddress = hex
            civInput.setText(hex)
        }
        // 同 transport 切换：暂停自动连接
        activity.engine.holdAutoConnect("电台型号已切换为「$name」")
        // The BLE section carries the model's connection tip, so it is rebuilt for the new model.
        rebuildParams()
        refreshVisibility()
        updateStatus()
    }

    /**
     * Builds the text from the engine's current state. When connected it shows the model name from
     * settings.
     */
    private fun updateStatus() {
        val st = activity.engine.manager.state
        statusText.text = when (st) {
            RadioManager.State.CONNECTED -> "已连接：${settings.radioModel}"
            RadioManager.State.CONNECTING -> "连接中…"
            else -> "未连接"
        }
    }

    /** CI-V 地址 / 名称公告区按型号显隐 */
    private fun refreshVisibility() {
        // Both the announce switch and the encoding box hide for models without announcements. The
        // encoding box also needs announceName to be on.
        val def = RadioRegistry.byName(settings.radioModel)
        val civ = RadioRegistry.hasCiv(def)
        civInput.visibility = if (civ) View.VISIBLE else View.GONE
        civLabel.visibility = if (civ) View.VISIBLE else View.GONE
        val ann = RadioRegistry.hasAnnounce(def)
        announceSwitch.visibility = if (ann) View.VISIBLE else View.GONE
        encodingBox.visibility = if (ann && settings.announceName) View.VISIBLE else View.GONE
    }

    /** 按连接方式重建参数录入区（复用同一组 EditText，切换时保留内容） */
    private fun rebuildParams() {
        // Removes the previous transport's widgets. The BLE fields sit inside the nested advanced
        // layout, not in paramsBox itself, so they stay attached to that old layout.
        paramsBox.removeAllViews()
        // 先把 BLE 控件从可能仍挂着的旧父节点上摘下来，再挂进新树
        detachFromParent(bleService, bleWrite, bleNotify, bleFilter)
        val ctx = activity
        // A transport value that matches no branch leaves paramsBox empty.
        when (settings.transport) {
            "ble" -> {
                // BLE 三件套收进折叠区
                paramsBox.addView(Ui.divider(ctx))
                val advanced = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
                advanced.addView(bleService); advanced.addView(bleWrite)
                advanced.addView(bleNotify); advanced.addView(bleFilter)
                // 型号配置里的连接贴士一并塞进折叠区
                val hint = RadioRegistry.bleHint(RadioRegistry.byName(settings.radioModel))
                if (hint.isNotBlank()) advanced.addView(Ui.hint(ctx, hint))
                // Shows the last device name, or the MAC address if the name is blank, or a
                // placeholder if both are blank.
                val lastDev = settings.lastBleName.ifBlank { settings.lastBleMac }.ifBlank { "（还没连过）" }
                advanced.addView(Ui.hint(ctx, "上次连过的设备：$lastDev"))
                // bleExpanded is a field, so the expanded or collapsed state lasts across rebuilds
                // for as long as this panel exists.
                advanced.visibility = if (bleExpanded) View.VISIBLE else View.GONE

                val header = Ui.label(ctx, bleHeaderText()).apply {
                    setTextColor(0xFF1F6FEB.toInt())
                    isClickable = true
                    // Flips the flag, then updates this header's text and the visibility of the
                    // advanced block built in the same call.
                    setOnClickListener {
                        bleExpanded = !bleExpanded
                        advanced.visibility = if (bleExpanded) View.VISIBLE else View.GONE
                        text = bleHeaderText()
                    }
                }
                paramsBox.addView(header)
                paramsBox.addView(advanced)
            }
            "spp" -> {
                paramsBox.addView(Ui.divider(ctx))
                paramsBox.addView(Ui.label(ctx,
                    "经典蓝牙 SPP（只能连系统里已配对的设备）"))
                // The SPP, TCP and UDP widgets are added straight to paramsBox, so removeAllViews
                // on the next rebuild detaches them.
                paramsBox.addView(sppButton)
                // The device line is built once per rebuild, so it changes only after the next
                // rebuildParams call.
                val cur = settings.sppName.ifBlank { settings.sppAddress }.ifBlank { "（未选择）" }
                paramsBox.addView(Ui.label(ctx, "当前设备：$cur"))
                paramsBox.addView(sppUuid)
                paramsBox.addView(sppSecure)
            }
            "tcp" -> {
                paramsBox.addView(Ui.divider(ctx))
                paramsBox.addView(Ui.label(ctx, "TCP 直连（串口服务器 / ESP32 桥接板 / 电台网口）"))
                paramsBox.addView(tcpHost)
                paramsBox.addView(tcpPort)
            }
            "udp" -> {
                paramsBox.addView(Ui.divider(ctx))
                paramsBox.addView(Ui.label(ctx, "UDP 直连（无连接：发出去不代表对端在）"))
                paramsBox.addView(udpHost)
                paramsBox.addView(udpPort)
            }
        }
    }

    /**
     * Removes each view from the parent it currently has. A view with no parent is skipped.
     */
    private fun detachFromParent(vararg views: View) {
        for (v in views) (v.parent as? ViewGroup)?.removeView(v)
    }

    /** 把表单当前值写回 settings。返回值表示有否改动 */
    fun commitParamsToSettings(): Boolean {
        // Reads the settings again on each call, covering exactly the fields this method writes;
        // the model and transport are not included.
        fun snapshot() = listOf(
            settings.bleService, settings.bleWrite, settings.bleNotify,
            settings.sppUuid, settings.civAddress,
            settings.tcpHost, settings.tcpPort,
            settings.udpHost, settings.udpPort,
        )
        val before = snapshot()
        settings.bleService = bleService.text.toString()
        settings.bleWrite = bleWrite.text.toString()
        settings.bleNotify = bleNotify.text.toString()
        // Blank text falls back to a default, and host fields are trimmed first. The BLE fields
        // are stored exactly as typed, even when blank.
        settings.sppUuid = sppUuid.text.toString().ifBlank { Settings.DEFAULT_SPP_UUID }
        settings.tcpHost = tcpHost.text.toString().trim().ifBlank { Settings.DEFAULT_NET_HOST }
        // Empty or non-numeric text falls back to DEFAULT_NET_PORT.
        settings.tcpPort = tcpPort.text.toString().toIntOrNull() ?: Settings.DEFAULT_NET_PORT
        settings.udpHost = udpHost.text.toString().trim().ifBlank { Settings.DEFAULT_NET_HOST }
        settings.udpPort = udpPort.text.toString().toIntOrNull() ?: Settings.DEFAULT_NET_PORT
        settings.civAddress = civInput.text.toString().ifBlank { "A4" }
        // List equality compares element by element. For example, typing "abc" as the port when
        // DEFAULT_NET_PORT is already stored returns false.
        return before != snapshot()
    }

    /**
     * Auto-connect is paused only if a value actually changed. The activity is notified and the
     * toast is shown on every call.
     */
    fun save() {
        if (commitParamsToSettings()) activity.engine.holdAutoConnect("电台参数已修改")
        activity.onSettingsSaved()
        activity.toast("参数已保存")
    }

    /**
     * Sets the status text directly; the next updateStatus call replaces it.
     */
    fun setStatus(text: String) { statusText.text = text }

    /** CI-V 地址输入框引用 */
    fun civAddressInput(): EditText = civInput

    /**
     * 全部恢复内置默认：型号/连接/UUID/CI-V/公告/后台行为全归位，
     * 已配对的 SPP 设备也清掉。
     */
    fun resetToDefaults() {
        settings.radioModel = "CalleDor Radio"
        settings.transport = Settings.TRANSPORT_BLE
        settings.civAddress = "A4"
        settings.bleService = Settings.DEFAULT_BLE_SERVICE
        settings.bleWrite = Settings.DEFAULT_BLE_WRITE
        settings.bleNotify = Settings.DEFAULT_BLE_NOTIFY
        settings.sppUuid = Settings.DEFAULT_SPP_UUID
        settings.sppAddress = ""; settings.sppName = ""
        settings.tcpHost = Settings.DEFAULT_NET_HOST; settings.tcpPort = Settings.DEFAULT_NET_PORT
        settings.udpHost = Settings.DEFAULT_NET_HOST; settings.udpPort = Settings.DEFAULT_NET_PORT
        settings.announceName = true
        settings.announceEncoding = "gbk"
        settings.autoRoam = false
        settings.highAccuracy = true
        refreshAll()
        activity.engine.holdAutoConnect("已恢复默认设置")
    }
}
