/*
 * Stand-in for the country picker library (package c.c.a, names as the callers use them), which
 * can't be had here: the countries are Locale's ISO countries; the picker looks one up by code,
 * tells the device's country (from the phone network or SIM, null when there is none), and shows a
 * list to pick from.
 */
package c.c.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import c.c.a.i.b_2;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class d_2 {

    private final Context context;
    private final b_2 listener;
    private final List<c_2> countries = new ArrayList<>();

    private d_2(Context context, b_2 listener) {
        this.context = context;
        this.listener = listener;
        for (String code : Locale.getISOCountries()) {
            countries.add(new c_2(code, new Locale("", code).getDisplayCountry(Locale.ENGLISH)));
        }
        Collections.sort(countries, (x, y) -> x.d().compareTo(y.d()));
    }

    /** The country with this ISO code, or null. */
    public c_2 a(String code) {
        for (c_2 country : countries) {
            if (country.a().equalsIgnoreCase(code)) {
                return country;
            }
        }
        return null;
    }

    /** The device's country, or null when the phone network and SIM tell none. */
    public c_2 a() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return null;
        }
        String code = telephony.getNetworkCountryIso();
        if (code == null || code.isEmpty()) {
            code = telephony.getSimCountryIso();
        }
        return code == null || code.isEmpty() ? null : a(code);
    }

    /** Shows the list; a tap hands the country to the listener. */
    public void a(Activity activity) {
        String[] names = new String[countries.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = countries.get(i).d();
        }
        new AlertDialog.Builder(activity)
                .setTitle("Select country")
                .setItems(names, (dialog, which) -> {
                    if (listener != null) {
                        listener.a(countries.get(which));
                    }
                })
                .show();
    }

    /** The picker's builder. */
    public static class g_2 {
        private Context context;
        private b_2 listener;

        public g_2 a(Context context) {
            this.context = context;
            return this;
        }

        public g_2 a(b_2 listener) {
            this.listener = listener;
            return this;
        }

        public d_2 a() {
            return new d_2(context, listener);
        }
    }
}
