package com.elvetec.easytype.core.engine

/** 收尾产出：全文 + 结构化 ranges。 */
data class FinalResult(val rawText: String, val ranges: List<Range>)
