package utils;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

import utils.spring.ApplicationContextProvider;

/**
 * The application the tests run in: it scans utils and declares ApplicationContextProvider, as the
 * README asks of an application.
 */
@SpringBootApplication
public class TestApplication {

	@Bean
	public ApplicationContextProvider applicationContextProvider() {
		return new ApplicationContextProvider();
	}
}
