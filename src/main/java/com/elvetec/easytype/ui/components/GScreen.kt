package com.elvetec.easytype.ui.components

/** Экраны, между которыми переключается интерфейс. */
private enum class GScreen { SETTINGS, CHAT, IMAGE, AUDIO, DIAG }
