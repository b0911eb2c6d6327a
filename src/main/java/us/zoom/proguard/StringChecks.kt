/*
 * String helpers: an emptiness check that treats null as empty, and a builder that starts with one
 * character.
 */
package us.zoom.proguard

object StringChecks {

    fun isEmptyOrNull(text: String?): Boolean = text.isNullOrEmpty()
}

object StringBuilderFactory {

    fun create(first: Char): StringBuilder = StringBuilder().append(first)
}
