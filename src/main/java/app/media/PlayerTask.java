package app.media;

import javax.microedition.media.Player;

/**
 * Carries one player event as a Runnable that hands it to VideoPlayer.onPlayerEvent.
 */
final class PlayerTask implements Runnable {

    private final Player player;
    private final String key;
    private final Object value;
    private final VideoPlayer owner;

    PlayerTask(VideoPlayer owner, Player player, String key, Object value) {
        this.owner = owner;
        this.player = player;
        this.key = key;
        this.value = value;
    }

    public final void run() {
        VideoPlayer.onPlayerEvent(owner, player, key, value);
    }
}
