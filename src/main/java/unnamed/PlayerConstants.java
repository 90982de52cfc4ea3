/*
 * Shared names for the track intent extra and the player's notification channel.
 */
package unnamed;

public class PlayerConstants {
    public static final String EXTRA_TRACK_ID = "track_id";
    public static final String NOTIFICATION_CHANNEL_ID = "player";
}
