package com.elvetec.easytype.core.engine

/** 写手身份：谁产出这段区间的 text。 */
enum class Producer { LIVE, BATCH }
