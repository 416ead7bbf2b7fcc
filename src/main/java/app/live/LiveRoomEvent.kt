/*
 * One live-room event: the room and anchor it concerns, how the viewer came in, the action taken
 * (1 click, 2 draw), the request id and the time spent.
 */
package app.live

data class LiveRoomEvent(
    val roomId: Long,
    val anchorId: String,
    val enterFromMerge: EnterFromMerge,
    val enterMethod: EnterMethod,
    val actionType: Int,
    val requestId: String,
    val duration: Long,
) {
    enum class EnterFromMerge(private val value: String) {
        FEED("live_feed"),
        SQUARE("live_square");

        fun value(): String = value
    }

    enum class EnterMethod { LIVE_CELL, LIVE_COVER }
}
