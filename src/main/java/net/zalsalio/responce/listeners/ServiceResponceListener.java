/*
 * Supplies the single shared ServiceResponceProcessor, which parses response bodies into
 * ServiceResponce objects, to a MainThreadListener.
 */
package net.zalsalio.responce.listeners;

import net.zalsalio.okhttpwrapper.MainThreadListener;
import net.zalsalio.responce.ServiceResponce;
import net.zalsalio.responce.processors.ServiceResponceProcessor;
import net.zalsalio.utils.Codes;

import okhttp3.Response;

/**
 * Слушатель ответа с сервиса в потоке UI
 */

public class ServiceResponceListener extends MainThreadListener<ServiceResponce> {
    public ServiceResponceListener() {
        super(ServiceResponceProcessor.getInstance());
    }

    @Override
    protected boolean isError(Response response) {
        // Any status at or above Codes.BAD_REQUEST counts as an error, so client and server
        // failures are handled alike.
        return response.code() >= Codes.BAD_REQUEST;
    }
}
