// Stand-in replacement for the PersistentCookieJar library (com.franmontiel.persistentcookiejar),
// written for this project.
package com.franmontiel.persistentcookiejar;

import okhttp3.CookieJar;

public interface ClearableCookieJar extends CookieJar {
}
