package ru.dorlemex.app

internal class SectionSelectAction(
    private val onSelect: (String) -> Unit,
    private val sec: MenuSectionUi
) : () -> Unit {
    /**
     * Sends the id of sec to onSelect each time it is invoked.
     */
    override fun invoke() {
        this.onSelect.invoke(this.sec.id)
    }
}
