/*
 * Keeps OkHttp cookies only in memory for as long as this object lives. A new cookie replaces any
 * stored cookie with the same name, whatever its domain or path.
 */
package fr.weldenor.voicefamille

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class MemoryCookieJar : CookieJar {
    private val store = mutableListOf<Cookie>()
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) { store.removeAll { old -> cookies.any { it.name == old.name } }; store.addAll(cookies) }
    override fun loadForRequest(url: HttpUrl): List<Cookie> = store.filter { it.matches(url) }
    fun clear() = store.clear()
}
