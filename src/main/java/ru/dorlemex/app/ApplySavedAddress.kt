/*
 * Click handler that applies one saved address to the client.
 */
package ru.dorlemex.app

class ApplySavedAddress(
    private val client: Client,
    private val addr: CustomerAddressDto,
) : () -> Unit {
    override fun invoke() {
        client.applySavedAddress(addr)
    }
}
