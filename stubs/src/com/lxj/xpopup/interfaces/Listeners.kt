// Stand-in for com.lxj.xpopup's listeners (the library is served by no reachable registry).
package com.lxj.xpopup.interfaces

fun interface OnConfirmListener {
    fun onConfirm()
}

fun interface OnCancelListener {
    fun onCancel()
}
