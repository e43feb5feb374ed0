/*
 * Keeps the locally stored device record in step with the server. create builds a fresh device
 * from system, package and service data, stores it, announces it and queues a create request bound
 * to a new remotely persisted session. refresh collects the system data again, keeps the stored
 * push token and properties, and passes any changed record to update. update writes the store,
 * announces the change and queues an update request. Callers subscribe to either announcement
 * through onCreate and onUpdate and close the returned Closeable to stop listening.
 */
package com.drabeza.faster.sdk.analytics.service

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Build
import android.provider.Settings

import com.drabeza.faster.sdk.analytics.model.Device
import com.drabeza.faster.sdk.analytics.model.DeviceData
import com.drabeza.faster.sdk.analytics.model.Session
import com.drabeza.faster.sdk.analytics.model.requests.CreateDeviceRequestBody
import com.drabeza.faster.sdk.analytics.model.requests.Request
import com.drabeza.faster.sdk.analytics.model.requests.RequestPriority
import com.drabeza.faster.sdk.analytics.model.requests.UpdateDeviceRequestBody
import com.drabeza.faster.sdk.analytics.persistence.DeviceStore
import com.drabeza.faster.sdk.extensions.advertisingId
import com.drabeza.faster.sdk.extensions.getCarrier
import com.drabeza.faster.sdk.extensions.packageInfo
import com.drabeza.faster.sdk.extensions.subscribe
import com.drabeza.faster.sdk.extensions.systemCurrentDate
import com.drabeza.faster.sdk.extensions.systemLanguage
import com.drabeza.faster.sdk.extensions.systemTimezone
import com.drabeza.faster.sdk.services.cloud.CloudService
import com.drabeza.faster.sdk.services.http.FasterServerAPI
import com.drabeza.faster.sdk.services.lifecycle.LifecycleService
import com.drabeza.faster.sdk.services.lifecycle.LifecycleState
import com.drabeza.faster.sdk.services.ntp.NtpService
import com.drabeza.faster.sdk.services.queue.PersistentRequestQueue

import java.io.Closeable
import java.util.Date

import kotlinx.coroutines.experimental.channels.BroadcastChannel
import kotlinx.coroutines.experimental.channels.Channel

