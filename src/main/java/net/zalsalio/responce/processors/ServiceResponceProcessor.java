/*
 * Keeps one shared parser that reads a response body's character stream with the SupportGson Gson
 * instance into a ServiceResponce. getResult is synchronized, so listeners on different threads
 * using the singleton parse one at a time.
 */
package net.zalsalio.responce.processors;

import net.zalsalio.okhttpwrapper.abstraction.ResponceProcessor;
import net.zalsalio.responce.ServiceResponce;
import net.zalsalio.simple.support.library.SupportGson;

import okhttp3.Response;

/**
 * Процессор ответа сервиса
 */
public class ServiceResponceProcessor implements ResponceProcessor<ServiceResponce> {

    private final static ServiceResponceProcessor instance = new ServiceResponceProcessor();

    private ServiceResponceProcessor() {
    }

    public static ServiceResponceProcessor getInstance() {
        return instance;
    }

    @Override
    public synchronized ServiceResponce getResult(Response response) throws Exception {
        return SupportGson.get().fromJson(response.body().charStream(), ServiceResponce.class);
    }
}
