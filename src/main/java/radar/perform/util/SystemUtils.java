/*
 * Returns the default locale's string form, such as en_US.
 */
package radar.perform.util;

import java.util.Locale;

public class SystemUtils {

    public static String getLocale() {
        return Locale.getDefault().toString();
    }
}
