package ru.dorlemex.app

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun Client.loadMenuContents(
    scope: CoroutineScope,
    id: String,
    food: Ref.ObjectRef<List<MenuItemDto>>,
    groups: Ref.ObjectRef<List<MenuCategoryDto>>,
) {
    with(scope) {
        // Both requests start before either await, so they overlap; if the food request fails,
        // groups is never assigned.
        val f = async { loadMenuFood(id) }
        val g = async { loadMenuGroups() }
        food.element = f.await()
        groups.element = g.await()
    }
}
