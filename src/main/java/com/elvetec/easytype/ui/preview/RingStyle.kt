package com.elvetec.easytype.ui.preview

/** 预览用的环样式：在线 / 离线 / 未配置。 */
internal enum class RingStyle {
    /**
     * Internal, so the overlay previews in other files can reference these values.
     */
    ONLINE, OFFLINE, UNCONFIGURED
}
