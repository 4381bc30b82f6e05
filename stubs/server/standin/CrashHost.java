package standin;

/** The stand-in server's answers for CrashHost (see StandInServer). */
final class CrashHost {
    static void register() {
    }

    private CrashHost() {
    }
}
