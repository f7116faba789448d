package net.zalsalio.support;

/**
 *         Интерфейс контроллер доступности клиента. Если клиент недоступен, то  можно передавать это на обработку
 */
public interface ICallClient {
    void onCallClient();
}
