/*
 * A runnable Spring Boot web application. main starts it with configuration read from
 * classpath:/example/, and the context declares ApplicationContextProvider. At startup four
 * FreeMarker helpers are registered as shared template variables. The index handler saves the
 * roles parameter in the session under ROLE_CODES, where the role directives look for it, and puts
 * a page of three account rows into the model for the index template.
 */
package example;

import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.resource.ResourceUrlProvider;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;

import utils.freemarker.EncodeURLMethod;
import utils.freemarker.directive.BankAccountDirective;
import utils.freemarker.directive.UserHasRoleDirective;
import utils.freemarker.directive.UserNoRoleDirective;
import utils.spring.ApplicationContextProvider;
import utils.sql.QueryByPage;

/**
 * The README's example: a Spring Boot web application that uses the library. Its settings, page,
 * stylesheet and H2 rows are in src/test/resources/example.
 */
@SpringBootApplication(scanBasePackages = {"example", "utils"})
@Controller
public class ExampleApplication {
	@Autowired
	QueryByPage queryByPage;

	public static void main(String[] args) {
		// Setting spring.config.location points configuration lookup at classpath:/example/, where
		// the settings, page and data of this application live.
		new SpringApplicationBuilder(ExampleApplication.class).properties("spring.config.location=classpath:/example/").run(args);
	}

	@Bean
	public ApplicationContextProvider applicationContextProvider() {
		return new ApplicationContextProvider();
	}

	// An @Autowired method runs once while the bean is created, with both beans injected, so the
	// shared variables are in place before a request renders a template.
	@Autowired
	void registerTemplatePieces(FreeMarkerConfigurer configurer, ResourceUrlProvider resourceUrlProvider) {
		freemarker.template.Configuration configuration = configurer.getConfiguration();
		// encodeURL needs the ResourceUrlProvider to turn a static path into its versioned URL; as
		// the template test shows, /css/site.css becomes /css/site-<md5 of the file>.css.
		configuration.setSharedVariable("encodeURL", new EncodeURLMethod(resourceUrlProvider));
		configuration.setSharedVariable("bankAccount", new BankAccountDirective());
		configuration.setSharedVariable("userHasRole", new UserHasRoleDirective());
		configuration.setSharedVariable("userNoRole", new UserNoRoleDirective());
	}

	/**
	 * The roles parameter stands in for a login, which would store the user's role codes.
	 */
	@GetMapping("/")
	public String index(@RequestParam(defaultValue = "") String roles, @RequestParam(defaultValue = "1") Integer page,
			HttpSession session, Model model) throws Exception {
		session.setAttribute("ROLE_CODES", roles);
		model.addAttribute("page", page);
		// Three rows per page in id order; page is passed as received and defaults to 1 when the
		// parameter is absent.
		model.addAttribute("accounts", queryByPage.query("select id, holder from account order by id", page, 3));
		return "index";
	}
}
