/*
 * Builds a picker dialog that lists only the enabled sources (QR code, tag, file) and passes the
 * tapped choice to the hosting context through SourceSelectListener.
 */
package com.privavia.msafe.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import com.privavia.msafe.pro.R

class SourceSelectDialog : BaseDialogFragment() {

    interface SourceSelectListener {
        fun onQrCodeSelected()
        fun onFileSourceSelected()
        fun onTagSourceSelected()
    }

    /**
     * These flags are read only in onCreateDialog, so set them before the dialog is shown.
     */
    var tagEnabled = false
    var qrEnabled = false
    var fileEnabled = false
    private var listener: SourceSelectListener? = null

    override fun onContextAttached(context: Context) {
        // The attached context must implement SourceSelectListener, or this cast throws
        // ClassCastException.
        listener = context as SourceSelectListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.sourceSelection)

        val qrItem = getString(R.string.qrCode)
        val tagItem = getString(R.string.tag)
        val fileItem = getString(R.string.file)

        // Each label is paired with its callback so that the tapped index maps back to the right
        // action. For example, with only QR and file enabled, the list is [QR, file] and index 1
        // calls onFileSourceSelected.
        val sourceItems = mutableListOf<Pair<String, () -> Unit>>()
        if (qrEnabled) sourceItems.add(qrItem to { listener!!.onQrCodeSelected() })
        if (tagEnabled) sourceItems.add(tagItem to { listener!!.onTagSourceSelected() })
        if (fileEnabled) sourceItems.add(fileItem to { listener!!.onFileSourceSelected() })
        builder.setItems(
            sourceItems
                .map { it.first }
                .toTypedArray()
        ) { _, which ->
            sourceItems[which].second()
        }

        return builder.create()
    }
}
