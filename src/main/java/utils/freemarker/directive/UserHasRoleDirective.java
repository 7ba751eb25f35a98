/*
 * A FreeMarker directive that renders its body only when the current user's role codes include one
 * of the roles named in the role parameter. The codes come from the ROLE_CODES attribute, a
 * comma-separated string, in the session of the request bound to the current thread. When there is
 * no role parameter, any non-empty code string grants access. An empty or absent ROLE_CODES never
 * does.
 */
package utils.freemarker.directive;

import com.google.common.base.Splitter;

import freemarker.core.Environment;
import freemarker.template.SimpleScalar;
import freemarker.template.TemplateDirectiveBody;
import freemarker.template.TemplateDirectiveModel;
import freemarker.template.TemplateException;
import freemarker.template.TemplateModel;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import utils.Lang;

public class UserHasRoleDirective implements TemplateDirectiveModel {

    /* (non-Javadoc)
     * @see freemarker.template.TemplateDirectiveModel#execute(freemarker.core.Environment, java.util.Map, freemarker.template.TemplateModel[], freemarker.template.TemplateDirectiveBody)
     */
    @Override
    public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
        // currentRequestAttributes throws when no request is bound to the thread, so this
        // directive works only while rendering inside a web request.
        ServletRequestAttributes attr = (ServletRequestAttributes)RequestContextHolder.currentRequestAttributes();
        HttpServletRequest request = attr.getRequest();
        String rolesStr = (String) request.getSession().getAttribute("ROLE_CODES");
        boolean hasRight = false;
        if (!Lang.isEmpty(rolesStr)) {
            List<String> userRoleCodeList = Splitter.on(",").trimResults().splitToList(rolesStr);
            SimpleScalar roleParam = (SimpleScalar) params.get("role");
            if (roleParam != null) {
                String roleParamStr = roleParam.toString();
                // Both lists are split on commas with whitespace trimmed, so role a, b matches
                // session codes b,c through b.
                List<String> roleParamList = Splitter.on(",").trimResults().splitToList(roleParamStr);
                for (String r : roleParamList) {
                    // A match counts only when a body exists, and the loop keeps running after a
                    // match without changing the outcome.
                    if (userRoleCodeList.contains(r) && body != null) {
                        hasRight = true;
                    }
                }
            } else {
                hasRight = true;
            }
        }
        if (hasRight) {
            body.render(env.getOut());
        } else {
            env.getOut().write("");
        }
    }
}
