package com.elvetec.easytype.data.util

import com.elvetec.easytype.data.model.PolishMode
import com.elvetec.easytype.data.model.RecordingStatus
import com.elvetec.easytype.data.model.SliceStatus

/**
 * Room type converters: the enums are stored as their names ('COMPLETED', 'LLM', ...), which is
 * what the SQL literals in the DAOs and migrations compare against.
 */
class Converters {
    fun fromRecordingStatus(value: RecordingStatus): String = value.name
    fun toRecordingStatus(value: String): RecordingStatus = RecordingStatus.valueOf(value)

    fun fromPolishMode(value: PolishMode): String = value.name
    fun toPolishMode(value: String): PolishMode = PolishMode.valueOf(value)

    fun fromSliceStatus(value: SliceStatus): String = value.name
    fun toSliceStatus(value: String): SliceStatus = SliceStatus.valueOf(value)
}
