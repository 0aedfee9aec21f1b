/*
 * Holds one player event with its data, player and owning VideoPlayer, and passes them to
 * VideoPlayer.onPlayerEvent on whichever thread runs it.
 */
package app.media;

import javax.microedition.media.Player;

final class PlayerTask implements Runnable {

    private final Player player;
    private final String event;
    private final Object eventData;
    private final VideoPlayer owner;

    PlayerTask(VideoPlayer owner, Player player, String event, Object eventData) {
        this.owner = owner;
        this.player = player;
        this.event = event;
        this.eventData = eventData;
    }

    public final void run() {
        VideoPlayer.onPlayerEvent(owner, player, event, eventData);
    }
}
