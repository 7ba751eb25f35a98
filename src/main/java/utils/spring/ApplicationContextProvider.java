/*
 * Keeps the Spring context passed to setApplicationContext in a static field so code outside the
 * container can fetch it through getApplicationContext, which returns null until then.
 */
package utils.spring;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ApplicationContextProvider implements ApplicationContextAware {

	
	/**
	 * 上下文对象实例
	 */
	private static ApplicationContext context = null;

	public static ApplicationContext getApplicationContext() {
		return context;
	}

	@Override
	public void setApplicationContext(ApplicationContext ac) throws BeansException {
	     context = ac;
		
	}

}
