package ru.pelraro.voip2;

/**
 * The ways VoipBuilder2.Create fails.
 */
public final class VoipException2 {

    private VoipException2() {
    }

    /**
     * The engine library could not be loaded on a CPU that has NEON.
     */
    public static class LoadLibrary extends Voip2.VoipException {
        public LoadLibrary() {
            super("The engine library could not be loaded");
        }
    }

    /**
     * The engine library could not be loaded, and the CPU has no NEON.
     */
    public static class NoNeonInstructionSet extends Voip2.VoipException {
        public NoNeonInstructionSet() {
            super("The CPU has no NEON instruction set");
        }
    }

    /**
     * The engine refused to create itself.
     */
    public static class CreateError extends Voip2.VoipException {
        public CreateError() {
            super("The engine could not be created");
        }
    }
}
