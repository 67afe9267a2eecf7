package com.garlezo.app.utils

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import com.garlezo.app.R

/**
 * Helper class for showing common dialog types consistently across the app.
 * 
 * This class provides pre-configured dialog builders for:
 * - Confirmation dialogs (Yes/No style)
 * - Information dialogs (OK button only)
 * - Input dialogs (with text field)
 * - Custom list dialogs (single choice)
 * 
 * All methods return the shown AlertDialog for further customization if needed.
 * 
 */
object DialogHelper {

    /**
     * Shows a confirmation dialog with customizable positive and negative buttons.
     * 
     * @param context Context for creating the dialog
     * @param title Dialog title text
     * @param message Dialog message text
     * @param positiveText Text for positive button (default: R.string.button_confirm)
     * @param negativeText Text for negative button (default: R.string.button_cancel)
     * @param onPositiveClick Callback when positive button is clicked
     * @param onNegativeClick Callback when negative button is clicked
     * @return The shown AlertDialog instance
     */
    fun showConfirmDialog(
        context: Context,
        title: String,
        message: String,
        positiveText: String? = null,
        negativeText: String? = null,
        onPositiveClick: () -> Unit = {},
        onNegativeClick: () -> Unit = {}
    ): AlertDialog {
        // Only null falls back to the string resource. An empty string is kept as given.
        val positiveBtn = positiveText ?: context.getString(R.string.button_confirm)
        val negativeBtn = negativeText ?: context.getString(R.string.button_cancel)

        // show() builds and displays in one step, so the returned dialog is already on screen.
        // Either button runs its callback and then dismisses the dialog. Back or an outside tap
        // cancels without calling onNegativeClick.
        return AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveBtn, GateDialogListener(0, onPositiveClick))
            .setNegativeButton(negativeBtn, GateDialogListener(1, onNegativeClick))
            .show()
    }

    /**
     * Shows an information dialog with a single OK button.
     * 
     * @param context Context for creating the dialog
     * @param title Dialog title text
     * @param message Dialog message text
     * @param positiveText Text for OK button (default: R.string.button_ok)
     * @param onPositiveClick Callback when OK button is clicked
     * @return The shown AlertDialog instance
     */
    fun showInfoDialog(
        context: Context,
        title: String,
        message: String,
        positiveText: String? = null,
        onPositiveClick: () -> Unit = {}
    ): AlertDialog {
        val positiveBtn = positiveText ?: context.getString(R.string.button_ok)

        // The OK button runs its callback and then dismisses the dialog. Cancelling with back or
        // an outside tap skips onPositiveClick.
        return AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positiveBtn, GateDialogListener(2, onPositiveClick))
            .show()
    }

    /**
     * Shows an input dialog with a text field for user input.
     * 
     * @param context Context for creating the dialog
     * @param title Dialog title text
     * @param message Dialog message text
     * @param hint Hint text for input field (default: "")
     * @param initialText Initial text in input field (default: "")
     * @param inputType Input type for keyboard (default: InputType.TYPE_CLASS_TEXT)
     * @param positiveText Text for positive button (default: R.string.button_ok)
     * @param negativeText Text for negative button (default: R.string.button_cancel)
     * @param onPositiveClick Callback with input text when positive button is clicked
     * @param onNegativeClick Callback when negative button is clicked
     * @return The shown AlertDialog instance
     */
    fun showInputDialog(
        context: Context,
        title: String,
        message: String,
        hint: String = "",
        initialText: String = "",
        inputType: Int = InputType.TYPE_CLASS_TEXT,
        positiveText: String? = null,
        negativeText: String? = null,
        onPositiveClick: (String) -> Unit = {},
        onNegativeClick: () -> Unit = {}
    ): AlertDialog {
        val positiveBtn = positiveText ?: context.getString(R.string.button_ok)
        val negativeBtn = negativeText ?: context.getString(R.string.button_cancel)

        // Create input field
        val input = EditText(context).apply {
            // With the default empty hint, the field shows no placeholder.
            setHint(hint)
            setText(initialText)
            // The parameter shadows the EditText property, so without "this." the assignment would
            // target the read-only parameter and not compile.
            this.inputType = inputType
        }

        // Create container with padding
        val container = LinearLayout(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            orientation = LinearLayout.VERTICAL
            // These are raw pixels, not dp, so the visible margin shrinks as screen density rises.
            setPadding(20, 20, 20, 20)
            addView(input)
        }

        // The field is read when the button is tapped, so the callback gets the edited text, not
        // initialText. Cancelling with back or an outside tap runs neither callback.
        return AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(message)
            .setView(container)
            .setPositiveButton(positiveBtn, DialogButtonListener(2, onPositiveClick, input))
            .setNegativeButton(negativeBtn, GateDialogListener(3, onNegativeClick))
            .show()
    }

    /**
     * Shows a dialog with a list of selectable items.
     * 
     * @param context Context for creating the dialog
     * @param title Dialog title text
     * @param items Array of item labels to display
     * @param onItemSelected Callback with selected index and item text
     * @return The shown AlertDialog instance
     */
    fun showListDialog(
        context: Context,
        title: String,
        items: Array<String>,
        onItemSelected: (Int, String) -> Unit
    ): AlertDialog {
        // which is the tapped position in items, so items[which] stays in range. Tapping an item
        // also dismisses the dialog. An empty array shows only the title.
        return AlertDialog.Builder(context)
            .setTitle(title)
            .setItems(items, DialogButtonListener(1, onItemSelected, items))
            .show()
    }

    // Button bodies of the dialogs above, run through GateDialogListener and DialogButtonListener.

    @JvmStatic
    fun onConfirmPositiveClick(onPositiveClick: () -> Unit, dialog: DialogInterface, which: Int) {
        onPositiveClick()
    }

    @JvmStatic
    fun onConfirmNegativeClick(onNegativeClick: () -> Unit, dialog: DialogInterface, which: Int) {
        onNegativeClick()
    }

    @JvmStatic
    fun onInfoPositiveClick(onPositiveClick: () -> Unit, dialog: DialogInterface, which: Int) {
        onPositiveClick()
    }

    @JvmStatic
    fun onInputNegativeClick(onNegativeClick: () -> Unit, dialog: DialogInterface, which: Int) {
        onNegativeClick()
    }

    @JvmStatic
    fun onInputPositiveClick(onPositiveClick: (String) -> Unit, input: EditText, dialog: DialogInterface, which: Int) {
        onPositiveClick(input.text.toString())
    }

    @JvmStatic
    fun onListItemSelected(onItemSelected: (Int, String) -> Unit, items: Array<String>, dialog: DialogInterface, which: Int) {
        onItemSelected(which, items[which])
    }
}
