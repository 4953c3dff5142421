// Stand-in for the device's Application process under Robolectric: the app declares no Application class, so
// this plain one takes its place and first installs the Android Keystore stand-in (AndroidKeyStoreStandIn)
// that the device would provide.
package stubs

import android.app.Application

class StandInApplication : Application() {
    override fun onCreate() {
        AndroidKeyStoreStandIn.install()
        super.onCreate()
    }
}
