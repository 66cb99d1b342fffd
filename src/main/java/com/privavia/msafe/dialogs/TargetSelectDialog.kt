/*
 * Builds a picker dialog of export targets and reports the tapped one to the hosting context
 * through TargetSelectListener. PDF is listed every time. Device and tag each depend on their own
 * flag, and file also needs PreferenceStore.isExportToFile().
 */
package com.privavia.msafe.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import com.privavia.msafe.core.PreferenceStore
import com.privavia.msafe.pro.R

class TargetSelectDialog : BaseDialogFragment() {

    interface TargetSelectListener {
        fun onDeviceSelected()
        fun onPdfSelected()
        fun onTagSelected()
        fun onFileSelected()
    }

    /**
     * These flags are read only in onCreateDialog, so set them before the dialog is shown.
     */
    var tagEnabled = false
    var deviceEnabled = false
    var fileEnabled = false
    private var listener: TargetSelectListener? = null

    override fun onContextAttached(activity: Context) {
        // Throws ClassCastException if the attached context does not implement
        // TargetSelectListener.
        listener = activity as TargetSelectListener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(R.string.targetSelection)

        val deviceItem = getString(R.string.device)
        val pdfItem = getString(R.string.pdf)
        val tagItem = getString(R.string.tag)
        val fileItem = getString(R.string.file)

        val targetItems = mutableListOf<Pair<String, () -> Unit>>()
        // PDF is always offered, first in the list
        targetItems.add(pdfItem to { listener!!.onPdfSelected() })
        if (deviceEnabled) targetItems.add(deviceItem to { listener!!.onDeviceSelected() })
        if (tagEnabled) targetItems.add(tagItem to { listener!!.onTagSelected() })
        // File is listed only when the stored preference and fileEnabled are both true.
        if (PreferenceStore.isExportToFile() && fileEnabled) targetItems.add(fileItem to { listener!!.onFileSelected() })

        // The callback's which is a position in the filtered list. For example, with device off
        // and tag on, the list starts [PDF, tag], so index 1 calls onTagSelected.
        builder.setItems(
            targetItems
                .map { it.first }
                .toTypedArray()
        ) { _, which ->
            targetItems[which].second()
        }

        return builder.create()
    }
}
