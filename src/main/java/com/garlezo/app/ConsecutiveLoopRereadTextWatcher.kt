/*
 * Keeps the consecutive-loop reread field's error tint in step with its text. After every edit it
 * passes the switch, the field, the shared animator holder and the default and error tints to
 * MainActivity.updateConsecutiveLoopRereadErrorState.
 */
package com.garlezo.app

import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.Switch
import kotlin.jvm.internal.Ref
import android.animation.ValueAnimator

class ConsecutiveLoopRereadTextWatcher(
    private val switchConsecutiveLoopReread: Switch,
    private val editTextConsecutiveLoopRereadValue: EditText,
    private val consecutiveLoopRereadErrorAnimator: Ref.ObjectRef<ValueAnimator?>,
    private val consecutiveLoopRereadDefaultTintColor: Int,
    private val consecutiveLoopRereadErrorTintColor: Int,
    private val consecutiveLoopRereadDefaultTintList: ColorStateList
) : TextWatcher {
    /**
     * Left empty because only the text after each edit is checked.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(editable: Editable?) {
        MainActivity.updateConsecutiveLoopRereadErrorState(
            switchConsecutiveLoopReread,
            editTextConsecutiveLoopRereadValue,
            consecutiveLoopRereadErrorAnimator,
            consecutiveLoopRereadDefaultTintColor,
            consecutiveLoopRereadErrorTintColor,
            consecutiveLoopRereadDefaultTintList
        )
    }
}
