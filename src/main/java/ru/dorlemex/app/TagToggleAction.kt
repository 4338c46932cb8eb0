/*
 * Flips one tag's membership in the shared set of selected tag ids.
 */
package ru.dorlemex.app

import androidx.compose.runtime.MutableState

internal class TagToggleAction(
    private val on: Boolean,
    private val tag: MenuTagDto,
    private val selectedTagIds: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        // When on is true the tag id is removed, and otherwise it is added. Set minus and plus
        // return a new set, so the state gets a new value and an id is never held twice.
        selectedTagIds.value = if (on) {
            selectedTagIds.value - tag.id
        } else {
            selectedTagIds.value + tag.id
        }
    }
}
