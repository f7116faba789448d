/*
 * Worker-thread counterpart of ServiceResponceListener: hands the shared ServiceResponceProcessor
 * to a WorkerThreadListener, and ActiveOrderService, EventService and MessageService subclass it
 * in their polling loops.
 */
package net.zalsalio.responce.listeners;

import net.zalsalio.okhttpwrapper.WorkerThreadListener;
import net.zalsalio.responce.ServiceResponce;
import net.zalsalio.responce.processors.ServiceResponceProcessor;
import net.zalsalio.utils.Codes;

import okhttp3.Response;

/**
 * Слушатель ответа с сервиса в рабочем потоке
 */

public class ServiceResponceWorkerListener extends WorkerThreadListener<ServiceResponce> {
    public ServiceResponceWorkerListener() {
        super(ServiceResponceProcessor.getInstance());
    }

    @Override
    protected boolean isError(Response response) {
        // Codes.BAD_REQUEST and above count as errors, matching ServiceResponceListener.
        return response.code() >= Codes.BAD_REQUEST;
    }
}
