/*
 * Declares an empty public class with no fields or methods.
 */
package com.solsatra.asphalt3;

public class Marker {

}
