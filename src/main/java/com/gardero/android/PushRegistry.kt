/*
 * Wraps the JPush SDK in one object whose Compose state UI code observes. A private preference
 * flag gates the SDK: start, and with it init, runs only once the flag is on. The flag is set by
 * enable, or by adopting an already-granted notification permission in configure or resume.
 * refresh rereads the system notification setting and the id, and SDK callbacks feed received and
 * opened.
 */
package com.gardero.android

import android.Manifest
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import cn.jiguang.api.utils.JCollectionAuth
import cn.jpush.android.api.JPushInterface
import org.json.JSONObject

// 极光推送（JPush）门面：按偏好门控初始化，把注册 Id、推送打开次数与通知授权状态作为可观察态暴露。
object PushRegistry {
    private const val PREFS = "alert-push"
    private const val KEY = "enabled"
    const val ALERT_CHANNEL = "price_alert"   // 警报通知渠道 id

    var token: String? by mutableStateOf(null)
        private set                                              // 注册 Id
    /**
     * It is a counter, not a flag, so two opens in a row each change the value and observers fire
     * both times.
     */
    var openLogRequest: Int by mutableIntStateOf(0)
        private set                                              // 每次推送打开自增
    var denied: Boolean by mutableStateOf(false)
        private set                                              // 应用通知被关闭
    /** The stored flag as state, so where push is offered follows an enable made elsewhere. */
    var switchedOn: Boolean by mutableStateOf(false)
        private set

    /**
     * Produces {"token", "platform":"android", "environment":"production", "bundleId"}, where only
     * the token and the package name vary.
     */
    fun command(context: Context, token: String): String = JSONObject().put("token", token).put("platform", "android")
        .put("environment", "production").put("bundleId", context.packageName).toString()

    fun enabled(context: Context) = prefs(context).getBoolean(KEY, false)

    // 建警报渠道、采纳已授予的通知权限，再按偏好设置采集授权（关闭自动唤醒）并在开启时启动。
    fun configure(app: Application) {
        val ctx: Context = app
        createAlertChannel(ctx)
        adoptGrantedPermission(ctx)
        switchedOn = enabled(ctx)
        // Consent follows the stored flag, and start runs only when consent was just set true.
        // Auto-wakeup is turned off in every case.
        JCollectionAuth.setAuth(ctx, switchedOn)
        JCollectionAuth.enableAutoWakeup(ctx, false)
        if (switchedOn) start(ctx)
    }

    // 偏好未开但通知权限已授予时，无 UI 直接开启偏好。返回是否新采纳。
    private fun adoptGrantedPermission(ctx: Context): Boolean {
        // Below API 33 there is no runtime notification permission to adopt, so this returns false
        // and only enable can turn the flag on.
        if (enabled(ctx) || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
        // apply updates the in-memory prefs at once, so the enabled read that follows in configure
        // already sees true.
        prefs(ctx).edit().putBoolean(KEY, true).apply()
        switchedOn = true
        return true
    }

    // 回到前台：若新采纳了已授予的权限则授权并启动；最后刷新授权状态。
    fun resume(context: Context) {
        val ctx = context.applicationContext
        // Only a fresh adoption starts the SDK here, because a flag already on means configure or
        // enable ran start.
        if (adoptGrantedPermission(ctx)) {
            JCollectionAuth.setAuth(ctx, true)
            start(ctx)
        }
        refresh(ctx)
    }

    // 用户开启：置偏好、授权并启动；缺通知权限时请求。
    fun enable(context: Context, askPermission: () -> Unit) {
        val ctx = context.applicationContext
        // The flag write is skipped when it is already on, but consent and start run on every
        // call, so init is called again.
        if (!enabled(ctx)) prefs(ctx).edit().putBoolean(KEY, true).apply()
        switchedOn = true
        JCollectionAuth.setAuth(ctx, true)
        start(ctx)
        // Only API 33+ has this permission. The refresh below runs before any answer, so a later
        // resume picks up the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) askPermission()
        refresh(ctx)
        AlertKeepAlive.sync(ctx)
    }

    private fun createAlertChannel(ctx: Context) {
        val mgr = ctx.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left untouched, so settings the user changed on it are kept.
        if (mgr.getNotificationChannel(ALERT_CHANNEL) != null) return
        val ch = NotificationChannel(ALERT_CHANNEL, "价格警报", NotificationManager.IMPORTANCE_HIGH).apply {
            description = "警报触发时的推送"
            enableVibration(true)
            enableLights(true)
            setSound(
                Settings.System.DEFAULT_NOTIFICATION_URI,
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
        }
        mgr.createNotificationChannel(ch)
    }

    private fun start(ctx: Context) {
        JPushInterface.init(ctx)
        // 若已有注册 Id 则立即采用；否则等 SDK 事件送达。
        val id = JPushInterface.getRegistrationID(ctx)
        // A null or empty id means no id yet, so the current token stays until received delivers
        // one.
        if (!id.isNullOrEmpty()) token = id
    }

    // 刷新授权状态（用户可能在系统设置里改过）。
    fun refresh(context: Context) {
        denied = !NotificationManagerCompat.from(context).areNotificationsEnabled()
        // The SDK is only initialised through start, which needs the flag, so the id is not read
        // otherwise.
        if (enabled(context)) {
            val id = JPushInterface.getRegistrationID(context)
            if (!id.isNullOrEmpty()) token = id
        }
    }

    // SDK 事件：注册 Id 到达、推送被打开。
    internal fun received(id: String) { if (id.isNotEmpty()) token = id }
    internal fun opened() { openLogRequest += 1 }

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
