/*
 * Static factories that build Nat objects in one of four modes and store the file path in s0 for
 * every mode except the one from create. open and read both return the same result as
 * openWithPicture.
 */
package mr.dzianis.music_player.nat;

public abstract class NativeMetadataReader {
    public static Nat create() {
        return new Nat(1);
    }

    public static Nat openAudio(String path) {
        final Nat r = new Nat(2);
        r.s0 = path;
        return r;
    }

    public static Nat openTags(String path) {
        final Nat r = new Nat(3);
        r.s0 = path;
        return r;
    }

    public static Nat open(String path) {
        return openWithPicture(path);
    }

    public static Nat read(String path) {
        return openWithPicture(path);
    }

    public static Nat openWithPicture(String path) {
        final Nat r = new Nat(4);
        r.s0 = path;
        return r;
    }
}
