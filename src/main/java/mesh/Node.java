package mesh;

import go.Seq;

import java.util.Arrays;

public final class Node implements Seq.Proxy {
    static { Mesh.touch(); }

    private final int refnum;
    /**
     * Each call registers one more Go-side reference for this proxy before its refnum is handed
     * out.
     */
    @Override public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
    }

    /**
     * Wraps a Go object that already exists; trackGoRef ties its reference to this proxy's
     * lifetime.
     */
    Node(int refnum) { this.refnum = refnum; Seq.trackGoRef(refnum, this); }

    public native void start(String dataDir, String logDir, String preferredMeshIP) throws Exception;

    public native void serveLocal(long port, long srcPort) throws Exception;

    public native void stopServe() throws Exception;

    public native long startProxy(String configJSON, long preferredPort) throws Exception;

    public native void stopProxy() throws Exception;

    public native void close() throws Exception;

    public native String get(String path) throws Exception;

    public native String health();

    public native String meshIP();

    public native String state();

    /**
     * Creates the Go node first, since trackGoRef needs the refnum that __NewNode returns.
     */
    public Node(String sockPath) { this.refnum = __NewNode(sockPath); Seq.trackGoRef(refnum, this); }

    @Override public boolean equals(Object o) {
            if (o == null || !(o instanceof Node)) {
                        return false;
            }
            Node that = (Node)o;
                return true;
        }

    @Override public int hashCode() {
            return Arrays.hashCode(new Object[] {  });
        }

    @Override public String toString() {
            StringBuilder b = new StringBuilder();
                b.append("Node").append("{");
                return b.append("}").toString();
        }

    private static native int __NewNode(String sockPath);
}
