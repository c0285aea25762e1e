/**
 * Keys are bit masks with bit n standing for game action n.
 */
public interface InputSource {

    /**
     * Returns which keys are currently pressed. Bit n is set for game action n.
     */
    public int getHeldKeys();

    /**
     * Returns which keys have been newly pressed. Bit n is set for game action n.
     * Calling this function clears the keys.
     */
    public int consumePressedKeys();
}
