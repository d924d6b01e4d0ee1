package go.mesh.gojni;

public final class R {
    private R() {}
}