class DeviceService internal constructor(
  private val lifecycleService: LifecycleService,
  private val context: Context,
  private val deviceStore: DeviceStore,
  private val sessionService: SessionService,
  private val cloudService: CloudService,
  private val ntpService: NtpService,
  private val queue: PersistentRequestQueue
) {
  /**
   * Channel to receive device creation events
   */
  private val onCreateChannel: BroadcastChannel<Device> = BroadcastChannel(Channel.CONFLATED)

  /**
   * Channel to receive device update events
   */
  private val onUpdateChannel: BroadcastChannel<Device> = BroadcastChannel(Channel.CONFLATED)

  /**
   * Overwrites any stored data without comparing it first. The store is written before the
   * announcement and the request, so subscribers and later get calls already see the new device.
   * The session is created while the request arguments are built, after the store write.
   */
  suspend fun create(trackInstall: Boolean): Device {
    val device = newInstance()
    deviceStore.data = DeviceData(device)
    // The channel is conflated, so offer does not wait. A subscriber that falls behind receives
    // only the most recent device.
    onCreateChannel.offer(device)
    send(
      buildCreateDeviceRequest(
        device = device,
        session = sessionService.create(remotelyPersisted = true),
        trackInstall = trackInstall,
        createdInBackground = lifecycleService.state == LifecycleState.BACKGROUND,
        localTimestamp = systemCurrentDate(),
        ntpLocalTimestamp = ntpService.now()
      )
    )
    return device
  }

  /**
   * Returns false when nothing is stored yet, which happens before create has run, and also when
   * the collected data equals the stored data. It returns true only after handing a changed record
   * to update.
   */
  suspend fun refresh(): Boolean {
    val deviceId = deviceStore.id
    val oldData = deviceStore.data ?: return false
    // The push token and properties are copied from the stored data because collectDeviceData does
    // not set them. Without the copy they would look changed and be lost on every refresh.
    val newData = collectDeviceData().copy(
      pushToken = oldData.pushToken,
      properties = oldData.properties
    )

    if (oldData != newData) {
      update(Device(deviceId, newData))
      return true
    }

    return false
  }

  /**
   * Returns null when the store holds no device. Otherwise it returns the block's result, or falls
   * back to the stored device when the block is null or returns null. Whatever the block returns
   * is not written back to the store.
   */
  fun get(block: ((Device) -> Device?)? = null): Device? {
    val device = deviceStore.device

    return device?.let { origin ->
      block?.invoke(origin) ?: device
    }
  }

  /**
   * Updates the current device using the received instance
   * @param device the instance used as the update value
   */
  fun update(device: Device) {
    val deviceData = DeviceData(device)

    // Repeating an update with the same content does nothing: no store write, no event and no
    // request.
    if (deviceData != deviceStore.data) {
      deviceStore.data = deviceData
      onUpdateChannel.offer(device)
      send(
        buildUpdateDeviceRequest(
          device = device,
          localTimestamp = systemCurrentDate(),
          ntpLocalTimestamp = ntpService.now()
        )
      )
    }
  }

  /**
   * Subscribes to device creation events. Whenever the device is created the
   * received instance will be used as an argument for the provided function.
   * @param block the asynchronous function to be executed on device creation.
   * @return a [Closeable] instance used to unsubscribe from the channel.
   */
  fun onCreate(block: (Device) -> Unit): Closeable =
    onCreateChannel.subscribe(block, AnalyticsService.subscriberCoroutineContext)

  /**
   * Subscribes to device update events. Whenever the device is updated the
   * received instance will be used as an argument for the provided function.
   * @param block the asynchronous function to be executed on device update.
   * @return a [Closeable] instance used to unsubscribe from the channel.
   */
  fun onUpdate(block: (Device) -> Unit): Closeable =
    onUpdateChannel.subscribe(block, AnalyticsService.subscriberCoroutineContext)

  /**
   * Every create and update request goes through the persistent queue and is never sent directly.
   */
  private fun send(request: Request) {
    queue.add(request = request)
  }

  private suspend fun newInstance(): Device {
    // The id comes from the store and is not generated here, so a recreated device keeps the
    // stored id.
    val deviceId = deviceStore.id
    val deviceData = collectDeviceData()

    return Device(deviceId, deviceData)
  }

  @SuppressLint("HardwareIds")
  private suspend fun collectDeviceData(): DeviceData {

    val androidApiVersion = Build.VERSION.RELEASE
    val deviceManufacturer = Build.MANUFACTURER
    val deviceModel = Build.MODEL
    val packageInfo: PackageInfo = packageInfo(context)
    // A null versionName becomes an empty string. The Android ID and the advertising ID may still
    // be null.
    val appVersion = packageInfo.versionName.orEmpty()
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    val advertisingId: String? = advertisingId(context)
    val cloudId = cloudService.getCloudId()
    val carrierId = getCarrier(context)
    // Changing this literal changes the collected data. On the next refresh that difference counts
    // as a change and leads to an update request.
    val sdkVersion = "0.1.17"
    val timeZone = systemTimezone()
    val systemLanguage = systemLanguage()

    return DeviceData(
      platform = "ANDROID",
      system = "ANDROID_OS",
      systemVersion = androidApiVersion,
      manufacturer = deviceManufacturer,
      deviceModel = deviceModel,
      appVersion = appVersion,
      sdkVersion = sdkVersion,
      vendorId = androidId,
      cloudId = cloudId,
      carrierId = carrierId,
      timezone = timeZone,
      language = systemLanguage,
      advertisingId = advertisingId
    )
  }

  private fun buildCreateDeviceRequest(
    device: Device,
    session: Session,
    trackInstall: Boolean,
    createdInBackground: Boolean,
    localTimestamp: Date,
    ntpLocalTimestamp: Date?
  ): Request = CreateDeviceRequestBody(
    id = device.id,
    sessionId = session.id,
    userId = session.userId,
    trackInstall = trackInstall,
    platform = device.platform,
    system = device.system,
    systemVersion = device.systemVersion,
    manufacturer = device.manufacturer,
    deviceModel = device.deviceModel,
    appVersion = device.appVersion,
    sdkVersion = device.sdkVersion,
    vendorId = device.vendorId,
    cloudId = device.cloudId,
    carrierId = device.carrierId,
    timezone = device.timezone,
    language = device.language,
    advertisingId = device.advertisingId,
    geoPoint = session.geoPoint,
    pushToken = device.pushToken,
    deviceProperties = device.properties,
    sessionProperties = session.properties,
    createdInBackground = createdInBackground,
    localTimestamp = localTimestamp,
    ntpLocalTimestamp = ntpLocalTimestamp
  ).run {
    // Device creation is queued at essential priority, and the body is the request body converted
    // to a map.
    Request(
      method = FasterServerAPI.CREATE_DEVICE_METHOD,
      path = "v1/device",
      body = this.toMap(),
      priority = RequestPriority.ESSENTIAL
    )
  }

  private fun buildUpdateDeviceRequest(
    device: Device,
    localTimestamp: Date,
    ntpLocalTimestamp: Date?
  ): Request = UpdateDeviceRequestBody(
    deviceId = device.id,
    systemVersion = device.systemVersion,
    appVersion = device.appVersion,
    sdkVersion = device.sdkVersion,
    cloudId = device.cloudId,
    carrierId = device.carrierId,
    timezone = device.timezone,
    language = device.language,
    pushToken = device.pushToken,
    deviceProperties = device.properties,
    localTimestamp = localTimestamp,
    ntpLocalTimestamp = ntpLocalTimestamp
  ).run {
    // The update body leaves out the platform, system, manufacturer, model, vendor ID and
    // advertising ID, so those fields reach the server only through the create request.
    val deviceId = this.deviceId.toString()
    // The placeholder is replaced with the id's string form. For example, an id that prints as abc
    // gives the path v1/device/abc.
    Request(
      method = FasterServerAPI.UPDATE_DEVICE_METHOD,
      path = "v1/device/{id}".replace("{id}", deviceId),
      body = this.toMap(),
      priority = RequestPriority.ESSENTIAL
    )
  }
}
