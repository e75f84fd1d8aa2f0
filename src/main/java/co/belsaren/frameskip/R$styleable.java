package co.belsaren.frameskip;

public abstract class R$styleable {
    /**
     * Each id's position in these arrays is the index used when reading styled attributes, so
     * order matters.
     */
    public static final int[] InfoEntryControl = {2130969149, 2130969448, 2130969866};
    public static final int[] PlayerContextButtonControl = {2130969011, 2130969149, 2130969705};
}
