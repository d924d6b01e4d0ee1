// Stand-in for the gomobile runtime's go.Seq, which no registry serves (each gomobile AAR bundles its
// own). Only the members mesh.Mesh and mesh.Node call; it loads the stand-in native library
// stubs/c/gojni.c that implements their natives.
package go;

public final class Seq {
    static {
        String path = System.getProperty("gojni.path");
        if (path != null) System.load(path); else System.loadLibrary("gojni");
    }

    private Seq() {}

    /** Calling it forces the static initializer, and so the library load, to run. */
    public static void touch() {}

    public interface GoObject { int incRefnum(); }

    public interface Proxy extends GoObject {}

    /** The native side keeps its nodes until close; no reference counting is needed here. */
    public static void incGoRef(int refnum, GoObject obj) {}

    /** Go refnums are never positive. */
    public static void trackGoRef(int refnum, GoObject obj) {
        if (refnum > 0) throw new RuntimeException("trackGoRef called with Java refnum " + refnum);
    }
}
