/*
 * Opens a link to a radio over BLE, SPP, TCP or UDP, as chosen in settings, and wraps it in a
 * radio object from the registry. connect() sends control to one transport-specific helper, and
 * that helper completes a shared Future. finishConnect() then attaches the data and close
 * callbacks, remembers the Bluetooth device and reports success. transport, radio and state are
 * cleared together, either by disconnect() or by an unexpected close. The forwarding methods work
 * only while radio is set; otherwise they return a Future that has already failed.
 */
package com.calledor.arpt.radio

import android.Manifest
import android.content.Context
import android.os.Build
import com.calledor.arpt.core.Future
import com.calledor.arpt.core.Logx
import com.calledor.arpt.core.permGranted
import com.calledor.arpt.data.Repeater
import com.calledor.arpt.data.Settings
import com.calledor.arpt.net.Background
import java.io.IOException

/**
 * 电台连接管理器。
 *
 *   - [onConnected] 回调：连接真正成功后通知外部。
 *   - [lastConnectWasManual] 标记"本次连接是否为用户手动触发"。静默自动重连传 manual=false，
 *     不弹"选设备"框，无记忆设备时直接失败。手动点"连接"保持原交互。
 */
class RadioManager(
  private val context: Context,
  private val settings: Settings,
) {

  /**
   * Only DISCONNECTED allows a new connect(); CONNECTING and CONNECTED both make it fail at once.
   */
  enum class State { DISCONNECTED, CONNECTING, CONNECTED }

  /** 选设备回调，由 UI 提供（Activity 需向用户展示选择框）。 */
  interface DeviceChooser {
    /**
     * If onPicked is never called, the connect Future never completes and state stays CONNECTING;
     * passing null ends the attempt with a failure.
     */
    fun chooseBle(serviceUuid: String, onPicked: (BleScanner.Device?) -> Unit)
    fun chooseSpp(onPicked: (PairedDevices.Item?) -> Unit)
  }

  /**
   * Set only in finishConnect and cleared by disconnect or handleLost; handleLost compares the
   * closing link against it by identity.
   */
  @Volatile var transport: Transport? = null
    private set
  @Volatile var radio: Radio? = null
    private set
  /**
   * setState writes this at once, but listeners hear about the change later on the UI thread, so
   * reading it here can be ahead of the last onStateChanged call.
   */
  @Volatile var state: State = State.DISCONNECTED
    private set

  /** 状态监听（在主线程回调）。 */
  var onStateChanged: ((State) -> Unit)? = null
  /** 连接丢失回调。 */
  var onLost: ((String) -> Unit)? = null
  /**
   * 连接真正成功后通知。参数 (radio, manual)：
   *   radio = 新建好的电台实例；manual = 本次是否手动触发（false 为静默自动重连）。
   */
  var onConnected: ((Radio, Boolean) -> Unit)? = null

  /** 上一次 connect() 是否为手动触发。 */
  @Volatile var lastConnectWasManual: Boolean = false
    private set

  val isConnected: Boolean get() = state == State.CONNECTED

  /**
   * 连接电台。
   *   manual = true  ：用户手动点"连接"。无记忆设备或直连失败时弹选设备框。
   *   manual = false ：静默自动重连。不弹选设备框（无记忆就快速返回失败）。
   */
  fun connect(manual: Boolean, chooser: DeviceChooser?, callback: ((Result<Unit>) -> Unit)? = null) {
    // The caller gets a failure, and the current state and connection are left untouched.
    if (state != State.DISCONNECTED) {
      callback?.invoke(Result.failure(IOException("当前已在连接/已连接状态")))
      return
    }
    // Recorded before the attempt starts, so it describes the attempt in progress even if that
    // attempt later fails.
    lastConnectWasManual = manual
    setState(State.CONNECTING)
    val transport = settings.transport
    Logx.i("开始连接电台（${typeLabel(transport)}，${if (manual) "手动" else "静默"}）")
    // Each branch below completes this Future once, either with an open transport or with an
    // error, and the handler turns that into a state change and a callback.
    val connectFuture = Future<Transport>()
    when (transport) {
      "ble" -> connectBle(manual, chooser, connectFuture)
      "spp" -> connectSpp(manual, chooser, connectFuture)
      "tcp" -> open(TcpTransport(settings.tcpHost, settings.tcpPort), connectFuture)
      "udp" -> open(UdpTransport(settings.udpHost, settings.udpPort), connectFuture)
      else -> connectFuture.completeExceptionally(IOException("未知的连接方式：$transport"))
    }
    connectFuture.whenComplete { link, e ->
      Logx.i("打开传输层结束：transport=${link != null}, err=${e?.message ?: "无"}")
      if (e != null) {
        val msg = e.message ?: e.toString()
        Logx.e("连接失败：$msg")
        setState(State.DISCONNECTED)
        callback?.invoke(Result.failure(IOException(msg)))
      } else {
        finishConnect(link!!, manual, callback)
      }
    }
  }

  /**
   * Completes out with the link object itself rather than with the value that connect() produced,
   * so callers receive a usable transport.
   */
  private fun open(link: Transport, out: Future<Transport>) {
    link.connect().whenComplete { _, e ->
      if (e != null) out.completeExceptionally(e) else out.complete(link)
    }
  }

  /**
   * Tries the remembered device first. If that fails, and only for a manual connect with a
   * chooser, it offers a scan picker for one more attempt, and a failure there is final.
   */
  private fun connectBle(manual: Boolean, chooser: DeviceChooser?, out: Future<Transport>) {
    val def = RadioRegistry.byName(settings.radioModel)
    // The first UUID of the triple doubles as the serviceUuid given to the picker, so the scan and
    // the connection use the same service.
    val uuids = RadioRegistry.bleUuids(def)
    val lastMac = settings.lastBleMac
    val lastName = settings.lastBleName
    fun attempt(mac: String, name: String) {
      val t = BleTransport(context, mac, name, uuids.first, uuids.second, uuids.third)
      t.connect().whenComplete { _, e ->
        Logx.i("BLE 传输层 future 结束：err=${e?.message ?: "无"}")
        if (e == null) {
          out.complete(t)
        } else if (manual && chooser != null) {
          // 手动：直连失败，给选择机会兜底。静默不弹选设备框。
          Logx.w("直连上次那台 BLE 设备失败（${e.message}），改为扫描选择")
          chooser.chooseBle(uuids.first) { picked ->
            if (picked == null) out.completeExceptionally(IOException("没有选择 BLE 设备"))
            else {
              val t2 = BleTransport(context, picked.mac, picked.name, uuids.first, uuids.second, uuids.third)
              t2.connect().whenComplete { _, e2 ->
                if (e2 == null) out.complete(t2) else out.completeExceptionally(e2)
              }
            }
          }
        } else {
          out.completeExceptionally(e)
        }
      }
    }
    if (lastMac.isNotBlank()) {
      Logx.i("BLE：先试上次那台（$lastMac $lastName）")
      attempt(lastMac, lastName)
    } else if (manual && chooser != null) {
      Logx.i("BLE：没有记住的设备，弹选择框（service=${uuids.first}）")
      chooser.chooseBle(uuids.first) { picked ->
        if (picked == null) { out.completeExceptionally(IOException("已取消选择 BLE 设备")); return@chooseBle }
        // When no device is remembered, the picked device goes through attempt(), so if it fails
        // to connect the picker can open a second time before giving up.
        attempt(picked.mac, picked.name)
      }
    } else {
      // 无记忆设备且不能弹选择框：快速判失败，不弹窗、不扫描。
      out.completeExceptionally(IOException("还没有连过 BLE 电台，请先手动连接一次"))
    }
  }

  private fun connectSpp(manual: Boolean, chooser: DeviceChooser?, out: Future<Transport>) {
    // SPP：高级设置里手动填过 sppAddress 则优先用它，否则用 lastSppMac/Name 直连，不弹框。
    // 没有可用 MAC 时只有手动连接才弹选择框；静默自动重连时绝不弹框（无记忆即快速失败）。
    val presetMac = settings.sppAddress.ifBlank { settings.lastSppMac }
    val presetName = settings.sppName.ifBlank { settings.lastSppName }
    fun attempt(mac: String, name: String) {
      val t = SppTransport(context, mac, name, settings.sppUuid, settings.sppSecure)
      t.connect().whenComplete { _, e ->
        if (e == null) {
          out.complete(t)
        } else if (manual && chooser != null) {
          Logx.w("直连上次那台 SPP 设备失败（${e.message}），改为从已配对设备里选")
          chooser.chooseSpp { picked ->
            if (picked == null) out.completeExceptionally(IOException("没有选择 SPP 设备"))
            else {
              val t2 = SppTransport(context, picked.mac, picked.name, settings.sppUuid, settings.sppSecure)
              t2.connect().whenComplete { _, e2 ->
                if (e2 == null) out.complete(t2) else out.completeExceptionally(e2)
              }
            }
          }
        } else {
          out.completeExceptionally(e)
        }
      }
    }
    when {
      presetMac.isNotBlank() -> attempt(presetMac, presetName)
      // As with BLE, a device picked here that fails to connect leads to one more chooser round
      // through attempt().
      manual && chooser != null -> chooser.chooseSpp { picked ->
        if (picked == null) out.completeExceptionally(IOException("已取消选择 SPP 设备"))
        else attempt(picked.mac, picked.name)
      }
      else -> out.completeExceptionally(IOException("还没有选择过 SPP 设备（SPP 只能连系统里已配对的设备）"))
    }
  }

  private fun finishConnect(link: Transport, manual: Boolean, callback: ((Result<Unit>) -> Unit)?) {
    // The model is looked up again here. An unknown model closes the link that is already open
    // before reporting failure.
    val def = RadioRegistry.byName(settings.radioModel)
    if (def == null) {
      link.close()
      setState(State.DISCONNECTED)
      callback?.invoke(Result.failure(IOException("未知的电台型号：${settings.radioModel}")))
      return
    }
    val radio = RadioRegistry.create(def, link, settings)
    // The transport is stored before onClosed is set, because handleLost only acts when the closing
    // link matches the current transport.
    this.transport = link
    this.radio = radio
    // Errors thrown while the radio parses incoming bytes are caught and discarded, so they do not
    // reach the transport's receive path.
    link.onData = { bytes -> radio.runCatching { onData(bytes) } }
    link.onClosed = { reason -> handleLost(link, reason) }
    // 记住上次连过的设备（BLE 记住 MAC/名字；SPP 记住 MAC/名字——平常靠这个静默直连、不弹选设备框）。
    when (settings.transport) {
      "ble" -> if (link.deviceMac.isNotBlank()) {
        // The name is overwritten only when it is non-blank, so a device that reports no name
        // keeps the previously remembered name.
        settings.lastBleMac = link.deviceMac
        if (link.deviceName.isNotBlank()) settings.lastBleName = link.deviceName
      }
      "spp" -> if (link.deviceMac.isNotBlank()) {
        settings.rememberSpp(link.deviceMac, link.deviceName)
      }
    }
    // State becomes CONNECTED before onConnected and the callback run, so both already see
    // isConnected as true.
    setState(State.CONNECTED)
    Logx.i("已连接电台：${def.name}（${link.label}）")
    onConnected?.invoke(radio, manual)
    callback?.invoke(Result.success(Unit))
  }

  private fun handleLost(link: Transport, reason: String) {
    // Closes from a link that is no longer current are ignored, such as one already dropped by
    // disconnect() or replaced by a newer connection.
    if (this.transport === link) {
      this.radio = null
      this.transport = null
      setState(State.DISCONNECTED)
      Logx.w("电台连接已意外断开：$reason")
      onLost?.invoke(reason)
    }
  }

  /** 断开电台连接。 */
  fun disconnect() {
    // The fields are cleared before close(). If closing fires onClosed, handleLost then finds a
    // mismatch, and onLost is not reported for a deliberate disconnect.
    val t = this.transport
    this.transport = null
    this.radio = null
    setState(State.DISCONNECTED)
    // Errors from close() are swallowed; the method also runs when no transport exists, and it
    // only logs in that case if there was one.
    t.runCatching { this?.close() }
    if (t != null) Logx.i("已断开电台连接")
  }

  // ---- 业务转发 ----
  fun identify(): Future<String?> =
    radio?.identify() ?: Future<String?>().also { it.completeExceptionally(IOException("未连接电台")) }

  /**
   * When no radio is attached, this returns a Future that has already failed instead of throwing.
   */
  fun program(rp: Repeater): Future<Unit> =
    radio?.programRepeater(rp) ?: Future<Unit>().also { it.completeExceptionally(IOException("未连接电台")) }

  fun announce(name: String): Future<Unit> =
    radio?.announceName(name) ?: Future<Unit>().also { it.completeExceptionally(IOException("未连接电台")) }

  private fun setState(s: State) {
    this.state = s
    // The listener receives the value captured at call time, even if state has changed again
    // before the UI thread runs it.
    Background.ui { onStateChanged?.invoke(s) }
  }

  private fun typeLabel(t: String): String = when (t) {
    "ble" -> "蓝牙 BLE"
    "spp" -> "蓝牙 SPP"
    "tcp" -> "TCP"
    "udp" -> "UDP"
    else -> t
  }

  /**
   * 连电台前的检查。有问题返回描述，没问题返回 null。
   * TCP/UDP 检查地址是否填写；蓝牙仅检查 Android 12+ 的蓝牙连接权限。
   */
  fun connectProblem(): String? {
    return when (settings.transport) {
      "tcp" -> if (settings.tcpHost.isBlank()) "没有填 TCP 地址（例：192.168.4.1）" else null
      "udp" -> if (settings.udpHost.isBlank()) "没有填 UDP 地址（例：192.168.4.1）" else null
      else -> {
        // Any transport other than tcp or udp, including unknown values, is treated as Bluetooth.
        // BLUETOOTH_CONNECT is a runtime permission only from API 31, so older versions skip the
        // check.
        if (Build.VERSION.SDK_INT >= 31 && !hasBtPermission()) "缺少蓝牙权限"
        else null
      }
    }
  }

  private fun hasBtPermission(): Boolean {
    return context.permGranted(Manifest.permission.BLUETOOTH_CONNECT)
  }
}
