/*
 * Click handler that applies its captured saved address to the client.
 */
package ru.dorlemex.app

private class CheckoutSheetSelectSavedAddress(private val client: Client, private val addr: CustomerAddressDto) :
  Function0<Unit> {
  override fun invoke() { client.applySavedAddress(addr) }
}
