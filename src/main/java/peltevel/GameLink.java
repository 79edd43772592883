package peltevel;

/** A game link of the exit screen. */
final class GameLink {

    private final String name;
    private final String url;

    /**
     * Neither value is checked here; the name is what the game list shows.
     */
    GameLink(String name, String url) {
        this.name = name;
        this.url = url;
    }

    final String getName() {
        return name;
    }

    final String getUrl() {
        return url;
    }
}
