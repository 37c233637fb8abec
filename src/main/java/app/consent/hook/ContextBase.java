package app.consent.hook;

import a8.k0_2;
import a8.m1_2;

public abstract class ContextBase extends m1_2 implements k0_2 {
    /**
     * The marker argument is not used; it only selects this constructor.
     */
    public ContextBase(t7.e_2 marker) {
        this();
    }

    private ContextBase() {
    }

}
