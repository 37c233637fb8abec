/*
 * Holds one shared Kotlin default platform random, returned by a(); the singleton o's b() draws
 * ints from it. o is created before p, which works because its constructor never reads p.
 */
package u7;

import java.io.Serializable;

public abstract class c_2 {

    public static final a_2 o = new a_2();

    public abstract int b();

    public static final kotlin.random.Random a() {
        return p;
    }

    private final static kotlin.random.Random p = kotlin.internal.PlatformImplementationsKt.IMPLEMENTATIONS.defaultPlatformRandom();

    public static final class a_2 extends c_2 implements Serializable {
        @Override
        public int b() {
            return a().nextInt();
        }
        private a_2() {
            super();
        }
    }
}
