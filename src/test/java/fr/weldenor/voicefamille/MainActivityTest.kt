/*
 * Drives MainActivity under Robolectric against a local Python stub server, which is started fresh
 * for each test on a free port. The helpers walk the window's view tree, keep the views that are
 * shown, read their visible text and click buttons by label. Each test signs in by filling the
 * form's text fields in order and compares what the screen then shows.
 */
package fr.weldenor.voicefamille

import android.graphics.drawable.BitmapDrawable
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import java.net.ServerSocket
import java.net.Socket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Depth-first, parent before children, so texts come out in layout order.
 */
fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf()
fun MainActivity.shown() = views(window.decorView).filter { it.isShown }
/**
 * EditText is a TextView, so it is dropped here; field contents are read separately where a test
 * needs them.
 */
fun MainActivity.texts() = shown().filter { it !is EditText }.filterIsInstance<TextView>().map { "${it.text}" }.filter { it.isNotEmpty() }
/**
 * Six rounds of a 150 ms sleep plus idling the main looper give background requests about 0.9 s to
 * post their results; first() throws if no shown button has the label.
 */
fun MainActivity.click(label: String) { shown().first { it is Button && it.text == label }.performClick(); repeat(6) { Thread.sleep(150); shadowOf(getMainLooper()).idle() } }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    val port = ServerSocket(0).use { it.localPort }
    lateinit var server: Process
    @Before fun start() {
        // Each user argument is name:password with an optional picture path; "claire dupont" gets
        // no picture.
        server = ProcessBuilder("python3", "stubs/server.py", "$port", "ann:pw:/static/ann.png", "bob:pw2", "claire dupont:pw3").start()
        // Polls up to 100 times, 100 ms apart, and returns from start once a connection succeeds.
        repeat(100) { if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return; Thread.sleep(100) }
    }
    @After fun stop() = server.destroy()
    fun MainActivity.signIn(name: String, password: String, server: String = "http://127.0.0.1:$port") = apply {
        // zip pairs values with shown EditTexts by position, so the form must list server, name,
        // password in that order.
        listOf(server, name, password).zip(shown().filterIsInstance<EditText>()).forEach { (value, field) -> field.setText(value) }
        click("Sign in")
    }
    fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test fun startsOnTheSignInForm() {
        val activity = open()
        assertEquals(listOf("Voice Famille", "Server", "Name", "Password", "Sign in"), activity.texts())
        assertTrue(activity.shown().any { it is ImageView && it.drawable != null })
    }
    @Test fun signsInOnlyWithAnHttpAddressAndTheRightPassword() {
        val activity = open().signIn("ann", "pw", "ftp://127.0.0.1:$port")
        // The fifth visible text is the message shown instead of signing in.
        assertTrue("http://" in activity.texts()[4])
        activity.signIn("ann", "wrong")
        assertTrue("Wrong name or password" in activity.texts())
        // A failed sign-in keeps what was typed.
        assertEquals(listOf("http://127.0.0.1:$port", "ann", "wrong"), activity.shown().filterIsInstance<EditText>().map { "${it.text}" })
        assertEquals(listOf("Family", "Refresh", "Sign out"), activity.signIn("ann", "pw").texts())
    }
    @Test fun listsTheOthersWithPictureOrInitials() {
        open().signIn("ann", "pw")
        open().signIn("claire dupont", "pw3")
        val bob = open().signIn("bob", "pw2")
        // Without a picture, claire dupont shows initials "CD" beside the name.
        assertEquals(listOf("Family", "ann", "CD", "claire dupont", "Refresh", "Sign out"), bob.texts())
        assertTrue(bob.shown().any { ((it as? ImageView)?.drawable as? BitmapDrawable)?.bitmap?.width == 8 })
    }
    @Test fun signingOutLeavesTheOthersList() {
        val ann = open().signIn("ann", "pw")
        val bob = open().signIn("bob", "pw2")
        val annElsewhere = open().signIn("ann", "pw")
        assertEquals("Sign in", bob.also { it.click("Sign out") }.texts().last())
        assertEquals(listOf("Family", "Refresh", "Sign out"), ann.also { it.click("Refresh") }.texts())
        annElsewhere.click("Sign out")
        // Signing ann out on another activity also ends the first activity's session.
        assertTrue("Not signed in" in ann.also { it.click("Refresh") }.texts())
    }
}
