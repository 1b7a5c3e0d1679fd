package fr.weldenor.voicefamille

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else listOf()
fun MainActivity.shown() = views(window.decorView).filter { it.isShown }
fun MainActivity.texts() = shown().filterIsInstance<TextView>().map { "${it.text}" }

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun startsOnTheSignInForm() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf("Voice Famille", "Server", "Name", "Password", "Sign in"), activity.texts().filter { it.isNotEmpty() })
        assertTrue(activity.shown().any { it is ImageView && it.drawable != null })
    }
}
