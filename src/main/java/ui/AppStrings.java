/*
 * Gives the login and network error messages named constants holding their R.string ids, for code
 * that shows them.
 */
package ui;

import com.cyvitix.tag_sync.R;

/** The app's messages (R.string). */
public final class AppStrings {
    public static final int ERROR_PASSWORD_INVALID = R.string.error_invalid_password;
    public static final int ERROR_FIELD_REQUIRED = R.string.error_field_required;
    public static final int ERROR_INVALID_LOGIN = R.string.error_invalid_login;
    public static final int ERROR_NETWORK = R.string.error_network;
    public static final int ERROR_CUSTOMER_NOT_FOUND = R.string.error_customer_not_found;

    private AppStrings() {
    }
}
