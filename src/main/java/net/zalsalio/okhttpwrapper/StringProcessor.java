/*
 * Reads a response's entire body as text. An OkHttp body can be read only once, so nothing else
 * may consume it first.
 */
package net.zalsalio.okhttpwrapper;

import net.zalsalio.okhttpwrapper.abstraction.ResponceProcessor;

import okhttp3.Response;

/**
 * The response body as text.
 */
public class StringProcessor implements ResponceProcessor<String> {
    @Override
    public String getResult(Response response) throws Exception {
        return response.body().string();
    }
}
