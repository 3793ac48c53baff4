/*
 * A checked exception that the media classes throw, carrying only a message.
 */
package javax.microedition.media;

public class MediaException extends Exception {

    public MediaException(String message) {
        super(message);
    }
}
