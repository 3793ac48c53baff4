/*
 * Holds a private array of four ints, all zero initially.
 */
package com.solsatra.asphalt3;

public class IntHolder {

    private int indices[] = new int[4];

}
