/*
 * Turns a home-screen widget into a torch switch. Each tap sends a broadcast back to this
 * provider, which opens the camera in torch flash mode and starts its preview to light the flash,
 * or stops and releases it to turn the flash off. The camera and on/off flag live in a shared
 * object, so they persist across broadcasts. After each toggle the widget image is redrawn and its
 * tap intent reattached.
 */
package com.zenlelin.lightswitch

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.widget.RemoteViews
import android.widget.Toast

class LightSwitchAppWidgetProvider : AppWidgetProvider() {

    /**
     * The same action string builds the tap intents and is matched in onReceive, so both uses must
     * agree.
     */
    private val appWidgetClick = "APPWIDGET_CLICK"

    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        if (null != appWidgetIds && null != context) {
            var appWidgetId: Int
            var remoteViews: RemoteViews
            var pendingIntent: PendingIntent
            for (i in appWidgetIds.indices) {
                appWidgetId = appWidgetIds[i]
                val clickIntent = Intent(context, LightSwitchAppWidgetProvider::class.java).apply {
                    action = appWidgetClick
                }
                remoteViews = RemoteViews(context.packageName, R.layout.widget)

                // Request code 0 with an identical intent means every widget id shares one
                // PendingIntent.
                pendingIntent = PendingIntent.getBroadcast(context, 0, clickIntent, 0)
                remoteViews.setOnClickPendingIntent(R.id.light_switch, pendingIntent)
                appWidgetManager?.updateAppWidget(appWidgetId, remoteViews)
            }
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
        if (intent != null && context != null) {
            if (intent.action == appWidgetClick) {

                if (context.packageManager?.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) == true) {
                    // The camera is opened only when none is held; if opening throws, the method
                    // returns without changing the flag or the widget.
                    if (AppCamera.camera == null) {
                        AppCamera.camera = try { Camera.open() } catch (e: RuntimeException) { return }?.apply {
                            // The preview needs a target surface even though nothing is displayed.
                            setPreviewTexture(AppCamera.previewTexture)
                        }
                        // The parameters are fetched, edited, then written back, because the torch
                        // mode takes effect only when the whole parameters object is assigned.
                        AppCamera.camera?.parameters?.apply {
                            flashMode = Camera.Parameters.FLASH_MODE_TORCH
                        }.also {
                            AppCamera.camera?.parameters = it
                        }
                    }
                    // Turning off releases and nulls the camera, so the next tap reopens it;
                    // turning on only starts the preview.
                    if (AppCamera.flashOn) {
                        AppCamera.camera?.stopPreview()
                        AppCamera.camera?.release()
                        AppCamera.camera = null
                        AppCamera.flashOn = false
                    } else {
                        AppCamera.camera?.startPreview()
                        AppCamera.flashOn = true
                    }
                    updateRemoteViewSwitch(context)
                } else {
                    Toast.makeText(context, "This device does not have a flash light", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * Updating by ComponentName gives every instance of this widget the same image, and the click
     * intent is set again with the new views.
     */
    fun updateRemoteViewSwitch(context: Context) {
        val remoteViews = RemoteViews(context.packageName, R.layout.widget)
        val switchRes = if (AppCamera.flashOn) {
            R.drawable.ic_switch_on
        } else {
            R.drawable.ic_switch_off
        }
        val switchBitmap = BitmapFactory.decodeResource(context.resources, switchRes)
        remoteViews.setImageViewBitmap(R.id.light_switch, switchBitmap)
        remoteViews.setOnClickPendingIntent(R.id.light_switch, PendingIntent.getBroadcast(context, 0, Intent(context, LightSwitchAppWidgetProvider::class.java).setAction(appWidgetClick), 0))
        AppWidgetManager.getInstance(context).updateAppWidget(ComponentName(context, LightSwitchAppWidgetProvider::class.java), remoteViews)
    }

    object AppCamera {
        var camera: Camera? = null
        var flashOn = false
        val previewTexture = SurfaceTexture(0)
    }
}
