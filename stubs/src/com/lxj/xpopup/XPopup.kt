// Stand-in for the com.lxj.xpopup library, which no reachable registry serves: only the members this
// app calls, written from its callers. The confirm popup is an AlertDialog.
package com.lxj.xpopup

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.lxj.xpopup.interfaces.OnCancelListener
import com.lxj.xpopup.interfaces.OnConfirmListener

object XPopup {

    class Builder(private val context: Context) {
        private var dismissOnTouchOutside = true
        private var dismissOnBackPressed = true

        /** A dismissed AlertDialog holds nothing, so there is nothing more to release. */
        @Suppress("UNUSED_PARAMETER")
        fun isDestroyOnDismiss(destroy: Boolean) = this

        fun dismissOnTouchOutside(dismiss: Boolean) = apply { dismissOnTouchOutside = dismiss }

        fun dismissOnBackPressed(dismiss: Boolean) = apply { dismissOnBackPressed = dismiss }

        fun asConfirm(
            title: CharSequence?,
            content: CharSequence?,
            cancelBtnText: CharSequence?,
            confirmBtnText: CharSequence?,
            confirmListener: OnConfirmListener?,
            cancelListener: OnCancelListener?,
            isHideCancel: Boolean
        ): AlertDialog {
            // A null or empty confirmBtnText or cancelBtnText leaves the AlertDialog without that
            // button, while XPopup falls back to its own default button labels.
            val builder = AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setCancelable(dismissOnBackPressed)
                .setPositiveButton(confirmBtnText) { _, _ -> confirmListener?.onConfirm() }
            if (!isHideCancel) {
                builder.setNegativeButton(cancelBtnText) { _, _ -> cancelListener?.onCancel() }
            }
            return builder.create().apply { setCanceledOnTouchOutside(dismissOnTouchOutside) }
        }
    }
}
