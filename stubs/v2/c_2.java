// Stand-in for the consent SDK's request parameters, built in MainActivity.onCreate.
package v2;

public class c_2 {
    public static class a_2 {
        public a_2 b(boolean value) {
            return this;
        }

        public c_2 a() {
            return new c_2();
        }
    }
}
