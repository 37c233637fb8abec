package u7;

import java.util.Random;

public final class b_2 extends a_2 {

    private final b_2$a implStorage = new b_2$a();

    @Override
    public Random c() {
        return implStorage.get();
    }
}
