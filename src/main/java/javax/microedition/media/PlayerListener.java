/*
 * A callback that a Player reports each event to, with its name and data.
 */
package javax.microedition.media;

public interface PlayerListener {

    void playerUpdate(Player player, String event, Object eventData);
}
