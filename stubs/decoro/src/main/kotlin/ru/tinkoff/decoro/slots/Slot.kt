// Stands in for ru.tinkoff.decoro (input masks): one position of a mask.
package ru.tinkoff.decoro.slots

/** A fixed character of the mask, or (hardcoded == null) a place for one digit. */
class Slot(val hardcoded: Char?)
