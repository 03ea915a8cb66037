/*
 * Stand-in for j$.util.Objects, the desugared java.util.Objects that Android's build tools add
 * and that no registry serves under this name: requireNonNull only.
 */
package j$.util;

public final class Objects {
    private Objects() { }

    public static <T> T requireNonNull(T obj) {
        return java.util.Objects.requireNonNull(obj);
    }
}
