package al.meshyandi;

public final class R {
    private R() {}
}
