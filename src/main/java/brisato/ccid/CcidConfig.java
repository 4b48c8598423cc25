package brisato.ccid;

/**
 * Build settings of the CCID stack.
 */
public final class CcidConfig {
    /**
     * A compile-time constant: with false, code guarded by if (DEBUG) is left out of the build.
     */
    public static final boolean DEBUG = false;
}
