// Stands in for ru.tinkoff.decoro (input masks): formats a TextView's text as it is typed.
package ru.tinkoff.decoro.watchers

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import ru.tinkoff.decoro.MaskImpl

class MaskFormatWatcher(private val mask: MaskImpl) : TextWatcher {

    private var formatting = false

    fun installOn(textView: TextView) {
        textView.addTextChangedListener(this)
        if (textView.text.isNotEmpty()) textView.text = mask.format(textView.text)
    }

    /**
     * Empty here; decoro's watcher measures each edit in these callbacks to place the cursor.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable) {
        if (formatting) return
        val formatted = mask.format(s)
        if (formatted != s.toString()) {
            formatting = true
            s.replace(0, s.length, formatted)
            formatting = false
        }
    }
}
