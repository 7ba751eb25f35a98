package utils.lang;

/**
 * 实现该接口的实例，可以作为回调函数被调用
 * 
 */
public interface Callback<T> {

    /**
     * 该方法被调用后，执行一个任务
     * 
     */
    public T execute() throws Throwable;

}
