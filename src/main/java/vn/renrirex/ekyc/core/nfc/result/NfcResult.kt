package vn.renrirex.ekyc.core.nfc.result

/**
 * What the NFC reader reports while it reads a card.
 */
sealed class NfcResult {
    object Available : NfcResult()
    object Idling : NfcResult()
    object StartProcess : NfcResult()
    object Success : NfcResult()
    data class Failure(val error: NfcErrorType?) : NfcResult()
}
