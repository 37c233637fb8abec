/*
 * Backs Kotlin's platform random with a separate java.util.Random for each thread, created on that
 * thread's first use.
 */
package u7;

import java.util.Random;

public final class b_2 extends kotlin.random.AbstractPlatformRandom {

    private final ThreadLocal<Random> implStorage = ThreadLocal.withInitial(Random::new);

    @Override
    public Random getImpl() {
        return implStorage.get();
    }
}
