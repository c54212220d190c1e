/*
 * Wraps a server reply as a status code, a message and a typed payload in data.
 */
package com.quatatec.plus.statistic.bean;

/**
 * 服务端返回：code 200 成功，429 限流
 */
public final class XNResponse<T> {
    public static final int CODE_SUCCESS = 200;
    public static final int CODE_LIMIT = 429;

    public int code;
    public String msg;
    public T data;

    /**
     * Only code 200 counts as success, so 429 and every other code give false here.
     */
    public boolean isSuccess() {
        return code == CODE_SUCCESS;
    }

    public boolean isLimit() {
        return code == CODE_LIMIT;
    }

    public T getData() {
        return data;
    }
}
