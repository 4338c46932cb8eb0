/*
 * Toggles one tag filter: when on is true the tag id is removed from the selected set, otherwise
 * it is added.
 */
package ru.dorlemex.app

import androidx.compose.runtime.MutableState

private class CatalogToggleTag(
    private val on: Boolean,
    private val tag: MenuTagDto,
    private val selectedTagIds: MutableState<Set<String>>
) : Function0<Unit> {
    override fun invoke() {
        selectedTagIds.value =
            if (on) selectedTagIds.value - tag.id else selectedTagIds.value + tag.id
    }
}
