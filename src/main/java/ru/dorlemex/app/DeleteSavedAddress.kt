/*
 * Deletes an address by its encoded id, then reloads the profile.
 */
package ru.dorlemex.app

internal suspend fun deleteSavedAddress(client: Client, addr: CustomerAddressDto) {
    client.api.call("client/addresses/${segment(addr.id)}", method = "DELETE", auth = true)
    client.loadProfile()
}
