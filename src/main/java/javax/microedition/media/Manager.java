package javax.microedition.media;

import java.io.InputStream;

/**
 * Creates Players. Each one copies its stream to a temp file of its own, named after the content
 * type and a running count.
 */
public class Manager {

    private static int playerCount = 0;

    public static Player createPlayer(InputStream stream, String type) throws MediaException {
        if (stream == null) {
            throw new MediaException("no stream for " + type);
        }
        return new Player("snd" + (playerCount++) + "." + type.substring(type.indexOf('/') + 1), stream);
    }
}
