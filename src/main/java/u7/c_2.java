package u7;

import java.io.Serializable;

public abstract class c_2 {

    public static final a_2 o = new a_2();

    public abstract int b();

    public static final c_2 a() {
        return p;
    }

    private final static c_2 p = n7.b_2.a.b();

    public static final class a_2 extends c_2 implements Serializable {
        @Override
        public int b() {
            return a().b();
        }
        private a_2() {
            super();
        }
    }
}
