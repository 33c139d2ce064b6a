package com.elvetec.easytype.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.elvetec.easytype.data.model.ModelRef
import com.elvetec.easytype.data.model.Recording
import com.elvetec.easytype.ui.components.SettingsDivider
import com.elvetec.easytype.ui.components.TextActionButton
import com.elvetec.easytype.ui.theme.EasyTypeDimens
import com.elvetec.easytype.ui.theme.EasyTypeTheme

/** 关闭由 [visible] 控制的弹窗。 */
private fun hideDialog(visible: MutableState<Boolean>) {
    visible.value = false
}

/** 删除确认框的“删除”按钮：先关闭确认框，再删除录音并返回。 */
@Composable
private fun DeleteConfirmButton(
    onDelete: (Recording) -> Unit,
    recording: Recording,
    onBack: () -> Unit,
    showDeleteConfirm: MutableState<Boolean>,
) {
    TextActionButton(
        "删除",
        {
            // The dialog flag is cleared before the delete and navigation callbacks run. Keep
            // onDelete ahead of onBack so the recording is removed before leaving this screen.
            showDeleteConfirm.value = false
            onDelete(recording)
            onBack()
        },
        destructive = true,
    )
}

/** 删除确认框的“取消”按钮：只关闭确认框。 */
@Composable
private fun DeleteCancelButton(showDeleteConfirm: MutableState<Boolean>) {
    TextActionButton("取消", { showDeleteConfirm.value = false }, secondary = true)
}

/** 步骤模型选择结果：[stepIndex] 小于 0 时重跑整条录音，否则只重跑该步骤；随后关闭选择框。 */
private fun pickModelForStep(
    stepIndex: Int,
    onRerun: (String, ModelRef?) -> Unit,
    recording: Recording,
    onRerunStep: (String, Int, ModelRef?) -> Unit,
    pickerStep: MutableState<Int?>,
    ref: ModelRef?,
) {
    // Any negative index, such as -1, means the whole recording. Index 0 is the first step.
    if (stepIndex < 0) {
        onRerun(recording.id, ref)
    } else {
        onRerunStep(recording.id, stepIndex, ref)
    }
    // The picker is cleared only after the rerun is requested, so both branches close it.
    pickerStep.value = null
}

/** 关闭步骤模型选择框。 */
private fun clearPickerStep(pickerStep: MutableState<Int?>) {
    pickerStep.value = null
}

/** 整条录音的模型选择结果：用所选模型重跑，再关闭选择框。 */
private fun pickModelForRecording(
    onRerun: (String, ModelRef?) -> Unit,
    recording: Recording,
    showModelPicker: MutableState<Boolean>,
    ref: ModelRef?,
) {
    onRerun(recording.id, ref)
    showModelPicker.value = false
}

/**
 * 模型选择框：先显示提示，第一项使用默认模型（回调 null），其余各项回调对应的模型。
 */
@Composable
private fun ModelPickerDialog(
    title: String,
    hint: String,
    defaultLabel: String,
    options: List<Pair<String, ModelRef>>,
    onPick: (ModelRef?) -> Unit,
    onDismiss: () -> Unit,
) {
    // There is no confirm button: tapping a row is the choice. The cancel button and dismissing
    // outside both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextActionButton("取消", onDismiss, secondary = true)
        },
        title = {
            Text(title)
        },
        text = {
            Column {
                Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = EasyTypeTheme.type.captionSmall)
                Spacer(Modifier.height(EasyTypeDimens.space8))
                // The default row stays first and passes null. Callers treat null as "use the
                // default model", not as "no choice".
                Text(
                    text = defaultLabel,
                    style = EasyTypeTheme.type.bodySmall,
                    color = MaterialTheme.colorScheme.onSurface,
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .clickable { onPick(null) }
                            .padding(vertical = EasyTypeDimens.space10),
                )
                // Options keep their list order, and each has a divider above it. An empty list
                // leaves only the default row.
                options.forEach { (label, ref) ->
                    SettingsDivider()
                    Text(
                        text = label,
                        style = EasyTypeTheme.type.bodySmall,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .clickable { onPick(ref) }
                                .padding(vertical = EasyTypeDimens.space10),
                    )
                }
            }
        },
    )
}
