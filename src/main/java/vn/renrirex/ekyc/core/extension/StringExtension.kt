package vn.renrirex.ekyc.core.extension

import vn.renrirex.ekyc.core.RenrirexSDKConfig

/**
 * The text the integrating app set for this text in RenrirexSDKConfig.languageTexts, or the text
 * itself when the app set none.
 */
fun String.toKLPLanguage(): String = RenrirexSDKConfig.languageTexts[this] ?: this
