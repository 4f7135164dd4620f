/*
 * Carries one operation's outcome: a success flag, an error message, and a generic code and value;
 * callers fill it through setters and read the flag, code and value back.
 */
package com.product.model;

/**
 * 通用的处理结果：是否成功、错误信息、结果码与结果值
 *
 * @param <C> 结果码的类型
 * @param <V> 结果值的类型
 */
public class ExpertReponse<C, V> {
    /**
     * Defaults to false, so a response counts as failed until setSuccessful(true) is called.
     */
    private boolean successful;

    private String error;

    private C code;

    private V value;

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }

    public void setError(String error) {
        this.error = error;
    }

    public C getCode() {
        return code;
    }

    public void setCode(C code) {
        this.code = code;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V value) {
        this.value = value;
    }
}
