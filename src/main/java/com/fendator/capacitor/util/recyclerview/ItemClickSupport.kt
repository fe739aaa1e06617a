/*
 * Adds item click and long-click handling to a RecyclerView through a single ItemClickSupport
 * instance that is stored in the view's tag. When a child view is attached to the window, it
 * receives the shared click and long-click listeners. A child is skipped if its holder implements
 * ItemClickSupportViewHolder and opts out. At click time those listeners look up the child's
 * adapter position and forward it to the registered lambdas. A listener is only applied to
 * children attached after it is set.
 */
package com.fendator.capacitor.util.recyclerview

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.fendator.capacitor.R

/**
 * ItemClickSupport
 *
 * Adds to RecyclerView items click, long click, and click disabling.
 */
class ItemClickSupport private constructor(private val recyclerView: RecyclerView) {
    private var onItemClickListener: ((RecyclerView, position: Int, v: View) -> Unit)? = null
    private var onItemLongClickListener: ((RecyclerView, position: Int, v: View) -> Boolean)? = null

    private val attachListener: RecyclerView.OnChildAttachStateChangeListener =
        object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                // A safe cast that gives null for holders not implementing the interface, and such
                // holders are treated as clickable.
                val holder = recyclerView.getChildViewHolder(view) as? ItemClickSupportViewHolder
                if (onItemClickListener != null) {
                    if (holder == null || holder.isClickable) {
                        view.setOnClickListener(onClickListener)
                    }
                }
                if (onItemLongClickListener != null) {
                    if (holder == null || holder.isLongClickable) {
                        view.setOnLongClickListener(onLongClickListener)
                    }
                }
            }

            override fun onChildViewDetachedFromWindow(view: View) {}
        }

    init {
        // Storing the instance in the tag lets addTo return this same object later, so one
        // RecyclerView gets only one attach listener.
        recyclerView.setTag(R.id.item_click_support, this)
        recyclerView.addOnChildAttachStateChangeListener(attachListener)
    }

    private val onClickListener = View.OnClickListener { view ->
        onItemClickListener?.let {
            recyclerView.apply {
                // The position is read when the click happens, so it reflects adapter changes made
                // since the view was bound.
                it(this, getChildViewHolder(view).adapterPosition, view)
            }
        }
    }

    private val onLongClickListener = View.OnLongClickListener { view ->
        onItemLongClickListener?.let {
            recyclerView.run {
                it(this, getChildViewHolder(view).adapterPosition, view)
            }
        } ?: false
    }

    private fun detach(view: RecyclerView) {
        view.removeOnChildAttachStateChangeListener(attachListener)
        view.setTag(R.id.item_click_support, null)
    }

    /**
     * Returns this so calls can be chained, for example with onItemLongClick.
     */
    fun onItemClick(listener: ((recyclerView: RecyclerView, position: Int, v: View) -> Unit)?): ItemClickSupport {
        onItemClickListener = listener
        return this
    }

    fun onItemLongClick(listener: ((recyclerView: RecyclerView, position: Int, v: View) -> Boolean)?): ItemClickSupport {
        onItemLongClickListener = listener
        return this
    }

    companion object {
        /**
         * Reuses the instance in the tag if there is one, otherwise it creates and registers a new
         * one.
         */
        fun addTo(view: RecyclerView): ItemClickSupport {
            return view.getTag(R.id.item_click_support) as? ItemClickSupport
                ?: ItemClickSupport(view)
        }

        fun removeFrom(view: RecyclerView): ItemClickSupport? {
            return (view.getTag(R.id.item_click_support) as? ItemClickSupport)?.also {
                it.detach(view)
            }
        }
    }
}

fun RecyclerView.onItemClick(listener: (recyclerView: RecyclerView, position: Int, v: View) -> Unit): ItemClickSupport =
    ItemClickSupport.addTo(this).onItemClick(listener)
