package us.zoom.proguard;

/**
 * Describes an injected field: its key in the provider's extras or arguments, and its kind
 * (0 is a Bundle from the host's extras or arguments).
 */
public class tg3 {

    private final String key;
    private final int kind;

    public tg3(String key, int kind) {
        this.key = key;
        this.kind = kind;
    }

    public String d() {
        return key;
    }

    public int f() {
        return kind;
    }
}
