package mesh;

import go.Seq;

public abstract class Mesh {
    private Mesh() {}

    // Empty on purpose: calling it forces the static initializer to run.
    public static void touch() {}

    public static native void setInterfaces(String interfaceJSON) throws Exception;

    public static native Node newNode(String sockPath);
    private static native void _init();
    static {
          // Seq is loaded before _init so the native bridge exists when it runs.
          Seq.touch();
                  _init();
        }
    }
