// Stand-in for the Go runtime's binding support class, whose native library can't be had here.
// The real class loads that library when it is first used; here there is none to load.
package go;

public abstract class Seq {
    private Seq() {}

    /** Calling this only forces the class to load. */
    public static void touch() {}
}
