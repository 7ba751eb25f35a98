package utils.freemarker;

import static org.junit.Assert.assertEquals;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.springframework.core.io.ClassPathResource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;
import org.springframework.util.DigestUtils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.context.support.StaticWebApplicationContext;
import org.springframework.web.servlet.resource.PathResourceResolver;
import org.springframework.web.servlet.resource.ResourceHttpRequestHandler;
import org.springframework.web.servlet.resource.ResourceUrlProvider;
import org.springframework.web.servlet.resource.VersionResourceResolver;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateModelException;
import utils.freemarker.directive.BankAccountDirective;
import utils.freemarker.directive.UserHasRoleDirective;
import utils.freemarker.directive.UserNoRoleDirective;

public class TemplatePiecesTest {

	private String render(String template) throws Exception {
		ResourceHttpRequestHandler handler = new ResourceHttpRequestHandler();
		handler.setLocations(Collections.singletonList(new ClassPathResource("example/static/")));
		// The content version strategy inserts the file's MD5 hex before the extension, and
		// PathResourceResolver, placed after it, locates the actual file under the handler's
		// locations.
		handler.setResourceResolvers(Arrays.asList(
				new VersionResourceResolver().addContentVersionStrategy("/**"), new PathResourceResolver()));
		StaticWebApplicationContext context = new StaticWebApplicationContext();
		context.setServletContext(new MockServletContext());
		handler.setApplicationContext(context);
		// The handler needs a context that has a servlet context, and afterPropertiesSet must come
		// after all the setters so it initializes with these locations and resolvers.
		handler.afterPropertiesSet();
		ResourceUrlProvider resourceUrlProvider = new ResourceUrlProvider();
		resourceUrlProvider.setHandlerMap(Collections.singletonMap("/**", handler));

		Configuration cfg = new Configuration(Configuration.VERSION_2_3_28);
		cfg.setSharedVariable("encodeURL", new EncodeURLMethod(resourceUrlProvider));
		cfg.setSharedVariable("bankAccount", new BankAccountDirective());
		cfg.setSharedVariable("hasRole", new UserHasRoleDirective());
		cfg.setSharedVariable("noRole", new UserNoRoleDirective());
		StringWriter out = new StringWriter();
		// The data model is null because the templates use only the shared variables.
		new Template("t", template, cfg).process(null, out);
		return out.toString();
	}

	private String renderRoles(String roleCodes, String template) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.getSession().setAttribute("ROLE_CODES", roleCodes);
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
		return render(template);
	}

	@After
	public void clearRequest() {
		RequestContextHolder.resetRequestAttributes();
	}

	@Test
	public void encodeUrlGivesTheVersionedUrlOrTheRawPath() throws Exception {
		assertEquals("/css/site-" + DigestUtils.md5DigestAsHex(
				new ClassPathResource("example/static/css/site.css").getInputStream()) + ".css",
				render("${encodeURL('/css/site.css')}"));
		// A path with no file behind it comes back unchanged.
		assertEquals("/css/none.css", render("${encodeURL('/css/none.css')}"));
	}

	@Test(expected = TemplateModelException.class)
	public void encodeUrlRefusesTwoArguments() throws Exception {
		// Two arguments make encodeURL raise TemplateModelException.
		render("${encodeURL('/a.css', '/b.css')}");
	}

	@Test
	public void bankAccountGroupsTheTextThenRendersTheBody() throws Exception {
		// The text 6222021234 is cut into runs of len 4 joined by replace: 6222, 0212, then the
		// short run 34, giving 6222 0212 34, and the body ! is written after it.
		assertEquals("6222 0212 34!", render("<@bankAccount text=\"6222021234\" len=4 replace=\" \">!</@bankAccount>"));
	}

	@Test
	public void roleDirectivesCompareTheSessionRolesWithTheRoleParameter() throws Exception {
		// role is a comma-separated list; hasRole renders its body when the session codes share a
		// code with it, and noRole renders its body otherwise.
		String template = "<@hasRole role=\"ops,audit\">has</@hasRole>|<@noRole role=\"ops,audit\">no</@noRole>";
		// The session holds "admin, ops" with a space, and ops still matches, so session codes are
		// trimmed after the split.
		assertEquals("has|", renderRoles("admin, ops", template));
		// admin shares no code with ops,audit, so only the noRole body appears.
		assertEquals("|no", renderRoles("admin", template));
		// A null ROLE_CODES attribute counts as having no role.
		assertEquals("|no", renderRoles(null, template));
		// With no role parameter, both directives render their bodies.
		assertEquals("has|no", renderRoles("admin", "<@hasRole>has</@hasRole>|<@noRole>no</@noRole>"));
	}
}
