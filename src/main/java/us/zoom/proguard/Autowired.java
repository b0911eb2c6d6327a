package us.zoom.proguard;

/**
 * Describes an injected field: its key in the provider's extras or arguments, and its kind
 * (0 is a Bundle from the host's extras or arguments).
 */
public class Autowired {

    private final String key;
    private final int kind;

    public Autowired(String key, int kind) {
        this.key = key;
        this.kind = kind;
    }

    public String getKey() {
        return key;
    }

    public int getKind() {
        return kind;
    }
}
