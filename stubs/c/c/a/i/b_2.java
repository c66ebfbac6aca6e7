/* Stand-in for the country picker library: see c.c.a.d_2. Called with the picked country. */
package c.c.a.i;

import c.c.a.c_2;

public interface b_2 {
    void a(c_2 country);
}
