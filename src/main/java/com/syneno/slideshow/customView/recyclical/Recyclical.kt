/*
 * A small builder that sets up a RecyclerView with one item layout. setup runs the block on a
 * SetupScope that records the empty view, data source, layout manager and item definition. attach
 * then creates the adapter and hooks the DataSource, so each set or clear refreshes the whole list
 * and the empty view. attach expects withDataSource and withItem to have been called, because it
 * casts both values to non-null types.
 */
package com.syneno.slideshow.customView.recyclical

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** The items a list set up with [setup] shows; changes show at once. */
class DataSource<T : Any> {
    private val items = ArrayList<T>()
    /**
     * Set by attach; there is only one hook, so a source given to a second list notifies only the
     * last one.
     */
    internal var onChanged: (() -> Unit)? = null
    val size get() = items.size

    operator fun get(index: Int): T = items[index]

    /**
     * Contents are copied into the source's own list, so later changes to the passed list are not
     * seen.
     */
    fun set(list: List<T>) {
        items.clear()
        items.addAll(list)
        onChanged?.invoke()
    }

    fun clear() = set(emptyList())
}

/**
 * The receiver of a click block, giving it the clicked item.
 */
class ClickScope<IT>(val item: IT)

class ItemDefinition<IT : Any, VH : RecyclerView.ViewHolder>(internal val layoutRes: Int) {
    internal var creator: ((View) -> VH)? = null
    internal var binder: (VH.(Int, IT) -> Unit)? = null
    internal var clicker: (ClickScope<IT>.(Int) -> Unit)? = null

    /**
     * Required before any item is created, since onCreateViewHolder calls creator with !!.
     */
    fun onBind(creator: (View) -> VH, block: VH.(index: Int, item: IT) -> Unit) {
        this.creator = creator
        binder = block
    }

    fun onClick(block: ClickScope<IT>.(index: Int) -> Unit) {
        clicker = block
    }
}

class SetupScope internal constructor(private val recycler: RecyclerView) {
    private var emptyView: View? = null
    private var dataSource: DataSource<*>? = null
    private var definition: ItemDefinition<*, *>? = null

    fun withEmptyView(view: View) {
        emptyView = view
    }

    fun withDataSource(dataSource: DataSource<*>) {
        this.dataSource = dataSource
    }

    fun withLayoutManager(layoutManager: RecyclerView.LayoutManager) {
        recycler.layoutManager = layoutManager
    }

    fun <IT : Any, VH : RecyclerView.ViewHolder> withItem(layoutRes: Int, block: ItemDefinition<IT, VH>.() -> Unit) {
        // There is one item type; a second withItem replaces the first.
        definition = ItemDefinition<IT, VH>(layoutRes).apply(block)
    }

    @Suppress("UNCHECKED_CAST")
    internal fun attach() {
        // The unchecked casts drop the item type, so the definition's item type has to match the
        // source's elements.
        val source = dataSource as DataSource<Any>
        val adapter = Adapter(source, definition as ItemDefinition<Any, RecyclerView.ViewHolder>)
        recycler.adapter = adapter
        // The empty view shows only when the source has no items; with no empty view set, this
        // does nothing.
        val showEmpty = { emptyView?.visibility = if (source.size == 0) View.VISIBLE else View.GONE }
        source.onChanged = {
            adapter.notifyDataSetChanged()
            showEmpty()
        }
        // Sets the empty view's state before any change arrives.
        showEmpty()
    }
}

private class Adapter<IT : Any, VH : RecyclerView.ViewHolder>(
    private val source: DataSource<IT>,
    private val definition: ItemDefinition<IT, VH>
) : RecyclerView.Adapter<VH>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(definition.layoutRes, parent, false)
        val holder = definition.creator!!(view)
        view.setOnClickListener {
            // The position is read at click time, so a click after inserts or moves still gets the
            // current item; NO_POSITION during a removal is ignored.
            val index = holder.bindingAdapterPosition
            if (index != RecyclerView.NO_POSITION) definition.clicker?.invoke(ClickScope(source[index]), index)
        }
        return holder
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // Binding is optional; without a binder the inflated layout is shown as it is.
        definition.binder?.invoke(holder, position, source[position])
    }

    override fun getItemCount() = source.size
}

/** Sets up this list with a data source, a layout manager and one item type. */
fun RecyclerView.setup(block: SetupScope.() -> Unit) = SetupScope(this).apply(block).attach()
