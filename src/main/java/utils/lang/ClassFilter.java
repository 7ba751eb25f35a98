package utils.lang;

/**
 * 一个类的过滤接口
 * 
 *
 */
public interface ClassFilter {

    /**
     * 给定一个类，判断是否接受
     * 
     * @param klass
     *            要过滤进行判断的类
     * @return true 接受这个类，false 表示过滤掉这个类
     */
    public boolean accept(Class<Object> klass);

}
