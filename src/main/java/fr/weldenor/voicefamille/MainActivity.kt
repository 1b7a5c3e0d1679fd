/*
 * Builds the whole interface in code: a sign-in form that posts a name and password as JSON to the
 * server's /login, then a family list fetched from /members with each other member's avatar or
 * initials, plus Refresh and Sign out buttons. Every request goes through send, which runs the
 * OkHttp call in the background and hands the result to a callback on the UI thread. The shared
 * cookie jar carries the login session to later requests. signIn must run first because it sets
 * base, which load, avatar and logout all build their addresses from.
 */
package fr.weldenor.voicefamille

import android.app.Activity
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.*
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject
import org.webrtc.IceCandidate
import org.webrtc.SessionDescription

/**
 * Serializes the description with keys "type" and "sdp", using the type's canonical form.
 */
fun SessionDescription.toJson() = JSONObject().put("type", type.canonicalForm()).put("sdp", description)
fun IceCandidate.toJson() = JSONObject().put("candidate", sdp).put("sdpMid", sdpMid).put("sdpMLineIndex", sdpMLineIndex)

/**
 * The stroke width is not converted, so it is 1 raw pixel. The 22dp corner radius is converted
 * through dp.
 */
fun Activity.panel(styled: Boolean = true) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
    if (styled) { background = rounded(0xEE17233E.toInt(), dp(22), 0x55FFC857); setPadding(dp(16), dp(16), dp(16), dp(16)) }
}
fun Activity.labeled(title: String, field: EditText) = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; addView(TextView(this@labeled).label(title), LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(6) }); addView(field, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)) }
fun <T : View> T.hidden() = apply { visibility = View.GONE }
/**
 * This replaces any existing layout params. It casts the context to Activity, so the view must
 * have been created from an Activity.
 */
fun View.withBottom(value: Int): View = apply { layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = (context as Activity).dp(value) } }
fun Activity.navLp() = LinearLayout.LayoutParams(0, dp(46), 1f).apply { setMargins(dp(4), 0, dp(4), 0) }
fun Activity.spaced() = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { bottomMargin = dp(12) }
/**
 * The result is truncated. At density 2.75, 16 gives 44 and 14 gives 38 (38.5 truncated).
 */
fun Activity.dp(value: Int) = (value * resources.displayMetrics.density).toInt()
fun TextView.title(textValue: String) = apply { text = textValue; textSize = 26f; setTextColor(0xFFF6F7FB.toInt()); setTypeface(Typeface.DEFAULT, Typeface.BOLD); gravity = Gravity.CENTER }
fun TextView.sectionTitle(textValue: String) = apply { text = textValue; textSize = 22f; setTextColor(0xFFF6F7FB.toInt()); setTypeface(Typeface.DEFAULT, Typeface.BOLD); setPadding(0, 0, 0, 10) }
fun TextView.body(textValue: String) = apply { text = textValue; textSize = 16f; setTextColor(0xFFA5ADBA.toInt()); setPadding(0, 8, 0, 18) }
fun TextView.badge(textValue: String) = apply { text = textValue; textSize = 16f; gravity = Gravity.CENTER; setTextColor(0xFF07140D.toInt()); setTypeface(Typeface.DEFAULT, Typeface.BOLD); background = rounded(0xFF49D17D.toInt(), 18) }
fun TextView.label(textValue: String) = apply { text = textValue; textSize = 13f; setTextColor(0xFFF6F7FB.toInt()); setTypeface(Typeface.DEFAULT, Typeface.BOLD) }
/**
 * The padding is horizontal pad and half of that vertically. At density 2 this is 28px left and
 * right and 14px top and bottom.
 */
fun EditText.field(hintValue: String) = apply { hint = hintValue; textSize = 16f; setTextColor(0xFFF6F7FB.toInt()); setHintTextColor(0xFFA5ADBA.toInt()); val pad = (context as Activity).dp(14); setPadding(pad, pad / 2, pad, pad / 2); background = rounded(0xFF101827.toInt(), 14, 0x556AA9FF, 1) }
fun EditText.password(hintValue: String) = field(hintValue).apply { inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD }
fun Button.primary(textValue: String) = apply { text = textValue; isAllCaps = false; textSize = 15f; setTypeface(Typeface.DEFAULT, Typeface.BOLD); setTextColor(0xFF07140D.toInt()); background = gradient(0xFF49D17D.toInt(), 0xFFFFC857.toInt(), 18) }
fun Button.secondary(textValue: String) = apply { text = textValue; isAllCaps = false; textSize = 15f; setTypeface(Typeface.DEFAULT, Typeface.BOLD); setTextColor(0xFFF6F7FB.toInt()); background = gradient(0xFF3056D3.toInt(), 0xFF8E5CFF.toInt(), 18) }
fun Button.danger(textValue: String) = apply { text = textValue; isAllCaps = false; textSize = 15f; setTypeface(Typeface.DEFAULT, Typeface.BOLD); setTextColor(0xFF2B0509.toInt()); background = gradient(0xFFFF6374.toInt(), 0xFFFF9F6E.toInt(), 18) }
/**
 * A stroke is drawn only when strokeColor is given. Radius and stroke width are used as raw
 * pixels.
 */
fun rounded(color: Int, radius: Int, strokeColor: Int? = null, strokeWidth: Int = 1) = GradientDrawable().apply { setColor(color); cornerRadius = radius.toFloat(); strokeColor?.let { setStroke(strokeWidth, it) } }
fun gradient(start: Int, end: Int, radius: Int) = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(start, end)).apply { cornerRadius = radius.toFloat() }
/**
 * The result is at most two uppercase letters: " ana  maria lopez " gives "AM". A blank name
 * leaves no words, so it falls back to "V".
 */
