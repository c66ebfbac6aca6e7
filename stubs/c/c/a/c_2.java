/*
 * Stand-in for the country picker library that the sign-up screens use (package c.c.a, names as
 * the callers use them), which can't be had here. A country: its ISO code and its name.
 */
package c.c.a;

public class c_2 {

    private final String code;
    private final String name;

    c_2(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /** The two-letter ISO code. */
    public String a() {
        return code;
    }

    /** The country's name in English. */
    public String d() {
        return name;
    }
}
