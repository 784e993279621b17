// Stands in for ru.tinkoff.decoro (input masks): reads a mask such as "+___ __ ___-__-__".
package ru.tinkoff.decoro.parser

import ru.tinkoff.decoro.slots.Slot

/** Each '_' becomes a digit slot; every other character stays as typed. */
class UnderscoreDigitSlotsParser {

    fun parseSlots(rawSlotsString: CharSequence): Array<Slot> =
        rawSlotsString.map { Slot(if (it == '_') null else it) }.toTypedArray()
}
