/*
 * A FreeMarker directive that does the reverse of the role check: it renders its body when the
 * session's ROLE_CODES contain none of the comma-separated codes given in role. A missing or empty
 * ROLE_CODES attribute, or a missing role parameter, leaves the body rendered. Codes come from the
 * session of the request bound to the current thread.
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

public class UserNoRoleDirective implements TemplateDirectiveModel {

    @Override
    public void execute(Environment env, Map params, TemplateModel[] loopVars, TemplateDirectiveBody body) throws TemplateException, IOException {
        ServletRequestAttributes attr = (ServletRequestAttributes)RequestContextHolder.currentRequestAttributes();
        HttpServletRequest request = attr.getRequest();
        String rolesStr = (String) request.getSession().getAttribute("ROLE_CODES");
        // Starts as true, so every path that finds no matching code renders the body.
        boolean hasNoRight = true;
        if (!Lang.isEmpty(rolesStr)) {
            List<String> userRoleCodeList = Splitter.on(",").trimResults().splitToList(rolesStr);
            SimpleScalar roleParam = (SimpleScalar) params.get("role");
            if (roleParam != null) {
                String roleParamStr = roleParam.toString();
                // Split and trimmed like the session codes: role admin, ops against session codes
                // user,ops clears the flag through ops and hides the body.
                List<String> roleParamList = Splitter.on(",").trimResults().splitToList(roleParamStr);
                for (String r : roleParamList) {
                    // One matching code is enough to suppress the body.
                    if (userRoleCodeList.contains(r) && body != null) {
                        hasNoRight = false;
                    }
                }
            } else {
                hasNoRight = true;
            }
        }
        if (hasNoRight) {
            body.render(env.getOut());
        } else {
            env.getOut().write("");
        }
    }
}
