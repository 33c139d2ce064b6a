package com.elvetec.easytype.ui.preview

/** 预览用的环样式：在线 / 离线 / 未配置。 */
private enum class RingStyle {
    /**
     * Private to this file, so only code in RingStyle.kt can reference these values.
     */
    ONLINE, OFFLINE, UNCONFIGURED
}
