// Stands in for ru.tinkoff.decoro (input masks): lays digits out along the slots.
package ru.tinkoff.decoro

import ru.tinkoff.decoro.slots.Slot

class MaskImpl private constructor(private val slots: Array<Slot>) {

    companion object {
        /** A mask that takes no digits beyond its last slot. */
        @JvmStatic
        fun createTerminated(slots: Array<Slot>): MaskImpl = MaskImpl(slots)
    }

    /**
     * The digits of input placed into the digit slots; fixed characters appear only in front of a
     * placed digit, so "99293" gives "+992 93".
     */
    fun format(input: CharSequence): String {
        val digits = input.filter { it.isDigit() }
        val out = StringBuilder()
        val pending = StringBuilder()
        var next = 0
        for (slot in slots) {
            if (slot.hardcoded != null) {
                pending.append(slot.hardcoded)
            } else {
                if (next == digits.length) break
                out.append(pending).append(digits[next++])
                pending.setLength(0)
            }
        }
        return out.toString()
    }
}
