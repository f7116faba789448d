/*
 * Builds the single OkHttp client used by SupportRequest, with a 5 s read timeout, a 7 s connect
 * timeout and an in-memory cookie store that accepts every cookie, so cookies carry across
 * requests until the process ends.
 */
package net.zalsalio;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.concurrent.TimeUnit;

import net.zalsalio.okhttpwrapper.SupportRequest;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

public final class AppConfig {
    public static void configure() {
        OkHttpClient.Builder client = new OkHttpClient.Builder();

        client.readTimeout(5000, TimeUnit.MILLISECONDS);
        client.connectTimeout(7000, TimeUnit.MILLISECONDS);

        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        client.cookieJar(new JavaNetCookieJar(cookieManager));

        SupportRequest.setOkHttpClient(client.build());
    }
}
