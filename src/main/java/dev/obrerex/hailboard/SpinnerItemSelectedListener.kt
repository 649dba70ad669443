package dev.obrerex.hailboard

import android.view.View
import android.widget.AdapterView

/** Forwards a Spinner's selected position to an onPick callback. */
class SpinnerItemSelectedListener(
    private val onPick: (Int) -> Unit
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) = onPick(pos)
    /**
     * Losing the selection does nothing, so onPick only sees real positions.
     */
    override fun onNothingSelected(p: AdapterView<*>?) {}
}
