/*
 * Robolectric tests drive the light-switch widget the way a home screen would: they place widgets,
 * click the switch image and run the main looper. They then read back the torch state in the
 * shared AppCamera object and the drawable shown on each widget. The custom AppWidgetManager
 * shadow is installed for the whole class so that updates the provider sends by component reach
 * every placed widget. BusyCamera is added only for the failure test.
 */
package com.zenlelin.lightswitch

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.hardware.Camera
import android.os.Looper
import android.widget.ImageView
import android.widget.RemoteViews
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAppWidgetManager
import org.robolectric.shadows.ShadowToast

/** Test-side stand-in: shows a by-component update on every placed widget, as a home screen does. */
@Implements(AppWidgetManager::class)
class HomeScreenAppWidgetManager : ShadowAppWidgetManager() {
    /**
     * Passes a by-component update to the by-id overload with every id placed for that provider,
     * so getViewFor returns the new views for all of them.
     */
    @Implementation
    fun updateAppWidget(provider: ComponentName, views: RemoteViews) =
        updateAppWidget(getAppWidgetIds(provider), views)
}

/** Test-side stand-in: a camera that another app holds. */
@Implements(Camera::class)
class BusyCamera { companion object { @JvmStatic @Implementation fun open(): Camera = throw RuntimeException() } }

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HomeScreenAppWidgetManager::class])
class LightSwitchAppWidgetProviderTest {
    private val app = RuntimeEnvironment.getApplication()
    private val homeScreen = shadowOf(AppWidgetManager.getInstance(app))

    @Test
    fun homeScreenFindsTheWidgetThroughTheManifest() {
        val receiver = app.packageManager.queryBroadcastReceivers(
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName), PackageManager.GET_META_DATA
        ).single().activityInfo
        assertEquals(LightSwitchAppWidgetProvider::class.java.name, receiver.name)
        val info = receiver.loadXmlMetaData(app.packageManager, AppWidgetManager.META_DATA_APPWIDGET_PROVIDER)
        // Skips parser events until the appwidget-provider start tag, because the attribute can
        // only be read there.
        while (info.name != "appwidget-provider") info.next()
        // The default 0 is returned when initialLayout is missing, which makes the assertion fail
        // instead of throwing.
        assertEquals(R.layout.widget, info.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0))
    }

    @Test
    fun aTapOnAnyWidgetTogglesTheTorchAndEveryWidgetShowsIt() {
        flash(true)
        // Each update rebuilds the widget view from its RemoteViews, so the drawable read back
        // comes from the latest update.
        homeScreen.alwaysRecreateViewsDuringUpdate = true
        val ids = homeScreen.createWidgets(LightSwitchAppWidgetProvider::class.java, R.layout.widget, 2)

        tap(ids[0])
        // AppCamera is shared by all widgets, so one camera holds the torch state whichever widget
        // was tapped.
        val camera = LightSwitchAppWidgetProvider.AppCamera.camera!!
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.parameters.flashMode)
        assertTrue(shadowOf(camera).isPreviewing)
        ids.forEach { assertEquals(R.drawable.ic_switch_on, shownOn(it)) }

        // Tapping the second widget turns the torch off, which shows the toggle depends on shared
        // state and not on the widget tapped.
        tap(ids[1])
        assertFalse(shadowOf(camera).isPreviewing)
        assertTrue(shadowOf(camera).isReleased)
        ids.forEach { assertEquals(R.drawable.ic_switch_off, shownOn(it)) }
    }

    @Test
    @Config(shadows = [BusyCamera::class])
    fun withoutAFlashOrAFreeCameraATapLeavesTheTorchOff() {
        flash(false)
        val id = homeScreen.createWidget(LightSwitchAppWidgetProvider::class.java, R.layout.widget)
        tap(id)
        assertEquals("This device does not have a flash light", ShadowToast.getTextOfLatestToast())
        assertNull(LightSwitchAppWidgetProvider.AppCamera.camera)
        // Once a flash is reported, the failure comes from BusyCamera's open throwing, and flashOn
        // must stay false.
        flash(true)
        tap(id)
        assertFalse(LightSwitchAppWidgetProvider.AppCamera.flashOn)
    }

    private fun flash(on: Boolean) = shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, on)

    private fun switchView(id: Int) = homeScreen.getViewFor(id).findViewById<ImageView>(R.id.light_switch)!!

    private fun tap(id: Int) {
        switchView(id).performClick()
        // Runs the work the click queued on the main looper, such as broadcast delivery, before
        // the assertions check its effects.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The shadow bitmap records its source resource id, so this shows which switch drawable the
     * widget displays.
     */
    private fun shownOn(id: Int) = shadowOf((switchView(id).drawable as BitmapDrawable).bitmap).createdFromResId
}
