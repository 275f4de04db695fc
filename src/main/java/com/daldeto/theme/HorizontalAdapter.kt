/*
 * Shows a fixed carousel of three bundled screenshots. Fresco loads each one from assets by
 * position, and taps report that position to the supplied callback.
 */
package com.daldeto.theme

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView

class HorizontalAdapter(
    private val layoutId: Int = R.layout.layout_horizontal,
    private val onItemClick: (Int) -> Unit = {}
): RecyclerView.Adapter<HorizontalAdapter.Companion.Holder>() {

    companion object {
        class Holder(view: View): RecyclerView.ViewHolder(view) {
            var image: SimpleDraweeView = view.findViewById(R.id.image_horizontal)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Asset names are 1-based, so position 0 loads screen_1.webp and position 2 loads
        // screen_3.webp.
        holder.image.setImageURI("asset:///screen/screen_${position + 1}.webp")
        holder.itemView.setOnClickListener {
            onItemClick(position)
        }
    }

    override fun getItemCount(): Int {
        // Fixed at three, so it must match the number of screen_N.webp assets.
        return 3
    }

}