fun initials(name: String) = name.trim().split(Regex("\\s+")).filter { it.isNotBlank() }.take(2).joinToString("") { it.first().uppercase() }.ifBlank { "V" }

class MainActivity : Activity() {
    /**
     * The same jar stores the session cookie from /login and sends it on /members and /logout.
     * Sign out clears it.
     */
    private val cookies = MemoryCookieJar()
    private val client = OkHttpClient.Builder().cookieJar(cookies).build()
    /**
     * Holds the server address with no trailing slash. It is empty until signIn sets it.
     */
    private var base = ""
    /**
     * These views are lazy because field and dp need the Activity's resources, which are only
     * ready once onCreate runs.
     */
    private val server by lazy { EditText(this).field("http://host:port") }
    private val name by lazy { EditText(this).field("Your name") }
    private val password by lazy { EditText(this).password("Password") }
    private val message by lazy { TextView(this).body("").hidden() }
    /**
     * Built once and reused by showSignIn, so the typed server, name and password stay in place
     * after returning to the form.
     */
    private val form by lazy { panel(false).apply {
        setPadding(dp(20), dp(20), dp(20), dp(20))
        addView(ImageView(context).apply { setImageResource(R.drawable.logo_voice_v) }, LinearLayout.LayoutParams(dp(96), dp(96)))
        addView(TextView(context).title("Voice Famille"), spaced())
        addView(panel().apply { addView(labeled("Server", server), spaced()); addView(labeled("Name", name), spaced()); addView(labeled("Password", password), spaced()); addView(message); addView(Button(context).primary("Sign in").apply { setOnClickListener { signIn() } }) })
    } }
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); setContentView(form) }
    /**
     * An empty text hides the message line so it takes no space.
     */
    private fun say(text: String) { message.text = text; message.visibility = if (text.isEmpty()) View.GONE else View.VISIBLE }
    private fun showSignIn(error: String = "") { say(error); setContentView(form) }
    /**
     * Sends a POST when json is given and a GET otherwise. OkHttp calls back on a background
     * thread, so both callbacks are posted to the UI thread. done gets every HTTP status, non-2xx
     * included. Only transport errors reach failed, which by default returns to the form and shows
     * the exception message.
     */
    private fun send(url: String, json: JSONObject? = null, failed: (String) -> Unit = ::showSignIn, done: (Int, ByteArray) -> Unit) = client.newCall(Request.Builder().url(url).apply { json?.let { post("$it".toRequestBody("application/json".toMediaType())) } }.build()).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) = runOnUiThread { failed("${e.message}") }
        override fun onResponse(call: Call, response: Response) { val bytes = response.use { it.body!!.bytes() }; runOnUiThread { done(response.code, bytes) } }
    })
    /**
     * Uses the body's "error" string when the body is a JSON object that has one, and otherwise
     * shows the raw body text.
     */
    private fun error(bytes: ByteArray) = runCatching { JSONObject(String(bytes)).getString("error") }.getOrDefault(String(bytes))
    private fun signIn() {
        base = "${server.text}".trim().trimEnd('/')
        // This is null for any scheme other than http or https and for malformed input. In that
        // case nothing is sent.
        base.toHttpUrlOrNull() ?: return say("The server must be an http:// or https:// address")
        send("$base/login", JSONObject().put("name", "${name.text}").put("password", "${password.text}")) { code, bytes -> if (code == 200) load() else say(error(bytes)) }
    }
    /**
     * The explicit Unit type is needed because the Refresh button built in showFamily calls load
     * again, which creates a cycle in type inference. A non-200 reply, such as an expired session,
     * sends the user back to the form with the error.
     */
    private fun load(): Unit = send("$base/members") { code, bytes -> if (code == 200) showFamily(JSONObject(String(bytes)).getJSONArray("members")) else showSignIn(error(bytes)) }
    /**
     * Each call replaces the whole screen, so a refresh rebuilds the list from scratch.
     */
    private fun showFamily(members: JSONArray) = setContentView(panel(false).apply {
        setPadding(dp(20), dp(20), dp(20), dp(20))
        addView(TextView(context).sectionTitle("Family"))
        // The user's own entry is skipped by comparing against the text currently in the name
        // field. A missing avatarUrl becomes empty, which leads to the initials badge.
        for (i in 0 until members.length()) members.getJSONObject(i).let { PeerState(it.getString("name"), avatarUrl = it.optString("avatarUrl")) }.takeIf { it.name != "${name.text}" }?.let { peer ->
            addView(LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL; addView(avatar(peer), LinearLayout.LayoutParams(dp(40), dp(40)).apply { rightMargin = dp(12) }); addView(TextView(context).body(peer.name)) }, spaced())
        }
        // Cookies are cleared and the form is shown whatever status /logout returns. If the
        // request fails outright, the default failed handler shows the form but the cookies stay.
        addView(LinearLayout(context).apply { addView(Button(context).secondary("Refresh").apply { setOnClickListener { load() } }, navLp()); addView(Button(context).danger("Sign out").apply { setOnClickListener { send("$base/logout", JSONObject()) { _, _ -> cookies.clear(); showSignIn() } } }, navLp()) })
    })
    /**
     * avatarUrl is resolved against base, so both relative paths and absolute URLs work. Failures
     * are ignored and leave the image empty. A body that cannot be decoded sets a null bitmap.
     */
    private fun avatar(peer: PeerState): View = if (peer.avatarUrl.isEmpty()) TextView(this).badge(initials(peer.name)) else ImageView(this).also { image -> base.toHttpUrl().resolve(peer.avatarUrl)?.let { send("$it", failed = {}) { _, bytes -> image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.size)) } } }
}
