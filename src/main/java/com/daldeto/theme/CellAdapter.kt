/*
 * Drives a vertical list whose row 0 is always a header and whose later rows are theme cells.
 * HttpUtils.load delivers data through update, which swaps the cell list and download count on the
 * UI thread. updatePosition stores the header carousel's index and rebinds only row 0. Because the
 * header takes position 0, cell rows read cellItems at position minus one. Taps on cells and on
 * the header's apply button go back to Main.
 */
package com.daldeto.theme

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView

class CellAdapter(private val main: Main): RecyclerView.Adapter<CellAdapter.Companion.Holder>() {

    private val cellItems = ArrayList<DataCell>()
    /**
     * Carousel position the header scrolls to on every bind; it stays 0 until updatePosition is
     * called.
     */
    private var currentIndex = 0

    companion object {
        private const val CELL_TYPE_DATA = 1
        private const val CELL_TYPE_HEAD = 2
        /**
         * Lives in the companion, so all adapter instances share one count; it shows 500 until
         * update supplies the downloaded value.
         */
        private var dlCount = 500
        /**
         * Open base type, so one adapter type parameter covers both header and cell rows.
         */
        open class Holder(view: View): RecyclerView.ViewHolder(view)
        class CellHolder(view: View): Holder(view) {
            private val cellImage: SimpleDraweeView = itemView.findViewById(R.id.cell_thumb)
            private val cellName: TextView = itemView.findViewById(R.id.cell_name)
            fun setData(dataCell: DataCell) {
                cellName.text = dataCell.name
                cellImage.setImageURI(dataCell.thumbUrl)
            }
        }
        class HeadHolder(main: Main, view: View): Holder(view) {
            private val horizontal: FrameLayout = itemView.findViewById(R.id.horizontal)
            private val horizontalView: RecyclerView = itemView.findViewById(R.id.horizontal_view)
            private val textDownloads: TextView = itemView.findViewById(R.id.downloads)
            /**
             * Runs once per inflated header. The carousel height is set to 45% of the screen
             * height only when its layout params are LinearLayout ones, so a 2000 px tall screen
             * gives 900 px.
             */
            init {
                horizontal.layoutParams.let { layout ->
                    if (layout is LinearLayout.LayoutParams) {
                        val screenHeight = main.activity.resources.displayMetrics.heightPixels
                        layout.height = (screenHeight * 0.45F).toInt()
                        horizontal.layoutParams = layout
                    }
                }
                horizontalView.adapter = HorizontalAdapter(
                    R.layout.layout_horizontal,
                    HeadHolderClick(main)
                )
                itemView.findViewById<Button>(R.id.start_action).setOnClickListener {
                    main.onApplyTap()
                }
            }
            fun setData(index: Int) {
                textDownloads.text = "${dlCount} +Downloads"
                horizontalView.scrollToPosition(index)
                // The label reads "Apply" only when Main.SETTING_PACKAGE, set while HttpUtils
                // parses the catalogue, is non-empty and that package is installed. Otherwise it
                // reads "Apply (Ad)".
                itemView.findViewById<Button>(R.id.start_action).let { button ->
                    button.text = if (Main.SETTING_PACKAGE?.isNotEmpty() == true && isInstalled(itemView.context, Main.SETTING_PACKAGE!!)) "Apply" else "Apply (Ad)"
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val holder: Holder
        // Any view type other than CELL_TYPE_DATA builds the header.
        if (viewType == CELL_TYPE_DATA) {
            val cellView = main.activity.layoutInflater.inflate(R.layout.list_cell, parent, false)
            holder = CellHolder(cellView)
        } else {
            val headView = main.activity.layoutInflater.inflate(R.layout.head, parent, false)
            holder = HeadHolder(main, headView)
        }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        if (holder is HeadHolder) {
            holder.setData(currentIndex)
        } else if (holder is CellHolder) {
            // Position 0 is the header, so cells start at index position - 1.
            if (cellItems.isNotEmpty()) {
                val cell = cellItems[position - 1]
                holder.setData(cell)
                // The listener is set again on every bind, so a recycled row always opens the cell
                // it currently shows.
                holder.itemView.setOnClickListener {
                    main.onThemeTap(cell)
                }
            }
        }
    }

    /**
     * Called from HttpUtils' background thread. It does nothing once main.isAppRunning is false.
     * The list swap, count change and notify all run together on the UI thread, so RecyclerView
     * never sees a half-updated list.
     */
    fun update(dl: Int, list: List<DataCell>) {
        if (main.isAppRunning) {
            main.activity.runOnUiThread {
                cellItems.clear()
                cellItems.addAll(list)
                dlCount = dl
                main.loaded()
                notifyDataSetChanged()
            }
        }
    }

    fun updatePosition(index: Int) {
        currentIndex = index
        // Only the header row rebinds, and it scrolls its carousel to the new index.
        notifyItemChanged(0)
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) CELL_TYPE_HEAD else CELL_TYPE_DATA
    }

    override fun getItemCount(): Int {
        // The extra row is the header, so an empty list still gives one row.
        return cellItems.size + 1
    }

}
