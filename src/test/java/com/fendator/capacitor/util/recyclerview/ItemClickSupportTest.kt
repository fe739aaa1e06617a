/*
 * Checks ItemClickSupport on a three-row RecyclerView in a bare activity. The support is attached
 * before the rows are laid out; rows whose holders report themselves clickable then get tap and
 * long-tap listeners, and rows that do not get none. Attaching twice returns the same instance,
 * and after removal new rows get no listeners.
 */
package com.fendator.capacitor.util.recyclerview

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fendator.capacitor.idleMainLooper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ItemClickSupportTest {

    /** Rows 0 and 1 take taps; row 2 takes neither taps nor long taps. */
    private class Holder(view: View, enabled: Boolean) : RecyclerView.ViewHolder(view), ItemClickSupportViewHolder {
        override val isClickable = enabled
        override val isLongClickable = enabled
    }

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val recyclerView = RecyclerView(activity).apply {
        layoutManager = LinearLayoutManager(activity)
        adapter = object : RecyclerView.Adapter<Holder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                Holder(View(parent.context).apply { minimumHeight = 50 }, viewType == 0)
            // Positions 0 and 1 get view type 0, so only they are clickable.
            override fun getItemViewType(position: Int) = if (position < 2) 0 else 1
            override fun onBindViewHolder(holder: Holder, position: Int) {}
            override fun getItemCount() = 3
        }
    }

    private fun show() {
        activity.setContentView(recyclerView)
        idleMainLooper()
    }

    @Test
    fun reportsPositionAndViewOfTheTappedItem() {
        val clicks = mutableListOf<Pair<Int, View>>()
        val support = recyclerView.onItemClick { _, position, view -> clicks += position to view }
            .onItemLongClick { _, position, view -> clicks += -position to view; true }
        show()

        recyclerView.getChildAt(1).performClick()
        assertTrue(recyclerView.getChildAt(1).performLongClick())
        // A tap then a long tap on row 1 give 1 and then -1, both with that row's view.
        assertEquals(listOf(1 to recyclerView.getChildAt(1), -1 to recyclerView.getChildAt(1)), clicks)
        assertFalse(recyclerView.getChildAt(2).hasOnClickListeners())
        assertFalse(recyclerView.getChildAt(2).isLongClickable)
        // addTo on a list that already has support returns the attached instance rather than a new
        // one.
        assertSame(support, ItemClickSupport.addTo(recyclerView))
    }

    @Test
    fun removeFromDetachesIt() {
        ItemClickSupport.addTo(recyclerView).onItemClick { _, _, _ -> }
        // removeFrom returns the detached support; it runs before show, so the rows bound
        // afterwards get no listeners, and a second call finds nothing and gives null.
        assertTrue(ItemClickSupport.removeFrom(recyclerView) != null)
        show()

        assertFalse(recyclerView.getChildAt(0).hasOnClickListeners())
        assertNull(ItemClickSupport.removeFrom(recyclerView))
    }
}
