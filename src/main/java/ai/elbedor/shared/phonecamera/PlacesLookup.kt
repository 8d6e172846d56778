/*
 * Fetches every phone-camera place from the API client in one call.
 */
package ai.elbedor.shared.phonecamera

suspend fun placesLookup(
    client: PhoneCameraApi,
): List<PhoneCameraPlace> = client.phoneCameraPlaces()
