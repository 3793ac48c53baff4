/*
 * Provides static onStop and onStart hooks whose bodies do nothing.
 */
package com.solsatra.asphalt3;

public class Lifecycle
{
    public static void onStop() {
    }
    
    public static void onStart() {
    }
}
