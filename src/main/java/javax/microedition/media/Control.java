package javax.microedition.media;

/**
 * A control that a Controllable hands out by name.
 */
public interface Control {
}
