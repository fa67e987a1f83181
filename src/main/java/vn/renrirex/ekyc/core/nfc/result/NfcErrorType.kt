/*
 * Kinds of outcome that NfcResult.Failure carries for a card read.
 */
package vn.renrirex.ekyc.core.nfc.result

enum class NfcErrorType {
    CARD_NOT_FOUND,
    CANNOT_OPEN_DEVICE,
    WRONG_CCCDID,
    CARD_LOST_CONNECTION,
    SUCCESS_WITH_WARNING,
    UNKNOWN
}
