package shared

import android.view.View

/** A click listener that runs a function (kind 0, the only one the code passes). */
class FunctionClickListener(private val function: kotlin.jvm.functions.Function0<Unit>, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        function.invoke()
    }
}
