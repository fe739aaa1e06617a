package com.fendator.capacitor.util.recyclerview

/**
 * ItemClickSupportViewHolder
 *
 * Controls clickability and long clickability in views in a ViewHolder.
 */
interface ItemClickSupportViewHolder {
    /**
     * Read when the view attaches. False means ItemClickSupport skips adding that listener.
     */
    val isClickable: Boolean
        get() = true

    val isLongClickable: Boolean
        get() = true
}
