/*
 * Provides a FreeMarker template method that turns a resource lookup path into the URL that
 * Spring's ResourceUrlProvider resolves for it, and falls back to the path unchanged.
 */
package utils.freemarker;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.util.List;

import org.springframework.web.servlet.resource.ResourceUrlProvider;

public class EncodeURLMethod implements TemplateMethodModel {
	ResourceUrlProvider resourceUrlProvider;

	public EncodeURLMethod(ResourceUrlProvider resourceUrlProvider) {
		this.resourceUrlProvider = resourceUrlProvider;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Object exec(List argList) throws TemplateModelException {
		// Exactly one argument, the lookup path, is accepted, and any other count fails the
		// template.
		if (argList.size() != 1) {
			throw new TemplateModelException("Wrong arguments!");
		}
		String url = resourceUrlProvider.getForLookupPath(argList.get(0).toString());
		// When the resolved URL is null or blank, the argument's own text is returned instead.
		if (url != null && !"".equals(url.trim())) {
			return url;
		}
		return argList.get(0).toString();
	}
}
