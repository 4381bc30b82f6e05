package standin;

/** The stand-in server's answers for GameHosts (see StandInServer). */
final class GameHosts {
    static void register() {
    }

    private GameHosts() {
    }
}
