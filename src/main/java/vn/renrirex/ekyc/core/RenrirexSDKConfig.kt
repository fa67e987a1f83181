package vn.renrirex.ekyc.core

import java.io.Serializable

object RenrirexSDKConfig {

    /**
     * Texts the integrating app shows in place of the SDK's own, keyed by the SDK's text; empty
     * until the app sets some. toKLPLanguage reads it.
     */
    val languageTexts: MutableMap<String, String> = mutableMapOf()

    /**
     * Colours of the SDK's screens, as strings that Color.parseColor reads, such as "#34A2FC".
     */
    data class Appearance(
        val mainColor: String,
        val promptTextColor: String,
        val promptBackgroundColor: String,
        val secondaryButtonTextColor: String,
        val secondaryButtonBackgroundColor: String,
    ) : Serializable
}
