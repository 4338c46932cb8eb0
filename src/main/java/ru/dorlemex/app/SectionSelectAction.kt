package ru.dorlemex.app

internal class SectionSelectAction(
    private val onSelect: (String) -> Unit,
    private val section: MenuSectionUi
) : () -> Unit {
    /**
     * Sends the id of section to onSelect each time it is invoked.
     */
    override fun invoke() {
        onSelect(section.id)
    }
}
