package utils;

import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;

import utils.spring.ApplicationContextProvider;

/**
 * The application the tests run in: it scans utils and declares ApplicationContextProvider, as the
 * README asks of an application. It is not a @Configuration, so that the example application, which
 * scans utils on the test classpath, does not pick it up; the tests name it.
 */
@EnableAutoConfiguration
@ComponentScan
public class TestApplication {

	@Bean
	public ApplicationContextProvider applicationContextProvider() {
		return new ApplicationContextProvider();
	}
}
