package com.jalnodex.androidtv

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalnodex.androidtv.data.SessionStore
import com.jalnodex.androidtv.data.WatchlistStore
import java.net.BindException
import java.net.URL
import java.time.Duration
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.PanelStandIn

/**
 * Test helpers: the stand-in panel on the address that R.string.panel_base names, and waits that
 * let the app's coroutines and HTTP calls finish while the main looper's clock keeps pace.
 */
object AppRun {
    /** Null when a stand-in started by hand already listens there (README). */
    val standIn: PanelStandIn? by lazy {
        val port = URL(RuntimeEnvironment.getApplication().getString(R.string.panel_base)).port
        try {
            PanelStandIn.load(port).start()
        } catch (_: BindException) {
            null
        }
    }

    fun waitFor(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** Advances the main looper's clock by [ms] while real time passes too. */
    fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        waitFor(ms + 5_000) { System.currentTimeMillis() >= end }
    }

    /** The launcher screen with the stand-in running and its startup fetches done. */
    fun launchLogin(): MainActivity {
        standIn
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { main.findViewById<View>(R.id.splashOverlay).visibility == View.GONE }
        return main
    }

    fun fillLogin(main: MainActivity, provider: String, user: String, pass: String) {
        main.findViewById<EditText>(R.id.inputProvider).setText(provider)
        main.findViewById<EditText>(R.id.inputUsername).setText(user)
        main.findViewById<EditText>(R.id.inputPassword).setText(pass)
    }

    /** Logs in through the login screen and opens the Home it starts. */
    fun login(provider: String, user: String, pass: String): HomeActivity {
        val main = launchLogin()
        fillLogin(main, provider, user, pass)
        main.findViewById<View>(R.id.btnLogin).performClick()
        waitFor { main.isFinishing }
        return open(next(main, HomeActivity::class.java))
    }

    /** Clicks a Home card and opens the screen it starts. */
    fun <T : Activity> openFromHome(home: HomeActivity, card: Int): T {
        home.findViewById<View>(card).performClick()
        return open(shadowOf(home).nextStartedActivity)
    }

    /** The row view at [position] once the list has laid it out. */
    fun row(list: RecyclerView, position: Int): View {
        waitFor { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    fun watchlist(activity: Activity) = WatchlistStore(activity, SessionStore(activity))

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    fun next(from: Activity, expected: Class<out Activity>): Intent {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(expected.name, intent?.component?.className)
        return intent
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> open(intent: Intent): T {
        val cls = Class.forName(intent.component!!.className) as Class<T>
        return Robolectric.buildActivity(cls, intent).setup().get()
    }
}
