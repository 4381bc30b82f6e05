package standin;

/** The stand-in server's answers for AppHosts (see StandInServer). */
final class AppHosts {
    static void register() {
    }

    private AppHosts() {
    }
}
