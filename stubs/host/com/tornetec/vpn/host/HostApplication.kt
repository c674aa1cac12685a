/*
 * The host's part: what Android supplies to the app on a phone and Robolectric doesn't, set up
 * where the app is started (robolectric.properties names this Application for the start and the
 * tests): the AndroidKeyStore provider, an HttpURLConnection that sends PATCH as Android's OkHttp
 * based one does, the binding to the OpenVPN stand-in's service, and the stand-in API server
 * running on this machine.
 */
package com.tornetec.vpn.host

import android.app.Application
import android.content.ComponentName
import de.blinkt.openvpn.core.OpenVPNService
import java.net.URL
import okhttp3.OkHttpClient
import okhttp3.OkUrlFactory
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AndroidKeyStoreProvider.install()
        if (!urlFactoryInstalled) {
            // The JVM takes one factory per process; a second sandbox keeps the first one's.
            runCatching { URL.setURLStreamHandlerFactory(OkUrlFactory(OkHttpClient())) }
            urlFactoryInstalled = true
        }
        val service = Robolectric.buildService(OpenVPNService::class.java).create().get()
        shadowOf(this).setComponentNameAndServiceForBindService(ComponentName(this, OpenVPNService::class.java), service.onBind(null))
        StubApiServer.ensureRunning().describeUpdate = { file ->
            packageManager.getPackageArchiveInfo(file.path, 0)?.let { Triple(it.longVersionCode, it.versionName.orEmpty(), it.packageName) }
        }
    }

    private companion object {
        var urlFactoryInstalled = false
    }
}
