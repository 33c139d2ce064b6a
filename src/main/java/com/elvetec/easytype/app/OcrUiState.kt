package com.elvetec.easytype.app

/** UI-facing OCR state. */
sealed interface OcrUiState {
    /**
     * Object states carry no payload; only Ready holds text.
     */
    data object Idle : OcrUiState

    data object Running : OcrUiState

    data object Disabled : OcrUiState

    /** OCR result text. */
    data class Ready(val text: String) : OcrUiState
}
