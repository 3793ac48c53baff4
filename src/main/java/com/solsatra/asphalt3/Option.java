package com.solsatra.asphalt3;

public class Option {
    
    /**
     * Both values are public and not final, so any class can reassign them.
     */
    public static int DEFAULT_VALUE = 32;
    
    public static int MAX_VALUE = 33;

    /**
     * Instantiates a new option.
     */
    public Option() {
	
    }

    /**
     * Sets the enabled.
     *
     * @param flag the new enabled
     */
    public final void setEnabled(boolean flag) {
	
    }

    /**
     * Sets the level.
     *
     * @param level the new level
     */
    public final void setLevel(int level) {
	
    }
}
