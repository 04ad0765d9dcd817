/*
 * Stand-in for the ad service that takes complaints about promoted messages (ad services are not
 * rebuilt): it records each complaint on this device, in the order they are sent.
 */
package unnamed

object PromotedComplaints {
    val sent = ArrayList<Pair<CompositeBannerId, ComplainChoice>>()

    fun send(bannerId: CompositeBannerId, choice: ComplainChoice) {
        sent += bannerId to choice
    }
}
