package net.zalsalio.responce;

import com.google.gson.JsonElement;

/**
 * Ответ от сервиса
 */
public class ServiceResponce {
    /**
     * Полезная нагрузка
     */
    public JsonElement payload = null;
    /**
     * Код ошибки
     */
    public int error = 0;
    /**
     * Текстовое сообщение
     */
    public String message = null;
}
