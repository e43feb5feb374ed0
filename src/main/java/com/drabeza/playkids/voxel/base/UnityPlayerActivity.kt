/*
 * Hosts the Unity player as the content view of a full-screen activity and forwards lifecycle,
 * memory, configuration, focus, key and touch events to it. onCreate builds the player first,
 * because the window setup reads its settings. It then reports deep-link data to AppsFlyer and
 * swaps Unity's crash handler for the handler it wrapped. The companion method lets other code
 * send a string message to a named Unity object's method. Permission results go to
 * PermissionsPlugin before the base class sees them.
 */
package com.drabeza.playkids.voxel.base

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window
import android.view.WindowManager
import com.appsflyer.AppsFlyerLib
import com.drabeza.playkids.voxel.activities.base.BaseActivity
import com.drabeza.playkids.voxel.plugins.faster.FasterPlugin
import com.drabeza.playkids.voxel.plugins.permission.PermissionsPlugin
import com.unity3d.player.UnityPlayer

class UnityPlayerActivity : BaseActivity() {

    companion object {
        fun sendMessageToUnity(
                gameObject: String?,
                methodName: String?,
                message: String?
        ) {
            // Each null argument is replaced by an empty string before the call.
            UnityPlayer.UnitySendMessage(gameObject ?: "",
                    methodName ?: "",
                    message ?: "")
        }
    }

    override fun onSearchRequested(): Boolean {
        return false
    }

    private lateinit var mUnityPlayer: UnityPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, so this runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        // The player must exist before activityLayoutSetup, which reads its settings and installs
        // it as the content view.
        mUnityPlayer = UnityPlayer(this)

        activityLayoutSetup()
        integratedApisSetup()

        // Runs after the player is constructed, so the handler Unity installed is the one
        // inspected and replaced.
        restoreExceptionHandler()
    }

    private fun activityLayoutSetup() {
        with (window) {
            takeSurface(null)
            setTheme(android.R.style.Theme_NoTitleBar_Fullscreen)
            setFormat(PixelFormat.RGBX_8888)
            decorView.setBackgroundColor(Color.WHITE)
            // The hide_status_bar setting defaults to true, so the fullscreen flag is set unless
            // the player's settings explicitly say false.
            if (mUnityPlayer.settings.getBoolean("hide_status_bar", true)) {
                setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
            }
        }

        setContentView(mUnityPlayer)
        mUnityPlayer.run {
            setBackgroundColor(Color.WHITE)
            requestFocus()
        }
    }

    private fun integratedApisSetup() {
        AppsFlyerLib.getInstance().sendDeepLinkData(this)
    }

    // Unity wraps the default uncaught exception handler; put the wrapped one back.
    private fun restoreExceptionHandler() {
        try {
            val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

            // Only handlers whose class name starts with com.unity3d. are unwrapped; any other
            // default handler is left in place.
            val handlerClassName = defaultHandler.javaClass.name
            if (handlerClassName.startsWith("com.unity3d.")) {
                var wrappedHandler: Thread.UncaughtExceptionHandler? = null
                // Scans the class's own declared fields in order and takes the first whose value
                // is an UncaughtExceptionHandler; if none matches, the current default stays
                // installed.
                val fields = defaultHandler.javaClass.declaredFields
                for (field in fields) {
                    field.isAccessible = true
                    val fieldValue = field.get(defaultHandler)
                    if (fieldValue is Thread.UncaughtExceptionHandler) {
                        wrappedHandler = fieldValue
                        break
                    }
                }
                if (wrappedHandler != null) {
                    Thread.setDefaultUncaughtExceptionHandler(wrappedHandler)
                    Log.i("AppsFlyer_4.9.0", "restore $wrappedHandler instead of $defaultHandler")

                }
            }
        } catch (e: Throwable) {
            // Any failure, such as a null default handler or an unreadable field, is logged and
            // swallowed so that activity creation continues.
            Log.wtf("AppsFlyer_4.9.0", e)
        }
    }

    override fun onNewIntent(intent: Intent) {
        // Storing the new intent makes later getIntent calls return it instead of the launch
        // intent.
        setIntent(intent)
    }

    //  --------------------------------------------------------------------------------
    //           PlayerActivity lifecycle and callbacks
    //  --------------------------------------------------------------------------------

    override fun onDestroy() {
        mUnityPlayer.run {
            quit()
        }

        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()

        mUnityPlayer.run {
            pause()
            // A finishing activity quits the player during pause rather than waiting for
            // onDestroy.
            if (isFinishing) {
                quit()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        mUnityPlayer.resume()
    }

    override fun onStart() {
        super.onStart()

        mUnityPlayer.start()
        FasterPlugin.start(this)
    }

    override fun onStop() {
        super.onStop()
        mUnityPlayer.stop()
    }


    override fun onLowMemory() {
        super.onLowMemory()
        mUnityPlayer.lowMemory()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Only the running-critical trim level is treated as low memory; other levels go to the
        // base class alone.
        if (level == TRIM_MEMORY_RUNNING_CRITICAL) {
            mUnityPlayer.lowMemory()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        mUnityPlayer.configurationChanged(newConfig)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        mUnityPlayer.windowFocusChanged(hasFocus)
    }

    //  --------------------------------------------------------------------------------
    //             Events from KeyEvent
    //  --------------------------------------------------------------------------------

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only ACTION_MULTIPLE events are injected here; down and up events take the normal
        // dispatch path, which can reach onKeyDown and onKeyUp and inject them there.
        return when(event.action) {
            KeyEvent.ACTION_MULTIPLE -> {
                mUnityPlayer.injectEvent(event)
            }
            else -> super.dispatchKeyEvent(event)
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // The player's return value decides whether the key counts as handled, and the base class
        // is never called.
        return mUnityPlayer.injectEvent(event)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return mUnityPlayer.injectEvent(event)
    }

    //  --------------------------------------------------------------------------------
    //  Events from MotionEvent
    //  --------------------------------------------------------------------------------

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Touch and generic motion events go straight to the player, and its result is returned
        // without calling the base class.
        return mUnityPlayer.injectEvent(event)
    }

    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        return mUnityPlayer.injectEvent(event)
    }

    //  --------------------------------------------------------------------------------
    //  Received permission result
    //  --------------------------------------------------------------------------------

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The plugin handles the result before the base class does.
        PermissionsPlugin.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

}
