package standin;

/** The stand-in server's answers for SdkHosts (see StandInServer). */
final class SdkHosts {
    static void register() {
    }

    private SdkHosts() {
    }
}
